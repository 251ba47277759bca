// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): one
// in-memory JSON tree shared by the whole process, so what one user writes another user's
// listeners read. Listeners are told on the main looper whenever the data they watch changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Firebase's key order: keys that are 32-bit integers first, by number, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asInt(a);
        Long y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Query.Registration> registrations = new ArrayList<>();
    private Handler mainHandler;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * There is no path check here, while the real getReference throws a DatabaseException for a
     * path containing '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String part : split(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return copy(node);
    }

    /** A deep copy, so that readers keep what they saw while the tree changes. */
    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            map.put((String) e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    /** Replaces the value at path (null removes it), drops emptied parents and tells the listeners. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        String[] parts = split(path);
        if (parts.length == 0) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
        } else {
            List<Map<String, Object>> chain = new ArrayList<>();
            Map<String, Object> node = root;
            boolean missing = false;
            for (int i = 0; i < parts.length - 1 && !missing; i++) {
                chain.add(node);
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    missing = value == null;
                    if (missing) {
                        break;
                    }
                    next = new TreeMap<String, Object>(KEY_ORDER);
                    node.put(parts[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (!missing) {
                if (value == null) {
                    node.remove(parts[parts.length - 1]);
                } else {
                    node.put(parts[parts.length - 1], value);
                }
                for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    chain.get(i).remove(parts[i]);
                    node = chain.get(i);
                }
            }
        }
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            registration.refresh();
        }
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
    }

    synchronized void unregister(Object listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    synchronized void post(Runnable event) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(event);
    }

    static String[] split(String path) {
        String trimmed = path == null ? "" : path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    private static Long asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    /** Turns what setValue gets into tree form: maps, lists, POJOs (public fields and getters) and leaves. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // A Character becomes a one-letter string and an enum becomes its toString() text here,
        // while the real mapper rejects characters and writes an enum by its name().
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            // Keys of any type go through String.valueOf here, while the real mapper rejects a map
            // whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putChild(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putChild(map, String.valueOf(i++), item);
            }
        } else {
            try {
                // Fields and getters are read without regard to @Exclude or @PropertyName, which
                // the real mapper honors to skip or rename a property.
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        putChild(map, field.getName(), field.get(value));
                    }
                }
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix > 0 && name.length() > prefix && method.getParameterCount() == 0
                            && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                        String property = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
                        putChild(map, property, method.invoke(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't convert " + value.getClass(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            map.put(key, child);
        }
    }
}
