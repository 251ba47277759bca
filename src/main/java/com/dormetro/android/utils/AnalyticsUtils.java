/*
 * Sends Firebase Analytics events through one shared instance. Each method builds or takes a
 * Bundle of parameters and hands it, with the event name, to the FirebaseAnalytics handle held by
 * the application companion. When that handle is null, the event is dropped with no error or
 * retry. logMeetQuickButton turns a meeting category into an "enter_by" value and logs it under
 * the fixed "meet_qbtn" event name.
 */
package com.dormetro.android.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dormetro.android.SisApp;
import com.dormetro.android.enumtype.FirebaseAnalyticsParam;
import com.dormetro.android.enumtype.MeetCategory;

import org.jetbrains.annotations.NotNull;

/**
 * Android Analytics 관련 Utilities
 */
public final class AnalyticsUtils {

    /**
     * Utils 객체
     */
    public static final AnalyticsUtils instance = new AnalyticsUtils();

    /**
     * ANALYTICS 전송 => {@link FirebaseAnalytics#logEvent(String, Bundle)}
     *
     * @param event 이벤트
     */
    public final void logEvent(@NotNull String event) {
        // An empty Bundle is still built, so the call has the same logEvent(String, Bundle) form
        // as the other methods.
        Bundle bundle = new Bundle();

        // The handle is fetched on each call rather than kept in a field, so whatever value the
        // companion holds at that moment is used.
        FirebaseAnalytics analytics = SisApp.Companion.getFirebaseAnalytics();
        if (analytics != null) {
            analytics.logEvent(event, bundle);
        }
    }

    /**
     * ANALYTICS 전송 => {@link FirebaseAnalytics#logEvent(String, Bundle)}
     *
     * @param event   이벤트
     * @param enterBy 실행 주체 및 사유
     */
    public final void logEventWithEnterBy(@NotNull String event,
                                          @NotNull String enterBy) {
        Bundle bundle = new Bundle();

        // This is the same "enter_by" key that logMeetQuickButton uses, so both record their
        // source under one parameter name.
        bundle.putString("enter_by", enterBy);

        FirebaseAnalytics analytics = SisApp.Companion.getFirebaseAnalytics();
        if (analytics != null) {
            analytics.logEvent(event, bundle);
        }
    }

    /**
     * ANALYTICS 전송 => {@link FirebaseAnalytics#logEvent(String, Bundle)}
     *
     * @param event       이벤트
     * @param paramBundle bundle 파람
     */
    public final void logEventWithParams(@NotNull String event,
                                         @NotNull Bundle paramBundle) {
        // The caller's bundle is passed as given, with no keys added here.
        FirebaseAnalytics analytics = SisApp.Companion.getFirebaseAnalytics();
        if (analytics != null) {
            analytics.logEvent(event, paramBundle);
        }
    }

    /**
     * ANALYTICS 전송 => {@link FirebaseAnalytics#logEvent(String, Bundle)}
     *
     * @param event      이벤트
     * @param paramKey   파람 키
     * @param paramValue 파람 값
     */
    public final void logEventWithParam(@NotNull String event,
                                        @NotNull String paramKey,
                                        @NotNull String paramValue) {
        Bundle bundle = new Bundle();

        // paramKey is used verbatim as the bundle key, alongside whatever value is given.
        bundle.putString(paramKey, paramValue);

        FirebaseAnalytics analytics = SisApp.Companion.getFirebaseAnalytics();
        if (analytics != null) {
            analytics.logEvent(event, bundle);
        }
    }

    /**
     * ANALYTICS 전송 => {@link FirebaseAnalytics#logEvent(String, Bundle)}
     *
     * @param category 미팅 카테고리
     */
    public final void logMeetQuickButton(@NotNull MeetCategory category) {

        String enterBy;
        // Switching on a null category throws NullPointerException before anything is logged.
        switch (category) {
            case COFFEE:
                enterBy = FirebaseAnalyticsParam.MEET_QBTN_COFFEE.getText();
                break;
            case MOVIE:
                enterBy = FirebaseAnalyticsParam.MEET_QBTN_MOVIE.getText();
                break;
            case FOOD:
                enterBy = FirebaseAnalyticsParam.MEET_QBTN_FOOD.getText();
                break;
            case DRINK:
                enterBy = FirebaseAnalyticsParam.MEET_QBTN_DRINK.getText();
                break;
            // Any category other than COFFEE, MOVIE, FOOD or DRINK is logged as MEET_QBTN_TALK.
            default:
                enterBy = FirebaseAnalyticsParam.MEET_QBTN_TALK.getText();
                break;
        }

        Bundle bundle = new Bundle();

        bundle.putString("enter_by", enterBy);

        FirebaseAnalytics analytics = SisApp.Companion.getFirebaseAnalytics();
        if (analytics != null) {
            analytics.logEvent("meet_qbtn", bundle);
        }
    }

    /**
     * Private constructor
     */
    private AnalyticsUtils() {

    }
}
