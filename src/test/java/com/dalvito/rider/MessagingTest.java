package com.dalvito.rider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Firebase's part is played here: it hands the service new tokens and arriving messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private ActivityController<MainActivity> ui;
    private RiderMessagingService fcm;
    private NotificationManager nm;

    @Before
    public void setUp() {
        ui = Robolectric.buildActivity(MainActivity.class).setup().pause();
        fcm = Robolectric.setupService(RiderMessagingService.class);
        nm = fcm.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() { ui.pause(); }

    /** A message as it arrives: data keys, and gcm.n.* keys for a notification part. */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) b.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(b);
    }

    private Notification posted(String tag) {
        return shadowOf(nm).getNotification(tag.hashCode());
    }

    static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }
    static String text(Notification n)  { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    @Test
    public void theNewTokenReachesThePage() {
        RiderBridge bridge = MainActivityTest.bridge(ui.get());
        assertEquals("", bridge.fcmToken());
        fcm.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", bridge.fcmToken());
    }

    @Test
    public void aTaggedMessageGoesOnTheJobsChannelAndReplacesItsEarlierOne() {
        assertNull(nm.getNotificationChannel(TrackingService.CH_JOBS));
        fcm.onMessageReceived(message("title", "New delivery", "body", "Mama Put → Sabo", "tag", "job-9"));

        NotificationChannel jobs = nm.getNotificationChannel(TrackingService.CH_JOBS);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, jobs.getImportance());
        assertArrayEquals(new long[]{0, 400, 200, 400, 200, 600}, jobs.getVibrationPattern());
        assertEquals(0xFFF97316, jobs.getLightColor());

        Notification n = posted("job-9");
        assertEquals(TrackingService.CH_JOBS, n.getChannelId());
        assertEquals("New delivery", title(n));
        assertEquals("Mama Put → Sabo", text(n));
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        fcm.onMessageReceived(message("title", "Delivery taken", "tag", "job-9"));
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Delivery taken", title(posted("job-9")));
        assertEquals("", text(posted("job-9")));
    }

    @Test
    public void untaggedMessagesShareOneSlotAndFallBackToTheNotificationPartThenTheAppName() {
        fcm.onMessageReceived(message("body", "From data", "gcm.n.e", "1", "gcm.n.title", "From note", "gcm.n.body", "Note body"));
        assertEquals("From note", title(posted("job")));
        assertEquals("From data", text(posted("job")));

        fcm.onMessageReceived(message("body", "Only a body"));
        assertEquals(1, shadowOf(nm).size());
        assertEquals(fcm.getString(R.string.app_name), title(posted("job")));
        assertEquals("Only a body", text(posted("job")));
    }

    @Test
    public void nothingIsPostedWhileTheAppIsVisible() {
        ui.resume();
        fcm.onMessageReceived(message("title", "New delivery", "body", "Yaba"));
        assertEquals(0, shadowOf(nm).size());
    }
}
