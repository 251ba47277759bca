/*
 * Two origin markers, PUSH and MAIN, with no attached data.
 */
package com.dormetro.android.enumtype;

public enum FromType {
    PUSH,
    MAIN
}
