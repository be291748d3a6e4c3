package com.dalvito.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String TOKEN = "0123456789abcdef".repeat(4);

    private ActivityController<MainActivity> ui;
    private MainActivity activity;

    @Before
    public void open() {
        System.setProperty("rider.home", "http://127.0.0.1:8123/");
        ui = Robolectric.buildActivity(MainActivity.class).setup();
        activity = ui.get();
    }

    @After
    public void close() {
        ui.pause();
        System.clearProperty("rider.home");
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static RiderBridge bridge(Activity a) {
        return (RiderBridge) shadowOf(web(a)).getJavascriptInterface(MainActivity.BRIDGE);
    }

    @Test
    public void opensHomeWithTheBridgeThatAnswersThePage() {
        assertEquals("http://127.0.0.1:8123/", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());
        assertTrue(MainActivity.visible);

        RiderBridge bridge = bridge(activity);
        assertTrue(bridge.isApp());
        assertEquals("1.1.1", bridge.appVersion());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")",
            bridge.deviceName());

        ui.pause();
        assertFalse(MainActivity.visible);
    }

    @Test
    public void startTrackingStartsTheServiceOnlyForAGoodTokenOnOurOrigin() {
        ShadowApplication app = shadowOf(activity.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        RiderBridge bridge = bridge(activity);

        bridge.startTracking("not-a-token", "http://127.0.0.1:8123/");
        bridge.startTracking(TOKEN, "https://127.0.0.1:8123/");
        bridge.startTracking(TOKEN, "http://127.0.0.1:8124/");
        bridge.startTracking(TOKEN, "http://evil.example/");
        bridge.startTracking(TOKEN, null);
        assertNull(app.getNextStartedService());

        bridge.startTracking(TOKEN, "http://127.0.0.1:8123/");
        Intent started = app.getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(TrackingService.ACTION_START, started.getAction());
        assertEquals(TOKEN, activity.getSharedPreferences(TrackingService.PREFS, 0).getString("token", null));
    }

    @Test
    public void startTrackingAsksForMissingPermissionsThenStartsWhateverTheAnswer() {
        ShadowApplication app = shadowOf(activity.getApplication());
        bridge(activity).startTracking(TOKEN, "http://127.0.0.1:8123/");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.RC_PERMISSIONS, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertNull(app.getNextStartedService());

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[asked.requestedPermissions.length]);
        assertEquals(TrackingService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void linksOffOurOriginOpenOutsideTheApp() {
        WebView web = web(activity);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8123/orders"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://maps.example/?q=1"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://maps.example/?q=1", out.getDataString());
    }

    @Test
    public void googleSignInHandsTheIdTokenOrNullToThePage() {
        bridge(activity).googleSignIn();
        ShadowActivity screen = shadowOf(activity);
        Intent ask = screen.getNextStartedActivityForResult().intent;
        assertEquals(activity.getString(R.string.default_web_client_id),
            ask.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID));

        screen.receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInClient.EXTRA_ID_TOKEN, "id.tok\"en"));
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().endsWith("window.onGoogleSignIn(\"id.tok\\\"en\")"));

        bridge(activity).googleSignIn();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().endsWith("window.onGoogleSignIn(null)"));
    }
}
