package com.dormetro.android.chat.data;

/** The signed-in chat user's id and the extras that open a chat room. */
public class StaticConfig {
    /**
     * Mutable and shared: the signed-in chat user's id, empty until it is set.
     */
    public static String UID = "";
    /**
     * The sending and the reading side of an intent must use the same keys.
     */
    public static final String INTENT_KEY_CHAT_FRIEND = "friendname";
    public static final String INTENT_KEY_CHAT_AVATA = "friendavata";
    public static final String INTENT_KEY_CHAT_ID = "friendid";
    public static final String INTENT_KEY_CHAT_SUID = "friendsuid";
    public static final String INTENT_KEY_CHAT_ROOM_ID = "roomid";
}
