/*
 * Holds the transaction stack's settings as fields with fixed defaults and serves them through the
 * StackConfig getters. Several timer defaults are computed from t1 when the object is built, and
 * most getters read a field whose name differs from the getter's, so a maintainer must follow each
 * return statement. The only setters are setStrict and setPriority, and getHost fills in its
 * identifier on first use.
 */
package sip;

import sip.header.IdSetHeader;

/**
 * SIP transaction manager configuration class.
 */
public class TransactionConfig implements StackConfig {

    private int port = 1300;

    private long t1 = 500L;

    private long t2 = 4000L;

    private long t4 = 5000;

    /**
     * Field initializers run in declaration order, so t1 must stay above every field that reads
     * it; this one becomes 500.
     */
    private long timerAInitial = t1;

    /**
     * Computed once at construction as 64 × 500 = 32000 ms, and the three other 64L * t1 fields
     * below get the same value. No code here changes t1 later, so these values stay fixed.
     */
    private long timerBTimeout = 64L * t1;

    private long timerJTimeout = 64L * t1;

    private long timerGInitial = t1;

    private long timerHTimeout = 64L * t1;

    private long timerIInitial = t1;

    private long timerDTimeout = 64L * t1;

    private long timerLTimeout = 5000L;

    private long timerMTimeout = 64L * t1;

    private long timerNTimeout = 5000L;

    private long minimumInterval = 200L;

    private long maxRetransmitInterval = 64L * t1;

    private long timerQInterval = 500;

    private boolean strictParsing = false;

    private boolean autoAck = false;

    private boolean trafficClassEnabled = false;

    private boolean keepAlive = false;

    private boolean traceEnabled = false;

    private int retryCount = 0;

    private boolean dnsEnabled = true;

    private long transactionLifetime = 120;

    /**
     * Stays null until the first call to getHost.
     */
    private String instanceId; // created on first request

    private int trafficClass = 0;

    private IdSetHeader sipStack;

    /**
     * Has no initializer, so getMaxForwards returns 0.
     */
    private int maxForwards;

    private boolean rportEnabled = true;

    private String[] supportedExtensions = null;

    private int bufferSize = 112000;

    private int maxRedirects = 10;

    private int maxConnections = 100;

    private int maxMessageSize = 10000;

    /**
     * Returned by getMaxRetries, so that getter gives -1 by default.
     */
    private int maxQueueSize = -1;
    
    private boolean tlsEnabled = false;
    
    /**
     * Returned by getRemotePort and changed only by setPriority, so it reads -1 until that setter
     * runs.
     */
    private int preferredPort = -1;
    

    @Override
    public long getTimerA() {
        // Returns timerLTimeout, 5000 ms, not timerAInitial.
        return timerLTimeout;
    }

    @Override
    public long getTimerB() {
        // Returns transactionLifetime, 120, whose unit the code does not state.
        return transactionLifetime;
    }

    @Override
    public long getTimerC() {
        return timerQInterval;
    }

    @Override
    public long getTimerD() {
        return t1;
    }

    @Override
    public long getTimerE() {
        return t2;
    }

    @Override
    public boolean isReliable() {
        return rportEnabled;
    }

    @Override
    public int getMaxForwards() {
        return maxForwards;
    }

    @Override
    public int getMaxRetransmissions() {
        // Returns the port field, 1300 by default.
        return port;
    }

    @Override
    public boolean isRetransmitting() {
        return dnsEnabled;
    }

    @Override
    public long getTimerT4() {
        return timerNTimeout;
    }

    @Override
    public long getTimerM() {
        return maxRetransmitInterval;
    }

    @Override
    public int getMaxRetries() {
        return maxQueueSize;
    }

    @Override
    public long getTimerT1() {
        return minimumInterval;
    }

    @Override
    public long getTimerT2() {
        return timerHTimeout;
    }

    @Override
    public int getPort() {
        return maxMessageSize;
    }

    @Override
    public boolean isStarted() {
        return autoAck;
    }

    @Override
    public boolean isSecure() {
        return keepAlive;
    }

    @Override
    public String getTransport() {
        // Always returns null.
        return null;
    }

    @Override
    public int getLocalPort() {
        return maxConnections;
    }

    @Override
    public int getRemotePort() {
        return preferredPort;
    }

    @Override
    public long getTimerT3() {
        return timerBTimeout;
    }

    @Override
    public long getTimerT5() {
        return timerDTimeout;
    }

    @Override
    public long getTimerT6() {
        return timerMTimeout;
    }

    /**
     * Synchronized so that concurrent first calls create only one identifier.
     */
    @Override
    public synchronized String getHost() {
        // Builds "urn:uuid:" plus a random UUID on the first call, and every later call returns
        // the same string.
        if (instanceId == null)
            instanceId = "urn:uuid:" + java.util.UUID.randomUUID().toString();

        return instanceId;
    }

    @Override
    public int getThreadPoolSize() {
        return bufferSize;
    }

    @Override
    public boolean isDebug() {
        return strictParsing;
    }

    @Override
    public int getQueueSize() {
        return maxRedirects;
    }

    @Override
    public String[] getLocalAddresses() {
        return supportedExtensions;
    }

    @Override
    public IdSetHeader getSocketFactory() {
        return sipStack;
    }

    @Override
    public boolean isTrafficClassEnabled() {
        return trafficClassEnabled;
    }

    @Override
    public boolean isLogging() {
        return tlsEnabled;
    }

    @Override
    public int getTrafficClass() {
        return trafficClass;
    }

    @Override
    public long getTimeout() {
        return timerJTimeout;
    }

    @Override
    public int getMaxConnections() {
        return retryCount;
    }

    @Override
    public boolean isTracing() {
        return traceEnabled;
    }

    @Override
    public void setStrict(boolean strict) {
        this.strictParsing = strict;
    }

    /**
     * Sets the socket connect timeout that getRemotePort returns.
     */
    @Override
    public void setPriority(int timeout) {
        // The timeout argument is stored in preferredPort, the field getRemotePort returns.
        this.preferredPort = timeout;
    }

}
