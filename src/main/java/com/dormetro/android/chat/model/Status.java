/*
 * Presence record for a user; a new one is offline, has timestamp 0 and is not a supporter.
 */
package com.dormetro.android.chat.model;

public class Status {
    public boolean isOnline;
    public long timestamp;
    public boolean isSupporter;

    public Status() {
        isOnline = false;
        timestamp = 0;
        isSupporter = false;
    }
}
