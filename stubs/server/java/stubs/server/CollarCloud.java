/*
 * Stand-in for the collar cloud: hosts cloud.example, cloud.tracker.example, cloud.vendor.example
 * and location.example (api/v2/...), which share one state. Collars and client phones are devices
 * that come into being when a request first names them (with the PIN given then); what they
 * report comes only from requests: points posted to target/{uuid}/data, own positions in mdata.
 * Accounts are told apart by the Authorization header; requests without it are refused with 401,
 * except the archive and follower links that the server hands out. A session id belongs to the
 * account that first names it (the licence answer would name it); another account is refused with
 * 403. Answers carry the client config's revision in X-Config-Rev.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fi.brinotra.bbark.network.cloud.Archive;

public class CollarCloud implements LocalServer.Host {
    static final String[] HOSTS = {"cloud.example", "cloud.tracker.example", "cloud.vendor.example", "location.example"};
    private static final String API = "api/v2/";
    /** The configuration is this server's, so its revision is when the server was made. */
    private final String configRevision = String.valueOf(System.currentTimeMillis());
    private static final long POLL_INTERVAL_MS = 10000;

    private static class Device {
        long id;
        String type, phone, pin, owner;
        JsonObject collarSettings;
        List<JsonObject> points = new ArrayList<>();
        double travel;
    }

    /** A device tracked by a session (or an account's own phone); removed ones are archives. */
    private static class Target {
        long id;
        UUID uuid = UUID.randomUUID();
        Device device;
        String account;
        DateTime added = DateTime.now(), removed;
        long clearedUpTo, removedAt = Long.MAX_VALUE; // point ids
        JsonObject settings;
        double reset;
    }

    private final Map<String, Device> phones = new HashMap<>();
    private final Map<Long, Device> devices = new HashMap<>();
    private final Map<String, List<Target>> sessions = new HashMap<>();
    private final Map<String, String> sessionAccounts = new HashMap<>();
    private final Map<UUID, Target> targets = new HashMap<>();
    private final Map<String, Target> selves = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> markers = new HashMap<>();
    private final Map<String, Object[]> followTokens = new HashMap<>(); // token -> device, expiry
    private final SecureRandom random = new SecureRandom();
    final PrivateMaps maps = new PrivateMaps();
    private long nextId = 1, lastPointId;

    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Request r) throws Exception {
        String account = r.header("Authorization");
        if (account == null && !r.is("GET", "archive/*") && !r.is("GET", "follow/*"))
            return LocalServer.Reply.status(401, "UNAUTHORIZED");
        if (r.path.startsWith(API + "session/")
                && !sessionAccounts.computeIfAbsent(r.path.split("/")[3], id -> account).equals(account))
            return LocalServer.Reply.status(403, "FORBIDDEN");
        LocalServer.Reply reply = route(r, account);
        return reply == null ? null : reply.header("X-Config-Rev", configRevision);
    }

    private LocalServer.Reply route(LocalServer.Request r, String account) throws Exception {
        if (r.is("POST", API + "session/*/target/sync"))
            return sync(r, account);
        if (r.is("POST", API + "session/*/target"))
            return addTarget(r, account);
        if (r.is("POST", API + "session/*/target/remove"))
            return removeTarget(r);
        if (r.is("GET", API + "session/*/data"))
            return sessionData(r);
        if (r.is("GET", API + "target/self"))
            return LocalServer.Reply.json(tracked(self(account)));
        if (r.is("POST", API + "mdata")) {
            for (JsonElement point : r.json().getAsJsonArray())
                addPoint(self(account).device, point.getAsJsonObject());
            return ok();
        }
        if (r.is("POST", API + "mdata2")) {
            JsonObject request = r.json().getAsJsonObject();
            JsonObject settings = request.getAsJsonObject("user_settings");
            settings.add("modified", request.get("user_settings_time"));
            self(account).settings = settings;
            return ok();
        }
        if (r.is("POST", API + "license")) {
            Device device = self(account).device;
            device.pin = r.json().getAsJsonObject().get("pin").getAsString();
            JsonObject result = new JsonObject();
            result.addProperty("pin", device.pin);
            result.addProperty("serial_number", String.valueOf(device.id));
            result.addProperty("phone_number", device.phone);
            return LocalServer.Reply.json(result);
        }
        if (r.is("GET", API + "client/config")) {
            JsonObject config = new JsonObject();
            config.addProperty("rev", configRevision);
            config.addProperty("poll_interval", POLL_INTERVAL_MS);
            return LocalServer.Reply.json(config);
        }
        if (r.path.startsWith(API + "target/") && !r.is("GET", API + "target/*/data"))
            return targetRequest(r, account);
        if (r.is("GET", API + "target/*/data") && "protobuf".equals(r.query.get("format")))
            return bulkData(r, account);
        if (r.path.startsWith(API + "collar/"))
            return collarRequest(r, account);
        if (r.path.startsWith(API + "license/map"))
            return maps.route(r, account);
        if (r.path.startsWith(API + "license/marker"))
            return markerRequest(r, account, markersOf(account));
        if (r.path.startsWith(API + "archive/"))
            return archiveRequest(r, account);
        if (r.is("GET", "archive/*"))
            return archiveData(UUID.fromString(r.arg(0)));
        if (r.is("GET", "follow/*"))
            return follow(r.arg(0));
        return null;
    }

    // --- Sessions: tracking targets and their data ------------------------------------------

    private LocalServer.Reply sync(LocalServer.Request r, String account) {
        List<Target> session = session(r.arg(0));
        for (JsonElement element : r.json().getAsJsonObject().getAsJsonArray("settings")) {
            JsonObject update = element.getAsJsonObject();
            Target target = find(session, update);
            // Entries without a name only tell the client's modification time.
            if (target != null && update.has("name") && (target.settings == null ||
                    LocalServer.parseTime(update.get("modified").getAsString())
                            .isAfter(LocalServer.parseTime(target.settings.get("modified").getAsString())))) {
                target.settings = update.deepCopy();
                target.settings.remove("collar_id");
                target.settings.remove("client_id");
            }
        }
        JsonObject response = new JsonObject();
        JsonArray tracked = new JsonArray();
        for (Target target : session)
            tracked.add(tracked(target));
        response.add("tracked", tracked);
        response.addProperty("server_time", LocalServer.time(DateTime.now()));
        return LocalServer.Reply.json(response);
    }

    private LocalServer.Reply addTarget(LocalServer.Request r, String account) {
        JsonObject request = r.json().getAsJsonObject();
        String phone = request.get("phone_number").getAsString();
        String type = request.get("type").getAsString();
        String pin = request.has("pin") ? request.get("pin").getAsString() : null;
        JsonObject response = new JsonObject();
        if (!phone.matches("\\+?[0-9]{5,15}"))
            return addResult(response, "INVALID_PHONE_NUMBER", null);
        Device device = phones.get(phone);
        if (device == null) {
            device = newDevice(type, phone);
            device.pin = pin;
        }
        if (!device.type.equals(type))
            return addResult(response, "NOT_FOUND", null);
        if (device.pin != null && !device.pin.equals(pin))
            return addResult(response, "INCORRECT_PIN", null);
        List<Target> session = session(r.arg(0));
        for (Target target : session) {
            if (target.device == device)
                return addResult(response, "ALREADY_ADDED", target);
        }
        Target target = newTarget(device, account);
        session.add(target);
        response.addProperty("added", true);
        return addResult(response, "ADDED", target);
    }

    private LocalServer.Reply addResult(JsonObject response, String status, Target target) {
        response.addProperty("status", status);
        if (target != null)
            response.add("target", tracked(target));
        return LocalServer.Reply.json(response);
    }

    /** The target leaves the session and stays as an archive of its device. */
    private LocalServer.Reply removeTarget(LocalServer.Request r) {
        List<Target> session = session(r.arg(0));
        Target target = find(session, r.json().getAsJsonObject());
        if (target == null)
            return LocalServer.Reply.status(404, "NOT_FOUND");
        session.remove(target);
        target.removed = DateTime.now();
        target.removedAt = lastPointId;
        return ok();
    }

    /** Points of the session's targets by id: after a cursor the oldest, else the latest. */
    private LocalServer.Reply sessionData(LocalServer.Request r) throws InterruptedException {
        List<Target> session = session(r.arg(0));
        long after = parseLong(r.query.get("after"), 0), before = parseLong(r.query.get("before"), Long.MAX_VALUE);
        int history = (int) parseLong(r.query.get("history"), 150);
        long deadline = System.currentTimeMillis() + 1000 * parseLong(r.query.get("poll"), 0);
        List<JsonObject> points = new ArrayList<>();
        while (true) {
            for (Target target : session) {
                for (JsonObject point : visiblePoints(target, after, before))
                    points.add(withTarget(point, target));
            }
            long wait = deadline - System.currentTimeMillis();
            if (!points.isEmpty() || after == 0 || wait <= 0)
                break;
            wait(wait); // long poll: addPoint wakes this up
        }
        points.sort((a, b) -> Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong()));
        int from = r.query.containsKey("after") ? 0 : Math.max(0, points.size() - history);
        return LocalServer.Reply.json(points.subList(from, Math.min(points.size(), from + history)));
    }

    private LocalServer.Reply targetRequest(LocalServer.Request r, String account) {
        Target target;
        if (r.is("POST", API + "target/*/data") && (target = target(r.arg(0), account)) != null) {
            JsonObject response = new JsonObject();
            response.addProperty("status", "SUCCESS");
            response.add("result", withTarget(addPoint(target.device, r.json().getAsJsonObject()), target));
            return LocalServer.Reply.json(response);
        }
        if (r.is("DELETE", API + "target/*/data") && (target = target(r.arg(0), account)) != null) {
            target.clearedUpTo = lastPointId;
            return ok();
        }
        if (r.is("POST", API + "target/*/reset") && (target = target(r.arg(0), account)) != null) {
            target.reset = r.json().getAsJsonObject().get("value").getAsDouble();
            return ok();
        }
        return null;
    }

    /** Length-delimited protobuf: the newest "max" points below "before" and above "after". */
    private LocalServer.Reply bulkData(LocalServer.Request r, String account) throws IOException {
        Target target = target(r.arg(0), account);
        if (target == null)
            return null;
        List<JsonObject> points = visiblePoints(target, parseLong(r.query.get("after"), 0),
                parseLong(r.query.get("before"), Long.MAX_VALUE));
        int max = (int) parseLong(r.query.get("max"), 500);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        archive(target, points.subList(Math.max(0, points.size() - max), points.size())).writeDelimitedTo(out);
        return new LocalServer.Reply(200, "application/x-protobuf", out.toByteArray());
    }

    // --- Collars: settings, owner, follower links ---------------------------------------------

    private LocalServer.Reply collarRequest(LocalServer.Request r, String account) {
        String[] path = r.path.split("/");
        Device collar = devices.get(parseLong(path[3], -1));
        if (collar == null || !collar.type.equals("COLLAR"))
            return null;
        boolean owner = account.equals(collar.owner);
        if (r.is("GET", API + "collar/*"))
            return LocalServer.Reply.json(collar.collarSettings);
        if (r.is("POST", API + "collar/*/owner")) {
            if (collar.owner != null && !owner)
                return LocalServer.Reply.status(409, "ALREADY_OWNED");
            collar.owner = account;
            return ok();
        }
        if (!owner && (r.is("POST", API + "collar/*") || r.is("DELETE", API + "collar/*/owner")
                || r.is("POST", API + "collar/*/share")))
            return LocalServer.Reply.status(403, "FORBIDDEN");
        if (r.is("POST", API + "collar/*")) {
            JsonObject settings = r.json().getAsJsonObject();
            for (String kept : new String[] {"sleep", "power_led"}) {
                if (!settings.has(kept))
                    settings.add(kept, collar.collarSettings.get(kept));
            }
            collar.collarSettings = settings;
            return ok();
        }
        if (r.is("DELETE", API + "collar/*/owner")) {
            collar.owner = null;
            return ok();
        }
        if (r.is("POST", API + "collar/*/share")) {
            String token = token();
            long expires = System.currentTimeMillis() + r.json().getAsJsonObject().get("expiration_time").getAsLong();
            followTokens.put(token, new Object[] {collar, expires});
            return LocalServer.Reply.json(singleton("url", "https://cloud.example/follow/" + token));
        }
        return null;
    }

    /** What a follower link shows: the collar's latest point, until the link expires. */
    private LocalServer.Reply follow(String token) {
        Object[] follow = followTokens.get(token);
        if (follow == null)
            return null;
        if ((Long) follow[1] < System.currentTimeMillis())
            return LocalServer.Reply.status(410, "EXPIRED");
        List<JsonObject> points = ((Device) follow[0]).points;
        return LocalServer.Reply.json(points.isEmpty() ? new JsonObject() : points.get(points.size() - 1));
    }

    // --- Markers ----------------------------------------------------------------------------

    private LocalServer.Reply markerRequest(LocalServer.Request r, String account, Map<String, JsonObject> own) {
        if (r.is("GET", API + "license/marker")) {
            String token = r.query.get("token");
            return token == null ? LocalServer.Reply.json(readonly(own.values(), false)) : shared(token, account);
        }
        if (r.is("POST", API + "license/marker")) {
            JsonObject marker = r.json().getAsJsonObject();
            own.put(marker.get("uuid").getAsString(), marker);
            return ok();
        }
        JsonObject marker = r.path.split("/").length > 4 ? own.get(r.path.split("/")[4]) : null;
        if (marker == null)
            return null;
        if (r.is("PUT", API + "license/marker/*")) {
            JsonObject update = r.json().getAsJsonObject();
            if (marker.has("share_token"))
                update.add("share_token", marker.get("share_token"));
            own.put(r.arg(0), update);
            return ok();
        }
        if (r.is("DELETE", API + "license/marker/*")) {
            own.remove(r.arg(0));
            return ok();
        }
        if (r.is("POST", API + "license/marker/*/share")) {
            if (!marker.has("share_token"))
                marker.addProperty("share_token", token());
            return LocalServer.Reply.json(readonly(Collections.singletonList(marker), false).get(0));
        }
        return null;
    }

    /** The shared marker; a shared folder comes with the markers in it. */
    private LocalServer.Reply shared(String token, String account) {
        for (Map.Entry<String, Map<String, JsonObject>> owner : markers.entrySet()) {
            Map<String, JsonObject> own = owner.getValue();
            for (JsonObject marker : own.values()) {
                if (!marker.has("share_token") || !marker.get("share_token").getAsString().equals(token))
                    continue;
                List<JsonObject> result = new ArrayList<>();
                result.add(marker);
                if ("FOLDER".equals(marker.get("type").getAsString())) {
                    for (JsonObject child : own.values()) {
                        if (child.has("folder_uuid") && child.get("folder_uuid").equals(marker.get("uuid")))
                            result.add(child);
                    }
                }
                return LocalServer.Reply.json(readonly(result, !owner.getKey().equals(account)));
            }
        }
        return null;
    }

    /** Copies as sent: read-only for whoever is not the marker's owner. */
    private static List<JsonObject> readonly(Iterable<JsonObject> markers, boolean readonly) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject marker : markers) {
            JsonObject copy = marker.deepCopy();
            copy.addProperty("readonly", readonly);
            copies.add(copy);
        }
        return copies;
    }

    // --- Archives: targets that left their session --------------------------------------------

    private LocalServer.Reply archiveRequest(LocalServer.Request r, String account) {
        if (r.is("GET", API + "archive/target")) {
            String id = r.query.containsKey("collarId") ? r.query.get("collarId") : r.query.get("clientId");
            int size = (int) parseLong(r.query.get("size"), 100), page = (int) parseLong(r.query.get("page"), 0);
            List<JsonObject> list = new ArrayList<>();
            for (Target target : targets.values()) {
                if (target.removed != null && account.equals(target.account) && String.valueOf(target.device.id).equals(id)) {
                    JsonObject track = new JsonObject();
                    track.addProperty("uuid", target.uuid.toString());
                    track.addProperty("added", LocalServer.time(target.added));
                    track.addProperty("last_seen", LocalServer.time(target.removed));
                    list.add(track);
                }
            }
            list.sort((a, b) -> b.get("added").getAsString().compareTo(a.get("added").getAsString()));
            return LocalServer.Reply.json(list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size)));
        }
        Target target = r.path.split("/").length > 4 ? targets.get(UUID.fromString(r.path.split("/")[4])) : null;
        if (target == null || target.removed == null || !account.equals(target.account))
            return null;
        if (r.is("GET", API + "archive/target/*/data")) {
            JsonObject response = new JsonObject();
            response.addProperty("uuid", target.uuid.toString());
            if (target.device.pin != null && !target.device.pin.equals(r.query.get("pin"))) {
                response.addProperty("status", "INCORRECT_PIN");
            } else {
                response.addProperty("status", "FOUND");
                response.addProperty("archive_url", "https://cloud.example/archive/" + target.uuid);
            }
            return LocalServer.Reply.json(response);
        }
        if (r.is("DELETE", API + "archive/target/*")) {
            targets.remove(target.uuid);
            return ok();
        }
        return null;
    }

    private LocalServer.Reply archiveData(UUID uuid) {
        Target target = targets.get(uuid);
        if (target == null || target.removed == null)
            return null;
        return new LocalServer.Reply(200, "application/x-protobuf",
                archive(target, visiblePoints(target, 0, Long.MAX_VALUE)).toByteArray());
    }

    private Archive.ArchiverTrackingTarget archive(Target target, List<JsonObject> points) {
        Archive.ArchiverTrackingTarget.Builder archive = Archive.ArchiverTrackingTarget.newBuilder()
                .setTargetUuid(target.uuid.toString())
                .setPhoneNumber(target.device.phone == null ? "" : target.device.phone);
        for (JsonObject point : points) {
            Archive.ArchivedTrackingData.Builder data = Archive.ArchivedTrackingData.newBuilder()
                    .setTimestamp((int) (LocalServer.parseTime(point.get("time").getAsString()).getMillis() / 1000))
                    .setLatitude(point.get("lat").getAsFloat())
                    .setLongitude(point.get("long").getAsFloat())
                    .setDistance(point.get("travel").getAsFloat())
                    .setReceivedTimestamp(point.get("id").getAsLong());
            if (point.has("speed"))
                data.setSpeed(point.get("speed").getAsFloat());
            if (point.has("heading"))
                data.setHeading(point.get("heading").getAsInt());
            if (point.has("gps"))
                data.setGpsSatellites(point.get("gps").getAsInt());
            if (point.has("msg"))
                data.setMessage(point.get("msg").getAsString());
            archive.addData(data);
        }
        return archive.build();
    }

    // --- State helpers ----------------------------------------------------------------------

    private Device newDevice(String type, String phone) {
        Device device = new Device();
        device.id = nextId++;
        device.type = type;
        device.phone = phone;
        if (phone != null)
            phones.put(phone, device);
        devices.put(device.id, device);
        if (type.equals("COLLAR")) {
            device.collarSettings = new JsonObject();
            device.collarSettings.add("allowed_callers", new JsonArray());
            device.collarSettings.addProperty("modified", LocalServer.time(DateTime.now()));
            device.collarSettings.addProperty("sleep", false);
            device.collarSettings.addProperty("power_led", false);
        }
        return device;
    }

    private Target newTarget(Device device, String account) {
        Target target = new Target();
        target.id = nextId++;
        target.device = device;
        target.account = account;
        targets.put(target.uuid, target);
        return target;
    }

    /** The account's own phone, a client device without a number until one is known. */
    private Target self(String account) {
        Target self = selves.get(account);
        if (self == null)
            selves.put(account, self = newTarget(newDevice("CLIENT", null), account));
        return self;
    }

    private List<Target> session(String id) {
        List<Target> session = sessions.get(id);
        if (session == null)
            sessions.put(id, session = new ArrayList<>());
        return session;
    }

    Map<String, JsonObject> markersOf(String account) {
        Map<String, JsonObject> own = markers.get(account);
        if (own == null)
            markers.put(account, own = new LinkedHashMap<>());
        return own;
    }

    /** A session target or the account's own phone, by uuid. */
    private Target target(String uuid, String account) {
        Target target = targets.get(UUID.fromString(uuid));
        return target == null || target.removed != null || !account.equals(target.account) ? null : target;
    }

    /** The target with the collar_id or client_id that the request names. */
    private static Target find(List<Target> session, JsonObject ids) {
        for (Target target : session) {
            String key = target.device.type.equals("COLLAR") ? "collar_id" : "client_id";
            if (ids.has(key) && ids.get(key).getAsLong() == target.device.id)
                return target;
        }
        return null;
    }

    /** Stores a reported point; the server numbers it and adds the distance travelled. */
    private JsonObject addPoint(Device device, JsonObject point) {
        point = point.deepCopy();
        lastPointId = Math.max(lastPointId + 1, System.currentTimeMillis());
        point.addProperty("id", lastPointId);
        if (!device.points.isEmpty()) {
            JsonObject last = device.points.get(device.points.size() - 1);
            device.travel += kilometres(last.get("lat").getAsDouble(), last.get("long").getAsDouble(),
                    point.get("lat").getAsDouble(), point.get("long").getAsDouble());
        }
        point.addProperty("travel", device.travel);
        device.points.add(point);
        notifyAll();
        return point;
    }

    private static List<JsonObject> visiblePoints(Target target, long after, long before) {
        List<JsonObject> points = new ArrayList<>();
        for (JsonObject point : target.device.points) {
            long id = point.get("id").getAsLong();
            if (id > Math.max(after, target.clearedUpTo) && id < before && id <= target.removedAt)
                points.add(point);
        }
        return points;
    }

    private static JsonObject withTarget(JsonObject point, Target target) {
        JsonObject copy = point.deepCopy();
        copy.addProperty("target_id", target.id);
        return copy;
    }

    private JsonObject tracked(Target target) {
        Device device = target.device;
        JsonObject tracked = new JsonObject();
        tracked.addProperty("id", target.id);
        tracked.addProperty("uuid", target.uuid.toString());
        tracked.addProperty("type", device.type);
        tracked.addProperty("status", "ACTIVE");
        if (device.type.equals("COLLAR")) {
            tracked.addProperty("collar_id", device.id);
            tracked.addProperty("ownership", target.account.equals(device.owner) ? "OWNER" : "FOLLOWER");
        } else {
            tracked.addProperty("client_id", device.id);
        }
        tracked.addProperty("phone_number", device.phone);
        tracked.addProperty("added", LocalServer.time(target.added));
        tracked.addProperty("reset", target.reset);
        tracked.add("settings", target.settings);
        List<JsonObject> points = visiblePoints(target, 0, Long.MAX_VALUE);
        if (!points.isEmpty()) {
            JsonObject latest = withTarget(points.get(points.size() - 1), target);
            tracked.add("latest", latest);
            tracked.add("last_seen", latest.get("time"));
        }
        return tracked;
    }

    private String token() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 8; i++)
            token.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        return token.toString();
    }

    private static LocalServer.Reply ok() {
        return LocalServer.Reply.status(200, "SUCCESS");
    }

    private static JsonObject singleton(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    private static long parseLong(String value, long otherwise) {
        return value == null || value.isEmpty() ? otherwise : Long.parseLong(value);
    }

    /** Great-circle distance on a sphere of the Earth's mean radius. */
    static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
