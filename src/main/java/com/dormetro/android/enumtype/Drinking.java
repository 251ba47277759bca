/*
 * Drinking habit choices with display text, plus a Companion that lists the texts.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum Drinking {
    NONE("마시지 않음"),
    RARELY("가끔 마심"),
    OFTEN("자주 마심"),
    LOVER("드링크 러버");

    private final String text;

    Drinking(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public static final class Companion {
        public final ArrayList<String> textValues() {
            // A fresh list is built on each call in declaration order, so index 0 holds NONE's
            // text and index 3 holds LOVER's.
            ArrayList<String> values = new ArrayList<String>();
            for (Drinking drinking : Drinking.values()) {
                values.add(drinking.getText());
            }
            return values;
        }
        private Companion(){}

    }
    public static final Drinking.Companion Companion = new Drinking.Companion();
}
