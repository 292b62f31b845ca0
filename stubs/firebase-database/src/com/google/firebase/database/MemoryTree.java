// Stand-in for the Firebase Realtime Database client, written for this app: the shared in-memory tree and its listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class MemoryTree {
    private static final Object LOCK = new Object();
    private static Object root; // null or a HashMap of String -> String/Long/Double/Boolean/HashMap; no empty maps
    private static final List<Registration> registrations = new ArrayList<>();
    private static Handler mainHandler;

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        Object lastValue;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    private MemoryTree() {
    }

    // ---- paths ----

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        return segments;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    // ---- writes ----

    static void set(List<String> path, Object value) {
        Object normalized = normalize(value, System.currentTimeMillis());
        synchronized (LOCK) {
            root = write(root, path, 0, normalized);
            notifyChanged();
        }
    }

    static void update(List<String> base, Map<String, Object> update) {
        long now = System.currentTimeMillis();
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> p = new ArrayList<>(base);
            p.addAll(split(e.getKey()));
            writes.put(p, normalize(e.getValue(), now));
        }
        synchronized (LOCK) {
            // Overlapping paths such as "a" and "a/b" are simply applied in the update map's
            // iteration order here, whereas Firebase rejects such an update with an exception.
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
                root = write(root, w.getKey(), 0, w.getValue());
            }
            notifyChanged();
        }
    }

    /** Returns the new node (null if now empty); writing below a leaf replaces the leaf. */
    @SuppressWarnings("unchecked")
    private static Object write(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        String key = path.get(i);
        Object child = write(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Converts an app value to stored form: whole numbers to Long, other numbers to Double, maps copied. */
    private static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) value;
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) {
                // The stub stores the device's own clock time for a server-timestamp placeholder,
                // whereas Firebase substitutes the server's time when the write reaches it.
                return now;
            }
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                // Only the key's type is checked here; Firebase also throws for keys holding '.',
                // '#', '$', '[' or ']', which this stub stores as given.
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Map keys must be strings: " + e.getKey());
                }
                Object child = normalize(e.getValue(), now);
                if (child != null) {
                    out.put((String) e.getKey(), child);
                }
            }
            return out.isEmpty() ? null : out;
        }
        // Lists and plain Java objects reach this throw, whereas Firebase's setValue accepts them
        // and converts them into child nodes.
        throw new DatabaseException("Cannot store a value of type " + value.getClass().getName());
    }

    // ---- reads ----

    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    /** Keys that are 32-bit integers (no leading zeros) sort first, numerically. */
    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    /** null, then false, true, then numbers, then strings, then nodes with children. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Deep copy whose maps iterate in key order. */
    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        List<String> keys = new ArrayList<>();
        for (Object k : map.keySet()) {
            keys.add((String) k);
        }
        Collections.sort(keys, KEY_ORDER);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) {
            out.put(k, copy(map.get(k)));
        }
        return out;
    }

    /** The query's current result: children ordered, filtered by endAt and cut by the limit. Call under LOCK. */
    private static Object evaluate(final Query q) {
        Object node = get(root, q.path);
        if (!(node instanceof Map) || (q.orderBy == null && !q.hasEnd && q.limit == 0)) {
            return copy(node);
        }
        final Map<?, ?> map = (Map<?, ?>) node;
        final List<String> orderPath = q.orderBy == null ? null : split(q.orderBy);
        List<String> keys = new ArrayList<>();
        for (Object k : map.keySet()) {
            String key = (String) k;
            // Without orderByChild every child orders as "no value" (ties broken by key).
            if (!q.hasEnd || compareValues(orderValue(map, key, orderPath), q.endValue) <= 0) {
                keys.add(key);
            }
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int c = compareValues(orderValue(map, a, orderPath), orderValue(map, b, orderPath));
                return c != 0 ? c : KEY_ORDER.compare(a, b);
            }
        });
        if (q.limit > 0 && keys.size() > q.limit) {
            keys = q.limitLast ? keys.subList(keys.size() - q.limit, keys.size()) : keys.subList(0, q.limit);
        }
        if (keys.isEmpty()) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) {
            out.put(k, copy(map.get(k)));
        }
        return out;
    }

    private static Object orderValue(Map<?, ?> map, String key, List<String> orderPath) {
        return orderPath == null ? null : get(map.get(key), orderPath);
    }

    private static DataSnapshot snapshot(Query q, Object value) {
        return new DataSnapshot(q.path.isEmpty() ? null : q.path.get(q.path.size() - 1), value);
    }

    // ---- listeners ----

    static void addListener(Query q, ValueEventListener listener, boolean single) {
        synchronized (LOCK) {
            Registration r = new Registration(q, listener, single);
            r.lastValue = evaluate(q);
            registrations.add(r);
            post(r, snapshot(q, r.lastValue));
        }
    }

    static void removeListener(Query q, ValueEventListener listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener && r.query.sameAs(q)) {
                    it.remove();
                }
            }
        }
    }

    /** Call under LOCK after a write: queues an event for each live listener whose result changed. */
    private static void notifyChanged() {
        for (Registration r : registrations) {
            if (r.single) {
                continue;
            }
            Object value = evaluate(r.query);
            if (!Objects.equals(value, r.lastValue)) {
                r.lastValue = value;
                post(r, snapshot(r.query, value));
            }
        }
    }

    /** Delivers on the main thread, later; skipped if the listener was removed in the meantime. */
    private static void post(final Registration r, final DataSnapshot snapshot) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (!registrations.contains(r)) {
                        return;
                    }
                    if (r.single) {
                        registrations.remove(r);
                    }
                }
                r.listener.onDataChange(snapshot);
            }
        });
    }

    // ---- push ids ----

    private static long lastPushTime;
    private static int pushCount;

    /** The time in ms and a counter within that ms, zero-padded: unique, and in the order made. */
    static synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        // These ids are made only of digits, unlike Firebase push ids, which also use letters and
        // other characters. They are still unique and sort in the order they were made.
        return String.format(Locale.ROOT, "%015d%05d", now, pushCount);
    }
}
