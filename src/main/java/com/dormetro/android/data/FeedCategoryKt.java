/*
 * String codes for feed categories; only ALL, HOT and MEET are visible outside this class, and the
 * other four are private.
 */
package com.dormetro.android.data;

public final class FeedCategoryKt {
    private static final String CODE_ADULT = "ADULT";
    private static final String CODE_DIARY = "DIARY";
    private static final String CODE_GROUP = "GROUP";
    private static final String CODE_NOTICE = "NOTICE";
    public static final String CODE_ALL = "ALL";
    public static final String CODE_HOT = "HOT";
    public static final String CODE_MEET = "MEET";
}
