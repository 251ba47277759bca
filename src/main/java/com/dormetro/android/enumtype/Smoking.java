/*
 * Lists smoking levels from NONE to SMOKER with labels. textValues returns the three labels in
 * that order, so index i corresponds to Smoking.values()[i].
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum Smoking {
  NONE("비흡연"),
  RARELY("가끔 흡연"),
  SMOKER("흡연");

  private final String text;

  Smoking(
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
      for (Smoking target : Smoking.values()) {
        result.add(target.getText());
      }
      return result;
    }
  }
}
