package com.dalvito.rider;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge exposed to the web page.
 *
 * Security: @JavascriptInterface is invocable by ANY JavaScript on the page, so
 * whatever this class lets the page do is checked before it is acted on.
 */
public class RiderBridge {
    private final MainActivity activity;

    /**
     * Only MainActivity builds the bridge, and every call acts through that one activity.
     */
    RiderBridge(MainActivity activity) { this.activity = activity; }

    /** Always true; lets the page detect that it runs inside the app. */
    @JavascriptInterface
    public boolean isApp() { return true; }

    @JavascriptInterface
    public String appVersion() { return "1.1.1"; }

    @JavascriptInterface
    public String deviceName() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
            + " (Android " + android.os.Build.VERSION.RELEASE + ")";
    }

    /** FCM registration token, or "" if not obtained yet. */
    @JavascriptInterface
    public String fcmToken() {
        // This is the same preferences file that RiderMessagingService.onNewToken writes the "fcm"
        // key into.
        SharedPreferences p = activity.getSharedPreferences(RiderMessagingService.PREFS, Context.MODE_PRIVATE);
        return p.getString("fcm", "");
    }

    /** Hand the token to the foreground service to start pinging. */
    @JavascriptInterface
    public void startTracking(String token, String baseUrl) {
        // Only a 64-character lowercase hex token is accepted.
        if (token == null || !token.matches("[a-f0-9]{64}")) return;
        // The endpoint that will receive this token must be our own origin.
        Uri u = baseUrl == null ? null : Uri.parse(baseUrl);
        if (u == null || !MainActivity.isOurs(u)) return;
        // Bridge methods run on a WebView background thread, so any work that touches the activity
        // is posted to the UI thread.
        activity.runOnUiThread(() -> activity.startTracking(token, baseUrl));
    }

    @JavascriptInterface
    public void stopTracking() {
        activity.runOnUiThread(() -> TrackingService.stop(activity));
    }

    /** Starts the native Google sign-in. */
    @JavascriptInterface
    public void googleSignIn() {
        // The sign-in flow needs the activity, so it is posted to the UI thread.
        activity.runOnUiThread(activity::googleSignIn);
    }
}
