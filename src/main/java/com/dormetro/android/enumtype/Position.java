/*
 * Lists position choices with display labels, where NO_COMMENT is shown as a dash. textValues
 * returns all seven labels in declaration order, so the dash is always at index 0 and index i
 * equals ordinal i.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum Position {
  NO_COMMENT("-"),
  ONLY_TAKE("Only Take"),
  TAKE("Take"),
  GIVE_N_TAKE("Give & Take"),
  GIVE("Give"),
  ONLY_GIVE("Only Give"),
  PLATONIC("Platonic");

  private final String text;

  Position(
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
      for (Position target : Position.values()) {
        result.add(target.getText());
      }
      return result;
    }
  }
}
