package com.dormetro.android.chat.data;

/** Node names of the chat's realtime database. */
public class StaticChild {
    /**
     * Renaming any of these points the app at other database nodes.
     */
    public static final String USER = "user";
    public static final String FRIEND = "friend";
    public static final String MESSAGE = "message";
    public static final String SUID = "suid";
}
