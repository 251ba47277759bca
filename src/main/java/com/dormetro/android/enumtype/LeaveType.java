/*
 * Lists reasons for leaving, each with a display label. Companion.textValues returns the labels in
 * declaration order, with ETC last.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum LeaveType {
  NO_USED("자주 사용하지 않음"),
  COUPLE("연애 시작"),
  PAYMENT("유료 이용이 부담"),
  ALARM("잦은 알림"),
  ETC("기타");
  ;

  private final String text;

  LeaveType(
      final String text
  ) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  /**
   * Single shared instance; the private constructor keeps it the only Companion.
   */
  public static final Companion Companion = new Companion();

  public static final class Companion {

    private Companion() {
    }

    public ArrayList<String> textValues() {
      ArrayList<String> result = new ArrayList<>();
      for (LeaveType target : LeaveType.values()) {
        result.add(target.getText());
      }
      return result;
    }
  }
}
