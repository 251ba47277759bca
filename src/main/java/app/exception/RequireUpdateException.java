package app.exception;

import java.io.IOException;

/**
 * The installed version is older than the version the server requires.
 * An IOException, so that thrown from the OkHttp interceptor it reaches RxJava's onError.
 */
public class RequireUpdateException extends IOException {
    /**
     * The installed version is below the one the server requires.
     */
    public RequireUpdateException(String message) {
        super(message);
    }
}
