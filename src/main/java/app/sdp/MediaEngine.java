/*
 * Unchecked exception carrying a reason message, thrown when the session limit is reached.
 */
package app.sdp;

import media.sdp.CryptoAttribute;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Defines what a media backend must provide and groups the value types passed to it. Subclasses
 * implement socket setup, media start and stop, tones, ringtones, DTMF and routing. The only logic
 * here is configure, which records the port from a MediaParams and then chooses between
 * recoverSocket and prepareSocket. MediaConfig carries remote address, codec and Payload data into
 * startMedia, updateConfig and setSrtpOptions, while MediaParams carries local settings into
 * configure and the socket methods. The nested name classes turn integer codes into readable
 * labels, and DtmfUtils maps dial characters onto the same codes that dtmfName labels.
 */
public abstract class MediaEngine {
    private final int defaultLevel = 1;

    private boolean active = false;

    /**
     * Port taken from the last MediaParams given to configure; it is stored before the socket
     * method runs, so it already holds the new value even if that method throws.
     */
    private int port;

    /**
     * Declared to throw SocketException, so callers must handle socket failures when starting
     * media.
     */
    public abstract void startMedia(MediaConfig config) throws java.net.SocketException;

    public abstract void resetState();

    /**
     * Stops sending leading RTP
     */
    public abstract void stopLeadingRtp();

    /**
     * Stops the local hold tone
     */
    public abstract void stopLocalHold();

    /**
     * Stops the local SDT tone
     */
    public abstract void stopLocalSdt();

    /**
     * Stops all local tones
     */
    public abstract void stopLocalTones();

    /**
     * Stops media
     */
    public abstract void stopMedia();

    /**
     * Suspends media
     */
    public abstract void suspendMedia();

    /**
     * Takes a replacement MediaConfig; like startMedia it is declared to throw SocketException.
     */
    public abstract void updateConfig(MediaConfig config) throws java.net.SocketException;

    public abstract int getRouting();

    public abstract boolean isRunning();

    public boolean isActive() {
        return this.active;
    }

    public abstract void pause();

    public abstract void resume();

    public abstract void pauseMedia();

    public abstract void playLocalBt();

    public abstract void playLocalHold();

    public abstract void playLocalSdt();

    public abstract void playLocalSst();

    public abstract boolean playRingtone(String ringtoneUri);

    public abstract void playRingbackTone();

    public abstract void playTone(int tone);

    /**
     * Reads param.getPort(), which is the private port field of MediaParams and not getLocalPort,
     * then passes the same object to exactly one socket method: listen true calls recoverSocket,
     * false calls prepareSocket. An IOException from that method propagates unchanged, with the
     * port already recorded. Example: a MediaParams with port 5004 and listen false stores 5004
     * and then calls prepareSocket(param).
     */
    public void configure(MediaParams param, boolean listen) throws IOException {
        this.port = param.getPort();
        if (listen) {
            this.recoverSocket(param);
        } else {
            this.prepareSocket(param);
        }
    }

    public abstract void prepareSocket(MediaParams param) throws IOException;

    public abstract void recoverSocket(MediaParams param) throws IOException;

    /**
     * Releases the tones, the player and the engine
     */
    public abstract void release();

    /**
     * Takes the dial character itself; DtmfUtils.parseDtmfDigit shows how such characters map to
     * codes, with -1 for anything outside 0-9, A-D, # and *.
     */
    public abstract boolean sendDtmf(char digit, int duration);

    /**
     * Takes the ConfigListener whose onRouteChanged and onBluetoothConnected methods receive route
     * and Bluetooth changes.
     */
    public abstract void setListener(ConfigListener listener);

    public abstract void setRouting(int route);

    public abstract void setSendMode(int mode);

    /**
     * Receives the whole MediaConfig, whose sender and receiver Payloads hold a suite number and
     * key bytes.
     */
    public abstract void setSrtpOptions(MediaConfig config);

    public abstract void reset();

    /**
     * Takes explicit local and remote endpoints plus rate and ptime rather than a MediaConfig;
     * stopLeadingRtp is its counterpart.
     */
    public abstract boolean startLeadingRtp(InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort, int rate, int ptime);

    /**
     * Callback registered through setListener; onRouteChanged receives an int route code and
     * onBluetoothConnected a boolean flag.
     */
    public static interface ConfigListener {

        void onRouteChanged(int value);

        void onBluetoothConnected(boolean value);

    }

    /**
     * Label lookup for audio mode codes: only 1 to 3 have names, and every other value, including
     * 0 and negatives, yields "<UNKNOWN>".
     */
    public static final class AudioModeNames {

        public static final String audioModeName(int mode) {
            switch (mode) {
                case 1:
                    return "NORMAL";
                case 2:
                    return "SILENT";
                case 3:
                    return "STOP";
                default:
                    return "<UNKNOWN>";
            }
        }

    }

    /**
     * Same pattern for route codes 1 to 3; getRouting and setRouting work with plain ints, so this
     * lookup is what turns such a value into text.
     */
    public static final class AudioRouteNames {

        public static final String audioRouteName(int stream) {
            switch (stream) {
                case 1:
                    return "EAR_PIECE";
                case 2:
                    return "SPEAKER";
                case 3:
                    return "BLUETOOTH";
                default:
                    return "<UNKNOWN>";
            }
        }

    }

    /**
     * Unlike the mode and route tables, this one starts at 0, which names the off state; 3 and
     * above and all negatives give "<UNKNOWN>".
     */
    public static final class AgcModeNames {

        public static final String agcModeName(int mode) {
            switch (mode) {
                case 0:
                    return "ES_AGC_OFF";
                case 1:
                    return "ES_AGC_ON1";
                case 2:
                    return "ES_AGC_ON2";
                default:
                    return "<UNKNOWN>";
            }
        }

    }

    /**
     * Two lookups sharing one code space: parseDtmfDigit yields 0 to 15 and dtmfName labels 0 to
     * 28, so dtmfName(parseDtmfDigit(c)) gives a DTMF_ name for every valid dial character and
     * "<UNKNOWN>" for -1.
     */
    public static final class DtmfUtils {

        /**
         * Case-sensitive: only upper-case A to D are recognised, so 'a' returns -1. Letters and
         * symbols are matched first; the default branch handles digits by subtracting '0', e.g.
         * '7' (char 55) minus '0' (48) gives 7. Any other character returns -1, which callers must
         * check before using the result as a code.
         */
        public static final int parseDtmfDigit(char digit) {
            switch (digit) {
                case 'A':
                    return 0xA;
                case 'B':
                    return 0xB;
                case 'C':
                    return 0xC;
                case 'D':
                    return 0xD;
                case '#':
                    return 0xE;
                case '*':
                    return 0xF;
                default:
                    if ((digit >= '0') && (digit <= '9')) {
                        return digit - '0';
                    }
                    return -1;
            }
        }

        /**
         * Codes 0 to 15 follow parseDtmfDigit order, so 14 and 15, produced by # and *, are
         * labelled DTMF_P and DTMF_S; 16 to 28 name further tones that no dial character maps to;
         * anything else, including -1, gives "<UNKNOWN>".
         */
        public static final String dtmfName(int dtmf) {
            switch (dtmf) {
                case 0:
                    return "DTMF_0";
                case 1:
                    return "DTMF_1";
                case 2:
                    return "DTMF_2";
                case 3:
                    return "DTMF_3";
                case 4:
                    return "DTMF_4";
                case 5:
                    return "DTMF_5";
                case 6:
                    return "DTMF_6";
                case 7:
                    return "DTMF_7";
                case 8:
                    return "DTMF_8";
                case 9:
                    return "DTMF_9";
                case 10:
                    return "DTMF_A";
                case 11:
                    return "DTMF_B";
                case 12:
                    return "DTMF_C";
                case 13:
                    return "DTMF_D";
                case 14:
                    return "DTMF_P";
                case 15:
                    return "DTMF_S";
                case 16:
                    return "ACK";
                case 17:
                    return "BEEP";
                case 18:
                    return "BEEP2";
                case 19:
                    return "NACK";
                case 20:
                    return "PROMPT";
                case 21:
                    return "BUSY";
                case 22:
                    return "CALL_WAITING";
                case 23:
                    return "CONGESTION";
                case 24:
                    return "DIAL";
                case 25:
                    return "ERROR";
                case 26:
                    return "RADIO_ACK";
                case 27:
                    return "RADIO_NOTAVAIL";
                case 28:
                    return "RINGTONE";
                default:
                    return "<UNKNOWN>";
            }
        }

    }

    /**
     * Immutable retry settings stored in MediaConfig through setListener. The constructor takes
     * timeout first, then enabled and active, then retries and interval, an order that differs
     * from the field declarations, so arguments must follow the parameter order.
     */
    public static final class RetryPolicy {

        private boolean enabled;

        private boolean active;

        private int timeout;

        private int retries;

        private int interval;

        public RetryPolicy(int timeout, boolean enabled, boolean active, int retries, int interval) {
            super();
            this.timeout = timeout;
            this.enabled = enabled;
            this.active = active;
            this.retries = retries;
            this.interval = interval;
        }

        public int getInterval() {
            return this.interval;
        }

        public int getTimeout() {
            return this.timeout;
        }

        public int getRetries() {
            return this.retries;
        }

        public boolean isActive() {
            return this.active;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

    }

    /**
     * Immutable codec description built in the order tag, code, priority, label, weight, limit;
     * with two Strings and four ints, swapping two int or two String arguments compiles without
     * complaint.
     */
    public static final class CodecInfo {

        private final int priority;

        private final int code;

        private final String tag;

        private final String label;

        private final int weight;

        private final int limit;

        public CodecInfo(String tag, int code, int priority, String label, int weight, int limit) {
            this.tag = tag;
            this.code = code;
            this.priority = priority;
            this.label = label;
            this.weight = weight;
            this.limit = limit;
        }

        public String getLabel() {
            return this.label;
        }

        public int getLimit() {
            return this.limit;
        }

        public int getWeight() {
            return this.weight;
        }

        public String getTag() {
            return this.tag;
        }

        public int getPriority() {
            return this.priority;
        }

        public int getCode() {
            return this.code;
        }

    }

    /**
     * Mutable settings passed to startMedia, updateConfig and setSrtpOptions. Fields never set
     * keep the defaults below: codecId, payloadType and remotePort start at 0, and sender,
     * receiver, remoteAddress and the retry policy start null, so a subclass reading them must
     * handle unset values.
     */
    public static final class MediaConfig {

        /**
         * Holds the RetryPolicy given to setListener; null until set.
         */
        private RetryPolicy listener = null;

        private int payloadType;

        /**
         * Default of 2000 that applies until setTimeout is called; no unit is fixed by this class.
         */
        private int timeout = 2000;

        private int encoding = 1;

        /**
         * Payload for the sending direction; together with receiver it carries the suite and key
         * bytes that setSrtpOptions can read.
         */
        private Payload sender;

        private int remotePort;

        private int maxPtime = 120;

        /**
         * ptime defaults to 20, jitterDepth to 150 and ttl to 30; each default holds until its
         * setter is called.
         */
        private int ptime = 20;

        private int jitterDepth = 150;

        private Payload receiver;

        private int ttl = 30;

        private int codecId;

        /**
         * Starts false; only setActive changes it.
         */
        private boolean active = false;

        private InetAddress remoteAddress;

        public MediaConfig() {
            super();
        }

        public void setListener(RetryPolicy listener) {
            this.listener = listener;
        }

        public int getCodecId() {
            return this.codecId;
        }

        public int getEncoding() {
            return this.encoding;
        }

        public int getTimeout() {
            return this.timeout;
        }

        public Payload getSender() {
            return this.sender;
        }

        public int getPayloadType() {
            return this.payloadType;
        }

        public int getPtime() {
            return this.ptime;
        }

        public int getJitterDepth() {
            return this.jitterDepth;
        }

        public int getTtl() {
            return this.ttl;
        }

        public InetAddress getRemoteAddress() {
            return this.remoteAddress;
        }

        public Payload getReceiver() {
            return this.receiver;
        }

        public int getRemotePort() {
            return this.remotePort;
        }

        public RetryPolicy getListener() {
            return this.listener;
        }

        public boolean isActive() {
            return this.active;
        }

        public void setCodecId(int codecId) {
            this.codecId = codecId;
        }

        public void setEncoding(int encoding) {
            this.encoding = encoding;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setSender(Payload sender) {
            this.sender = sender;
        }

        public void setPayloadType(int payloadType) {
            this.payloadType = payloadType;
        }

        public void setPtime(int ptime) {
            this.ptime = ptime;
        }

        public void setJitterDepth(int jitterDepth) {
            this.jitterDepth = jitterDepth;
        }

        public void setTtl(int ttl) {
            this.ttl = ttl;
        }

        public void setRemoteAddress(InetAddress remoteAddress) {
            this.remoteAddress = remoteAddress;
        }

        public void setReceiver(Payload receiver) {
            this.receiver = receiver;
        }

        public void setMaxPtime(int maxPtime) {
            this.maxPtime = maxPtime;
        }

        public void setRemotePort(int remotePort) {
            this.remotePort = remotePort;
        }

    }

    /**
     * Pairs an integer type with a byte array. The array reference is stored and returned as
     * given, so the creator and every reader share one array and changes through either are seen
     * by both.
     */
    public static final class Payload {

        private final int payloadType;

        private final byte[] payload;

        public Payload(int payloadType, byte[] payload) {
            this.payloadType = payloadType;
            this.payload = payload;
        }

        /**
         * Builds from a crypto attribute: its suite number becomes payloadType and its key bytes
         * become payload. Package-private, so only classes in app.sdp can create a Payload this
         * way.
         */
        Payload(CryptoAttribute attribute) {
            this.payloadType = attribute.getSuite();
            this.payload = attribute.getKeyBytes();
        }

        public byte[] getPayload() {
            return this.payload;
        }

        public int getPayloadType() {
            return this.payloadType;
        }

    }

    /**
     * Immutable holder of seven ints assigned in constructor order alpha to eta; the getters
     * return them unchanged.
     */
    public static final class NetworkParams {

        private final int alpha;

        private final int beta;

        private final int gamma;

        private final int delta;

        private final int epsilon;

        private final int zeta;

        private final int eta;

        public NetworkParams(int alpha, int beta, int gamma, int delta, int epsilon, int zeta, int eta) {
            this.alpha = alpha;
            this.beta = beta;
            this.gamma = gamma;
            this.delta = delta;
            this.epsilon = epsilon;
            this.zeta = zeta;
            this.eta = eta;
        }

        public int getBeta() {
            return this.beta;
        }

        public int getGamma() {
            return this.gamma;
        }

        public int getDelta() {
            return this.delta;
        }

        public int getEpsilon() {
            return this.epsilon;
        }

        public int getZeta() {
            return this.zeta;
        }

        public int getAlpha() {
            return this.alpha;
        }

        public int getEta() {
            return this.eta;
        }

    }

    /**
     * Immutable holder of four ints in constructor order width, height, depth, layer.
     */
    public static final class WindowParams {

        private final int width;

        private final int height;

        private final int depth;

        private final int layer;

        public WindowParams(int width, int height, int depth, int layer) {
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.layer = layer;
        }

        public int getHeight() {
            return this.height;
        }

        public int getDepth() {
            return this.depth;
        }

        public int getLayer() {
            return this.layer;
        }

        public int getWidth() {
            return this.width;
        }

    }

    /**
     * Mutable settings passed to configure and the socket methods. Most fields are
     * package-private, so classes in app.sdp may read or write them directly, bypassing the
     * setters; port and address are private and reachable only through their accessors. Unset ints
     * are 0 and unset booleans false, except active, which starts true.
     */
    public static final class MediaParams {

        /**
         * Separate from the private port field; configure reads port, not this value.
         */
        int localPort;

        boolean echoCancel;

        boolean dtxEnabled;

        boolean vadEnabled;

        boolean plcEnabled;

        boolean agcEnabled;

        boolean muted;

        int codecId;

        int frameCount;

        int frameSize;

        int sampleRate;

        int volume;

        int gain;

        int level;

        int duration;

        int jitterDepth;

        int maxSize;

        int timeout;

        int priority;

        int delay;

        int ttl;

        int bitrate;

        int offset;

        int rate;

        /**
         * The value configure copies into MediaEngine.port.
         */
        private int port;

        private InetAddress address;

        /**
         * Defaults to true, unlike the other booleans here.
         */
        boolean active = true;

        public boolean isMuted() {
            return this.muted;
        }

        public void setFrameSize(int frameSize) {
            this.frameSize = frameSize;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setEchoCancel(boolean echoCancel) {
            this.echoCancel = echoCancel;
        }

        public void setVadEnabled(boolean vad) {
            this.vadEnabled = vad;
        }

        public void setPlcEnabled(boolean plc) {
            this.plcEnabled = plc;
        }

        public void setVolume(int volume) {
            this.volume = volume;
        }

        public void setAddress(InetAddress address) {
            this.address = address;
        }

        public void setLocalPort(int localPort) {
            this.localPort = localPort;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getFrameSize() {
            return this.frameSize;
        }

        public int getSampleRate() {
            return this.sampleRate;
        }

        public boolean isActive() {
            return this.active;
        }

        public int getDuration() {
            return this.duration;
        }

        public int getVolume() {
            return this.volume;
        }

        public InetAddress getAddress() {
            return this.address;
        }

        public int getLocalPort() {
            return this.localPort;
        }

        public int getPort() {
            return this.port;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setJitterDepth(int jitterDepth) {
            this.jitterDepth = jitterDepth;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public void setTtl(int ttl) {
            this.ttl = ttl;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public void setGain(int gain) {
            this.gain = gain;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public void setAgcEnabled(boolean agc) {
            this.agcEnabled = agc;
        }

        public void setCodecId(int codecId) {
            this.codecId = codecId;
        }

        public void setFrameCount(int frameCount) {
            this.frameCount = frameCount;
        }

        public void setDtxEnabled(boolean value) {
            this.dtxEnabled = value;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        public int getTimeout() {
            return this.timeout;
        }

        public int getJitterDepth() {
            return this.jitterDepth;
        }

        public int getMaxSize() {
            return this.maxSize;
        }

        public int getDelay() {
            return this.delay;
        }

        public int getTtl() {
            return this.ttl;
        }

        public int getBitrate() {
            return this.bitrate;
        }

        public int getLevel() {
            return this.level;
        }

        public int getOffset() {
            return this.offset;
        }

        public int getRate() {
            return this.rate;
        }

        public int getGain() {
            return this.gain;
        }

        public int getPriority() {
            return this.priority;
        }

        public int getCodecId() {
            return this.codecId;
        }

        public boolean isEchoCancel() {
            return this.echoCancel;
        }

        public boolean isVadEnabled() {
            return this.vadEnabled;
        }

        public boolean isPlcEnabled() {
            return this.plcEnabled;
        }

        public boolean isAgcEnabled() {
            return this.agcEnabled;
        }

        public int getFrameCount() {
            return this.frameCount;
        }

        public boolean isDtxEnabled() {
            return this.dtxEnabled;
        }

    }

}
