package com.dalvito.rider;

import static com.dalvito.rider.MessagingTest.text;
import static com.dalvito.rider.MessagingTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dalvito.riderapi.RiderApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

/** Tracking from the page's startTracking on, against the api.php stand-in. */
// Instrumented, so that the service's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = "com.dalvito.rider")
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    static final String TOKEN = "ab".repeat(32);

    private RiderApiServer api;
    private RiderApiServer.Rider rider;
    private Application app;
    private ActivityController<MainActivity> ui;
    private ServiceController<TrackingService> svc;

    @Before
    public void setUp() throws Exception {
        api = new RiderApiServer(0);
        rider = api.addRider(TOKEN, 1500);
        System.setProperty("rider.home", api.base());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ui = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        if (svc != null) svc.destroy();
        ui.pause();
        api.close();
        System.clearProperty("rider.home");
    }

    private ShadowLocationManager gps() { return shadowOf(app.getSystemService(LocationManager.class)); }

    /** The page goes online through the bridge; the host then starts the service it asked for. */
    private void goOnline() throws Exception {
        MainActivityTest.bridge(ui.get()).startTracking(TOKEN, api.base());
        startService();
    }

    private void startService() throws Exception {
        svc = Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        settle();
    }

    /** Waits for the service's network thread, then runs what it posted to the main thread. */
    private void settle() throws Exception {
        Field net = TrackingService.class.getDeclaredField("net");
        net.setAccessible(true);
        ((ExecutorService) net.get(svc.get())).submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void nextPoll() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TrackingService.POLL_EVERY_MS));
        settle();
    }

    private Notification note(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static RiderApiServer.Job job(int id) {
        return new RiderApiServer.Job(id, 1200 + id, "Mama Put " + id, "Yaba", 6.51, 3.38, id + " Herbert Macaulay Way", "Sabo");
    }

    /** A GPS fix, the given seconds after the last one; answers how many pings the server has had. */
    private int pingsAfterFix(int seconds, double northMetres, float accuracy) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(6.5 + northMetres / 111_195);
        l.setLongitude(3.37);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        return rider.pings;
    }

    @Test
    public void onlineNotificationShowsEarningsAndRingsOnceForJobsThatAppearLater() throws Exception {
        api.addOpen(job(1));
        MainActivityTest.bridge(ui.get()).startTracking(TOKEN, api.base());
        ui.pause();
        startService();
        Notification online = note(TrackingService.NOTE_ONLINE);
        assertEquals("You're online · ₦1,500 today", title(online));
        assertTrue((online.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNull("the first poll only seeds", note(TrackingService.NOTE_JOB));

        api.addOpen(job(2));
        nextPoll();
        Notification alert = note(TrackingService.NOTE_JOB);
        assertEquals("New delivery · ₦1,202", title(alert));
        assertTrue(text(alert).startsWith("Mama Put 2 → Sabo · "));

        app.getSystemService(NotificationManager.class).cancel(TrackingService.NOTE_JOB);
        nextPoll();
        assertNull("a job rings once", note(TrackingService.NOTE_JOB));

        ui.resume();
        api.addOpen(job(3));
        nextPoll();
        assertNull("not while the app is visible", note(TrackingService.NOTE_JOB));
    }

    @Test
    public void activeDeliveryTitlesFollowItsStatus() throws Exception {
        RiderApiServer.Job j = job(7);
        api.assign(rider, j, "accepted");
        goOnline();
        assertEquals("Delivery: go to the vendor", title(note(TrackingService.NOTE_ONLINE)));
        assertEquals("Mama Put 7", text(note(TrackingService.NOTE_ONLINE)));

        j.status = "picked_up";
        nextPoll();
        assertEquals("Delivery: go to the customer", title(note(TrackingService.NOTE_ONLINE)));
        assertEquals("7 Herbert Macaulay Way", text(note(TrackingService.NOTE_ONLINE)));
    }

    @Test
    public void pingsGoAfterFortyMetresOrTenSecondsAndInaccurateFixesWaitAMinute() throws Exception {
        goOnline();
        assertEquals("the first fix is sent", 1, pingsAfterFix(0, 0, 5));
        assertEquals("15 m after 6 s waits", 1, pingsAfterFix(6, 15, 5));
        assertEquals("sent 12 s after the last ping", 2, pingsAfterFix(6, 30, 5));
        assertEquals(6.5 + 30 / 111_195.0, rider.lat, 1e-9);
        assertEquals("sent after 50 m", 3, pingsAfterFix(6, 80, 5));
        assertEquals("an inaccurate fix is held back", 3, pingsAfterFix(30, 200, 300));
        assertEquals("and taken after a minute", 4, pingsAfterFix(31, 320, 300));
    }

    @Test
    public void serverEndsTrackingWhenSignedOutOrOfflineWithNothingActive() throws Exception {
        goOnline();
        api.removeRider(TOKEN);
        nextPoll();
        assertEquals("Signed out", title(note(TrackingService.NOTE_INFO)));
        assertStopped();

        svc.destroy();
        rider = api.addRider(TOKEN, 0);
        goOnline();
        rider.online = false;
        nextPoll();
        assertStopped();
    }

    private void assertStopped() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(TrackingService.class.getName(), stopped.getComponent().getClassName());
        assertNull(app.getSharedPreferences(TrackingService.PREFS, 0).getString("token", null));
    }

    @Test
    public void stopTrackingStopsTheServiceAndALaterStartStandsDown() throws Exception {
        MainActivityTest.bridge(ui.get()).startTracking(TOKEN, api.base());
        Intent queued = shadowOf(app).getNextStartedService();
        MainActivityTest.bridge(ui.get()).stopTracking();
        assertStopped();

        svc = Robolectric.buildService(TrackingService.class, queued).create().startCommand(0, 1);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertNull(note(TrackingService.NOTE_ONLINE));
    }

    /** Taps the online notification's "Go offline". */
    private void tapGoOffline() throws Exception {
        Notification.Action off = note(TrackingService.NOTE_ONLINE).actions[0];
        assertEquals("Go offline", off.title.toString());
        svc.withIntent(shadowOf(off.actionIntent).getSavedIntent()).startCommand(0, 2);
        settle();
    }

    @Test
    public void goOfflineStopsOnlyWhenTheServerConfirms() throws Exception {
        RiderApiServer.Job j = job(4);
        api.assign(rider, j, "accepted");
        goOnline();
        tapGoOffline();
        assertEquals("Still online", title(note(TrackingService.NOTE_INFO)));
        assertEquals("Finish your active delivery before going offline.", text(note(TrackingService.NOTE_INFO)));
        assertNull(shadowOf(app).getNextStoppedService());

        api.finish(rider, j);
        tapGoOffline();
        assertFalse(rider.online);
        assertStopped();
    }

    @Test
    public void goOfflineWithoutAConnectionSaysSo() throws Exception {
        goOnline();
        api.close();
        tapGoOffline();
        assertEquals("Still online", title(note(TrackingService.NOTE_INFO)));
        assertEquals("No connection. Try again.", text(note(TrackingService.NOTE_INFO)));
    }

    @Test
    public void locationDeniedOrGpsSwitchedOffIsTold() throws Exception {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app).denyPermissions(location);
        MainActivityTest.bridge(ui.get()).startTracking(TOKEN, api.base());
        ui.get().onRequestPermissionsResult(MainActivity.RC_PERMISSIONS, location,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        startService();
        assertEquals("Location is off", title(note(TrackingService.NOTE_INFO)));

        svc.destroy();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        goOnline();
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS is off", title(note(TrackingService.NOTE_INFO)));
    }
}
