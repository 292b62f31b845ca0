// Stand-in for the Firebase Realtime Database client, written for this app: error passed to onCancelled (never raised in memory).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
