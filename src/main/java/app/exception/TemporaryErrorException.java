package app.exception;

import java.io.IOException;

/**
 * A temporary server-side error.
 * An IOException, so that thrown from the OkHttp interceptor it reaches RxJava's onError.
 */
public class TemporaryErrorException extends IOException {
    /**
     * A temporary server-side failure, unlike a request the server refused.
     */
    public TemporaryErrorException(String message) {
        super(message);
    }
}
