package com.dormetro.android.network;

public final class ApiFactoryKt {
    /**
     * Matches the 120 seconds passed to the client builder in ApiFactory.
     */
    private static final int TIMEOUT_SECONDS = 120;
}
