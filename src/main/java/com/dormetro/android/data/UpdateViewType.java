/*
 * Screens that each keep their last load time and need a reload once a block is recorded at or
 * after that time.
 */
package com.dormetro.android.data;

import com.dormetro.android.SisApp;

public enum UpdateViewType {
    FEED,
    PEOPLE_NEAR,
    PEOPLE_HOT,
    PEOPLE_FAV,
    PEOPLE_NEW;

    private long lastLoadTimestamp = -1L;
    public final boolean requireReload() {
        // Loaded at 1000 with a block at 1500 gives true; calling updateLastLoadTimestamp at 2000
        // then makes it false.
        return lastLoadTimestamp != -1L
                && SisApp.Companion.getUpdateChecker().getLastBlockTimestamp() != -1L
                && SisApp.Companion.getUpdateChecker().getLastBlockTimestamp() >= lastLoadTimestamp;
    }
    public final void updateLastLoadTimestamp() {
        lastLoadTimestamp = System.currentTimeMillis();
    }
}
