/*
 * Holds the same -1 sentinel that UpdateChecker uses for no recorded time.
 */
package com.dormetro.android.data;

public final class UpdateCheckerKt {
    private static final long NONE = -1L;
}
