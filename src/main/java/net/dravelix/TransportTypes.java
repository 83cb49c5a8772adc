/*
 * Converts between transport names and the integer codes 0 to 3 that connectors report from
 * getMode, with -1 standing for any transport.
 */
package net.dravelix;

public class TransportTypes {
  /**
   * Matching ignores case, so "tls" and "TLS" both give 2; the length switch only narrows which
   * names are compared. Null throws IllegalArgumentException, and any unmatched name, including
   * "Any", throws ConfigurationException.
   */
  public static int parseTransport(String transportName) throws ConfigurationException {
    if (transportName == null) {
      throw new IllegalArgumentException("parse target is null");
    }

    int target = -1;

    switch (transportName.length()) {

    case 3:
      if ("TCP".equalsIgnoreCase(transportName)) {
        target = 0;
      } else if ("UDP".equalsIgnoreCase(transportName)) {
        target = 1;
      } else if ("TLS".equalsIgnoreCase(transportName)) {
        target = 2;
      }
      break;

    case 4:
      if ("SCTP".equalsIgnoreCase(transportName)) {
        target = 3;
      }
    }

    if (target == -1) {
      throw new ConfigurationException(
          new StringBuilder().append("Unknown transport type: [").append(transportName).append(
            "]").toString());
    }
    
    return target;
  }
  
  /**
   * Codes outside -1 to 3 yield "<UNKNOWN>" rather than an exception.
   */
  public static String transportName(int transport){
    switch (transport) {
    case -1:
      return "Any";
      
    case 0:
      return "TCP";
      
    case 1:
      return "UDP";
      
    case 2:
      return "TLS";
      
    case 3:
      return "SCTP";
      
    default:
      return "<UNKNOWN>";
    }
  }
}
