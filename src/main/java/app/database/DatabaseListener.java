/*
 * Callback pair for Firebase database reads: new snapshot data or a cancellation error.
 */
package app.database;

public interface DatabaseListener {
    void onDataChange(com.google.firebase.database.DataSnapshot snapshotData);

    void onCancelled(com.google.firebase.database.DatabaseError error);
}
