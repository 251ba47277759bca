/*
 * Chat-list entry for a friend that adds a room id, last message and read state to the user
 * profile, and sorts by message timestamp so the newest conversation comes first.
 */
package com.dormetro.android.chat.model;

public class Friend extends User implements Comparable<Friend> {
    public Message message;
    public String id;
    public String idRoom;
    public String lastMessage;
    public long lastTalkTime;
    public boolean isRead;

    public Friend() {
        message = new Message();
        lastTalkTime = 0;
        isRead = true;
    }

    @Override
    public String toString() {
        return "Friend{" +
                "message=" + message +
                ", id='" + id + '\'' +
                ", idRoom='" + idRoom + '\'' +
                ", lastMessage='" + lastMessage + '\'' +
                ", lastTalkTime=" + lastTalkTime +
                ", isRead=" + isRead +
                '}';
    }

    @Override
    public int compareTo(Friend o) {
        long compareQuantity = o.message.timestamp;
        long thisCompare = this.message.timestamp;

        // Descending order: a timestamp of 200 against 100 gives -1, so the newer friend sorts
        // first; comparing instead of subtracting keeps the sign right for any pair of longs.
        return thisCompare > compareQuantity ? -1 : (thisCompare < compareQuantity) ? 1 : 0;
    }
}
