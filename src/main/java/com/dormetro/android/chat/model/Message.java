/*
 * Chat message record, built either by factories that stamp the current user id and time, or from
 * a key-value map whose entries are cast one field at a time with fallbacks.
 */
package com.dormetro.android.chat.model;

import com.dormetro.android.chat.data.StaticConfig;

import java.util.HashMap;

public class Message {
    public static final int MSG_TYPE_NORMAL = 0;
    public static final int MSG_TYPE_EXIT = 1;
    public static final int MSG_TYPE_EXIT_WITH_BLOCK = 2;

    public String idSender;
    public String idReceiver;
    public String text;
    public boolean isRead;
    public long timestamp;
    public int type;

    public static Message exit(String _idReceiver) {
        Message ms = new Message();
        ms.text = "";
        ms.type = MSG_TYPE_EXIT;
        ms.idSender = StaticConfig.UID;
        ms.idReceiver = _idReceiver;
        ms.timestamp = System.currentTimeMillis();
        return ms;
    }

    public static Message block(String _idReceiver) {
        Message ms = new Message();
        ms.text = "";
        ms.type = MSG_TYPE_EXIT_WITH_BLOCK;
        ms.idSender = StaticConfig.UID;
        ms.idReceiver = _idReceiver;
        ms.timestamp = System.currentTimeMillis();
        return ms;
    }

    public static Message normal(String _idReceiver, String _text) {
        Message ms = new Message();
        ms.text = _text;
        ms.type = MSG_TYPE_NORMAL;
        ms.idSender = StaticConfig.UID;
        ms.idReceiver = _idReceiver;
        ms.timestamp = System.currentTimeMillis();
        return ms;
    }

    public Message(){

    }

    public Message(HashMap<?, ?> info){
        // Not guarded: a non-String value here throws out of the constructor, while a missing key
        // just leaves null.
        this.idSender = (String)info.get("idSender");
        try{
            this.idReceiver = (String)info.get("idReceiver");
        }catch (Exception ex){}
        try {
            // Numbers must arrive as Long; a missing key or an Integer value lands in the catch
            // and gives type 0, while {type: 2L} gives MSG_TYPE_EXIT_WITH_BLOCK.
            this.type = ((Long) info.get("type")).intValue();
        }catch (Exception ex){
            this.type = 0;
        }
        try {
            // Casting a missing value gives null without throwing, so text stays null; only a
            // non-String value falls back to an empty string.
            this.text = (String) info.get("text");
        }catch (Exception ex){
            this.text = "";
        }
        try {
            this.isRead = (Boolean) info.get("isRead");
        }catch (Exception ex){
            this.isRead = false;
        }
        try {
            // Unboxing a missing value throws, which leaves -1 and prints a stack trace.
            this.timestamp = (Long) info.get("timestamp");
        } catch (Exception e) {
            this.timestamp = -1;
            e.printStackTrace();
        }
    }
}
