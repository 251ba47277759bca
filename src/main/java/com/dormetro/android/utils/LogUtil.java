package com.dormetro.android.utils;

import android.util.Log;

import org.jetbrains.annotations.NotNull;

public final class LogUtil {

    public static final LogUtil instance = new LogUtil();

    /**
     * 테스트 활성화 여부
     */
    private static boolean enabled;

    /**
     * 기본 TAG
     */
    private static String tag = "LogUtil";

    /**
     * Debug log
     *
     * @param msg log message
     */
    public final void logDebug(@NotNull String msg) {
        // enabled defaults to false, so every method in this class does nothing until it is set.
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * Debug log
     *
     * @param tag log tag
     * @param msg log message
     */
    public final void logDebugWithTag(@NotNull String tag, @NotNull String msg) {
        // The tag parameter hides the static default tag, so this call logs under the caller's
        // tag.
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * System out
     *
     * @param msg log message
     */
    public final void printSystem(@NotNull String msg) {
        if (enabled) {
            // Output goes to standard out with a fixed prefix, not through android.util.Log, so no
            // tag applies.
            System.out.println("SisSystemLog " + msg);
        }
    }

    /**
     * Error log
     *
     * @param msg log message
     */
    public final void logError(@NotNull String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Error log
     *
     * @param tag log tag
     * @param msg log message
     */
    public final void logErrorWithTag(@NotNull String tag, @NotNull String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Info log
     *
     * @param tag log tag
     * @param msg log message
     */
    public final void logInfo(@NotNull String tag,
                              @NotNull String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * private constructor
     */
    private LogUtil() {
//      singleton
    }

    public final void d(@NotNull String tag, @NotNull String msg) {
        logDebugWithTag(tag, msg);
    }

    public final void d(@NotNull String msg) {
        logDebug(msg);
    }

    public final void debug(@NotNull String tag, @NotNull String msg) {
        logDebugWithTag(tag, msg);
    }

    public final void info(@NotNull String msg) {
        logInfo(tag, msg);
    }

    public final void e(@NotNull String tag, @NotNull String msg) {
        logErrorWithTag(tag, msg);
    }
}
