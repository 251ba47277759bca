/*
 * Popup close options; Companion.getDay turns each option into a day count.
 */
package com.dormetro.android.enumtype;

import kotlin.NoWhenBranchMatchedException;

public enum PopupCloseType {
  ONCE,
  TODAY,
  WEEK,
  ;

  public static final Companion Companion = new Companion();

  public static final class Companion {

    private Companion() {
    }

    /**
     * TODAY gives 1, WEEK gives 7 and ONCE gives 1000. A null type throws NullPointerException at
     * the switch. The default branch is reached only by a constant that has no case.
     */
    public int getDay(PopupCloseType type) {
      int day;
      switch (type) {
        case TODAY:
          day = 1;
          break;
        case WEEK:
          day = 7;
          break;
        case ONCE:
          day = 1000;
          break;
        default:
          throw new NoWhenBranchMatchedException();
      }
      return day;
    }
  }
}
