// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase.database):
// a location in the in-memory tree that can be written. Writes complete at once.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long pushCount;

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, path + "/" + pathString);
    }

    /** A child with a new unique key; keys sort in the order they were made (time, then a counter). */
    public DatabaseReference push() {
        long count;
        synchronized (DatabaseReference.class) {
            count = ++pushCount;
        }
        char[] key = new char[20];
        long time = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--, time >>>= 6) {
            key[i] = PUSH_CHARS.charAt((int) (time & 63));
        }
        for (int i = 19; i >= 8; i--, count >>>= 6) {
            key[i] = PUSH_CHARS.charAt((int) (count & 63));
        }
        return child(new String(key));
    }

    public Task<Void> setValue(Object value) {
        db.write(path, FirebaseDatabase.toTree(value));
        return Tasks.forResult(null);
    }

    /** Writes each given child path, leaving the node's other children as they are. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        // Each path is written and announced on its own, so listeners may fire once per path; the
        // SDK applies the whole update atomically.
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            child(entry.getKey()).setValue(entry.getValue());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
