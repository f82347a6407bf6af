/*
 * Stand-in for the tracker service (tracking.example/api/v3/, the app's "SHICHI" trackers), in
 * memory. A tracker share is a device: it is known once the device reports a position (report(),
 * the device's side; no device is rebuilt), under its share name, password and type. Sessions add
 * shares by name and password, sync their settings, fetch new points and remove them; any
 * session id is taken as given, but requests without an Authorization header are refused with 401.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TrackingHost implements LocalServer.Host {
    private static final String API = "api/v3/session/";

    static class Share {
        long id;
        String name, password, type;
        final List<JsonObject> points = new ArrayList<>();
    }

    private static class Tracker {
        long id;
        final UUID uuid = UUID.randomUUID();
        Share share;
        final DateTime added = DateTime.now();
        JsonObject settings;
    }

    private final Map<String, Share> shares = new HashMap<>();
    private final Map<String, List<Tracker>> sessions = new HashMap<>();
    private long nextId = 1, lastPointId;

    /** A tracker device reports where it is; its share exists from its first report. */
    public synchronized void report(String shareName, String password, String type, double lat, double lon) {
        Share share = shares.get(shareName);
        if (share == null) {
            shares.put(shareName, share = new Share());
            share.id = nextId++;
            share.name = shareName;
            share.password = password;
            share.type = type;
        }
        JsonObject point = new JsonObject();
        point.addProperty("id", ++lastPointId);
        point.addProperty("lat", lat);
        point.addProperty("long", lon);
        point.addProperty("time", LocalServer.time(DateTime.now()));
        share.points.add(point);
    }

    /** The shares that have reported, for the location service. */
    synchronized List<Share> reported() {
        return new ArrayList<>(shares.values());
    }

    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Request r) {
        if (r.header("Authorization") == null)
            return LocalServer.Reply.status(401, "UNAUTHORIZED");
        if (r.is("POST", API + "*/tracker/sync"))
            return sync(session(r.arg(0)), r.json().getAsJsonObject());
        if (r.is("POST", API + "*/tracker"))
            return add(session(r.arg(0)), r.json().getAsJsonObject());
        if (r.is("GET", API + "*/tracker/track")) {
            long after = r.query.containsKey("after") ? Long.parseLong(r.query.get("after")) : 0;
            JsonArray data = new JsonArray();
            for (Tracker tracker : session(r.arg(0))) {
                for (JsonObject point : tracker.share.points) {
                    if (point.get("id").getAsLong() > after) {
                        JsonObject item = new JsonObject();
                        item.addProperty("target_id", tracker.id);
                        item.add("position", withTarget(point, tracker));
                        data.add(item);
                    }
                }
            }
            JsonObject response = new JsonObject();
            response.addProperty("last_id", lastPointId);
            response.add("data", data);
            return LocalServer.Reply.json(response);
        }
        if (r.is("DELETE", API + "*/tracker/*")) {
            List<Tracker> session = session(r.arg(0));
            for (Tracker tracker : session) {
                if (String.valueOf(tracker.id).equals(r.arg(1))) {
                    session.remove(tracker);
                    return LocalServer.Reply.status(200, "SUCCESS");
                }
            }
            return LocalServer.Reply.status(404, "NOT_FOUND");
        }
        return null;
    }

    private LocalServer.Reply add(List<Tracker> session, JsonObject request) {
        Share share = shares.get(request.get("share_name").getAsString());
        JsonObject response = new JsonObject();
        String status = "ADDED";
        Tracker found = null;
        if (share == null || !share.type.equals(request.get("type").getAsString())) {
            status = "NOT_FOUND";
        } else if (!share.password.equals(request.get("password").getAsString())) {
            status = "INCORRECT_PIN";
        } else {
            for (Tracker tracker : session) {
                if (tracker.share == share) {
                    status = "ALREADY_ADDED";
                    found = tracker;
                }
            }
            if (found == null) {
                found = new Tracker();
                found.id = nextId++;
                found.share = share;
                session.add(found);
                response.addProperty("added", true);
            }
        }
        response.addProperty("status", status);
        if (found != null)
            response.add("target", tracked(found));
        return LocalServer.Reply.json(response);
    }

    /** Newer settings from the app replace the stored ones; answers every tracker of the session. */
    private LocalServer.Reply sync(List<Tracker> session, JsonObject request) {
        for (JsonElement element : request.getAsJsonArray("settings")) {
            JsonObject update = element.getAsJsonObject();
            for (Tracker tracker : session) {
                if (update.has("client_id") && update.get("client_id").getAsLong() == tracker.id && update.has("name")
                        && (tracker.settings == null || LocalServer.parseTime(update.get("modified").getAsString())
                        .isAfter(LocalServer.parseTime(tracker.settings.get("modified").getAsString())))) {
                    tracker.settings = update.deepCopy();
                    tracker.settings.remove("client_id");
                }
            }
        }
        JsonArray tracked = new JsonArray();
        for (Tracker tracker : session)
            tracked.add(tracked(tracker));
        JsonObject response = new JsonObject();
        response.add("tracked", tracked);
        response.addProperty("server_time", LocalServer.time(DateTime.now()));
        return LocalServer.Reply.json(response);
    }

    private static JsonObject tracked(Tracker tracker) {
        JsonObject tracked = new JsonObject();
        tracked.addProperty("id", tracker.id);
        tracked.addProperty("uuid", tracker.uuid.toString());
        tracked.addProperty("tracker_id", tracker.share.id);
        tracked.addProperty("type", tracker.share.type);
        tracked.addProperty("status", "ACTIVE");
        tracked.addProperty("phone_number", tracker.share.name);
        tracked.addProperty("added", LocalServer.time(tracker.added));
        // The odometer's zero, which the app reads on every sync; no reset is offered for trackers here.
        tracked.addProperty("reset", 0d);
        tracked.add("settings", tracker.settings);
        List<JsonObject> points = tracker.share.points;
        if (!points.isEmpty()) {
            JsonObject latest = withTarget(points.get(points.size() - 1), tracker);
            tracked.add("latest", latest);
            tracked.add("last_seen", latest.get("time"));
        }
        return tracked;
    }

    private static JsonObject withTarget(JsonObject point, Tracker tracker) {
        JsonObject copy = point.deepCopy();
        copy.addProperty("target_id", tracker.id);
        return copy;
    }

    private List<Tracker> session(String id) {
        List<Tracker> session = sessions.get(id);
        if (session == null)
            sessions.put(id, session = new ArrayList<>());
        return session;
    }
}
