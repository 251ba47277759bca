package app.auth2;

import com.google.firebase.auth.v_2;

import app.auth.AuthProvider;
import app.auth.TokenProvider;
import app.auth.TokenResult;
import app.common.ApiUnavailableException;
import app.registry.ProviderHolder;
import app.registry.ProviderRegistry;
import app.session.NoUserException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link TokenProvider} that defers to the {@link AuthProvider} made available
 * through the {@link ProviderRegistry}.
 */
public class FirebaseTokenProvider implements TokenProvider {

    private final ProviderRegistry registry;
    /**
     * Latest AuthProvider from the registry; it stays null until the registry delivers one.
     */
    private final AtomicReference providerRef;

    public FirebaseTokenProvider(ProviderRegistry registry) {
        this.registry = registry;
        this.providerRef = new AtomicReference<>();
        // Registered before any request, so requestToken sees the newest provider as soon as the
        // registry reports it.
        registry.observe(this::onProviderChanged);
    }

    /**
     * Fetches the ID token, applying {@code forceRefresh}; null is delivered
     * when no provider is available or the failure is recoverable.
     */
    @Override
    public void requestToken(boolean forceRefresh, TokenProvider.TokenListener listener) {
        AuthProvider provider = (AuthProvider) providerRef.get();
        // With no provider yet, the caller gets a null token as a success, not an error.
        if (provider == null) {
            listener.onSuccess(null);
            return;
        }
        provider.getIdToken(forceRefresh)
                .addOnSuccessListener(result -> onTokenSuccess(listener, result))
                .addOnFailureListener(e -> onTokenError(listener, e));
    }

    /**
     * Registers a listener for token changes; each token is delivered on the
     * given {@link ExecutorService}.
     */
    @Override
    public void requestTokenAsync(ExecutorService executor, TokenProvider.TokenCallback callback) {
        registry.observe(holder -> onProviderReady(executor, callback, holder));
    }

    private void onProviderChanged(ProviderHolder holder) {
        // The holder must contain an AuthProvider or the cast throws; a null value clears the
        // reference again.
        providerRef.set((AuthProvider) holder.get());
    }

    /**
     * Each registry report adds another token listener to that provider. A null holder value
     * is skipped.
     */
    private static void onProviderReady(ExecutorService executor, TokenProvider.TokenCallback callback, ProviderHolder holder) {
        AuthProvider provider = (AuthProvider) holder.get();
        if (provider == null) {
            return;
        }
        provider.addIdTokenListener(tokenResult -> deliverTokenAsync(executor, callback, tokenResult));
    }

    /**
     * These two failures mean "no token right now" and are reported to callers as a null token.
     */
    private static boolean isRecoverable(Exception e) {
        return e instanceof ApiUnavailableException
                || e instanceof NoUserException;
    }

    private static void onTokenSuccess(TokenProvider.TokenListener listener, v_2 result) {
        listener.onSuccess(result.c());
    }

    private static void onTokenError(TokenProvider.TokenListener listener, Exception e) {
        if (isRecoverable(e)) {
            listener.onSuccess(null);
            return;
        }
        // Any other failure reaches the listener only as its message text.
        listener.onError(e.getMessage());
    }

    private static void deliverTokenAsync(ExecutorService executor, TokenProvider.TokenCallback callback, TokenResult tokenResult) {
        // Moves delivery onto the executor the caller chose, so the callback never runs on the
        // provider's thread.
        executor.execute(() -> deliverToken(callback, tokenResult));
    }

    private static void deliverToken(TokenProvider.TokenCallback callback, TokenResult tokenResult) {
        callback.onToken(tokenResult.getToken());
    }
}
