/*
 * IOException subtype for request failures that carries only a message.
 */
package app.remote;

import java.io.IOException;

public final class RequestException extends IOException {
    public RequestException(String message) {
        super(message);
    }
}
