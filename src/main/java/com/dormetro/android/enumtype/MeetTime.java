/*
 * Lists the meet time choices with display labels. textValues returns them in declaration order,
 * TODAY first, so a list index equals the constant's ordinal.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum MeetTime {
  TODAY("오늘"),
  NOW("지금"),
  TOMORROW("내일");

  private final String text;

  MeetTime(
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
      for (MeetTime time : MeetTime.values()) {
        result.add(time.getText());
      }
      return result;
    }
  }
}
