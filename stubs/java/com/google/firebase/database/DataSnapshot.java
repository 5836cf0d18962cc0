// Stands in for the Firebase Realtime Database SDK's DataSnapshot: a key and a copy of the plain JSON value under it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Map<String, Object>, List, String, Long, Double, Boolean or null. */
    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        Object converted = value;
        if (valueType == String.class) {
            // A number or boolean asked for as String comes back as its text here, while the
            // Firebase SDK throws a DatabaseException instead.
            converted = value instanceof Map || value instanceof List ? value : value.toString();
        } else if (value instanceof Number) {
            Number n = (Number) value;
            if (valueType == Long.class || valueType == long.class) converted = n.longValue();
            else if (valueType == Integer.class || valueType == int.class) converted = n.intValue();
            else if (valueType == Double.class || valueType == double.class) converted = n.doubleValue();
            else if (valueType == Float.class || valueType == float.class) converted = n.floatValue();
        }
        if (valueType.isPrimitive()) return (T) converted;
        // A Map asked for as a bean class throws ClassCastException here, where the Firebase SDK
        // fills the bean's properties from the map.
        return valueType.cast(converted);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String k : path.split("/")) {
            if (k.isEmpty()) continue;
            childKey = k;
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        }
        return new DataSnapshot(childKey, node);
    }

    public boolean exists() {
        return value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children ordered by key the way the database orders them: integer keys first, by number. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(String.valueOf(e.getKey()), e.getValue()));
            }
        }
        children.sort(DataSnapshot::compareKeys);
        return children;
    }

    private static int compareKeys(DataSnapshot a, DataSnapshot b) {
        Integer x = asInt(a.key);
        Integer y = asInt(b.key);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.key.compareTo(b.key);
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
