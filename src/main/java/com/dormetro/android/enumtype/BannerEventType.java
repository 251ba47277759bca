/*
 * Kinds of action a banner can trigger, with NONE for no action.
 */
package com.dormetro.android.enumtype;

public enum BannerEventType {
    NONE,
    INLINK,
    OUTLINK,
    BOARD
}
