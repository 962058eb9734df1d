// Stand-in for the app's web API, which can't be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver that listens on the host and port of the system property api.base_url
// (default http://localhost:8080/), keeps its state in memory (StandInData) and answers the
// endpoints the app's jobs call with JSON in the shapes the app parses. Only those endpoints and
// fields are served; any other path answers 404.
package standin.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    public static final String BASE_URL_PROPERTY = "api.base_url";
    public static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    private final HttpServer server;
    private final StandInData data;
    private final String baseUrl;
    private final Gson gson = new Gson();

    private StandInServer(StandInData data) throws IOException {
        this.data = data;
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        baseUrl = url.endsWith("/") ? url : url + "/";
        data.baseUrl = baseUrl;
        URI uri = URI.create(baseUrl);
        int port = uri.getPort() != -1 ? uri.getPort() : 80;
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server over a fresh copy of the seed data. */
    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer(StandInData.seed());
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public StandInData getData() {
        return data;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    // requests ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            Object reply = route(path, params);
            System.out.println("standin: " + exchange.getRequestMethod() + " " + path + (reply == null ? " 404" : " 200"));
            if (reply == null) {
                send(exchange, 404, error("no such endpoint: " + path));
            } else {
                send(exchange, 200, reply);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private Object route(String path, Map<String, String> p) {
        synchronized (data) {
            // The admin screen's impersonation: answered as the named fan where the session's account may
            // impersonate (StandInData.signedIn), refused where it may not or where no fan has that username.
            data.impersonation = p.get("admin_impersonate_fan");
            if (data.impersonation != null && data.signedIn() != null
                    && !data.signedIn().username.equalsIgnoreCase(data.impersonation)) {
                return error((data.signedIn().mayImpersonate ? "no fan named " : "may not impersonate ") + data.impersonation);
            }
            switch (path) {
            case "/api/mobile/26/bootstrap_data":
                return data.bootstrap(baseUrl);
            case "/api/mobile/26/serverinfo":
                return data.serverInfo(baseUrl);
            case "/api/bcweekly/4/list":
                return data.radioList(intParam(p, "limit", 20), intParam(p, "offset", 0));
            case "/api/bcweekly/4/get":
                return data.radioShow(longParam(p, "id", 0));
            case "/api/mobile/26/feed_head_logged_out":
                return data.feed(p.get("story_groups"), false);
            case "/api/mobile/26/feed_older_logged_out":
                return data.feed(p.get("story_groups"), true);
            case "/api/mobile/26/talrevia_details":
                return StandInAlbum.talreviaDetails(data, p.get("talrevia_type"), longParam(p, "talrevia_id", 0), longParam(p, "band_id", 0));
            case "/api/mobile/24/band_details":
                return StandInAlbum.bandDetails(data, longParam(p, "band_id", 0));
            case "/api/mobile/26/band_details":
                return StandInAlbum.bandInfo(data, longParam(p, "band_id", 0));
            case "/api/mobile/24/merch_details":
                return StandInAlbum.merchDetails(data, longParam(p, "band_id", 0), p.get("package_ids"));
            case "/api/discover/2/get":
            case "/api/discover/2/get_f":
                return StandInDiscover.discover(data, p);
            case "/api/mobile/21/follow_discover":
            case "/api/mobile/21/unfollow_discover":
                return StandInDiscover.follow(data, longParam(p, "follow_discover_id", 0), path.endsWith("/follow_discover"));
            case "/api/fuzzysearch/2/app_autocomplete":
            case "/api/fuzzysearch/2/app_authed_autocomplete":
                return StandInDiscover.search(data, p);
            case "/api/nusearch/2/tag_autocomplete":
                return StandInPages.tagAutocomplete(data, p.get("q"));
            case "/api/mobile/24/fan_bio":
                return StandInFan.bio(data, longParam(p, "fan_id", 0));
            case "/api/playlist/1/load_playlist_for_app":
                return StandInFan.playlist(data, longParam(p, "playlist_id", 0));
            case "/api/mobile/26/check_login":
                return StandInAccount.checkLogin(data, p.get("email"));
            case "/oauth_login":
                return StandInAccount.oauthLogin(data, p);
            case "/oauth_token":
                return StandInAccount.oauthToken(data, p.get("refresh_token"));
            case "/oauth_revoke":
                return StandInAccount.oauthRevoke(data, p.get("refresh_token"));
            case "/api/mobile/21/bootstrap_data_for_fan":
            case "/api/mobile/26/bootstrap_data_for_fan":
                if (p.get("firebase_token") != null && data.signedIn() != null) {
                    data.pushTokens.put(data.signedIn().fanId, p.get("firebase_token"));
                }
                return StandInAccount.bootstrapForFan(data, baseUrl);
            default:
                for (Area area : AREAS) {
                    Object reply = area.route(data, baseUrl, path, p);
                    if (reply != null) {
                        return reply;
                    }
                }
                return null;
            }
        }
    }

    /** An area of the API that answers its own paths, and null for a path it doesn't serve. */
    interface Area {
        Object route(StandInData data, String baseUrl, String path, Map<String, String> p);
    }

    private static final Area[] AREAS = {
        StandInMedia::route,
        StandInCollection::route,
        StandInPages::route,
        StandInPlaylists::route,
        StandInArtist::route,
        StandInFeed::route,
        StandInSettings::route,
        StandInUsage::route,
        StandInCheckout::route,
        StandInPayments::route,
        StandInMessages::route,
        StandInAuthSettings::route,
    };

    /** The query parameters, then those of a JSON or form body. */
    private Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String body = readBody(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            params.put("upload", body);
        } else if (body.trim().startsWith("{")) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement value = entry.getValue();
                params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        } else {
            parseForm(body, params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    static int intParam(Map<String, String> p, String name, int fallback) {
        String value = p.get(name);
        return value == null ? fallback : (int) Double.parseDouble(value);
    }

    static long longParam(Map<String, String> p, String name, long fallback) {
        String value = p.get(name);
        return value == null ? fallback : (long) Double.parseDouble(value);
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error", "standin_error");
        reply.put("error_message", message);
        return reply;
    }

    private void send(HttpExchange exchange, int code, Object reply) throws IOException {
        boolean bytes = reply instanceof StandInMedia.Bytes;
        byte[] body = bytes ? ((StandInMedia.Bytes) reply).body : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", bytes ? ((StandInMedia.Bytes) reply).type : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JSON object from alternating keys and values, in order. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static <T> List<T> list() {
        return new ArrayList<>();
    }
}
