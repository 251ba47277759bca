/*
 * Lists notice event kinds, each with a display label, starting with NONE and ending with OUTLINK
 * and INLINK. Companion.textValues gathers the labels in declaration order, so position i in the
 * returned list corresponds to ordinal i.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum NoticeEventType {
  NONE("랜딩없음"),
  INVITE("초대"),
  VISITOR("방문자"),
  UPDATE("업데이트"),
  PUSH("알림"),
  REPORT("문의/신고"),
  OUTLINK("외부브라우저"),
  INLINK("내부브라우저");

  private final String text;

  NoticeEventType(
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
      for (NoticeEventType type : NoticeEventType.values()) {
        result.add(type.getText());
      }
      return result;
    }
  }
}
