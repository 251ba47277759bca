package app.exception;

import java.io.IOException;

/**
 * The login token is missing, expired or refused: the user must log in again.
 * An IOException, so that thrown from the OkHttp interceptor it reaches RxJava's onError.
 */
public class LoginExpiredException extends IOException {
    /**
     * This needs a new login, not just the passcode again.
     */
    public LoginExpiredException(String message) {
        super(message);
    }
}
