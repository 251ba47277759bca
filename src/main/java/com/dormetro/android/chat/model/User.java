/*
 * Chat user profile; each new User gets its own default Status, while name, avata and suid start
 * null.
 */
package com.dormetro.android.chat.model;

public class User {
    public String name;
    public Status status;
    public String avata;
    public String suid;

    public User() {
        status = new Status();
        status.isOnline = false;
        status.timestamp = 0;
        status.isSupporter = false;
    }
}
