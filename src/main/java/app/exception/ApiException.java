package app.exception;

import java.io.IOException;

/**
 * The server refused the request (HTTP 400); the message is shown to the user.
 * An IOException, so that thrown from the OkHttp interceptor it reaches RxJava's onError.
 */
public class ApiException extends IOException {
    /**
     * The message reaches the user as is, so keep it readable.
     */
    public ApiException(String message) {
        super(message);
    }
}
