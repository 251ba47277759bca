/*
 * Fifteen FAQ categories with Korean labels, plus a Companion that returns the labels as a list.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum FaqCategory {
    JOIN("가입"),
    LOGIN("로그인"),
    FIND("이메일/비밀번호 찾기"),
    LEAVE("탈퇴"),
    INACTIVE("휴면계정"),
    CERT("인증"),
    PARTNER("제휴"),
    AD("광고"),
    SERVICE("서비스"),
    REPORT("신고"),
    ALARM("알림"),
    BLOCK("차단"),
    INVITE("초대"),
    PAYMENT("결제"),
    SECURITY("보안");

    private final String text;

    FaqCategory(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public static final class Companion {
        public final ArrayList<String> textValues() {
            // Each call builds a new list, so callers may change it freely; order follows
            // values(), so JOIN's label sits at index 0 and SECURITY's at index 14.
            ArrayList<String> values = new ArrayList<String>();
            for (FaqCategory faqCategory : FaqCategory.values()) {
                values.add(faqCategory.getText());
            }
            return values;
        }

        private Companion(){}

    }
    public static final FaqCategory.Companion Companion = new FaqCategory.Companion();
}
