/*
 * Holds a chat's message list and formats message timestamps for display: isVisibleDate decides
 * whether a row starts a new day, and getDateText gives that row's date heading.
 */
package com.dormetro.android.chat.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Conversation {
    private ArrayList<Message> listMessageData;
    private SimpleDateFormat simpleDateFormat;
    private SimpleDateFormat formatDate;

    public Conversation() {
        listMessageData = new ArrayList<>();
        simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        formatDate = new SimpleDateFormat("yyyy년 M월 d일");
    }

    public String getDateText(int position) {
        return formatDate.format(listMessageData.get(position).timestamp);
    }

    public ArrayList<Message> getListMessageData() {
        return listMessageData;
    }

    public boolean isVisibleDate(int position) {
        if (position == 0) return true; // the first item always shows its date
        // Both messages are reduced to a yyyyMMdd key in the default time zone, so the heading
        // shows only when the calendar day changes between neighbours.
        String date = simpleDateFormat.format(listMessageData.get(position).timestamp);
        String datePrevious = simpleDateFormat.format(listMessageData.get(position - 1).timestamp);
        return !datePrevious.equals(date);
    }
}
