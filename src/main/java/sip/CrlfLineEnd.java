package sip;

import java.io.Writer;

/**
 * The class represents a SIP CRLF message.
 */
public class CrlfLineEnd extends SipMessage {

    /**
     * Creates a new instance of CRLF.
     */
    public CrlfLineEnd() {
        
    }

    /**
     * A CRLF message has no start line, and it is neither request nor response.
     */
    @Override
    protected void writeStartLine(Writer writer) {
        // Do nothing
    }

    @Override
    public int getMethodType() {
        return 0;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean isResponse() {
        return false;
    }

    @Override
    public String toString() {
        return "CRLF";
    }
}
