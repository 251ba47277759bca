/*
 * Names the seven entry points recorded for the profile view.
 */
package com.dormetro.android.enumtype;

public enum ProfileViewEnterType {
  MEET_VIEW,
  CHAT,
  PEOPLE_NEAR,
  PEOPLE_HOT,
  PEOPLE_FAV,
  PEOPLE_NEW,
  PEOPLE_LIKEME,
  ;
}
