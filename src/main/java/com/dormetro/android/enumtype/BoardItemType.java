/*
 * Board item kinds BOARD, COMMENT and RECOMMENT, each with a Korean label from getText.
 */
package com.dormetro.android.enumtype;

public enum BoardItemType {
    BOARD("게시글"),
    COMMENT("댓글"),
    RECOMMENT("대댓글");

    private final String text;

    BoardItemType(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }
}
