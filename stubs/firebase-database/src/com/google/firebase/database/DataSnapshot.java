// Stand-in for the Firebase Realtime Database client, written for this app: an immutable copy of a node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // null, String, Long, Double, Boolean or an ordered LinkedHashMap

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** Returns null when absent, a Map for a node with children, else String, Long, Double or Boolean. */
    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String path) {
        List<String> segments = MemoryTree.split(path);
        Object node = MemoryTree.get(value, segments);
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node);
    }

    public boolean hasChild(String path) {
        return MemoryTree.get(value, MemoryTree.split(path)) != null;
    }

    /** Children in order: by key, or in the order of the query that produced this snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
