package app.database;

public interface DatabaseListener {
    void onDataChange(SnapshotData snapshotData);

    void onCancelled(com.google.firebase.database.a_2 error);
}
