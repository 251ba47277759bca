/*
 * Board activity kinds, each carrying a Korean display label returned by getText.
 */
package com.dormetro.android.enumtype;

public enum BoardActivityType {
    WRITE("작성"),
    RECOMMEND("추천"),
    REPORT("신고");

    private final String text;

    BoardActivityType(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }
}
