/*
 * Body type choices with display text, plus a Companion that lists those texts in declaration
 * order.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum BodyType {
    /**
     * Declared first with the text "-", so it sits at ordinal 0 and at index 0 of textValues.
     */
    NO_COMMENT("-"),
    SKINNY("스키니"),
    SLIM("슬림탄탄"),
    NORMAL("보통"),
    CURVY("약간볼륨"),
    GLAMOUR("글래머"),
    LARGE("통통");

    private final String text;

    BodyType(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public static final class Companion {
        public final ArrayList<String> textValues() {
            ArrayList<String> values = new ArrayList<String>();
            for (BodyType bodyType : BodyType.values()) {
                values.add(bodyType.getText());
            }
            return values;
        }
        private Companion(){}

    }
    public static final BodyType.Companion Companion = new BodyType.Companion();
}
