// Stands in for the app's web services (database REST, Places nearby search, translation, castle images) as one local HTTPS server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final int PORT = 443;
    private static final double EARTH_RADIUS_M = 6371000;

    private static HttpsServer server;
    private static ExecutorService executor;

    private StubServer() {
    }

    /** Starts the server once; the key store is the one named by javax.net.ssl.trustStore. */
    public static synchronized void start() {
        if (server != null) return;
        JsonTree.get("");
        try {
            String storeFile = System.getProperty("javax.net.ssl.trustStore");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            if (storeFile == null) throw new IllegalStateException("javax.net.ssl.trustStore is not set");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(storeFile)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::handle);
            executor = Executors.newFixedThreadPool(4);
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (Exception e) {
            if (executor != null) executor.shutdownNow();
            executor = null;
            throw new IllegalStateException("Stub server did not start: " + e.getMessage(), e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            switch (host) {
                case "ratings-store.example":
                case "content-store.example":
                    tree(exchange);
                    break;
                case "maps.googleapis.com":
                    places(exchange);
                    break;
                case "translation.example":
                    translation(exchange);
                    break;
                case "images.example":
                    image(exchange);
                    break;
                default:
                    send(exchange, 404, "text/plain", "Unknown host");
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /** GET /<path>.json gives the JSON there; PUT /<path>.json replaces it. */
    private static void tree(HttpExchange exchange) throws IOException {
        // Query parameters such as auth, shallow or orderBy are ignored here, while the database
        // REST API applies them.
        String path = exchange.getRequestURI().getPath();
        if (!path.endsWith(".json")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        path = path.substring(0, path.length() - ".json".length());
        String method = exchange.getRequestMethod();
        if ("GET".equals(method)) {
            sendJson(exchange, JsonTree.toJson(JsonTree.get(path)));
        } else if ("PUT".equals(method)) {
            // Bad JSON ends as a 400 with a plain-text message, where the REST API answers with a
            // JSON object holding an error field.
            Object value = JsonTree.parse(new String(readBody(exchange), StandardCharsets.UTF_8));
            JsonTree.put(path, value);
            sendJson(exchange, JsonTree.toJson(value));
        } else {
            // PATCH, POST and DELETE get 405 here, while the database REST API accepts them for
            // merging, pushing a new child and removing.
            send(exchange, 405, "text/plain", "Method not allowed");
        }
    }

    /** Places nearby search: the places of the asked type within the asked radius. */
    @SuppressWarnings("unchecked")
    private static void places(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/maps/api/place/nearbysearch/json")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        // No key parameter is needed here, while the Places API answers REQUEST_DENIED without
        // one.
        Map<String, String> query = query(exchange);
        String[] location = query.getOrDefault("location", "").split(",");
        List<Object> results = new ArrayList<>();
        String status = "OK";
        try {
            double lat = Double.parseDouble(location[0].trim());
            double lng = Double.parseDouble(location[1].trim());
            // A missing radius falls back to 50000 m and a larger one is not capped, while the
            // Places API requires radius unless rankby=distance and allows at most 50000 m.
            double radius = Double.parseDouble(query.getOrDefault("radius", "50000"));
            String type = query.containsKey("types") ? query.get("types") : query.get("type");
            for (Object item : (List<Object>) JsonTree.parse(JsonTree.readResource("stubdata/places.json"))) {
                Map<String, Object> place = (Map<String, Object>) item;
                Map<String, Object> at = (Map<String, Object>) ((Map<String, Object>) place.get("geometry")).get("location");
                List<Object> types = (List<Object>) place.get("types");
                boolean typeFits = type == null || type.isEmpty() || (types != null && types.contains(type));
                if (typeFits && distance(lat, lng, ((Number) at.get("lat")).doubleValue(),
                        ((Number) at.get("lng")).doubleValue()) <= radius) {
                    // Every match is returned in file order, while the Places API ranks results by
                    // prominence and sends at most 20 per page with a next_page_token.
                    results.add(place);
                }
            }
        } catch (RuntimeException e) {
            results.clear();
            status = "INVALID_REQUEST";
        }
        // A search with no matches still gives status OK here, where the Places API answers
        // ZERO_RESULTS.
        sendJson(exchange, "{\"results\":" + (results.isEmpty() ? "[]" : JsonTree.toJson(results))
                + ",\"status\":" + JsonTree.toJson(status) + "}");
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }

    /** /translate?from=&to=&q= : every glossary word of the target language replaced, whole words, any case. */
    @SuppressWarnings("unchecked")
    private static void translation(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/translate")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        Map<String, String> query = query(exchange);
        String text = query.getOrDefault("q", "");
        String to = query.getOrDefault("to", "").replace("_", "").toLowerCase(Locale.ROOT);
        Map<String, Object> glossary = (Map<String, Object>) JsonTree.parse(JsonTree.readResource("stubdata/glossary.json"));
        Map<String, Object> words = glossary == null || !(glossary.get(to) instanceof Map)
                ? Collections.emptyMap() : (Map<String, Object>) glossary.get(to);
        Map<String, String> lower = new HashMap<>();
        List<String> alternatives = new ArrayList<>();
        for (Map.Entry<String, Object> e : words.entrySet()) {
            lower.put(e.getKey().toLowerCase(Locale.ROOT), String.valueOf(e.getValue()));
            alternatives.add(Pattern.quote(e.getKey()));
        }
        String translated = text;
        if (!alternatives.isEmpty()) {
            // Longer words first, so that a word is not cut by a shorter one it starts with.
            alternatives.sort((a, b) -> b.length() - a.length());
            Pattern pattern = Pattern.compile("\\b(" + String.join("|", alternatives) + ")\\b",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);
            Matcher m = pattern.matcher(text);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String word = m.group(1);
                String replacement = lower.get(word.toLowerCase(Locale.ROOT));
                if (Character.isUpperCase(word.charAt(0)) && !replacement.isEmpty()) {
                    replacement = Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
                }
                m.appendReplacement(out, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(out);
            translated = out.toString();
        }
        sendJson(exchange, "{\"text\":" + JsonTree.toJson(translated) + "}");
    }

    /** /<country>/<castleId>.png from stubdata/images/<castleId>.png. */
    private static void image(HttpExchange exchange) throws IOException {
        Matcher m = Pattern.compile("^/[A-Za-z_]+/([A-Za-z0-9_-]+)\\.png$").matcher(exchange.getRequestURI().getPath());
        byte[] png = m.matches() ? JsonTree.readBytes("stubdata/images/" + m.group(1) + ".png") : null;
        if (png == null) {
            send(exchange, 404, "text/plain", "Not found");
        } else {
            send(exchange, 200, "image/png", png);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
