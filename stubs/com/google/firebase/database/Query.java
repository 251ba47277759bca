// Stand-in for Firebase Realtime Database's Query (com.google.firebase.database): ordering,
// filtering and limits over the children of one location, read from the in-memory tree, and the
// listeners on it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private static final int BY_NONE = 0, BY_KEY = 1, BY_CHILD = 2, BY_VALUE = 3;

    final FirebaseDatabase db;
    final String path;
    private int orderBy = BY_NONE;
    private String orderChild;
    private String equal;
    private String end;
    private int limitLast = -1;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = String.join("/", FirebaseDatabase.split(path));
    }

    /**
     * Each orderBy call here replaces the earlier one, while the real Query throws an
     * IllegalArgumentException when two orderBy calls are combined.
     */
    public Query orderByKey() {
        return copy(q -> q.orderBy = BY_KEY);
    }

    public Query orderByChild(String child) {
        return copy(q -> {
            q.orderBy = BY_CHILD;
            q.orderChild = child;
        });
    }

    public Query orderByValue() {
        return copy(q -> q.orderBy = BY_VALUE);
    }

    /**
     * Only the String form exists here, while the real Query also has equalTo and endAt overloads
     * that take a double or a boolean.
     */
    public Query equalTo(String value) {
        return copy(q -> q.equal = value);
    }

    public Query endAt(String value) {
        return copy(q -> q.end = value);
    }

    /**
     * Any limit is accepted here and a negative one turns the limit off, while the real
     * limitToLast throws an IllegalArgumentException unless the limit is positive.
     */
    public Query limitToLast(int limit) {
        return copy(q -> q.limitLast = limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = snapshot(read());
        db.post(() -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(listener);
        synchronized (db) {
            registration.last = read();
            DataSnapshot snapshot = snapshot(registration.last);
            db.post(() -> listener.onDataChange(snapshot));
            db.register(registration);
        }
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Registration registration = new Registration(listener);
        synchronized (db) {
            registration.last = null;
            registration.refresh();
            db.register(registration);
        }
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    private Query copy(java.util.function.Consumer<Query> change) {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.orderChild = orderChild;
        q.equal = equal;
        q.end = end;
        q.limitLast = limitLast;
        change.accept(q);
        return q;
    }

    private DataSnapshot snapshot(Object data) {
        String[] parts = FirebaseDatabase.split(path);
        return new DataSnapshot(parts.length == 0 ? null : parts[parts.length - 1], data);
    }

    /** The data this query sees now: the node itself, or its matching children in query order. */
    Object read() {
        Object node = db.read(path);
        if (orderBy == BY_NONE && equal == null && end == null && limitLast < 0) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            children.add(new java.util.AbstractMap.SimpleEntry<>((String) e.getKey(), e.getValue()));
        }
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
        if (orderBy == BY_CHILD || orderBy == BY_VALUE) {
            children.sort(((Comparator<Map.Entry<String, Object>>) (a, b) ->
                    compareValues(orderValue(a), orderValue(b))).thenComparing(byKey));
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            Object value = orderValue(child);
            boolean keyOrder = orderBy == BY_KEY || orderBy == BY_NONE;
            if (equal != null && !equal.equals(value)) {
                continue;
            }
            if (end != null && (keyOrder ? FirebaseDatabase.KEY_ORDER.compare((String) value, end) : compareValues(value, end)) > 0) {
                continue;
            }
            result.put(child.getKey(), child.getValue());
        }
        if (limitLast >= 0) {
            List<String> keys = new ArrayList<>(result.keySet());
            for (String key : keys.subList(0, Math.max(0, keys.size() - limitLast))) {
                result.remove(key);
            }
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderBy == BY_CHILD) {
            Object value = child.getValue();
            for (String part : FirebaseDatabase.split(orderChild)) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
            }
            return value;
        }
        return orderBy == BY_VALUE ? child.getValue() : child.getKey();
    }

    /** Firebase's value order: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    /** A listener kept on this query; after each write it compares what the query sees with before. */
    final class Registration {
        final Object listener;
        Object last;

        Registration(Object listener) {
            this.listener = listener;
        }

        void refresh() {
            Object now = read();
            Object before = last;
            if (Objects.equals(now, before)) {
                return;
            }
            last = now;
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = snapshot(now);
                db.post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                return;
            }
            ChildEventListener children = (ChildEventListener) listener;
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new LinkedHashMap<>();
            Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : old.entrySet()) {
                if (!cur.containsKey(e.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot((String) e.getKey(), e.getValue());
                    db.post(() -> children.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<?, ?> e : cur.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot((String) e.getKey(), e.getValue());
                String previousKey = previous;
                // Only added, changed and removed events are sent here, so onChildMoved is never
                // called, while the real library calls it when a child's place in the query order
                // changes.
                if (!old.containsKey(e.getKey())) {
                    db.post(() -> children.onChildAdded(snapshot, previousKey));
                } else if (!Objects.equals(old.get(e.getKey()), e.getValue())) {
                    db.post(() -> children.onChildChanged(snapshot, previousKey));
                }
                previous = (String) e.getKey();
            }
        }
    }
}
