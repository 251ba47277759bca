/*
 * Records the last block time, with -1 meaning none, so that UpdateViewType can tell which loaded
 * screens are stale.
 */
package com.dormetro.android.data;

public final class UpdateChecker {
    private long lastBlockTimestamp = -1L;

    public final long getLastBlockTimestamp() {
        return this.lastBlockTimestamp;
    }

    public final void setLastBlockTimestamp(long lastBlockTimestamp) {
        this.lastBlockTimestamp = lastBlockTimestamp;
    }

    public final void updateLastBlockTimestamp() {
        this.lastBlockTimestamp = System.currentTimeMillis();
    }
}
