/*
 * Stand-in for every *.example host the app calls: one HTTP server on 127.0.0.1 (a free port),
 * started in-process by tests and by the start command. The app reaches it through the
 * "bbark.server" system property (HttpTransaction.SERVER_PROPERTY), which start() sets: a request
 * to https://host/path arrives here as /host/path and goes to the Host registered for "host".
 * Unknown hosts and paths get 404.
 */
package stubs.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class LocalServer {
    /** What the app sends in JSON: snake_case keys, basic ISO times in UTC. */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final DateTimeFormatter TIME = ISODateTimeFormat.basicDateTimeNoMillis().withZoneUTC();

    /** One replaced host; answers a request or returns null for an unknown path. */
    public interface Host {
        Reply handle(Request request) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Host> hosts = new HashMap<>();
    /** "METHOD host/path" of every request, in arrival order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final CollarCloud cloud = new CollarCloud();
    public final AppHost app = new AppHost();
    public final TrackingHost tracking = new TrackingHost();

    private LocalServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool()); // long polls must not hold up others
        http.createContext("/", this::serve);
        hosts.put("license.example", new LicenseHost());
        hosts.putAll(TeamHost.hosts(cloud));
        for (String host : CollarCloud.HOSTS)
            hosts.put(host, cloud);
        hosts.put("maps.example", new MapsHost());
        hosts.put("tracking.example", tracking);
        hosts.put("location-service.example", new LocationService(tracking));
        hosts.put("store.example", new StoreHost());
        hosts.put("app.example", app);
        hosts.put("help.example", new HelpHost());
        hosts.put("www.ngdc.noaa.gov", new DeclinationHost());
        hosts.put("weather.example", new WeatherHost());
        hosts.put(PrivateMaps.IMAGE_HOST, cloud.maps);
    }

    /** Starts a server with empty state and points the app at it. */
    public static LocalServer start() throws IOException {
        LocalServer server = new LocalServer();
        server.http.start();
        System.setProperty("bbark.server", server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** For the hosts that later work adds. */
    public void addHost(String name, Host host) {
        hosts.put(name, host);
    }

    public void stop() {
        System.clearProperty("bbark.server");
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            log.add(request.method + " " + request.host + "/" + request.path);
            Host host = hosts.get(request.host);
            reply = host == null ? null : host.handle(request);
            if (reply == null)
                reply = Reply.status(404, "NOT_FOUND");
        } catch (Exception e) {
            reply = Reply.status(400, "BAD_REQUEST");
        }
        exchange.getResponseHeaders().putAll(reply.headers);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    public static String time(DateTime time) {
        return time.toString(TIME);
    }

    public static DateTime parseTime(String time) {
        return TIME.parseDateTime(time);
    }

    /** A request as a Host sees it: path without the host, query parameters decoded. */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, List<String>> headers;
        public final byte[] body;
        private String[] args = new String[0];

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/", 2);
            host = parts[0];
            path = parts.length > 1 ? parts[1] : "";
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            headers = exchange.getRequestHeaders();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            body = bytes.toByteArray();
        }

        /** Matches method and path pattern, "*" standing for one segment; see arg(). */
        public boolean is(String method, String pattern) {
            String[] want = pattern.split("/"), have = path.split("/");
            if (!this.method.equals(method) || want.length != have.length)
                return false;
            List<String> found = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*"))
                    found.add(have[i]);
                else if (!want[i].equals(have[i]))
                    return false;
            }
            args = found.toArray(new String[0]);
            return true;
        }

        /** The segment that the i-th "*" of the last matching pattern stood for. */
        public String arg(int i) {
            return args[i];
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        public JsonElement json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }
    }

    public static class Reply {
        final int code;
        final String contentType;
        final byte[] body;
        final Map<String, List<String>> headers = new HashMap<>();

        public Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int code, Object value) {
            return new Reply(code, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(Object value) {
            return json(200, value);
        }

        /** {"status": status} with the given HTTP code. */
        public static Reply status(int code, String status) {
            return json(code, Collections.singletonMap("status", status));
        }

        public Reply header(String name, String value) {
            headers.put(name, Collections.singletonList(value));
            return this;
        }
    }
}
