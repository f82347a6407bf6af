/*
 * Stand-in for the location service (location-service.example/api/nearby): people nearby, from
 * the positions the tracker service holds (the latest point of each CLIENT share, the people who
 * carry a tracker). The X-Access-Token is an HS256 JWT keyed with the weekly secret that the app
 * derives the same way (FetchTrackerSafetyTargetsTransaction); a token that does not verify gets 401.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class LocationService implements LocalServer.Host {
    private static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final int SECRET = 375442;
    private final TrackingHost tracking;

    LocationService(TrackingHost tracking) {
        this.tracking = tracking;
    }

    @Override
    public LocalServer.Reply handle(LocalServer.Request r) throws Exception {
        if (!r.is("POST", "api/nearby"))
            return null;
        if (!verified(r.header("X-Access-Token")))
            return LocalServer.Reply.status(401, "UNAUTHORIZED");
        JsonObject request = r.json().getAsJsonObject();
        double lat = request.getAsJsonArray("loc").get(0).getAsDouble(), lon = request.getAsJsonArray("loc").get(1).getAsDouble();
        JsonArray results = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("filters")) {
            JsonObject filter = element.getAsJsonObject();
            JsonArray objects = new JsonArray();
            for (TrackingHost.Share share : tracking.reported()) {
                if (!filter.get("type").getAsString().equals("people") || !share.type.equals("CLIENT"))
                    continue;
                JsonObject latest = share.points.get(share.points.size() - 1);
                double pLat = latest.get("lat").getAsDouble(), pLon = latest.get("long").getAsDouble();
                if (MapsHost.distance(pLat, pLon, lat, lon) > filter.get("radius").getAsDouble())
                    continue;
                JsonObject object = new JsonObject();
                object.addProperty("id", base64(share.id));
                JsonArray loc = new JsonArray();
                loc.add(pLat);
                loc.add(pLon);
                object.add("loc", loc);
                object.addProperty("ts", LocalServer.parseTime(latest.get("time").getAsString()).getMillis() / 1000.0);
                objects.add(object);
            }
            filter.add("objects", objects);
            results.add(filter);
        }
        return LocalServer.Reply.json(results);
    }

    /** Signature over header.payload with this week's key, and an id claim of a b-bark user. */
    private static boolean verified(String token) throws Exception {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3)
            return false;
        // The key text is unpadded base 64: Android's decoder keeps a trailing partial group, the
        // JVM's (the Robolectric host) drops it. Either key signs a good token.
        String key = secret();
        boolean signed = false;
        for (String text : new String[] {key, key.substring(0, key.length() / 4 * 4)}) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(text), "HmacSHA256"));
            byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            signed |= Base64.getUrlEncoder().withoutPadding().encodeToString(signature).equals(parts[2]);
        }
        if (!signed)
            return false;
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return claims.has("id") && claims.get("id").getAsString().startsWith("b-");
    }

    /** The secret number and the number "year week" (Monday to Wednesday counted 3 days later), in base 64 digits. */
    private static String secret() {
        Calendar calendar = Calendar.getInstance();
        Calendar week = Calendar.getInstance();
        week.setTime(new Date());
        int day = week.get(Calendar.DAY_OF_WEEK);
        if (day > 1 && day <= 4)
            week.add(Calendar.DAY_OF_MONTH, 3);
        return base64(SECRET) + base64(Integer.parseInt(calendar.get(Calendar.YEAR) + "" + week.get(Calendar.WEEK_OF_YEAR)));
    }

    private static String base64(long number) {
        StringBuilder digits = new StringBuilder();
        do {
            digits.append(DIGITS.charAt((int) (number & 0x3f)));
            number >>= 6;
        } while (number != 0);
        return digits.reverse().toString();
    }
}
