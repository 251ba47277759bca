package com.dormetro.android.network;

public final class ApiFactoryKt {
    /**
     * Matches the 120 seconds passed to the client builder in ApiFactory.
     */
    private static final int TIMEOUT_SECONDS = 120;

    /**
     * The server's base URL: the system property "dormetro.api.url", read at each use so that a
     * run or a test can point the app at its own server; the default is the URL the code names.
     */
    public static final String DEFAULT_BASE_URL = "https://api.example:8443/sis/";

    public static String getBaseUrl() {
        return System.getProperty("dormetro.api.url", DEFAULT_BASE_URL);
    }
}
