/*
 * IOException subtype whose two-argument form appends the cause's message to its own text instead
 * of chaining the cause.
 */
package callback;

import java.io.IOException;

public class IoFailureException extends IOException {
    public IoFailureException(String message) {
        super(message);
    }

    public IoFailureException(String message, Throwable cause) {
        super(message + ": " + cause.getMessage());
    }
}
