// Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase.database):
// an immutable copy of the data at a location (or of a query's result) taken when it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object data;

    DataSnapshot(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return data != null;
    }

    /** Objects come back as HashMaps (insertion-ordered), numbers as Long or Double. */
    public Object getValue() {
        // Never gives a List, unlike the SDK, which turns children keyed 0, 1, 2… into one.
        return toJava(data);
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    private static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            map.put((String) e.getKey(), toJava(e.getValue()));
        }
        return map;
    }
}
