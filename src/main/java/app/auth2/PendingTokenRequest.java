/*
 * Carries an executor and a callback together as one value; both fields are public, final and
 * fixed by the constructor.
 */
package app.auth2;

import app.auth.TokenProvider;

import java.util.concurrent.ExecutorService;

public final class PendingTokenRequest {
    public final ExecutorService executor;
    public final TokenProvider.TokenCallback callback;

    public PendingTokenRequest(ExecutorService executor, TokenProvider.TokenCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }
}
