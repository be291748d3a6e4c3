/*
 * Stand-in for the rider web app's server (its api.php), which can't be had here: a small working
 * server on loopback with only what TrackingService sends and reads. It answers from its state,
 * which whoever starts it sets (here the tests, playing the vendors and the web page).
 */
package com.dalvito.riderapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiderApiServer implements AutoCloseable {

    public static class Job {
        public final int id;
        public final double earning, pickupLat, pickupLng;
        public final String pickupName, pickupArea, address, dropoffArea;
        /** "open" until a rider takes it, then "accepted" or "picked_up". */
        public volatile String status = "open";

        public Job(int id, double earning, String pickupName, String pickupArea, double pickupLat,
                   double pickupLng, String address, String dropoffArea) {
            this.id = id; this.earning = earning;
            this.pickupName = pickupName; this.pickupArea = pickupArea;
            this.pickupLat = pickupLat; this.pickupLng = pickupLng;
            this.address = address; this.dropoffArea = dropoffArea;
        }
    }

    public static class Rider {
        public volatile boolean online = true;
        public volatile double today;
        /** The last ping; pings counts them. */
        public volatile Double lat, lng;
        public volatile int pings;
        public final List<Job> active = new ArrayList<>();
    }

    private final HttpServer http;
    private final Map<String, Rider> riders = new HashMap<>();
    private final List<Job> open = new ArrayList<>();

    /** Listens on loopback, on the given port, or on a free one for 0. */
    public RiderApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api.php", this::serve);
        http.start();
    }

    /** The base that api.php is appended to. */
    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    @Override public void close() { http.stop(0); }

    public synchronized Rider addRider(String token, double today) {
        Rider r = new Rider();
        r.today = today;
        riders.put(token, r);
        return r;
    }

    /** The token no longer names a rider (signed out). */
    public synchronized void removeRider(String token) { riders.remove(token); }

    public synchronized void addOpen(Job job) { open.add(job); }

    /** The rider takes the job: it leaves the open list and becomes one of the rider's active jobs. */
    public synchronized void assign(Rider rider, Job job, String status) {
        open.remove(job);
        job.status = status;
        if (!rider.active.contains(job)) rider.active.add(job);
    }

    public synchronized void finish(Rider rider, Job job) { rider.active.remove(job); }

    private synchronized void serve(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            Rider r = riders.get(ex.getRequestHeaders().getFirst("X-Rider-Token"));
            if (r == null) {
                code = 401;
                out = new JSONObject().put("error", "Not signed in");
            } else if ("POST".equals(ex.getRequestMethod())) {
                JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String action = in.optString("action");
                if ("ping".equals(action)) {
                    r.lat = in.getDouble("lat");
                    r.lng = in.getDouble("lng");
                    r.pings++;
                    out = state(r);
                } else if ("online".equals(action)) {
                    boolean online = in.optInt("online") == 1;
                    if (!online && !r.active.isEmpty()) {
                        out = new JSONObject().put("success", false)
                            .put("message", "Finish your active delivery before going offline.");
                    } else {
                        r.online = online;
                        out = new JSONObject().put("success", true);
                    }
                } else {
                    code = 400;
                    out = new JSONObject().put("error", "Unknown action");
                }
            } else {
                out = state(r);
            }
        } catch (JSONException e) {
            code = 400;
            out = new JSONObject();
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private JSONObject state(Rider r) throws JSONException {
        JSONArray active = new JSONArray(), waiting = new JSONArray();
        for (Job j : r.active) active.put(job(j, r));
        for (Job j : open) waiting.put(job(j, r));
        return new JSONObject()
            .put("rider", new JSONObject().put("online", r.online).put("today", r.today))
            .put("active", active)
            .put("open", waiting);
    }

    private static JSONObject job(Job j, Rider r) throws JSONException {
        return new JSONObject()
            .put("id", j.id)
            .put("status", j.status)
            .put("earning", j.earning)
            .put("pickup", new JSONObject().put("name", j.pickupName).put("area", j.pickupArea))
            .put("dropoff", new JSONObject().put("address", j.address).put("area", j.dropoffArea))
            .put("to_pickup_km", r.lat == null ? JSONObject.NULL
                : Math.round(km(r.lat, r.lng, j.pickupLat, j.pickupLng) * 10) / 10.0);
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
