/*
 * Unchecked exception whose message is the given reason; callers need not declare it.
 */
package app.sdp;

public class MaxSessionsException extends RuntimeException {
    public MaxSessionsException(String reason) {
        super(reason);
    }
}
