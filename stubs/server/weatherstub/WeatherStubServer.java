/*
 * Stand-in for the two servers the app talks to, which can't be had here: the app's proxy
 * (".../api.php?param=<Base64url of version=1&type=N&app_id=...&request=<upstream URL>>", answering
 * with the upstream body in Base64) and the ipfind IP lookup ("/me?auth=<key>"). It does their work
 * from its input: type 1 hands out an ipfind key, types 2 and 5 compute a forecast (Forecasts),
 * type 4 geocodes by name or nearest point (Cities); the IP lookup answers, for a key it handed
 * out, with the location it was given for this machine. It listens on 127.0.0.1 only.
 */
package weatherstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The handlers never contact the upstream services named in the request URL; they only parse it
 * and answer from Cities and Forecasts, and each proxy call and IP lookup is appended to requests
 * for later inspection.
 */
public class WeatherStubServer {
    private static final Pattern FORECAST = Pattern.compile(
            "/forecast/[^/]+/([-+0-9.Ee]+),([-+0-9.Ee]+)(?:,(-?\\d+))?");

    private final HttpServer server;
    private final Cities.City ipLocation;
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * @param port       port on 127.0.0.1 (0 picks a free one)
     * @param ipCityName the listed city the IP lookup reports for this machine
     */
    public WeatherStubServer(int port, String ipCityName) throws IOException {
        List<Cities.City> cities = Cities.byName(ipCityName);
        if (cities.isEmpty()) {
            throw new IllegalArgumentException("not a listed city: " + ipCityName);
        }
        ipLocation = cities.get(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api.php", this::proxy);
        server.createContext("/me", this::ipLookup);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the app's "weather.server" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The decoded proxy requests and the IP lookups received, oldest first. */
    public List<String> requests() {
        return requests;
    }

    private void proxy(HttpExchange exchange) throws IOException {
        String raw;
        try {
            raw = new String(Base64.getUrlDecoder().decode(query(exchange).getOrDefault("param", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "bad param");
            return;
        }
        requests.add(raw);
        int split = raw.indexOf("&request=");
        if (split < 0) {
            send(exchange, 400, "no request");
            return;
        }
        Map<String, String> head = parse(raw.substring(0, split));
        String request = raw.substring(split + "&request=".length());
        String body;
        switch (head.getOrDefault("type", "")) {
            case "1":
                String key = UUID.randomUUID().toString().replace("-", "");
                keys.add(key);
                body = key;
                break;
            case "2":
            case "5":
                Matcher m = FORECAST.matcher(request);
                if (!m.find()) {
                    send(exchange, 400, "bad forecast request");
                    return;
                }
                // The time is captured only as an integer of seconds; Dark Sky also accepted an
                // ISO 8601 date-time there, which this pattern leaves uncaptured, so such a
                // request is answered as a current forecast for now.
                long time = m.group(3) != null ? Long.parseLong(m.group(3)) : System.currentTimeMillis() / 1000;
                body = Forecasts.forecast(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), time,
                        m.group(3) != null).toString();
                break;
            case "4":
                body = geocode(parse(request.substring(request.indexOf('?') + 1)));
                break;
            default:
                send(exchange, 400, "unknown type");
                return;
        }
        send(exchange, 200, Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)));
    }

    private String geocode(Map<String, String> params) {
        JsonArray results = new JsonArray();
        if (params.containsKey("latlng")) {
            String[] point = params.get("latlng").split(",");
            results.add(result(Cities.nearest(Double.parseDouble(point[0]), Double.parseDouble(point[1]))));
        } else {
            // With no address parameter, byName gets null, normalize makes it an empty query and
            // the answer is ZERO_RESULTS, whereas Google's geocoder answers INVALID_REQUEST when
            // address, components and latlng are all missing.
            for (Cities.City city : Cities.byName(params.get("address"))) {
                results.add(result(city));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return answer.toString();
    }

    private static JsonObject result(Cities.City city) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", city.lat);
        location.addProperty("lng", city.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonArray components = new JsonArray();
        components.add(component(city.name, city.name, "locality"));
        components.add(component(city.region, city.region, "administrative_area_level_1"));
        components.add(component(city.country, city.countryCode, "country"));
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", city.formattedAddress());
        result.add("geometry", geometry);
        result.add("address_components", components);
        return result;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        c.add("types", types);
        return c;
    }

    private void ipLookup(HttpExchange exchange) throws IOException {
        String key = query(exchange).getOrDefault("auth", "");
        requests.add("ipfind auth=" + key);
        if (!keys.contains(key)) {
            send(exchange, 401, "{\"error\":\"Invalid API key\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        // The IP reported is the caller's loopback address and the location is the configured city
        // for any caller, whereas ipfind geolocates the requesting IP.
        answer.addProperty("ip_address", exchange.getRemoteAddress().getAddress().getHostAddress());
        answer.addProperty("country", ipLocation.country);
        answer.addProperty("country_code", ipLocation.countryCode);
        answer.addProperty("city", ipLocation.name);
        answer.addProperty("region", ipLocation.region);
        answer.addProperty("latitude", ipLocation.lat);
        answer.addProperty("longitude", ipLocation.lng);
        send(exchange, 200, answer.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String q = exchange.getRequestURI().getRawQuery();
        return parse(q == null ? "" : q);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
