package com.dalvito.rider;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that keeps sending the rider's location to api.php and
 * polls for jobs while the phone is locked.
 */
public class TrackingService extends Service implements LocationListener {

    /**
     * This is the same file as RiderMessagingService.PREFS. The "fcm", "token" and "base" keys
     * share it and must not clash.
     */
    static final String PREFS = "rider";

    static final String ACTION_START      = "com.dalvito.rider.START";
    static final String ACTION_STOP       = "com.dalvito.rider.STOP";
    static final String ACTION_GO_OFFLINE = "com.dalvito.rider.GO_OFFLINE";

    // Two channels so the user can mute the online one without losing job alerts.
    static final String CH_ONLINE = "online";
    static final String CH_JOBS   = "jobs";

    // One notification id per KIND, so updating your earnings does not re-buzz
    // a job alert that is already on screen.
    static final int NOTE_ONLINE = 1;
    static final int NOTE_JOB    = 2;
    /**
     * Every info notice reuses this id, so a newer notice replaces the older one.
     */
    static final int NOTE_INFO   = 3;   // GPS off / signed out

    /** Minimum interval between location pings, and the job poll interval. */
    static final long PING_EVERY_MS = 10_000;
    static final long POLL_EVERY_MS = 20_000;

    private String token, base;
    private LocationManager locations;
    private PowerManager.WakeLock wakeLock;

    // Single network thread, and a main-thread handler for notifications and
    // the poll loop.
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * knownJobs and firstPoll are touched only in handle(), on the single net thread. lastSent and
     * lastSentAt are touched only by location callbacks on the main looper.
     */
    private final Set<Integer> knownJobs = new HashSet<>();
    private boolean firstPoll = true;
    private Location lastSent;
    private long lastSentAt = 0;

    /**
     * running keeps location updates, the wake lock and the poll loop from starting twice when
     * START intents repeat.
     */
    private volatile boolean running = false;

    static void start(Context c, String token, String base) {
        // Token and base are stored before starting, because onStartCommand reads them from
        // preferences, including after a sticky restart.
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("token", token).putString("base", base).apply();
        c.startForegroundService(new Intent(c, TrackingService.class).setAction(ACTION_START));
    }

    static void stop(Context c) {
        // Removing the token is what makes onStartCommand() stand down even if a
        // START intent arrives later (e.g. one queued before this).
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("token").apply();
        c.stopService(new Intent(c, TrackingService.class));
    }

    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        // A null intent means the OS re-created us (sticky restart) — resume
        // being online rather than standing down.
        String action = in != null ? in.getAction() : ACTION_START;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        token = p.getString("token", null);
        // base must end with "/" because request() appends "api.php" to it directly.
        base  = p.getString("base", "https://rider.swiftdrop.example/");

        // Channels are created on every start. An existing channel keeps its sound, vibration and
        // importance; only the name and description update.
        createChannels();

        // No stored token means stop() ran or tracking never began. Either way the service stands
        // down instead of going online.
        if (ACTION_STOP.equals(action) || token == null) {
            stopEverything();
            return START_NOT_STICKY;
        }
        // Going offline needs the server round trip. goOffline() stops the service only after the
        // server confirms.
        if (ACTION_GO_OFFLINE.equals(action)) { goOffline(); return START_STICKY; }

        Notification n = onlineNotification("You're online", "Looking for deliveries near you");

        // startForeground can throw (e.g. when started from the background).
        // Stand down cleanly and ask the rider to open the app instead.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTE_ONLINE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTE_ONLINE, n);
            }
        } catch (RuntimeException e) {
            info("Open Swiftdrop Rider", "Tap to open the app and keep receiving deliveries.");
            stopSelf();
            return START_NOT_STICKY;
        }

        // A repeated START only re-posts the foreground notification.
        if (!running) {
            running = true;
            startLocation();
            // CPU only, never the screen. Bounded and released when we stop.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwiftdropRider:online");
            // 12 × 60 × 60 × 1000 = 43,200,000 ms, so the lock times out after 12 hours even if
            // the service is still running.
            wakeLock.acquire(12 * 60 * 60 * 1000L);

            // The first poll runs at once and then reschedules itself every POLL_EVERY_MS.
            main.post(poll);
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * shutdownNow interrupts any in-flight request. The executor cannot be reused after this.
     */
    @Override public void onDestroy() { stopEverything(); net.shutdownNow(); super.onDestroy(); }

    private void stopEverything() {
        running = false;
        // Clearing running and removing queued callbacks together stop the poll loop even if a run
        // is already queued.
        main.removeCallbacks(poll);
        try { if (locations != null) locations.removeUpdates(this); } catch (Exception ignored) {}
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // true also removes the ongoing online notification.
        stopForeground(true);
        stopSelf();
    }

    // ── location ────────────────────────────────────────────────────────────

    private void startLocation() {
        // Without location permission, tell the rider instead of silently
        // tracking nothing.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            info("Location is off", "Allow location for Swiftdrop Rider so customers can follow their delivery.");
            return;
        }
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            if (locations.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000, 10, this, Looper.getMainLooper());
            if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10_000, 25, this, Looper.getMainLooper());
            // The last GPS fix is sent right away so the server has a position before a new fix
            // arrives. That fix may be old.
            Location last = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) onLocationChanged(last);
        } catch (SecurityException e) {
            info("Location is off", "Allow location for Swiftdrop Rider so customers can follow their delivery.");
        }
    }

    @Override public void onLocationChanged(Location loc) {
        long now = System.currentTimeMillis();
        // A ping goes out after more than 40 m of movement or 10 s. For example, 15 m after 4 s is
        // dropped, and 15 m after 11 s is sent.
        boolean movedEnough = lastSent == null || lastSent.distanceTo(loc) > 40;
        boolean dueTime     = now - lastSentAt >= PING_EVERY_MS;
        if (!movedEnough && !dueTime) return;

        // A bad fix is worse than a stale one: skip inaccurate fixes while a
        // previous fix exists, but accept them after a minute.
        if (lastSent != null && loc.hasAccuracy() && loc.getAccuracy() > 150
            && now - lastSentAt < 60_000) return;

        // This is recorded before the request is known to succeed. A failed ping is not retried
        // until the next distance or time trigger.
        lastSent = loc; lastSentAt = now;

        try {
            JSONObject b = new JSONObject()
                .put("action", "ping")
                .put("lat", loc.getLatitude()).put("lng", loc.getLongitude())
                .put("accuracy", loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : JSONObject.NULL)
                .put("heading",  loc.hasBearing()  ? Math.round(loc.getBearing())  : JSONObject.NULL);
            // Pings and polls share one thread, so they are sent in order and handle() never runs
            // concurrently.
            net.execute(() -> handle(request("POST", b)));
        } catch (Exception ignored) {}
    }

    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {
        // Warn the rider when GPS is switched off.
        if (LocationManager.GPS_PROVIDER.equals(p))
            info("GPS is off", "Turn on location so customers can follow their delivery.");
    }
    @Override public void onStatusChanged(String p, int s, Bundle e) {}

    // ── the poll ────────────────────────────────────────────────────────────

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!running) return;
            net.execute(() -> handle(request("GET", null)));
            // The next run is scheduled without waiting for this request, so requests queue on the
            // net thread.
            main.postDelayed(this, POLL_EVERY_MS);
        }
    };

    private void handle(Result r) {
        if (r == null) return;
        // 401 is checked before any JSON, and stop() is posted to run on the main thread.
        if (r.code == 401) {
            // Signed out on the server: stop tracking and tell the rider.
            main.post(() -> {
                info("Signed out", "Open Swiftdrop Rider and sign in again to keep receiving deliveries.");
                stop(this);
            });
            return;
        }
        if (r.json == null || !r.json.has("rider")) return;

        try {
            JSONObject rider = r.json.getJSONObject("rider");
            // The service stands down only when "active" is present and empty. A missing "active"
            // keeps it running.
            if (!rider.optBoolean("online") && r.json.optJSONArray("active") != null
                && r.json.getJSONArray("active").length() == 0) {
                // Offline with no active delivery: stand down.
                main.post(() -> stop(this));
                return;
            }

            JSONArray active = r.json.optJSONArray("active");
            final String title, body;
            if (active != null && active.length() > 0) {
                JSONObject job = active.getJSONObject(0);
                // Any status other than "accepted" is treated as heading to the dropoff. The body
                // falls back to "area", then to "".
                boolean accepted = "accepted".equals(job.optString("status"));
                title = accepted ? "Delivery: go to the vendor" : "Delivery: go to the customer";
                JSONObject stop = job.getJSONObject(accepted ? "pickup" : "dropoff");
                body = stop.optString(accepted ? "name" : "address", stop.optString("area", ""));
            } else {
                // A missing "today" gives NaN, and Math.round(NaN) is 0, so the title shows "₦0".
                title = "You're online · " + naira(rider.optDouble("today")) + " today";
                body  = "Looking for deliveries near you";
            }
            // A response that lands after stopEverything() must not re-post the ongoing notice.
            main.post(() -> { if (running) getSystemService(NotificationManager.class)
                .notify(NOTE_ONLINE, onlineNotification(title, body)); });

            // Ring for the first open job that was not seen before.
            JSONArray open = r.json.optJSONArray("open");
            if (open == null) return;

            Set<Integer> ids = new HashSet<>();
            JSONObject fresh = null;
            for (int i = 0; i < open.length(); i++) {
                JSONObject j = open.getJSONObject(i);
                int id = j.getInt("id");
                ids.add(id);
                // fresh is the first unseen job in server order. Later unseen jobs in the same
                // response never ring.
                if (!knownJobs.contains(id) && fresh == null) fresh = j;
            }
            // The first poll only SEEDS the set, so jobs that were already
            // waiting do not ring. Only jobs that appear AFTER we are watching are news.
            boolean notifyIt = fresh != null && !firstPoll && !MainActivity.visible;
            // The set is replaced, not merged. A job that drops out and later returns rings again.
            // Jobs seen while the app is visible are still recorded, so they never ring later.
            knownJobs.clear(); knownJobs.addAll(ids);
            firstPoll = false;

            if (notifyIt) {
                JSONObject j = fresh;
                main.post(() -> { if (running) jobAlert(j); });
            }
        } catch (Exception ignored) {}
    }

    private void goOffline() {
        net.execute(() -> {
            try {
                Result r = request("POST", new JSONObject().put("action", "online").put("online", 0));
                // Only an explicit success stops the service. A null result means no connection.
                if (r != null && r.json != null && r.json.optBoolean("success")) {
                    main.post(() -> stop(this));
                } else {
                    String msg = r != null && r.json != null
                        ? r.json.optString("message", "Could not go offline.") : "No connection. Try again.";
                    main.post(() -> info("Still online", msg));
                }
            } catch (Exception ignored) {}
        });
    }

    // ── network ─────────────────────────────────────────────────────────────

    /**
     * Calls api.php with the rider token. Returns null on network failure; a
     * body that is not JSON leaves json null.
     */
    private Result request(String method, JSONObject body) {
        HttpURLConnection c = null;
        try {
            // Cache-bust GET requests.
            String url = base + "api.php"
                + ("GET".equals(method) ? "?_=" + System.currentTimeMillis() : "");
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(20_000);
            // token comes from the field set in onStartCommand.
            c.setRequestProperty("X-Rider-Token", token);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "SwiftdropRiderApp/1.1.1");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            Result out = new Result();
            out.code = c.getResponseCode();
            // Error responses are read from the error stream, so a 401 body still parses. A null
            // stream leaves only the code.
            InputStream in = out.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) return out;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // readLine drops line breaks, which JSON parsing does not need.
                for (String line; (line = r.readLine()) != null; ) sb.append(line);
            }
            try { out.json = new JSONObject(sb.toString()); } catch (Exception ignored) {}
            return out;
        } catch (Exception e) {
            // No signal, DNS, TLS — all routine once the rider is moving.
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static class Result { int code; JSONObject json; }

    // ── notifications ───────────────────────────────────────────────────────

    private void createChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Low importance so the persistent "online" notification never makes a sound.
        NotificationChannel online = new NotificationChannel(CH_ONLINE,
            getString(R.string.channel_online), NotificationManager.IMPORTANCE_LOW);
        online.setDescription(getString(R.string.channel_online_desc));
        online.setShowBadge(false);
        nm.createNotificationChannel(online);

        NotificationChannel jobs = new NotificationChannel(CH_JOBS,
            getString(R.string.channel_jobs), NotificationManager.IMPORTANCE_HIGH);
        jobs.setDescription(getString(R.string.channel_jobs_desc));
        jobs.enableVibration(true);
        jobs.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 600});
        jobs.enableLights(true);
        jobs.setLightColor(Color.parseColor("#F97316"));
        jobs.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build());
        nm.createNotificationChannel(jobs);
    }

    /** Brings up the existing task rather than launching a second MainActivity. */
    private PendingIntent openApp(int id) {
        Intent i = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intents are identical, so the request codes 1, 3 and 4 are what keep these
        // PendingIntents apart.
        return PendingIntent.getActivity(this, id, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification onlineNotification(String title, String body) {
        // The offline action targets the service with ACTION_GO_OFFLINE, which onStartCommand
        // routes to goOffline().
        PendingIntent off = PendingIntent.getService(this, 2,
            new Intent(this, TrackingService.class).setAction(ACTION_GO_OFFLINE),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(this, CH_ONLINE)
            .setSmallIcon(R.drawable.ic_stat_rider)
            .setColor(Color.parseColor("#F97316"))
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)   // do not re-announce on every update
            .setContentIntent(openApp(1))
            .addAction(new Notification.Action.Builder(null, "Go offline", off).build());
        return b.build();
    }

    /** A status notice (GPS off, signed out, ...) posted on the jobs channel. */
    private void info(String title, String body) {
        Notification n = new Notification.Builder(this, CH_JOBS)
            .setSmallIcon(R.drawable.ic_stat_rider)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(openApp(4))
            .build();
        getSystemService(NotificationManager.class).notify(NOTE_INFO, n);
    }

    /** Alerts the rider to a new open job on the high-importance jobs channel. */
    private void jobAlert(JSONObject job) {
        try {
            JSONObject pickup = job.getJSONObject("pickup");
            JSONObject drop   = job.getJSONObject("dropoff");
            // A missing "earning" gives NaN, which naira() shows as "₦0".
            String title = "New delivery · " + naira(job.optDouble("earning"));
            String body  = pickup.optString("name") + " → " + drop.optString("area", "customer")
                + " · " + job.optDouble("to_pickup_km") + " km away";

            Notification.Builder b = new Notification.Builder(this, CH_JOBS)
                .setSmallIcon(R.drawable.ic_stat_rider)
                .setColor(Color.parseColor("#F97316"))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body + "\nOpen the app to accept it before another rider does."))
                .setCategory(Notification.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(openApp(3));

            // Only one job alert shows at a time; a newer one replaces it.
            getSystemService(NotificationManager.class).notify(NOTE_JOB, b.build());
        } catch (Exception ignored) {}
    }

    // Formats a whole-naira amount, e.g. "₦1,500".
    private static String naira(double n) { return "₦" + NumberFormat.getIntegerInstance(Locale.US).format(Math.round(n)); }
}
