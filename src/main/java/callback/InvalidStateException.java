/*
 * IllegalStateException subtype that only carries a detail message.
 */
package callback;

public class InvalidStateException extends IllegalStateException {
    public InvalidStateException(String detailMessage) {
        super(detailMessage);
    }
}
