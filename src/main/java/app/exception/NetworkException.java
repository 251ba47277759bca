package app.exception;

import java.io.IOException;

/**
 * No network connection.
 * An IOException, so that thrown from the OkHttp interceptor it reaches RxJava's onError.
 */
public class NetworkException extends IOException {
    /**
     * This stands for a missing connection, not a server answer.
     */
    public NetworkException(String message) {
        super(message);
    }
}
