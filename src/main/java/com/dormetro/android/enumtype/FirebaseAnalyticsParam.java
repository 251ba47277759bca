/*
 * Fixed string values for analytics parameters, grouped as menu, quick buttons, screen category,
 * type and ad unit; getText gives each constant's string, and the Companion lists every string in
 * declaration order.
 */
package com.dormetro.android.enumtype;

import java.util.ArrayList;

public enum FirebaseAnalyticsParam {

    // BOTTOM MENU
    BOTTOM_MENU("menu"),

    // MEET QUICK BUTTON
    MEET_QBTN_COFFEE("coffee"),
    MEET_QBTN_MOVIE("movie"),
    MEET_QBTN_FOOD("food"),
    MEET_QBTN_DRINK("drink"),
    MEET_QBTN_TALK("talk"),

    //BOARD QUICK BUTTON
    BOARD_QBTN_FEED("feed"),
    BOARD_DETAIL("board_detail"),

    // CATEGORY
    LIST("list"),
    DETAIL("detail"),
    MEET_LIST("meet_list"),
    MEET_DETAIL("meet_detail"),
    CHAT_DETAIL("chat_detail"),
    PROFILE("profile"),
    PROFILE_NAV("profile_nav"),
    PROFILE_BOTTOM("profile_bottom"),
    PROFILE_IMAGEPOPUP("profile_imagepopup"),

    // TYPE
    ID("id"),
    PW("pw"),
    PASSCODE("passcode"),
    ON("on"),
    OFF("off"),
    PEOPLE_NEAR("people_near"),
    PEOPLE_HOT("people_hot"),
    PEOPLE_LIKEME("people_likeme"),
    PEOPLE_FAV("people_fav"),
    PEOPLE_NEW("people_new"),
    BOARD("board"),
    BOARD_COMMENT("board_comment"),
    BOARD_RECOMMENT("board_recomment"),
    BOARD_NICKNAME("board_nickname"),
    BLOCK("block"),
    CTA("cta"),
    OPTION("option"),
    INPUT("input"),
    RECENT("recent"),
    /**
     * TRUE and FALSE carry the strings "true" and "false", not boolean values.
     */
    TRUE("true"),
    FALSE("false"),

    /**
     * The first five BTN_ values each have a twin below without the btn_ prefix, such as
     * people_near_top for this one.
     */
    BTN_PEOPLE_NEAR_TOP("btn_people_near_top"),
    BTN_PEOPLE_NEAR_BOTTOM("btn_people_near_bottom"),
    /**
     * Some values keep capital letters, as in "btn_people_likeMe_bottom", and string matching is
     * case-sensitive, so they must be copied exactly.
     */
    BTN_PEOPLE_LIKEME_BOTTOM("btn_people_likeMe_bottom"),
    BTN_PEOPLE_LIKEME_PROFILE("btn_people_likeMe_profile"),
    BTN_MORE_MEMBERSHIPUPDATE_BUTTON("btn_more_membershipUpdate_button"),
    PEOPLE_NEAR_TOP("people_near_top"),
    PEOPLE_NEAR_BOTTOM("people_near_bottom"),
    PEOPLE_LIKEME_BOTTOM("people_likeMe_bottom"),
    PEOPLE_LIKEME_PROFILE("people_likeMe_profile"),
    MORE_MEMBERSHIPUPDATE_BUTTON("more_membershipUpdate_button"),
    BTN_PEOPLE_NEAR_FILTER_DRINK("btn_people_near_filter_drink"),
    BTN_PEOPLE_NEAR_FILTER_SMOKE("btn_people_near_filter_smoke"),
    BTN_PEOPLE_NEAR_FILTER_HEIGHT("btn_people_near_filter_height"),
    BTN_PEOPLE_NEAR_FILTER_BODYTYPE("btn_people_near_filter_bodytype"),


    //AD_UNITS
    AD_TYPE_ADMOB("admob"),
    AD_SLOTS_BOARDDETAIL_MID_BANNER("boardDetail_mid_banner"),
    /**
     * The lone semicolon after the trailing comma ends the constant list, so new constants go
     * above it.
     */
    ;

    private final String text;

    FirebaseAnalyticsParam(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public static final class Companion {
        public final ArrayList<String> textValues() {
            ArrayList<String> values = new ArrayList<String>();
            // Iterates values(), so the list has one entry per constant and index 0 holds "menu".
            for (FirebaseAnalyticsParam param : FirebaseAnalyticsParam.values()) {
                values.add(param.getText());
            }
            return values;
        }

        private Companion(){}

    }
    /**
     * Shared Companion instance; the private constructor makes this field the only one.
     */
    public static final FirebaseAnalyticsParam.Companion Companion = new FirebaseAnalyticsParam.Companion();
}
