/*
 * Lists relationship statuses with labels, where NO_COMMENT is shown as a dash. textValues returns
 * the four labels in declaration order, so a selected index maps back through values().
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum Relationship {
  NO_COMMENT("-"),
  SINGLE("싱글"),
  COUPLE("연애 중"),
  MARRED("결혼");

  private final String text;

  Relationship(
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
      for (Relationship target : Relationship.values()) {
        result.add(target.getText());
      }
      return result;
    }
  }
}
