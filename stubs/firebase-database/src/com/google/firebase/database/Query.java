// Stand-in for the Firebase Realtime Database client, written for this app: a read-only view of a location.
package com.google.firebase.database;

import java.util.List;
import java.util.Objects;

public class Query {
    final List<String> path;
    final String orderBy;    // child path to order by, or null for the default (key) order
    final boolean hasEnd;
    final Object endValue;   // compared with the ordering value of each child
    final int limit;         // 0 = no limit
    final boolean limitLast;

    Query(List<String> path, String orderBy, boolean hasEnd, Object endValue, int limit, boolean limitLast) {
        this.path = path;
        this.orderBy = orderBy;
        this.hasEnd = hasEnd;
        this.endValue = endValue;
        this.limit = limit;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, path, hasEnd, endValue, limit, limitLast);
    }

    public Query limitToFirst(int limit) {
        return new Query(path, orderBy, hasEnd, endValue, checkLimit(limit), false);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, hasEnd, endValue, checkLimit(limit), true);
    }

    /** Keeps children whose ordering value is at most this number (children without one sort first). */
    public Query endAt(double value) {
        return new Query(path, orderBy, true, value, limit, limitLast);
    }

    /** Calls the listener (on the main thread) with the current data, then after every change to it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.addListener(this, listener, false);
        return listener;
    }

    /** Calls the listener once (on the main thread) with the current data. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryTree.addListener(this, listener, true);
    }

    /** Removes this listener from the query it was added to: same location, ordering, end and limit. */
    public void removeEventListener(ValueEventListener listener) {
        MemoryTree.removeListener(this, listener);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy) && hasEnd == other.hasEnd
                && Objects.equals(endValue, other.endValue) && limit == other.limit && limitLast == other.limitLast;
    }

    private static int checkLimit(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        return limit;
    }
}
