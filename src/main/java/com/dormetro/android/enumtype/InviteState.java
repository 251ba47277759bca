/*
 * Names the states an invite can be in. The constants carry no data.
 */
package com.dormetro.android.enumtype;

public enum InviteState {
  AVAILABLE,
  OPEN,
  EXPIRED,
  RESTRICT
}
