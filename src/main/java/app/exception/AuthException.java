package app.exception;

import java.io.IOException;

/**
 * The access token is missing, expired or refused: the passcode must be entered again.
 * An IOException, so that thrown from the OkHttp interceptor it reaches RxJava's onError.
 */
public class AuthException extends IOException {
    /**
     * This asks for the passcode again, not a new login.
     */
    public AuthException(String message) {
        super(message);
    }
}
