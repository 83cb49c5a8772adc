/*
 * Answers the SessionInfo queries for the recovery stack, each either from a few instance fields
 * or from values that the RecoveryFramework holds under the "framework" section or as local
 * values. Most numeric getters read one configured int and, when it is zero or negative, fall back
 * to a constant or to 64 times getTimerD. A few answers are worked out from several settings, such
 * as the network-type and security check in getMaxForwards and the filtered address list in
 * getLocalAddresses. setStrict and setPriority are the only writers, and isLogging and
 * getRemotePort read back what they store.
 */
package app.ims.recovery;

import java.net.InetAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.util2.LoggerFactory;
import bus.AccessTypes;
import bus.SessionInfo;
import bus.SpecTable;
import log.Logger;
import sip.header.IdSetHeader;
import sip.uri.SipUri;

public class FrameworkConfig implements SessionInfo {
  protected static final Logger log = LoggerFactory.forClass(FrameworkConfig.class);

  private IdSetHeader route;
  /**
   * getQueueSize returns retryCount, getLocalPort returns retryLimit and getMaxRetries returns
   * mode; nothing in this class assigns any of the three again, so they answer 1, 1 and -1.
   */
  private int retryCount = 1;
  private int retryLimit = 1;
  private int mode = -1;
  /**
   * getTimerB returns this fixed value as is; it is not read from configuration.
   */
  private long timeout = 120L;
  /**
   * Written by setStrict and read back by isLogging; starts true.
   */
  private boolean enabled = true;
  /**
   * A negative value means no override, so getRemotePort goes on to the configured value.
   * setPriority stores any int here, so passing a negative number brings back the configured
   * lookup.
   */
  private int connectTimeout = -1;
  /**
   * isReliable returns this; it starts true and nothing in this class changes it.
   */
  private boolean active = true;

  private RecoveryFramework config;

  public FrameworkConfig(RecoveryFramework localconfig) {
    this.config = localconfig;
  }

  /**
   * getTimerA and getTimerJ both answer with getTimerT4, and getTimerT1 answers with getTimerD, so
   * each pair follows the same configured key.
   */
  @Override
  public long getTimerA() {
    return getTimerT4();
  }

  @Override
  public long getTimerB() {
    return timeout;
  }

  @Override
  public long getTimerT1() {
    return getTimerD();
  }

  @Override
  public long getTimerD() {
    return config.getInt("framework", 65539);
  }

  @Override
  public long getTimerE() {
    return config.getInt("framework", 65540);
  }

  @Override
  public boolean isReliable() {
    return active;
  }

  @Override
  public int getMaxForwards() {
    // Network type 0 reads one flag, types 1 and 6 share a second flag, and every other type reads
    // a third, so an unknown type still yields a value.
    boolean useTls;

    // the TLS setting depends on the current network type
    int networkType = config.getLocalInt(65542);
    if (networkType == 0) {
      useTls = config.getBoolean("framework", 131089);
      if (log.isInfoEnabled())
        log.info("networkType=[mobile],useTls=[" + useTls + "]");
    } else if (networkType == 1 || networkType == 6) {
      useTls = config.getBoolean("framework", 131090);
      if (log.isInfoEnabled())
        log.info("networkType=[wifi],useTls=[" + useTls + "]");
    } else {
      useTls = config.getBoolean("framework", 131100);
      if (log.isInfoEnabled())
        log.info("networkType=[" + AccessTypes.nameOf(networkType) + "],useTls=[" + useTls + "]");
    }

    // The result is 2 whenever the chosen flag is set; otherwise it is 0 if isSecure is true and 1
    // if it is not.
    if (isSecure())
      return !useTls ? 0 : 2;
    return useTls ? 2 : 1;
  }

  @Override
  public int getMaxRetransmissions() {
    return config.getInt("framework", 65549);
  }

  @Override
  public boolean isRetransmitting() {
    return !config.getBoolean("framework", 131095);
  }

  public long getTimerJ() {
    return getTimerT4();
  }

  @Override
  public String getDescription() {
    return config.getString("framework", 196615);
  }

  @Override
  public String getDisplayName() {
    // The stored value is cast to SipUri, so a value of another type throws ClassCastException and
    // a null value fails on getHost.
    return ((SipUri) config.getValue("framework", 327681)).getHost();
  }

  @Override
  public long getTimerT3() {
    // Zero or negative means unset: if getTimerD returns 500, the result is 500 * 64 = 32000.
    // getTimerM, getTimerT2, getTimerT6 and getTimeout use the same fallback on their own keys.
    long timer = config.getInt("framework", 65542);
    if (timer <= 0)
      return getTimerD() * 64;
    return timer;
  }

  @Override
  public int getMaxRetries() {
    return mode;
  }

  public long getTimerT4() {
    return config.getInt("framework", 65541);
  }

  @Override
  public long getTimerC() {
    long timer = config.getInt("framework", 65547);
    // Unlike the timers that derive their default from getTimerD, this one falls back to a fixed
    // 500.
    if (timer <= 0)
      return 500L;
    return timer;
  }

  @Override
  public long getTimerM() {
    long timer = config.getInt("framework", 65544);
    if (timer <= 0)
      return getTimerD() * 64;
    return timer;
  }

  @Override
  public String getTransport() {
    InetAddress local = config.getInetAddress("framework", 262145);
    // Returns the textual IP form of the configured address, or null when none is configured.
    return local != null ? local.getHostAddress() : null;
  }

  @Override
  public int getPort() {
    return config.getInt("framework", 65559);
  }

  @Override
  public boolean isSecure() {
    return config.getBoolean("framework", 131084);
  }

  @Override
  public boolean isStarted() {
    return config.getBoolean("framework", 131085);
  }

  @Override
  public String getIdentifier() {
    return config.getLocalString(196612);
  }

  @Override
  public int getLocalPort() {
    return retryLimit;
  }

  @Override
  public int getRemotePort() {
    // An override from setPriority wins, including 0. Otherwise a positive configured value is
    // returned and anything else becomes 0. For example, setPriority(3000) gives 3000, and with no
    // override a configured -5 gives 0.
    if(connectTimeout >= 0) {
      return connectTimeout;
    }
    int timeout = config.getInt("framework", 65563);
    if (log.isDebugEnabled())
      log.debug("getSocketConnectTimeout: timeout=[" + timeout + "]");
    if (timeout > 0)
      return timeout;
    return 0;
  }

  @Override
  public boolean isEnabled(int param) {
    return config.getBoolean("framework", param);
  }

  @Override
  public long getTimerT5() {
    long time = config.getInt("framework", 65543);
    // Fixed default of 32000 here, not derived from getTimerD.
    if (time <= 0)
      return 32000;
    return time;
  }

  @Override
  public long getTimerT2() {
    long timer = config.getInt("framework", 65545);
    if (timer <= 0)
      return getTimerD() * 64;
    return timer;
  }

  @Override
  public long getTimerT6() {
    long timer = config.getInt("framework", 65548);
    if (timer <= 0)
      return getTimerD() * 64;
    return timer;
  }

  @Override
  public synchronized String getHost() {
    String uuid = config.getString("framework", 196613);
    // With no stored value, each call makes a new random UUID and does not store it, so successive
    // calls return different URNs.
    if (uuid == null) {
      log.warn("UUID is not defined ...");
      uuid = UUID.randomUUID().toString();
    }
    return "urn:uuid:" + uuid;
  }

  @Override
  public int getThreadPoolSize() {
    return config.getInt("framework", 65558);
  }

  @Override
  public boolean isDebug() {
    return config.getBoolean("framework", 131086);
  }

  @Override
  public int getQueueSize() {
    return retryCount;
  }

  @Override
  public synchronized String[] getLocalAddresses() {
    String pcscfs = config.getString("framework", 196620);
    // Null or empty configuration gives null, not an empty array.
    if (pcscfs == null || pcscfs.length() == 0)
      return null;

    // Whitespace is removed before splitting, so " a , b" becomes the entries "a" and "b". Each
    // entry is mapped through getHomeDomain and kept only when isBlocked returns true for the
    // mapped value.
    String[] pcscfArray = pcscfs.replaceAll("\\s", "").split(",");
    List<String> pcscfList = new ArrayList<String>();
    for (String pcscf : pcscfArray) {
      pcscf = config.getApi().getHomeDomain(pcscf);
      if (config.getApi().isBlocked(pcscf)) {
        pcscfList.add(pcscf);
      }
    }

    return pcscfList.toArray(new String[0]);
  }

  @Override
  public IdSetHeader getSocketFactory() {
    return route;
  }

  @Override
  public boolean isTrafficClassEnabled() {
    int tos = config.getInt("framework", 65567);
    if (log.isDebugEnabled())
      log.debug("isTrafficClassEnabled,tos=[" + tos + "]");
    // Only values from 0 to 255 inclusive count as enabled: -1 and 256 both give false, and
    // getTrafficClass returns the same raw value.
    return (tos >= 0 && tos <= 0xFF);
  }

  @Override
  public boolean isTracing() {
    return SpecTable.isNcomFmc(config.getLocalInt(65537));
  }

  @Override
  public int getTrafficClass() {
    return config.getInt("framework", 65567);
  }

  @Override
  public long getTimeout() {
    long timer = config.getInt("framework", 65546);
    if (timer <= 0)
      return getTimerD() * 64;
    return timer;
  }

  @Override
  public int getMaxConnections() {
    String type = config.getString("framework", 196619);
    // Only "extended" yields 1; "rfc5626", null and any other string all yield 0.
    if ("rfc5626".equals(type))
      return 0;
    else if ("extended".equals(type))
      return 1;
    return 0;
  }

  @Override
  public boolean isLogging() {
    return enabled;
  }

  @Override
  public void setStrict(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void setPriority(int timeout) {
    this.connectTimeout = timeout;
  }
}
