/*
 * Stand-in for the maps server (maps.example: api/v1/..., data/st-height). Its catalogue is a few
 * layers of its own; restricted ones are listed only for a matching login in the list request
 * (Reviiri accounts and Oma Riista areas it holds; the app's licence login always fails, as the
 * licence server refuses every licence). Tile URLs point back at this server, and a tile is a
 * plain PNG in its layer's colour (no renderer). Search runs over the server's own place names;
 * height comes from a simple terrain function. URLs the app fetches through HttpTransaction are
 * given as https://maps.example/..., which the bbark.server setting brings here.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

class MapsHost implements LocalServer.Host {
    static final int GENERATION = 1;

    static class Place {
        final String name, kind;
        final double lat, lon;

        Place(String name, String kind, double lat, double lon) {
            this.name = name;
            this.kind = kind;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final Place[] PLACES = {
            new Place("Korpilahti", "village", 62.017, 25.55),
            new Place("Hirvijärvi", "lake", 62.1, 25.4),
            new Place("Karhuvaara", "hill", 62.05, 25.7),
            new Place("Susiaapa", "bog", 61.95, 25.6),
            new Place("Ahvenlampi", "pond", 62.0, 25.45),
            new Place("Kettukallio", "rock", 62.08, 25.62),
    };

    private static class Layer {
        final String id, name, restricted;
        final int color, minZ, maxZ;
        final double south, west, north, east;
        final boolean searchable;

        Layer(String id, String name, String restricted, int color, int minZ, int maxZ,
              double south, double west, double north, double east, boolean searchable) {
            this.id = id;
            this.name = name;
            this.restricted = restricted;
            this.color = color;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.south = south;
            this.west = west;
            this.north = north;
            this.east = east;
            this.searchable = searchable;
        }

        boolean contains(double lat, double lon) {
            return lat >= south && lat <= north && lon >= west && lon <= east;
        }
    }

    /** Base map groups: id, name, short name, layers. */
    private static final Object[][] GROUPS = {
            {"terrain", "Terrain maps", "Terrain", new Layer[] {
                    new Layer("topo", "Topographic map", null, 0xff8bc34a, 1, 16, -90, -180, 90, 180, true),
                    new Layer("relief", "Relief map", null, 0xffa1887f, 5, 15, 59.5, 19, 70.1, 31.6, true)}},
            {"hunting", "Hunting maps", "Hunting", new Layer[] {
                    new Layer("reviiri-areas", "Hunting club areas", "reviiri", 0xffff9800, 8, 16, 61.8, 25.2, 62.3, 25.9, true),
                    new Layer("bbark-stands", "Stand map", "b-bark", 0xff795548, 8, 16, 59.5, 19, 70.1, 31.6, false)}},
    };
    private static final Layer[] OVERLAYS = {
            new Layer("trails", "Trails", null, 0x80d32f2f, 8, 16, 59.5, 19, 70.1, 31.6, false),
    };
    /** Reviiri accounts: user id (also taken with the @reviiri.org domain), password, club. */
    private static final String[][] REVIIRI = {{"korpi-era", "hirvi2024", "Korpilahden Erä"}};
    /** Oma Riista areas: tag, name, south, west, north, east. */
    private static final Object[][] AREAS = {{"KP123", "Korpilahti moose area", 61.98, 25.45, 62.06, 25.65}};

    private final Map<String, String> links = new HashMap<>();
    private final Map<Integer, byte[]> tiles = new HashMap<>();

    @Override
    public synchronized LocalServer.Reply handle(LocalServer.Request r) throws IOException {
        String self = "http://" + r.header("Host") + "/maps.example/";
        if (r.is("POST", "api/v1/maps/list"))
            return LocalServer.Reply.json(list(r.json().getAsJsonObject(), self));
        if (r.is("GET", "tiles/*/*/*/*"))
            return tile(r.arg(0), Integer.parseInt(r.arg(1)));
        if (r.is("GET", "api/v1/search"))
            return LocalServer.Reply.json(search(r.query.get("layers"), r.query.get("pattern"),
                    r.query.get("latitude"), r.query.get("longitude")));
        double lat = r.query.containsKey("lat") ? Double.parseDouble(r.query.get("lat")) : 0;
        double lon = r.query.containsKey("lon") ? Double.parseDouble(r.query.get("lon")) : 0;
        if (r.is("GET", "api/v1/maps/recommend"))
            return LocalServer.Reply.json(recommend(lat, lon));
        if (r.is("GET", "api/v1/maps/link")) {
            String token = UUID.randomUUID().toString().substring(0, 8);
            links.put(token, r.query.get("tag") + ": " + lat + ", " + lon + " (" + r.query.get("layer") + ")");
            JsonObject result = new JsonObject();
            result.addProperty("url", self + "link/" + token);
            return LocalServer.Reply.json(result);
        }
        if (r.is("GET", "link/*") && links.containsKey(r.arg(0)))
            return text("text/plain", links.get(r.arg(0)));
        if (r.is("GET", "api/v1/info/*") && layer(r.arg(0)) != null)
            return LocalServer.Reply.json(info(lat, lon));
        if (r.is("POST", "data/st-height")) {
            List<Double> heights = new ArrayList<>();
            for (JsonElement point : r.json().getAsJsonObject().getAsJsonArray("coordinates"))
                heights.add(height(point.getAsJsonObject().get("lat").getAsDouble(), point.getAsJsonObject().get("lon").getAsDouble()));
            return LocalServer.Reply.json(Collections.singletonMap("heights", heights));
        }
        if (r.is("GET", "license"))
            return text("text/html", "<html><body><p>Map data of this server, free for any use.</p></body></html>");
        return null;
    }

    /** Terrain height in metres: gentle hills and ridges. */
    static double height(double lat, double lon) {
        double h = 120 + 80 * Math.sin(Math.toRadians(lat * 60)) * Math.cos(Math.toRadians(lon * 60))
                + 25 * Math.sin(Math.toRadians((lat - lon) * 300));
        return Math.round(h * 10) / 10.0;
    }

    static Place nearest(double lat, double lon) {
        Place best = null;
        for (Place place : PLACES) {
            if (best == null || distance(place.lat, place.lon, lat, lon) < distance(best.lat, best.lon, lat, lon))
                best = place;
        }
        return best;
    }

    /** Approximate metres between two points. */
    static double distance(double lat1, double lon1, double lat, double lon) {
        double dLat = lat1 - lat, dLon = (lon1 - lon) * Math.cos(Math.toRadians(lat));
        return Math.sqrt(dLat * dLat + dLon * dLon) * 111195;
    }

    private JsonObject list(JsonObject request, String self) {
        Set<String> accepted = new HashSet<>();
        JsonArray failed = new JsonArray();
        JsonArray folders = new JsonArray();
        List<Layer> overlays = new ArrayList<>(Arrays.asList(OVERLAYS));
        JsonArray login = request.has("login") ? request.getAsJsonArray("login") : new JsonArray();
        for (JsonElement element : login) {
            JsonObject entry = element.getAsJsonObject();
            String account = entry.get("account").getAsString();
            String[] club = account.equals("reviiri") ? reviiri(entry) : null;
            Object[] area = account.startsWith("oma-riista/") ? area(account.substring(11)) : null;
            if (club != null) {
                accepted.add(account);
                folders.add(stands(club));
            } else if (area != null) {
                accepted.add(account);
                overlays.add(areaLayer(area));
            } else {
                failed.add(account);
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "OK");
        response.addProperty("license", self + "license");
        JsonArray groups = new JsonArray();
        for (Object[] group : GROUPS) {
            JsonArray maps = new JsonArray();
            for (Layer layer : (Layer[]) group[3]) {
                if (layer.restricted == null || accepted.contains(layer.restricted))
                    maps.add(map(layer, self));
            }
            if (maps.size() == 0)
                continue;
            JsonObject json = new JsonObject();
            json.addProperty("id", (String) group[0]);
            json.addProperty("name", (String) group[1]);
            json.addProperty("name_short", (String) group[2]);
            json.add("maps", maps);
            groups.add(json);
        }
        response.add("base_map_groups", groups);
        JsonArray overlayMaps = new JsonArray();
        for (Layer layer : overlays)
            overlayMaps.add(map(layer, self));
        response.add("overlay_maps", overlayMaps);
        response.add("failed_logins", failed);
        response.addProperty("search_uri", "https://maps.example/api/v1/search");
        response.addProperty("map_link_uri", "https://maps.example/api/v1/maps/link?layer={LAYER}&lat={LAT}&lon={LON}&tag={TAG}");
        response.addProperty("map_recommend_uri", "https://maps.example/api/v1/maps/recommend?lat={LAT}&lon={LON}");
        response.add("marker_folders", folders);
        return response;
    }

    private static String[] reviiri(JsonObject entry) {
        String userid = entry.get("userid").getAsString().replaceFirst("@reviiri\\.org$", "");
        for (String[] account : REVIIRI) {
            if (account[0].equals(userid) && account[1].equals(entry.get("password").getAsString()))
                return account;
        }
        return null;
    }

    private static Object[] area(String tag) {
        for (Object[] area : AREAS) {
            if (area[0].equals(tag))
                return area;
        }
        return null;
    }

    /** The club's hunting stands: one read-only folder with a stand at each of its places. */
    private static JsonObject stands(String[] club) {
        JsonObject folder = new JsonObject();
        folder.addProperty("uuid", UUID.nameUUIDFromBytes(("reviiri/" + club[0]).getBytes(StandardCharsets.UTF_8)).toString());
        folder.addProperty("name", club[2]);
        JsonArray markers = new JsonArray();
        for (Place place : PLACES) {
            JsonObject marker = new JsonObject();
            marker.addProperty("uuid", UUID.nameUUIDFromBytes((club[0] + "/" + place.name).getBytes(StandardCharsets.UTF_8)).toString());
            marker.addProperty("type", "POI");
            marker.addProperty("name", place.name + " stand");
            marker.addProperty("style", "TOWER");
            marker.addProperty("color", "ORANGE");
            marker.addProperty("modified", LocalServer.time(new DateTime(0)));
            JsonObject point = new JsonObject();
            point.addProperty("latitude", place.lat);
            point.addProperty("longitude", place.lon);
            JsonArray points = new JsonArray();
            points.add(point);
            marker.add("points", points);
            markers.add(marker);
        }
        folder.add("markers", markers);
        return folder;
    }

    private static JsonObject map(Layer layer, String self) {
        JsonObject map = new JsonObject();
        map.addProperty("id", layer.id);
        map.addProperty("name", layer.name);
        map.addProperty("url", self + "tiles/" + layer.id + "/{Z}/{X}/{Y}.png");
        map.addProperty("restricted", layer.restricted);
        map.addProperty("service_type", "tile");
        map.addProperty("format", "png");
        map.addProperty("preloadable", layer.restricted == null);
        map.addProperty("searchable", layer.searchable);
        map.addProperty("generation", GENERATION);
        JsonObject bounds = new JsonObject();
        bounds.addProperty("south", layer.south);
        bounds.addProperty("west", layer.west);
        bounds.addProperty("north", layer.north);
        bounds.addProperty("east", layer.east);
        bounds.addProperty("min_z", layer.minZ);
        bounds.addProperty("max_z", layer.maxZ);
        map.add("bounds", bounds);
        JsonArray widths = new JsonArray();
        widths.add(256);
        map.add("widths", widths);
        JsonObject info = new JsonObject();
        info.addProperty("name", "Info: " + layer.name);
        info.addProperty("url", "https://maps.example/api/v1/info/" + layer.id + "?lat={LAT}&lon={LON}");
        map.add("info", info);
        return map;
    }

    private static Layer layer(String id) {
        for (Object[] group : GROUPS) {
            for (Layer layer : (Layer[]) group[3]) {
                if (layer.id.equals(id))
                    return layer;
            }
        }
        for (Layer layer : OVERLAYS) {
            if (layer.id.equals(id))
                return layer;
        }
        Object[] area = id.startsWith("oma-riista-") ? area(id.substring(11)) : null;
        return area == null ? null : areaLayer(area);
    }

    private static Layer areaLayer(Object[] area) {
        return new Layer("oma-riista-" + area[0], (String) area[1], "oma-riista/" + area[0], 0x803f51b5, 8, 16,
                (Double) area[2], (Double) area[3], (Double) area[4], (Double) area[5], false);
    }

    private LocalServer.Reply tile(String id, int z) throws IOException {
        Layer layer = layer(id);
        if (layer == null || z < layer.minZ || z > layer.maxZ)
            return null;
        byte[] png = tiles.get(layer.color);
        if (png == null) {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
            Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), layer.color);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            tiles.put(layer.color, png = out.toByteArray());
        }
        return new LocalServer.Reply(200, "image/png", png).header("X-Map-Generation", String.valueOf(GENERATION));
    }

    /** Places whose name has the pattern, nearest first, each with the first asked searchable layer covering it. */
    private static JsonArray search(String layers, String pattern, String lat, String lon) {
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) {
            if (pattern != null && !pattern.isEmpty() && place.name.toLowerCase().contains(pattern.toLowerCase()))
                found.add(place);
        }
        if (lat != null && lon != null) {
            final double aimLat = Double.parseDouble(lat), aimLon = Double.parseDouble(lon);
            found.sort((a, b) -> Double.compare(distance(a.lat, a.lon, aimLat, aimLon), distance(b.lat, b.lon, aimLat, aimLon)));
        }
        JsonArray results = new JsonArray();
        for (Place place : found) {
            String in = null;
            for (String id : layers == null ? new String[0] : layers.split(";")) {
                Layer layer = layer(id);
                if (in == null && layer != null && layer.searchable && layer.contains(place.lat, place.lon))
                    in = id;
            }
            JsonObject result = new JsonObject();
            JsonObject location = new JsonObject();
            location.addProperty("latitude", place.lat);
            location.addProperty("longitude", place.lon);
            result.add("location", location);
            result.addProperty("layer", in);
            result.addProperty("name", place.name);
            result.addProperty("extra", place.kind);
            results.add(result);
        }
        return results;
    }

    /** The public base map with the smallest area that covers the point. */
    private static JsonObject recommend(double lat, double lon) {
        Layer best = null;
        for (Object[] group : GROUPS) {
            for (Layer layer : (Layer[]) group[3]) {
                if (layer.restricted == null && layer.contains(lat, lon) && (best == null ||
                        (layer.north - layer.south) * (layer.east - layer.west) < (best.north - best.south) * (best.east - best.west)))
                    best = layer;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", best == null ? null : best.id);
        return result;
    }

    /** What is at a point: its terrain height there, and the nearest place. */
    private static JsonArray info(double lat, double lon) {
        JsonArray infos = new JsonArray();
        JsonObject height = new JsonObject();
        height.addProperty("type", "Height");
        height.addProperty("lat", lat);
        height.addProperty("lon", lon);
        height.addProperty("name", height(lat, lon) + " m");
        infos.add(height);
        Place place = nearest(lat, lon);
        JsonObject near = new JsonObject();
        near.addProperty("type", "Place");
        near.addProperty("lat", place.lat);
        near.addProperty("lon", place.lon);
        near.addProperty("name", place.name);
        near.addProperty("note", place.kind + ", " + Math.round(distance(place.lat, place.lon, lat, lon)) + " m away");
        infos.add(near);
        return infos;
    }

    private static LocalServer.Reply text(String type, String text) {
        return new LocalServer.Reply(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
