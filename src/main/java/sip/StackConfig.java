/*
 * Declares the settings a SIP stack reads: retransmission and transaction timers, retry and
 * forwarding limits, host, port and transport details, thread pool and queue sizes, traffic class,
 * and logging, debug and tracing switches, plus two setters. SipStack obtains one instance through
 * createConfig and passes it to each of its layers.
 */
package sip;

import sip.header.IdSetHeader;

/**
 * The explicit abstract modifiers on the interface and its methods are redundant in Java and
 * change nothing.
 */
public abstract interface StackConfig
{
  public abstract long getTimerA();

  public abstract long getTimerB();

  public abstract long getTimerC();

  public abstract long getTimerD();

  public abstract long getTimerE();

  public abstract boolean isReliable();

  public abstract int getMaxForwards();

  public abstract int getMaxRetransmissions();

  public abstract boolean isRetransmitting();

  public abstract long getTimerT4();

  public abstract long getTimerM();

  public abstract int getMaxRetries();

  public abstract long getTimerT1();

  public abstract long getTimerT2();

  public abstract int getPort();

  public abstract boolean isStarted();

  public abstract boolean isSecure();

  public abstract String getTransport();

  public abstract int getLocalPort();

  public abstract int getRemotePort();

  public abstract long getTimerT3();

  public abstract long getTimerT5();

  public abstract long getTimerT6();

  public abstract String getHost();

  public abstract int getThreadPoolSize();

  public abstract boolean isDebug();

  public abstract int getQueueSize();

  public abstract String[] getLocalAddresses();

  public abstract IdSetHeader getSocketFactory();

  public abstract boolean isTrafficClassEnabled();

  public abstract boolean isLogging();

  public abstract int getTrafficClass();

  public abstract long getTimeout();

  public abstract int getMaxConnections();

  public abstract boolean isTracing();

  /**
   * setStrict and setPriority are the only setters; every other member reads a value.
   */
  public abstract void setStrict(boolean paramBoolean);

  public abstract void setPriority(int paramInt);
}
