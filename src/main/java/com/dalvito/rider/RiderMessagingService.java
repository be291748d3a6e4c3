package com.dalvito.rider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RiderMessagingService extends FirebaseMessagingService {

    static final String PREFS = "rider";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Read back by the page through RiderBridge.fcmToken().
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("fcm", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Only draw when our window is hidden.
        if (MainActivity.visible) return;

        // Title and body come from the data map; the notification payload is
        // used as a fallback when present.
        Map<String, String> d = message.getData();

        String title = d.get("title"), body = d.get("body");
        if (message.getNotification() != null) {
            if (title == null) title = message.getNotification().getTitle();
            if (body  == null) body  = message.getNotification().getBody();
        }
        // After these fallbacks, show() never gets a null title or body.
        if (title == null) title = getString(R.string.app_name);
        if (body  == null) body  = "";

        show(this, title, body, d.get("tag"));
    }

    /**
     * Creates the new-job channel if it does not exist yet: high importance,
     * vibration, orange light and the default notification sound.
     */
    static void ensureJobsChannel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // An existing channel is left as it is. Later edits below reach only devices where the
        // channel does not exist yet.
        if (nm.getNotificationChannel(TrackingService.CH_JOBS) != null) return;

        // These settings match TrackingService.createChannels. Whichever runs first fixes the
        // channel, so keep both in step.
        NotificationChannel ch = new NotificationChannel(TrackingService.CH_JOBS,
            c.getString(R.string.channel_jobs), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(c.getString(R.string.channel_jobs_desc));
        ch.enableVibration(true);
        // Pattern in ms: no delay, buzz 400, pause 200, buzz 400, pause 200, buzz 600.
        ch.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 600});
        ch.enableLights(true);
        ch.setLightColor(Color.parseColor("#F97316"));
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build());
        nm.createNotificationChannel(ch);
    }

    /** Posts a job notification; the tag (or "job") picks the notification id. */
    static void show(Context c, String title, String body, String tag) {
        ensureJobsChannel(c);

        // Bring the app to the front without stacking a second MainActivity.
        Intent open = new Intent(c, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tag's hashCode is both the notification id and the PendingIntent request code. A
        // repeat message with the same tag replaces its earlier notification. Every untagged
        // message shares the "job" slot.
        int id = (tag == null ? "job" : tag).hashCode();
        PendingIntent pi = PendingIntent.getActivity(c, id,
            open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(c, TrackingService.CH_JOBS)
            .setSmallIcon(R.drawable.ic_stat_rider)
            .setColor(Color.parseColor("#F97316"))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pi);

        c.getSystemService(NotificationManager.class).notify(id, b.build());
    }
}
