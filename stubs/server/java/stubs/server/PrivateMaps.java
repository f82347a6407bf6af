/*
 * Stand-in for the collar cloud's private maps (api/v2/license/map..., reached through CollarCloud)
 * and for the storage their images are uploaded to, in place of a presigned S3 bucket (host
 * map-images.example). A map belongs to the account that uploaded it; anyone can fetch it by its tag.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PrivateMaps implements LocalServer.Host {
    static final String IMAGE_HOST = "map-images.example";
    private static final String API = "api/v2/license/map";
    private static final String IMAGE_URL = "https://" + IMAGE_HOST + "/";

    private static class Image {
        String type, signature;
        byte[] data;
    }

    private final Map<String, Image> images = new HashMap<>();
    private final Map<String, JsonObject> maps = new LinkedHashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The image store: one PUT signed as handed out, then GETs. */
    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Request r) {
        Image image = images.get(r.path);
        if (image == null)
            return null;
        // The signature handed out by route never lapses, so one upload URL keeps accepting PUTs
        // for the life of this object; an S3 presigned URL stops working once its expiry time has
        // passed.
        if (r.is("PUT", "*")) {
            String type = r.header("Content-Type");
            if (!image.signature.equals(r.header("x-amz-signature")) || type == null || !type.startsWith(image.type))
                return LocalServer.Reply.status(403, "SignatureDoesNotMatch");
            image.data = r.body;
            return new LocalServer.Reply(200, "text/plain", new byte[0]);
        }
        // Any GET of a stored image is answered without a signature or credentials, although the
        // upload URL asked for x-amz-acl=private; S3 refuses unsigned reads of a private object
        // with 403.
        if (r.is("GET", "*") && image.data != null)
            return new LocalServer.Reply(200, image.type, image.data);
        return null;
    }

    synchronized LocalServer.Reply route(LocalServer.Request r, String account) {
        if (r.is("GET", API + "/upload")) {
            Image image = new Image();
            image.type = r.query.get("type");
            image.signature = code(32);
            String id = code(16);
            images.put(id, image);
            JsonObject result = new JsonObject();
            result.addProperty("upload_url", IMAGE_URL + id + "?x-amz-acl=private&x-amz-signature=" + image.signature);
            return LocalServer.Reply.json(result);
        }
        if (r.is("POST", API)) {
            JsonObject map = JsonParser.parseString(jsonPart(r)).getAsJsonObject();
            String url = map.getAsJsonObject("image_info").get("url").getAsString();
            Image image = images.get(url.replace(IMAGE_URL, ""));
            if (!url.startsWith(IMAGE_URL) || image == null || image.data == null)
                return LocalServer.Reply.status(400, "NO_IMAGE");
            String tag;
            do
                tag = code(6);
            while (maps.containsKey(tag));
            map.addProperty("tag", tag);
            maps.put(tag, map);
            owners.put(tag, account);
            return LocalServer.Reply.json(map);
        }
        if (r.is("GET", API)) {
            JsonArray own = new JsonArray();
            for (Map.Entry<String, JsonObject> map : maps.entrySet())
                if (account.equals(owners.get(map.getKey())))
                    own.add(map.getValue());
            return LocalServer.Reply.json(own);
        }
        if (!r.is(r.method, API + "/*"))
            return null;
        String tag = r.arg(0);
        JsonObject map = maps.get(tag);
        if (map == null)
            return LocalServer.Reply.status(404, "NOT_FOUND");
        if (r.method.equals("GET"))
            return LocalServer.Reply.json(map);
        if (!account.equals(owners.get(tag)))
            return LocalServer.Reply.status(403, "FORBIDDEN");
        if (r.method.equals("PUT")) {
            JsonObject update = r.json().getAsJsonObject();
            map.getAsJsonObject("image_info").add("name", update.getAsJsonObject("image_info").get("name"));
            map.add("calibration_points", update.get("calibration_points"));
        } else if (r.method.equals("DELETE")) {
            maps.remove(tag);
            owners.remove(tag);
            images.remove(map.getAsJsonObject("image_info").get("url").getAsString().replace(IMAGE_URL, ""));
        } else {
            return null;
        }
        return LocalServer.Reply.status(200, "SUCCESS");
    }

    /** The content of the form part named "json". */
    private static String jsonPart(LocalServer.Request r) {
        String boundary = "--" + r.header("Content-Type").replaceFirst(".*boundary=", "");
        for (String part : new String(r.body, StandardCharsets.UTF_8).split(boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && part.contains("name=\"json\""))
                return part.substring(start + 4, part.lastIndexOf("\r\n"));
        }
        throw new IllegalArgumentException("no json part");
    }

    private String code(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++)
            code.append(chars.charAt(random.nextInt(chars.length())));
        return code.toString();
    }
}
