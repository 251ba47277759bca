/*
 * Implements TokenProvider without asking any auth provider for a token. The constructor
 * subscribes clearPending to the registry, so every provider report resets tokenRef to null.
 * requestToken reads tokenRef before replying to its listener with null. Each requestTokenAsync
 * call adds one more registry observer, which hands the reported holder to dispatchToken together
 * with that call's executor and callback.
 */
package app.auth2;

import androidx.appcompat.app.o_2;

import app.auth.TokenProvider;
import app.registry.ProviderHolder;
import app.registry.ProviderRegistry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link TokenProvider} that always answers {@link TokenProvider#requestToken(boolean, TokenProvider.TokenListener)}
 * with a null token.
 */
public class TokenProviderStub implements TokenProvider {

    private final ProviderRegistry registry;
    private final AtomicReference tokenRef;

    public TokenProviderStub(ProviderRegistry registry) {
        this.registry = registry;
        this.tokenRef = new AtomicReference<>();

        registry.observe(this::clearPending);
    }

    @Override
    public void requestToken(boolean forceRefresh, TokenProvider.TokenListener listener) {
        o_2.a(tokenRef.get());
        listener.onSuccess(null);
    }

    @Override
    public void requestTokenAsync(ExecutorService executor, TokenProvider.TokenCallback callback) {
        // Defer until the provider is available.
        registry.observe(holder -> dispatchToken(executor, callback, holder));
    }

    private static void dispatchToken(ExecutorService executor, TokenProvider.TokenCallback callback, ProviderHolder holder) {
        o_2.a(holder.get());
        new PendingTokenRequest(executor, callback);
        throw null;
    }

    private void clearPending(ProviderHolder holder) {
        o_2.a(holder.get());
        tokenRef.set(null);
    }
}
