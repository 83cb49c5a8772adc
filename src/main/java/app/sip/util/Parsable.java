/*
 * Shares one constant, the bytes of ":", with every implementer.
 */
package app.sip.util;

public interface Parsable
{
    byte[] colonBytes = ":".getBytes();
}
