/*
 * Caches chat friends in a local SQLite table, with one row per friend keyed by id. Each row holds
 * the room id, profile fields, the room's last message and time, and a read flag. getInstance
 * keeps one instance per application context, and that instance owns a private SQLiteOpenHelper.
 * values turns a Friend into columns, and friend turns a cursor row back into a Friend, also
 * copying the last message into the Friend's message. Writes are insert-or-replace, partial or
 * full updates by id, and deletes. Reads return one friend or the whole list in Friend's own
 * order.
 */
package com.dormetro.android.chat.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormetro.android.chat.model.Friend;
import com.dormetro.android.chat.model.ListFriend;

import java.util.Collections;

/** The local cache of chat friends: one row a friend with the last message of the room. */
public final class FriendDB {
    private static final String TABLE = "friend";
    private static FriendDB instance;
    private final Context app;
    private final Helper helper;

    private FriendDB(Context context) {
        app = context.getApplicationContext();
        // Both fields use the application context, so the shared instance keeps no activity alive.
        helper = new Helper(context.getApplicationContext());
    }

    public static synchronized FriendDB getInstance(Context context) {
        // one instance per application, so a new application (a new process) opens its own files
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new FriendDB(context);
        }
        return instance;
    }

    public long addFriend(Friend friend) {
        // CONFLICT_REPLACE makes this an upsert: a row with the same id is deleted and rewritten
        // with every column. It returns the new row id, or -1 on failure.
        return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values(friend), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Returns the stored friend, or an empty Friend (id null) when the id is not stored. */
    public Friend getFriend(String id) {
        try (Cursor c = helper.getReadableDatabase().query(TABLE, null, "id = ?", new String[]{id}, null, null, null)) {
            // Only the first row is read. Since id is the primary key, at most one row can match.
            return c.moveToFirst() ? friend(c) : new Friend();
        }
    }

    public ListFriend getListFriend() {
        ListFriend list = new ListFriend();
        // Reads every row. try-with-resources closes the cursor even if friend throws on a missing
        // column.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                list.getListFriend().add(friend(c));
            }
        }
        // Rows are sorted after reading by Friend's natural order, so table order does not matter.
        // An empty table gives an empty list.
        Collections.sort(list.getListFriend());
        return list;
    }

    /**
     * Rewrites only name, avata, suid and idRoom, leaving the last message, its time and the read
     * flag untouched. An id that is not stored changes nothing.
     */
    public void updateNicknmaeImage(Friend friend) {
        ContentValues v = new ContentValues();
        v.put("name", friend.name);
        v.put("avata", friend.avata);
        v.put("suid", friend.suid);
        v.put("idRoom", friend.idRoom);
        helper.getWritableDatabase().update(TABLE, v, "id = ?", new String[]{friend.id});
    }

    public void updateListFriend(Friend friend) {
        // Rewrites every column of the row with the friend's id. Unlike addFriend it never
        // inserts, so an unknown id changes nothing.
        helper.getWritableDatabase().update(TABLE, values(friend), "id = ?", new String[]{friend.id});
    }

    public void updateMessageRead(String id) {
        ContentValues v = new ContentValues();
        // Sets only the read flag, stored as 1 because SQLite has no boolean type.
        v.put("isRead", 1);
        helper.getWritableDatabase().update(TABLE, v, "id = ?", new String[]{id});
    }

    public void deleteFriendById(String id) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    public void dropDB() {
        // Deletes every row but keeps the table and the database file.
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    private static ContentValues values(Friend f) {
        ContentValues v = new ContentValues();
        v.put("id", f.id);
        v.put("idRoom", f.idRoom);
        v.put("name", f.name);
        v.put("avata", f.avata);
        v.put("suid", f.suid);
        v.put("lastMessage", f.lastMessage);
        v.put("lastTalkTime", f.lastTalkTime);
        // Booleans are stored as 1 or 0, and friend reads any non-zero value back as true.
        v.put("isRead", f.isRead ? 1 : 0);
        return v;
    }

    private static Friend friend(Cursor c) {
        Friend f = new Friend();
        f.id = c.getString(c.getColumnIndexOrThrow("id"));
        f.idRoom = c.getString(c.getColumnIndexOrThrow("idRoom"));
        f.name = c.getString(c.getColumnIndexOrThrow("name"));
        f.avata = c.getString(c.getColumnIndexOrThrow("avata"));
        f.suid = c.getString(c.getColumnIndexOrThrow("suid"));
        f.lastMessage = c.getString(c.getColumnIndexOrThrow("lastMessage"));
        f.lastTalkTime = c.getLong(c.getColumnIndexOrThrow("lastTalkTime"));
        // The stored message and time are also copied into message, so code reading
        // message.timestamp or message.text sees them. This relies on message being non-null in a
        // new Friend.
        f.message.timestamp = f.lastTalkTime;
        f.message.text = f.lastMessage;
        f.isRead = c.getInt(c.getColumnIndexOrThrow("isRead")) != 0;
        return f;
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Opens friend_chat.db at schema version 1.
            super(context, "friend_chat.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file is first created. The column names here must match those
            // used by values and friend.
            db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, idRoom TEXT, name TEXT, avata TEXT, suid TEXT, "
                    + "lastMessage TEXT, lastTalkTime INTEGER, isRead INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
