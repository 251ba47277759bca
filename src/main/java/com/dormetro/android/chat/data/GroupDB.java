package com.dormetro.android.chat.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local cache of chat groups; the app only clears it when the user leaves the session. */
public final class GroupDB {
    private static GroupDB instance;
    private final Context app;
    private final SQLiteOpenHelper helper;

    private GroupDB(Context context) {
        app = context.getApplicationContext();
        // The helper opens lazily, so the file is only created on the first getWritableDatabase.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "group_chat.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // members is a single text column, so a group's member list is held in one value.
                db.execSQL("CREATE TABLE chat_group (id TEXT PRIMARY KEY, name TEXT, members TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized GroupDB getInstance(Context context) {
        // one instance per application, so a new application (a new process) opens its own files
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new GroupDB(context);
        }
        return instance;
    }

    public void dropDB() {
        // Deletes every group row but keeps the table, so later reads find it empty.
        helper.getWritableDatabase().delete("chat_group", null, null);
    }
}
