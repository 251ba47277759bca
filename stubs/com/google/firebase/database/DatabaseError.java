// Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase.database).
// The in-memory database never cancels a listener, so no error is ever made; the callers only
// name the type in onCancelled.
package com.google.firebase.database;

public final class DatabaseError {
    private DatabaseError() {
    }
}
