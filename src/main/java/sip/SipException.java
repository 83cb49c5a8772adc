package sip;

/**
 * Generic exception thrown when an error occurs in the SIP message processing.
 */
public class SipException extends Exception {

    /**
     * Creates a new instance of SipException.
     * @param message the detailed text message
     */
    public SipException(String message) {
        // Only a message is kept, with no cause attached.
        super(message);
    }

}
