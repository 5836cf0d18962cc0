// Stands in for the data of the Firebase Realtime Database: one in-memory JSON tree, seeded from stubdata/firebase.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonTree {
    private static final String SEED = "stubdata/firebase.json";

    private static Map<String, Object> root;

    private JsonTree() {
    }

    /** A copy of the value at the slash separated path, null when absent. */
    public static synchronized Object get(String path) {
        Object node = root();
        for (String key : split(path)) {
            // Only maps are walked, so a path into a stored list gives null here, while the
            // database keeps arrays as objects with index keys and finds their items.
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return plain(node);
    }

    /** Replaces the value at the path; null (or an empty map) removes it. */
    @SuppressWarnings("unchecked")
    public static synchronized void put(String path, Object value) {
        Object plainValue = plain(value);
        // Keys are not checked here, while the database refuses any key containing '.', '$', '#',
        // '[' or ']'.
        List<String> keys = split(path);
        if (keys.isEmpty()) {
            // Writing a value that is not a map at the root empties the whole tree here, while the
            // database would store that plain value at the root.
            root = plainValue instanceof Map ? (Map<String, Object>) plainValue : new LinkedHashMap<>();
        } else {
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root();
            for (int i = 0; i < keys.size() - 1; i++) {
                parents.add(node);
                Object next = node.get(keys.get(i));
                if (!(next instanceof Map)) {
                    if (plainValue == null) return;
                    next = new LinkedHashMap<String, Object>();
                    node.put(keys.get(i), next);
                }
                node = (Map<String, Object>) next;
            }
            String last = keys.get(keys.size() - 1);
            if (plainValue != null) {
                node.put(last, plainValue);
            } else {
                node.remove(last);
                // Like the real database, a node left without children disappears too.
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(keys.get(i));
                    node = parents.get(i);
                }
            }
        }
    }

    /** Drops all writes and loads the seed again. */
    public static synchronized void reset() {
        root = null;
        root();
    }

    /** Parses JSON text into plain Java values. */
    public static Object parse(String json) {
        try {
            return plain(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Writes plain Java values as JSON text. */
    public static String toJson(Object value) {
        String json;
        if (value == null) {
            json = "null";
        } else if (value instanceof Map) {
            json = new JSONObject((Map<?, ?>) value).toString();
        } else if (value instanceof List) {
            json = new JSONArray((List<?>) value).toString();
        } else if (value instanceof String) {
            json = JSONObject.quote((String) value);
        } else {
            json = String.valueOf(value);
        }
        // "\/" and "/" mean the same in JSON; readers that only undo a few escapes get plain slashes.
        return json.replace("\\/", "/");
    }

    /** A copy made of LinkedHashMap, List, String, Long, Double and Boolean; null for nothing. */
    @SuppressWarnings("unchecked")
    public static Object plain(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof String || value instanceof Boolean || value instanceof Long) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return Double.parseDouble(value.toString());
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof CharSequence) return value.toString();
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, object.opt(key));
            }
            return plain(map);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(array.opt(i));
            return plain(list);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = plain(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) list.add(plain(item));
            return list.isEmpty() ? null : list;
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> root() {
        if (root == null) {
            Object seed = parse(readResource(SEED));
            root = seed instanceof Map ? (Map<String, Object>) seed : new LinkedHashMap<>();
        }
        return root;
    }

    static String readResource(String name) {
        byte[] bytes = readBytes(name);
        if (bytes == null) throw new IllegalStateException("Missing resource " + name);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static byte[] readBytes(String name) {
        try (InputStream in = JsonTree.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read resource " + name, e);
        }
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        if (path == null) return keys;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }
}
