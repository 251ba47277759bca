/*
 * Lists notice kinds with display labels. textValues returns the three labels in declaration
 * order, NOTICE first, so a list index equals the constant's ordinal.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum NoticeType {
  NOTICE("일반 공지"),
  EVENT1("이벤트 타입 1"),
  EVENT2("이벤트 타입 2");

  private final String text;

  NoticeType(
      final String text
  ) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public static final Companion Companion = new Companion();

  public static final class Companion {

    private Companion() {
    }

    public ArrayList<String> textValues() {
      ArrayList<String> result = new ArrayList<>();
      for (NoticeType type : NoticeType.values()) {
        result.add(type.getText());
      }
      return result;
    }
  }
}
