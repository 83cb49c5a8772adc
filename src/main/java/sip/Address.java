/*
 * Parses and holds a SIP-style address: the wildcard "*", a bare parameter list, or an optional
 * display name plus URI followed by ';' parameters. The string constructor passes ordinary text to
 * parseAddress, which splits it into a name-addr or addr-spec part and a trailing parameter part.
 * parseNameAddr and parseAddrSpec then fill displayName and uri, and parseParams fills params.
 * equals compares wildcard flags, URIs and the union of parameter names without regard to case,
 * while hashCode uses only the URI. Accessors and mutators such as getParameter,
 * setParameterFlagged and toString synchronize on the instance, and clone gives the copy cloned
 * URI and parameter objects.
 */
package sip;

import parser.ParseException2;
import net.dravelix.ConfigurationException;
import sip.uri.SipUri2;
import app.sip.util.ParamUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Address implements Cloneable
{
  private String          displayName;
  /**
   * Records that the display name arrived in double quotes, so toString writes the quotes back
   * around it.
   */
  private boolean         quoted     = false;
  /**
   * Set only by the "*" constructor path; uri and params then stay null.
   */
  private boolean         wildcard   = false;
  private SipParameters   params;
  private SipUri2         uri;

  /**
   * Null input raises ParseException2, and "*" (after trimming) makes a wildcard.
   */
  public Address(String address) throws ParseException2
  {
    if (address == null)
    {
      throw new ParseException2("address is null");
    }
    String trimmed = address.trim();
    if ("*".equals(trimmed))
    {
      this.wildcard = true;
    }
    else
    {
      // This test uses the untrimmed text, so " ;tag=1" with a leading space goes to parseAddress
      // rather than being read as a bare parameter list.
      if (address.startsWith(";"))
      {
        this.params = new SipParameters(trimmed, ";");
      }
      else
      {
        parseAddress(address);
      }
    }
  }

  public Address(SipUri2 uri)
  {
    this(null, uri);
  }

  /**
   * The name goes through setDisplayName, so a quoted name is stored unquoted with the quoted flag
   * set; uri may be null.
   */
  public Address(String name, SipUri2 uri)
  {
    setDisplayName(name);
    this.uri = uri;
  }

  /**
   * A ConfigurationException from SipUri2.parse becomes a ParseException2 without its cause.
   */
  private synchronized void parseAddrSpec(String addrSpec) throws ParseException2
  {
    try
    {
      this.uri = SipUri2.parse(addrSpec.trim());
    }
    catch (ConfigurationException e)
    {
      throw new ParseException2("Illegal addr-spec");
    }
  }

  /**
   * Needs a '<'; any text before it is the display name, which must be quoted at both ends or at
   * neither. Example: "\"Bob\" <sip:b@h>" gives name Bob, quoted = true, and a URI parsed from
   * "sip:b@h".
   */
  private synchronized void parseNameAddr(String addrSpec) throws ParseException2
  {
    addrSpec = addrSpec.trim();
    int index = addrSpec.indexOf("<");
    if (index == -1)
    {
      throw new ParseException2("no LAQUOT");
    }
    if (index > 0)
    {
      String displayName = addrSpec.substring(0, index).trim();
      char firstChar = displayName.charAt(0);
      char lastChar = displayName.charAt(displayName.length() - 1);
      if (((firstChar == '"') && (lastChar != '"')) || ((firstChar != '"') && (lastChar == '"')))
      {
        throw new ParseException2("Displayname is not quoted");
      }
      setDisplayName(displayName);
      addrSpec = addrSpec.substring(index);
    }
    // substring(1) drops the '<', and extractUri then cuts at the closing '>'.
    String uri = extractUri(addrSpec.substring(1));
    parseAddrSpec(uri);
  }

  private synchronized void parseParams(String paramString)
  {
    this.params = new SipParameters(paramString, ";");
  }

  /**
   * Compares without regard to case; if either value is null, the pair counts as a match, so a
   * parameter present on only one side does not make addresses unequal.
   */
  private boolean paramEquals(String string1, String string2)
  {
    if ((string1 != null) && (string2 != null))
    {
      return string1.equalsIgnoreCase(string2);
    }
    return true;
  }

  /**
   * Collects the names from both addresses, so every parameter named on either side gets compared.
   */
  private boolean paramsEqual(Address address)
  {
    Set<String> names = new HashSet<String>();
    Iterator<String> iterator = address.getParameterNames();
    while (iterator.hasNext())
    {
      names.add((String) iterator.next());
    }
    iterator = getParameterNames();
    while (iterator.hasNext())
    {
      names.add((String) iterator.next());
    }
    iterator = names.iterator();
    while (iterator.hasNext())
    {
      String name = (String) iterator.next();
      if (paramEquals(getParameter(name), address.getParameter(name)))
      {
        continue;
      }
      return false;
    }
    return true;
  }

  /**
   * Two null URIs are equal; a null URI and a non-null one are not.
   */
  private synchronized boolean uriEqual(Address address)
  {
    SipUri2 address2 = address.getURI();
    if (this.uri == null)
    {
      return address2 == null;
    }

    if (address2 == null)
    {
      return false;
    }
    return this.uri.equals(address2);
  }

  // Cuts the string at '>' or at the first ';' that is not inside the angle brackets
  private String extractUri(String addrSpec)
  {
    // Example: "sip:a@h;lr>;tag=1" has ';' at 7 and '>' at 10, so the cut is at '>' and gives
    // "sip:a@h;lr"; "sip:a@h;tag=1" has no '>' and gives "sip:a@h".
    int posSemicolon = addrSpec.indexOf(";");
    int posAngle = addrSpec.indexOf(">");

    if (posSemicolon == -1)
    {
      if (posAngle == -1)
      {
        return addrSpec;
      }
      return addrSpec.substring(0, posAngle);
    }
    if ((posAngle == -1) || (posSemicolon > posAngle))
    {
      return addrSpec.substring(0, posSemicolon);
    }
    return addrSpec.substring(0, posAngle);
  }

  /**
   * Returns the text up to and including the first '>', or the whole text when there is none.
   */
  private String extractNameAddr(String addrSpec)
  {
    int posAngle = addrSpec.indexOf(">");
    if (posAngle == -1)
    {
      return addrSpec;
    }
    return addrSpec.substring(0, posAngle + 1);
  }

  /**
   * Without a '>' the text is an addr-spec; with one it is a name-addr. The remainder after that
   * part holds the parameters, read from its first ';' onward, and anything before that ';' is
   * dropped. Example: "<sip:a@h>;tag=9" gives nameAddr "<sip:a@h>" and extParams ";tag=9".
   */
  private void parseAddress(String addrSpec) throws ParseException2
  {
    int index = addrSpec.indexOf(">");
    String extParams = "";
    if (index == -1)
    {
      String uri = extractUri(addrSpec);
      parseAddrSpec(uri);
      // extractUri returns a prefix of addrSpec, so the prefix's length marks where the parameter
      // remainder starts.
      if (addrSpec.length() != uri.length())
        extParams = addrSpec.substring(uri.length());
    }
    else
    {
      String nameAddr = extractNameAddr(addrSpec);
      parseNameAddr(nameAddr);
      if (addrSpec.length() != nameAddr.length())
        extParams = addrSpec.substring(nameAddr.length());
    }
    index = extParams.indexOf(";");
    if (index != -1)
      parseParams(extParams.substring(index));
  }

  /**
   * super.clone copies displayName and the flags as they are. The copy is then locked while its
   * uri and params are replaced with clones, so it shares neither object with this one. Because
   * the class implements Cloneable, the null return is not reached.
   */
  @Override
  public synchronized Object clone()
  {
    try
    {
      Address address = (Address) super.clone();
      synchronized (address)
      {
        if (this.uri != null)
          address.uri = ((SipUri2) this.uri.clone());
        if (this.params != null)
          address.params = ((SipParameters) this.params.clone());
      }
      return address;
    }
    catch (CloneNotSupportedException e)
    {
    }
    return null;
  }

  /**
   * Two wildcards are equal whatever else they hold. Otherwise the URIs must match and every
   * parameter must pass paramEquals; the display name is never compared.
   */
  @Override
  public synchronized boolean equals(Object object)
  {
    if ((object == null) || !(object instanceof Address))
    {
      return false;
    }
    if (object == this)
    {
      return true;
    }
    Address address = (Address) object;
    if ((this.wildcard) && (address.wildcard))
    {
      return true;
    }
    if (!uriEqual(address))
    {
      return false;
    }
    if (!paramsEqual(address))
    {
      return false;
    }
    return true;
  }

  public synchronized String getDisplayName()
  {
    return this.displayName;
  }

  /**
   * An absent parameter gives defaultValue, and a present value that is not a decimal integer
   * throws NumberFormatException.
   */
  public int getIntParameter(String name, int defaultValue)
  {
    String value = getParameter(name);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  @Override
  public synchronized int hashCode()
  {
    // Wildcards and addresses with no URI all hash to 0.
    if (this.uri == null)
    {
      return 0;
    }
    return this.uri.hashCode();
  }

  public synchronized String getParameter(String name)
  {
    return this.params == null ? null : this.params.getParameter(name);
  }

  public synchronized Iterator<String> getParameterNames()
  {
    // With no parameters set, this returns an empty iterator rather than null.
    return this.params == null ? Collections.<String> emptySet().iterator() : this.params.getParameterNames().iterator();
  }

  public String getTag()
  {
    return getParameter("tag");
  }

  public synchronized SipUri2 getURI()
  {
    return this.uri;
  }

  public boolean isWildcard()
  {
    return this.wildcard;
  }

  public synchronized void removeParameter(String name)
  {
    if (this.params != null)
    {
      this.params.removeParameter(name);
    }
  }

  /**
   * A quoted value is stored without its quotes and with quoted set, so toString adds them back;
   * null clears both the name and the flag.
   */
  public synchronized void setDisplayName(String value)
  {
    if ((value != null) && (ParamUtil.isQuoted(value)))
    {
      setQuoted(true);
      this.displayName = ParamUtil.unquote(value);
    }
    else
    {
      setQuoted(false);
      this.displayName = value;
    }
  }

  public synchronized void setQuoted(boolean quoted)
  {
    this.quoted = quoted;
  }

  public void setIntParameter(String name, int value)
  {
    setParameter(name, String.valueOf(value));
  }

  public void setParameter(String name, String value)
  {
    setParameterFlagged(name, value, true);
  }

  /**
   * Creates the parameter holder on first use, so an address parsed without parameters gains one
   * here. encodeValue is passed on to SipParameters unchanged.
   */
  public synchronized void setParameterFlagged(String paramSipWord, String paramValue, boolean encodeValue)
  {
    if (this.params == null)
    {
      this.params = new SipParameters();
    }
    this.params.setParameterDecoding(paramSipWord, paramValue, encodeValue);
  }

  /**
   * Same as setParameter: it stores the pair with encodeValue true.
   */
  public void addParameter(String paramSipWord, String paramValue)
  {
    setParameter(paramSipWord, paramValue);
  }

  public void addParameterFlagged(String paramSipWord, String paramValue, boolean doEncode)
  {
    setParameterFlagged(paramSipWord, paramValue, doEncode);
  }

  public void setTag(String tag)
  {
    setParameter("tag", tag);
  }

  public synchronized void setURI(SipUri2 uri)
  {
    this.uri = uri;
  }

  /**
   * Writes the name, then "<uri>", then the parameters' own text. A quoted name is wrapped in
   * double quotes and any other name goes through quoteIfNeeded, each followed by a space.
   * Example: name Bob (quoted) with URI sip:b@h gives "\"Bob\" <sip:b@h>" plus parameters.
   */
  @Override
  public synchronized String toString()
  {
    if (this.wildcard)
    {
      return "*";
    }
    StringBuffer buffer = new StringBuffer();
    if (this.displayName != null)
    {
      if (this.quoted)
      {
        buffer.append("\"");
        buffer.append(this.displayName);
        buffer.append("\"");
        buffer.append(" ");
      }
      else
      {
        buffer.append(ParamUtil.quoteIfNeeded(this.displayName));
        buffer.append(" ");
      }
    }
    if (this.uri != null)
    {
      buffer.append("<");
      buffer.append(this.uri.toString());
      buffer.append(">");
    }
    if (this.params != null)
    {
      buffer.append(this.params.toString());
    }
    return buffer.toString();
  }
}
