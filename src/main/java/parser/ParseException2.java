/*
 * Checked failure for SIP text parsing; SipParser turns it into a MessageParseException and keeps
 * it as the cause.
 */
package parser;

/**
 * Thrown when a SIP header, address or method text cannot be parsed. Callers catch it and fall
 * back (for example HeaderField keeps the raw text as a TokenValue).
 */
public class ParseException2 extends Exception {

    public ParseException2(String message) {
        super(message);
    }
}
