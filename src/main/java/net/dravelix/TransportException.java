/*
 * Checked exception that carries only a message describing a transport failure.
 */
package net.dravelix;

public class TransportException extends Exception {

  /**
   * Sole constructor.
   * 
   * @param reason a <code>String</code> describing the <code>Exception</code>
   */
  public TransportException(String reason) {
    super(reason);
  }

}
