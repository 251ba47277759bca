/*
 * Names the two entry points recorded for the meet view: MEET_LIST and CHAT.
 */
package com.dormetro.android.enumtype;

public enum MeetViewEnterType {
  MEET_LIST,
  CHAT;
}
