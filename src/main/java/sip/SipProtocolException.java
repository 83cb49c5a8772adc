package sip;

/**
 * A SipException raised when a protocol error is detected.
 */
public class SipProtocolException extends SipException {

    /**
     * Creates a new SipProtocolException with the specified detailed message.
     */
    public SipProtocolException(String reason) {
        // Handlers catching SipException also catch this subtype.
        super(reason);
    }
}
