/*
 * Lists push consent categories, CHAT, MEET and BOARD, each with a display label. textValues
 * returns the labels in that order, so a list index equals the constant's ordinal.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum PushReceiveAgreeType {
  CHAT("새 메시지"),
  MEET("번개알림"),
  BOARD("게시글 알림");

  private final String text;

  PushReceiveAgreeType(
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
      for (PushReceiveAgreeType type : PushReceiveAgreeType.values()) {
        result.add(type.getText());
      }
      return result;
    }
  }
}
