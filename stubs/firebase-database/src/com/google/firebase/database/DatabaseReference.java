// Stand-in for the Firebase Realtime Database client, written for this app: a location in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, false, null, 0, false);
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A child location; the path may hold several '/'-separated segments. */
    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(MemoryTree.split(pathString));
        return new DatabaseReference(p);
    }

    /** A child with a new unique key that sorts after all keys pushed before it. Writes nothing. */
    public DatabaseReference push() {
        return child(MemoryTree.pushId());
    }

    /** Replaces the data here; null deletes it. The task completes (on the main thread) after listeners are told. */
    public Task<Void> setValue(Object value) {
        MemoryTree.set(path, value);
        return Tasks.forResult(null);
    }

    /** Writes each value at its relative path ("a/b/c" allowed); a null value deletes that path. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        MemoryTree.update(path, update);
        return Tasks.forResult(null);
    }
}
