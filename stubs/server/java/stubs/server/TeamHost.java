/*
 * Stand-in for the team server: hosts team-api.example and api.example (api/v3/...), one state, in
 * memory. Teams with members and their roles (manager, author, follower), collars, markers and chat
 * messages (JSON, or the multipart voice form whose audio it serves back under voice/), the safety
 * service with the people nearby at a place, marker migration and the firebase token. The
 * Authorization header names the member (the app sends LicenseManager.getCredentials()); requests
 * without it are refused with 401. Publishing and recalling move a marker between the member's
 * collar-cloud markers and the team. A well-formed request that the member's role or the token
 * does not allow gets a status other than SUCCESS; an unknown team, member or marker gets 404.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class TeamHost implements LocalServer.Host {
    private static final String API = "api/v3/";
    private static final String[] ROLES = {"manager", "author", "follower"};
    /** People nearby: safety users within this distance, seen at most this long ago. */
    private static final double NEARBY_KM = 2.0;
    private static final long NEARBY_MS = 10 * 60 * 1000;

    private static class Member {
        String account, name, role;
    }

    private static class Message {
        long id;
        DateTime time = DateTime.now();
        String account, from, type, text, data;
    }

    private static class Team {
        UUID uuid = UUID.randomUUID();
        String name, token;
        long version = 1;
        boolean joinable = true;
        JsonObject reviiri;
        JsonArray omariista = new JsonArray();
        List<Member> members = new ArrayList<>();
        Map<String, JsonObject> collars = new LinkedHashMap<>(), markers = new LinkedHashMap<>();
        List<Message> messages = new ArrayList<>();
        Map<Long, byte[]> voices = new HashMap<>();
    }

    /** One account's safety service: on or off, where it was last seen, and as whom. */
    private static class Safety {
        boolean active;
        UUID uuid = UUID.randomUUID();
        double latitude, longitude;
        DateTime seen;
    }

    private final CollarCloud cloud;
    private final Map<UUID, Team> teams = new LinkedHashMap<>();
    private final Map<String, Long> userIds = new HashMap<>();
    private final Map<String, Safety> safety = new HashMap<>();
    private final Map<String, JsonElement> migrations = new HashMap<>();
    private final Map<String, String> firebaseTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    TeamHost(CollarCloud cloud) {
        this.cloud = cloud;
    }

    /** Both host names, served by one instance. */
    static Map<String, LocalServer.Host> hosts(CollarCloud cloud) {
        TeamHost host = new TeamHost(cloud);
        Map<String, LocalServer.Host> hosts = new HashMap<>();
        hosts.put("team-api.example", host);
        hosts.put("api.example", host);
        return hosts;
    }

    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Request r) throws Exception {
        if (r.is("GET", "voice/*/*"))
            return voice(r);
        if (r.is("PUT", API + "migration/markers")) {
            String tag = token();
            migrations.put(tag, r.json());
            JsonObject result = status("SUCCESS");
            result.addProperty("tag", tag);
            return LocalServer.Reply.json(result);
        }
        String account = r.header("Authorization");
        if (account == null)
            return LocalServer.Reply.status(401, "UNAUTHORIZED");
        if (!userIds.containsKey(account))
            userIds.put(account, (long) userIds.size() + 1);
        if (r.is("POST", API + "team/new"))
            return create(r.json().getAsJsonObject(), account);
        if (r.is("POST", API + "team/join"))
            return join(r.json().getAsJsonObject(), account);
        if (r.is("POST", API + "team/list")) {
            JsonArray list = new JsonArray();
            for (Team team : teams.values()) {
                if (member(team, account) != null)
                    list.add(json(team, member(team, account)));
            }
            return LocalServer.Reply.json(list);
        }
        if (r.path.startsWith(API + "team/"))
            return teamRequest(r, account);
        if (r.path.startsWith(API + "safety/"))
            return safetyRequest(r, safetyOf(account));
        if (r.is("POST", API + "license/firebase")) {
            firebaseTokens.put(account, r.json().getAsJsonObject().get("token").getAsString());
            return ok();
        }
        return null;
    }

    // --- Teams and members --------------------------------------------------------------------

    private LocalServer.Reply create(JsonObject request, String account) {
        Team team = new Team();
        team.name = request.get("name").getAsString();
        team.token = token();
        teams.put(team.uuid, team);
        return LocalServer.Reply.json(json(team, addMember(team, account, request.get("username").getAsString(), "manager")));
    }

    /** A member who joins again keeps the role and takes the new name. */
    private LocalServer.Reply join(JsonObject request, String account) {
        String token = request.get("token").getAsString();
        for (Team team : teams.values()) {
            if (team.joinable && token.equals(team.token)) {
                Member member = member(team, account);
                if (member == null)
                    member = addMember(team, account, request.get("name").getAsString(), "follower");
                else
                    member.name = request.get("name").getAsString();
                team.version++;
                return LocalServer.Reply.json(json(team, member));
            }
        }
        return LocalServer.Reply.json(status("INVALID_TOKEN"));
    }

    private LocalServer.Reply teamRequest(LocalServer.Request r, String account) {
        Team team = teams.get(UUID.fromString(r.path.split("/")[3]));
        Member me = team == null ? null : member(team, account);
        if (me == null)
            return null;
        boolean manager = me.role.equals("manager"), author = manager || me.role.equals("author");
        if (r.is("GET", API + "team/*"))
            return LocalServer.Reply.json(json(team, me));
        if (r.is("POST", API + "team/*"))
            return manager ? update(team, r.json().getAsJsonObject()) : notAllowed();
        if (r.is("POST", API + "team/*/member")) {
            me.name = r.json().getAsJsonObject().get("name").getAsString();
            return changed(team);
        }
        if (r.is("DELETE", API + "team/*/member")) {
            team.members.remove(me);
            if (team.members.isEmpty())
                teams.remove(team.uuid);
            return changed(team);
        }
        if (r.path.startsWith(API + "team/" + team.uuid + "/member/"))
            return memberRequest(r, team, manager);
        if (r.path.startsWith(API + "team/" + team.uuid + "/target"))
            return collarRequest(r, team);
        if (r.path.startsWith(API + "team/" + team.uuid + "/marker/"))
            return author ? markerRequest(r, team, account) : notAllowed();
        if (r.is("GET", API + "team/*/message"))
            return messages(r, team, account);
        if (r.is("POST", API + "team/*/message"))
            return post(r, team, me);
        return null;
    }

    /** Joining on, off or a new token; or the details: name, Reviiri login, Oma Riista maps. */
    private LocalServer.Reply update(Team team, JsonObject request) {
        if (request.has("joining")) {
            String joining = request.get("joining").getAsString();
            if (joining.equals("NEW_TOKEN"))
                team.token = token();
            else
                team.joinable = joining.equals("ON");
            team.version++;
            JsonObject result = status("SUCCESS");
            result.addProperty("token", team.token);
            return LocalServer.Reply.json(result);
        }
        if (request.has("name") && !request.get("name").getAsString().isEmpty())
            team.name = request.get("name").getAsString();
        JsonObject reviiri = request.getAsJsonObject("reviiri");
        team.reviiri = reviiri != null && reviiri.has("userid") && reviiri.has("password") ? reviiri : null;
        if (request.has("omariista"))
            team.omariista = request.getAsJsonArray("omariista");
        return changed(team);
    }

    /** A manager sets a member's role or removes the member; the member is named by user id. */
    private LocalServer.Reply memberRequest(LocalServer.Request r, Team team, boolean manager) {
        Member member = null;
        for (Member m : team.members) {
            if (r.path.endsWith("/member/" + userIds.get(m.account)))
                member = m;
        }
        if (member == null)
            return null;
        if (!manager)
            return notAllowed();
        if (r.is("DELETE", API + "team/*/member/*")) {
            team.members.remove(member);
            return changed(team);
        }
        if (r.is("POST", API + "team/*/member/*")) {
            String role = r.json().getAsJsonObject().get("role").getAsString();
            if (!Arrays.asList(ROLES).contains(role))
                return LocalServer.Reply.json(status("INVALID_ROLE"));
            member.role = role;
            return changed(team);
        }
        return null;
    }

    private LocalServer.Reply collarRequest(LocalServer.Request r, Team team) {
        JsonObject request = r.json().getAsJsonObject();
        String phone = request.get("phone_number").getAsString();
        if (r.is("POST", API + "team/*/target")) {
            JsonObject collar = new JsonObject();
            collar.addProperty("phone", phone);
            collar.add("name", request.get("name"));
            team.collars.put(phone, collar);
            return changed(team);
        }
        if (r.is("POST", API + "team/*/target/remove"))
            return team.collars.remove(phone) == null ? null : changed(team);
        return null;
    }

    // --- Team markers -------------------------------------------------------------------------

    private LocalServer.Reply markerRequest(LocalServer.Request r, Team team, String account) {
        String uuid = r.path.split("/")[5];
        if (r.is("PUT", API + "team/*/marker/*")) {
            JsonObject marker = r.json().getAsJsonObject();
            marker.addProperty("uuid", uuid);
            team.markers.put(uuid, marker);
            return changed(team);
        }
        if (r.is("DELETE", API + "team/*/marker/*"))
            return team.markers.remove(uuid) == null ? null : changed(team);
        boolean publish = r.is("POST", API + "team/*/marker/*/publish");
        if (!publish && !r.is("POST", API + "team/*/marker/*/recall"))
            return null;
        synchronized (cloud) {
            Map<String, JsonObject> own = cloud.markersOf(account);
            JsonObject marker = (publish ? own : team.markers).remove(uuid);
            if (marker == null)
                return null;
            marker.remove("folder_uuid"); // it was in a folder of the other side
            (publish ? team.markers : own).put(uuid, marker);
        }
        return changed(team);
    }

    // --- Chat ---------------------------------------------------------------------------------

    /**
     * Oldest first: the newest "limit" messages, or those before a message id, or the oldest ones
     * after one; "more" tells whether others lie beyond them in that direction.
     */
    private LocalServer.Reply messages(LocalServer.Request r, Team team, String account) {
        long before = Long.parseLong(orElse(r.query.get("before"), String.valueOf(Long.MAX_VALUE)));
        long after = Long.parseLong(orElse(r.query.get("after"), "0"));
        int limit = Integer.parseInt(orElse(r.query.get("limit"), "20"));
        List<Message> range = new ArrayList<>();
        for (Message message : team.messages) {
            if (message.id > after && message.id < before)
                range.add(message);
        }
        boolean forward = r.query.containsKey("after");
        int from = forward ? 0 : Math.max(0, range.size() - limit), to = Math.min(range.size(), from + limit);
        JsonArray messages = new JsonArray();
        for (Message message : range.subList(from, to)) {
            JsonObject json = new JsonObject();
            json.addProperty("you", message.account.equals(account));
            json.addProperty("id", message.id);
            json.addProperty("time", LocalServer.time(message.time));
            json.addProperty("from", message.from);
            json.addProperty("type", message.type);
            json.addProperty("text", message.text);
            json.addProperty("data", message.data);
            messages.add(json);
        }
        JsonObject result = status("SUCCESS");
        result.addProperty("more", forward ? to < range.size() : from > 0);
        result.add("messages", messages);
        return LocalServer.Reply.json(result);
    }

    /** JSON, or multipart: json=info.json and data=voice.amr, whose audio gets a URL as data. */
    private LocalServer.Reply post(LocalServer.Request r, Team team, Member me) {
        Map<String, byte[]> parts = parts(r);
        JsonObject request = JsonParser.parseString(new String(parts == null ? r.body : parts.get("json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Message message = new Message();
        message.id = team.messages.size() + 1;
        message.account = me.account;
        message.from = me.name;
        message.type = request.get("type").getAsString();
        message.text = request.has("text") ? request.get("text").getAsString() : null;
        message.data = request.has("data") ? request.get("data").getAsString() : null;
        if (message.type.equals("voice") && parts != null && parts.containsKey("data")) {
            team.voices.put(message.id, parts.get("data"));
            message.data = "https://team-api.example/voice/" + team.uuid + "/" + message.id;
        }
        if (!(message.type.equals("text") ? message.text != null
                : (message.type.equals("drawing") || message.type.equals("voice")) && message.data != null))
            return LocalServer.Reply.status(400, "BAD_REQUEST");
        JsonObject result = status("SUCCESS");
        result.addProperty("time", LocalServer.time(message.time));
        result.addProperty("id", message.id);
        if (!team.messages.isEmpty())
            result.addProperty("previous", team.messages.get(team.messages.size() - 1).id);
        result.addProperty("data", message.data);
        team.messages.add(message);
        return LocalServer.Reply.json(result);
    }

    private LocalServer.Reply voice(LocalServer.Request r) {
        Team team = teams.get(UUID.fromString(r.arg(0)));
        byte[] audio = team == null ? null : team.voices.get(Long.parseLong(r.arg(1)));
        return audio == null ? null : new LocalServer.Reply(200, "audio/AMR", audio);
    }

    /** The named parts of a multipart/form-data body, or null for any other body. */
    private static Map<String, byte[]> parts(LocalServer.Request r) {
        String type = orElse(r.header("Content-Type"), "");
        if (!type.startsWith("multipart/form-data") || !type.contains("boundary="))
            return null;
        // ISO-8859-1 keeps one char per byte, so the audio bytes come back unchanged.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (end < 0 || name < 0 || name > end)
                continue;
            String content = part.substring(end + 4, part.length() - 2); // less the CRLF before the boundary
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    // --- Safety -------------------------------------------------------------------------------

    /** The status, switched by the member; at a place, the other active members seen near it. */
    private LocalServer.Reply safetyRequest(LocalServer.Request r, Safety mine) {
        if (r.is("GET", API + "safety/status"))
            return LocalServer.Reply.json(status(mine.active ? "ACTIVE" : "INACTIVE"));
        if (r.is("POST", API + "safety/status")) {
            mine.active = r.json().getAsJsonObject().get("status").getAsString().equals("ACTIVE");
            return ok();
        }
        if (!r.is("GET", API + "safety/at"))
            return null;
        JsonObject result = status(mine.active ? "SUCCESS" : "INACTIVE");
        JsonArray nearby = new JsonArray();
        if (mine.active) {
            mine.latitude = Double.parseDouble(r.query.get("latitude"));
            mine.longitude = Double.parseDouble(r.query.get("longitude"));
            mine.seen = DateTime.now();
            for (Safety other : safety.values()) {
                if (other != mine && other.active && other.seen != null
                        && other.seen.isAfter(DateTime.now().minus(NEARBY_MS))
                        && CollarCloud.kilometres(mine.latitude, mine.longitude, other.latitude, other.longitude) <= NEARBY_KM) {
                    JsonObject person = new JsonObject();
                    person.addProperty("uuid", other.uuid.toString());
                    person.addProperty("timestamp", LocalServer.time(other.seen));
                    person.addProperty("latitude", other.latitude);
                    person.addProperty("longitude", other.longitude);
                    nearby.add(person);
                }
            }
        }
        result.add("nearby", nearby);
        return LocalServer.Reply.json(result);
    }

    // --- Helpers ------------------------------------------------------------------------------

    /** The team as the member sees it: own role and name; managers also get the token and ids. */
    private JsonObject json(Team team, Member me) {
        boolean manager = me.role.equals("manager");
        JsonObject json = new JsonObject();
        json.addProperty("name", team.name);
        json.addProperty("uuid", team.uuid.toString());
        json.addProperty("version", team.version);
        if (manager)
            json.addProperty("token", team.token);
        json.addProperty("joinable", team.joinable);
        json.addProperty("role", me.role);
        json.addProperty("username", me.name);
        json.add("reviiri", team.reviiri);
        json.add("omariista", team.omariista);
        JsonArray members = new JsonArray();
        for (Member member : team.members) {
            if (member == me)
                continue;
            JsonObject other = new JsonObject();
            other.addProperty("name", member.name);
            other.addProperty("role", member.role);
            if (manager)
                other.addProperty("tag", userIds.get(member.account));
            members.add(other);
        }
        json.add("members", members);
        JsonArray collars = new JsonArray(), markers = new JsonArray();
        team.collars.values().forEach(collars::add);
        team.markers.values().forEach(markers::add);
        json.add("collars", collars);
        json.add("markers", markers);
        return json;
    }

    private Member addMember(Team team, String account, String name, String role) {
        Member member = new Member();
        member.account = account;
        member.name = name;
        member.role = role;
        team.members.add(member);
        return member;
    }

    private static Member member(Team team, String account) {
        for (Member member : team.members) {
            if (member.account.equals(account))
                return member;
        }
        return null;
    }

    private Safety safetyOf(String account) {
        Safety mine = safety.get(account);
        if (mine == null)
            safety.put(account, mine = new Safety());
        return mine;
    }

    private static LocalServer.Reply changed(Team team) {
        team.version++;
        return ok();
    }

    private String token() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 8; i++)
            token.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        return token.toString();
    }

    private static JsonObject status(String status) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        return json;
    }

    private static LocalServer.Reply ok() {
        return LocalServer.Reply.json(status("SUCCESS"));
    }

    private static LocalServer.Reply notAllowed() {
        return LocalServer.Reply.json(status("NOT_ALLOWED"));
    }

    private static String orElse(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }
}
