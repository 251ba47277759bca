/*
 * Board categories with Korean display names, plus a Companion that lists those names.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum BoardCategory {
    DAILY("일상생활"),
    COMPANY("회사생활"),
    RELATIONSHIP("연애 · 결혼"),
    PET("반려동물"),
    HOBBY("취미생활"),
    SOLO("솔로"),
    ADULT("19+");

    private final String categoryName;

    BoardCategory(String categoryName) {
        this.categoryName = categoryName;
    }

    public final String getCategoryName() {
        return categoryName;
    }

    public static final class Companion {
        public final ArrayList<String> textValues() {
            // The list is built in declaration order, so index i matches values()[i] and index 0
            // holds DAILY's name.
            ArrayList<String> values = new ArrayList<String>();
            for (BoardCategory category : BoardCategory.values()) {
                values.add(category.getCategoryName());
            }
            return values;
        }
        private Companion(){}

    }
    /**
     * Single shared Companion, reached as BoardCategory.Companion because its constructor is
     * private.
     */
    public static final BoardCategory.Companion Companion = new BoardCategory.Companion();
}
