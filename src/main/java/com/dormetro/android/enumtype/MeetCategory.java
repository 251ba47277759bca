/*
 * Pairs each meet category with a display name and an Android drawable resource id for its
 * background. Companion.textValues lists the names in declaration order.
 */
package com.dormetro.android.enumtype;

import com.dormetro.android.R;

import java.util.ArrayList;

public enum MeetCategory {
  /**
   * TALK, CULTURE and WALK all use bg_default, so the value from getBgRes does not identify a
   * category uniquely.
   */
  TALK("톡톡", R.drawable.bg_default),
  COFFEE("커피", R.drawable.bg_coffee),
  MOVIE("영화", R.drawable.bg_movie),
  FOOD("맛집", R.drawable.bg_food),
  DRINK("술", R.drawable.bg_drink),
  CULTURE("문화생활", R.drawable.bg_default),
  WALK("산책", R.drawable.bg_default)
  ;

  private final String categoryName;
  private final int bgRes;

  MeetCategory(String categoryName, int bgRes) {
    this.categoryName = categoryName;
    this.bgRes = bgRes;
  }

  public int getBgRes() {
    return bgRes;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public static final Companion Companion = new Companion();

  public static final class Companion {

    private Companion() {
    }

    /**
     * Index i of the result matches MeetCategory.values()[i], so a chosen list position maps back
     * to its constant by ordinal.
     */
    public ArrayList<String> textValues() {
      ArrayList<String> result = new ArrayList<>();
      for (MeetCategory category : MeetCategory.values()) {
        result.add(category.getCategoryName());
      }
      return result;
    }
  }
}
