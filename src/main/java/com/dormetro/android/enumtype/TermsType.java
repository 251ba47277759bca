/*
 * Lists the two consent terms, SERVICE and PUSH, with labels. textValues returns them in
 * declaration order, SERVICE first, so a list index equals the constant's ordinal.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum TermsType {
  SERVICE("서비스 동의 여부"),
  PUSH("푸시 수신 동의 여부");

  private final String text;

  TermsType(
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
      for (TermsType type : TermsType.values()) {
        result.add(type.getText());
      }
      return result;
    }
  }
}
