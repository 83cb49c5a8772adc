/*
 * Wraps a native voice engine reached through EsEngineJni. It covers engine setup, audio tuning,
 * routing, playback, vibration, lead RTP sending and per-call media sessions, and logs every
 * native return code by name. A caller runs initialize first, which stores the Context and
 * Handler. Then activateEngine posts a 200 ms polling EventChecker on that Handler and pushes
 * audio settings, and createSession yields Session objects whose startSession, stopSession and
 * deleteSession drive one call. The EventChecker pulls engine events and passes each to the
 * registered handlers whose event-code filter matches; route events update the shared routing
 * field and playback events reach a SessionListener. Failures in initialize, activateEngine,
 * createSession, startSession and the Session's SRTP and call-monitor setup throw IOException;
 * startRtpSend, sendDtmf and startVibratorPlayback report through a boolean, and the remaining
 * calls only log.
 */
package app.zaldavan;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.google.firebase.perf.metrics.Trace;
import com.velnofen.zaldavan.EsEngineJni;
import com.altaria.android.ims.call.ImsTypeHolder;
import device.LocalInfo;
import app.sdp.MediaEngine;
import perf.PerformanceMonitor;
import media.sdp.CryptoAttribute;
import util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/**
 * zaldaVan engine wrapper.
 */
public class ZaldaVanManager {
    static {
        // Runs once when the class loads, so the native log level is set before any instance
        // exists; setLogLevel can change it later.
        EsEngineJni.setLogLevel(0);
    }

    private static final String TAG_ZALDAVAN = "ZaldaVanMgr";

    /**
     * Event filter that addPlaybackListener hands to EventChecker.register for a ListenerAdapter;
     * each value's name comes from its trailing comment and matches eventName.
     */
    private static final int[] playbackEventCodes = {
        -268430287, // ES_EVT_PLAY_ERROR
        5154,       // ES_EVT_PLAY_FINISH
        5145,       // ES_EVT_PLAY_START_CANCEL
        -268430319, // ES_EVT_PLAY_START_FAILURE
        -268430318, // ES_EVT_PLAY_START_FILE_NOTFOUND
        5137,       // ES_EVT_PLAY_START_OK
        -268430317, // ES_EVT_PLAY_START_UNSUPPORTED_FORMAT
        5153,       // ES_EVT_PLAY_STOP_DONE
    };

    /**
     * Event filter used when addRouteChangeListener registers a RouteChangeHandler; these five
     * codes are exactly the cases that handler acts on.
     */
    private static final int[] routeEventCodes = {
        6145, // ES_EVT_ROUTE_CHANGED_EARPIECE
        6146, // ES_EVT_ROUTE_CHANGED_SPEAKER
        6147, // ES_EVT_ROUTE_CHANGED_BLUETOOTH
        6401, // ES_EVT_BLUETOOTH_CONNECTED
        6402, // ES_EVT_BLUETOOTH_DISCONNECTED
    };

    /**
     * Native wrapper shared by every call here, including the inner classes, which allocate their
     * parameter structs with engine.new.
     */
    private final EsEngineJni engine;
    /**
     * Passed to LocalInfo.usesRfc2833Dtmf in Session.sendDtmf to pick the DTMF send call; nothing
     * else in this class reads it.
     */
    private final int engineType;
    /**
     * Null until activateEngine succeeds and null again after inactivateEngine;
     * addRouteChangeListener and addPlaybackListener dereference it, so they belong between those
     * two calls.
     */
    private EventChecker eventChecker;
    private RouteChangeHandler routeChangeHandler;
    /**
     * Last known audio route: 1 earpiece, 2 speaker, 3 Bluetooth per routeName. setRouting writes
     * it after its native call and RouteChangeHandler writes it on route events; setAsyncRouting
     * leaves it alone.
     */
    private int routing = 1;
    /**
     * Report from the most recent Session.stopSession, kept on the manager so it outlives the
     * session; null before any stop.
     */
    private EsEngineJni.SessionReport sessionReport;
    /**
     * One trace shared by all sessions of this manager; see startCallTrace and stopCallTrace.
     */
    private Trace callTrace;

    /**
     * Set by initialize; besides the engine initialization, only the toast runnable in
     * startSession reads it.
     */
    private Context context;
    /**
     * Set by initialize; activateEngine posts the EventChecker on it and startSession posts the
     * toast, so initialize must come first.
     */
    private Handler handler;

    /**
     * Only builds the native wrapper; no engine call happens until initialize.
     */
    public ZaldaVanManager(final int engineType) {
        this.engineType = engineType;
        this.engine = new EsEngineJni();
    }

    /**
     * Passes 0, 1 and 2 through unchanged and turns any other value into -1, which setMicAgc then
     * receives as is.
     */
    private static final int toAgcMode(final int agcMode) {
        switch (agcMode) {
        case 0:
            return 0;

        case 1:
            return 1;

        case 2:
            return 2;

        default:
            break;
        }

        return -1;
    }

    /**
     * Passes 0 to 6 through and clamps everything else, negative values included, to 7; for
     * example 9 and -1 both become 7, which bitrateName shows as ES_BITRATE_12_2.
     */
    private static final int toFrameLimit(final int frameLimit) {
        switch (frameLimit) {
        case 0:
            return 0;

        case 1:
            return 1;

        case 2:
            return 2;

        case 3:
            return 3;

        case 4:
            return 4;

        case 5:
            return 5;

        case 6:
            return 6;

        default:
            return 7;
        }
    }

    /**
     * Log label only; out-of-range values keep their number in the text, so 4 gives
     * ES_CH_<UNKNOWN(4)>.
     */
    private static final String channelName(final int channel) {
        switch (channel) {
        case 0:
            return "ES_CH_DEFAULT";
            
        case 1:
            return "ES_CH_1";
            
        case 2:
            return "ES_CH_2";
            
        default:
            return "ES_CH_<UNKNOWN(" + channel + ")>";
        }
    }

    /**
     * Every branch, default included, returns its input, so any int reaches AudioParamInfo.ch
     * unchanged.
     */
    private static final int toChannel(final int channel) {
        switch (channel) {
        case 0:
            return 0;
            
        case 1:
            return 1;
            
        case 2:
            return 2;
            
        default:
            return channel;
        }
    }

    /**
     * Names the engine-side code produced by toDtmfCode, not the caller's digit.
     */
    private static final String dtmfName(final int digit) {
        switch (digit) {
        case 0:
            return "ES_DTMF_CODE_0";

        case 1:
            return "ES_DTMF_CODE_1";

        case 2:
            return "ES_DTMF_CODE_2";

        case 3:
            return "ES_DTMF_CODE_3";

        case 4:
            return "ES_DTMF_CODE_4";

        case 5:
            return "ES_DTMF_CODE_5";

        case 6:
            return "ES_DTMF_CODE_6";

        case 7:
            return "ES_DTMF_CODE_7";

        case 8:
            return "ES_DTMF_CODE_8";

        case 9:
            return "ES_DTMF_CODE_9";

        case 10:
            return "ES_DTMF_CODE_ASTERISK";

        case 11:
            return "ES_DTMF_CODE_SHARP";

        case 12:
            return "ES_DTMF_CODE_A";

        case 13:
            return "ES_DTMF_CODE_B";

        case 14:
            return "ES_DTMF_CODE_C";

        case 15:
            return "ES_DTMF_CODE_D";

        default:
            return "ES_DTMF_CODE_<UNKNOWN(" + digit + ")>";
        }
    }

    /**
     * Maps caller digits to engine codes. 0 to 9 stay the same, and 10 to 15 are permuted: 10 to
     * 12, 11 to 13, 12 to 14, 13 to 15, 14 to 11, 15 to 10. Anything else gives -1. Traced with
     * dtmfName, caller digit 10 is sent as 12 and logged as ES_DTMF_CODE_A, and caller 15 is sent
     * as 10 and logged as ES_DTMF_CODE_ASTERISK.
     */
    private static final int toDtmfCode(final int digit) {
        switch (digit) {
        case 0:
            return 0;

        case 1:
            return 1;

        case 2:
            return 2;

        case 3:
            return 3;

        case 4:
            return 4;

        case 5:
            return 5;

        case 6:
            return 6;

        case 7:
            return 7;

        case 8:
            return 8;

        case 9:
            return 9;

        case 10:
            return 12;

        case 11:
            return 13;

        case 12:
            return 14;

        case 13:
            return 15;

        case 14:
            return 11;

        case 15:
            return 10;

        default:
            break;
        }

        return -1;
    }

    /**
     * Turns native return codes into labels for logs and exception messages; 0 is success and any
     * unlisted code keeps its number, so -5 gives ES_<UNKNOWN_ERROR(-5)>.
     */
    private static final String errorName(final int errorCode) {
        switch (errorCode) {
        case 0:
            return "ES_OK";

        case -1001:
            return "ES_ILLEGAL_PARAM";

        case -1002:
            return "ES_UNMATCHED_SITUATION_PARAM";

        case -1003:
            return "ES_ILLEGAL_SOCKET_INFO";

        case -1004:
            return "ES_ILLEGAL_CODEC_ID";

        case -1005:
            return "ES_ILLEGAL_CODEC_OPTION";

        case -1006:
            return "ES_ILLEGAL_PAYLOAD_SIZE";

        case -2005:
            return "ES_SOCKET_MULTI_DEFINE";

        case -2006:
            return "ES_NOT_INITIALIZED";

        case -2007:
            return "ES_ALREADY_INITIALIZED";

        case -2008:
            return "ES_NOT_ACTIVATED";

        case -2009:
            return "ES_ALREADY_ACTIVATED";

        case -2010:
            return "ES_SESSION_STS_IDLE";

        case -2011:
            return "ES_SESSION_STS_EXECUTE";

        case -2012:
            return "ES_PLAYBACK_STS_IDLE";

        case -3003:
            return "ES_SESSION_STS_START_REQ";

        case -3004:
            return "ES_SESSION_STS_STOP_REQ";

        case -3005:
            return "ES_PLAYBACK_STS_START_REQ";

        case -3006:
            return "ES_PLAYBACK_STS_CHANGE_REQ";

        case -3007:
            return "ES_PLAYBACK_STS_STOP_REQ";

        case -4001:
            return "ES_PLAYBACK_START_FAILURE";

        case -4002:
            return "ES_PLAYBACK_START_FILE_NOTFOUND";

        case -4003:
            return "ES_PLAYBACK_START_UNSUPPORTED_FORMAT";

        case -4004:
            return "ES_PLAYBACK_START_CANCEL";

        case -3010:
            return "ES_DTMF_SEND_STS_EXECUTE";

        case -201:
            return "ES_PORT_OPEN_FAILED";

        case -1008:
            return "ES_SESSION_NOT_CREATED";

        case -2003:
            return "ES_SESSION_MAX_OVER_ALL";

        case -3001:
            return "ES_INACTIVATING";

        case -11:
            return "ES_SYSTEM_ERROR";

        case -1:
            return "ES_ENGINE_FAULTY";

        case -6000:
            return "ES_SRTP_USER_ERROR";

        case -6001:
            return "ES_SRTP_FATAL_ERROR";

        default:
            return "ES_<UNKNOWN_ERROR(" + errorCode + ")>";
        }
    }

    /**
     * No default branch: any code not listed falls out of the switch and gets the numbered UNKNOWN
     * label after it.
     */
    private static final String eventName(final int eventCode) {
        switch (eventCode) {
        case 4369:
            return "ES_EVT_START_OK";

        case -268431087:
            return "ES_EVT_START_FAILURE";

        case 4377:
            return "ES_EVT_START_CANCEL";

        case 4385:
            return "ES_EVT_STOP_DONE";

        case 5154:
            return "ES_EVT_PLAY_FINISH";

        case -268430287:
            return "ES_EVT_PLAY_ERROR";

        case 5137:
            return "ES_EVT_PLAY_START_OK";

        case -268430319:
            return "ES_EVT_PLAY_START_FAILURE";

        case 5153:
            return "ES_EVT_PLAY_STOP_DONE";

        case -268430318:
            return "ES_EVT_PLAY_START_FILE_NOTFOUND";

        case -268430317:
            return "ES_EVT_PLAY_START_UNSUPPORTED_FORMAT";

        case 5145:
            return "ES_EVT_PLAY_START_CANCEL";

        case 4658:
            return "ES_EVT_RTP_SEND_RECOVERY";

        case -268430798:
            return "ES_EVT_RTP_SEND_ERROR";

        case 4657:
            return "ES_EVT_RTP_RECV_RECOVERY";

        case -268430799:
            return "ES_EVT_RTP_RECV_ERROR";

        case 4914:
            return "ES_EVT_RTCP_SEND_RECOVERY";

        case -268430542:
            return "ES_EVT_RTCP_SEND_ERROR";

        case 4913:
            return "ES_EVT_RTCP_RECV_RECOVERY";

        case -268430543:
            return "ES_EVT_RTCP_RECV_ERROR";

        case 5665:
            return "ES_EVT_DTMF_SEND_DONE";

        case 5666:
            return "ES_EVT_DTMF_SEND_UNFINISHED";

        case -268429775:
            return "ES_EVT_DTMF_SEND_ERROR";

        case -268429517:
            return "ES_EVT_CALL_MONITOR_CAUTION";

        case -268429518:
            return "ES_EVT_CALL_MONITOR_ATTENTION";

        case 5937:
            return "ES_EVT_CALL_MONITOR_RECOVERY";

        case 6145:
            return "ES_EVT_ROUTE_CHANGED_EARPIECE";

        case 6146:
            return "ES_EVT_ROUTE_CHANGED_SPEAKER";

        case 6147:
            return "ES_EVT_ROUTE_CHANGED_BLUETOOTH";

        case 6401:
            return "ES_EVT_BLUETOOTH_CONNECTED";

        case 6402:
            return "ES_EVT_BLUETOOTH_DISCONNECTED";
        }

        return "ES_EVT_<UNKNOWN(" + eventCode + ")>";
    }

    /**
     * Labels the route values used by setRouting, setAsyncRouting and the routing field.
     */
    private static final String routeName(final int route) {
        switch (route) {
        case 1:
            return "ES_ROUTE_EARPIECE";

        case 2:
            return "ES_ROUTE_SPEAKER";

        case 3:
            return "ES_ROUTE_BLUETOOTH";

        default:
            return "ES_ROUTE_<UNKNOWN(" + route + ")>";
        }
    }

    /**
     * Labels RTP send and receive modes; startSession always logs receive mode 1, which shows as
     * ES_RTP_MODE_NORMAL.
     */
    private static final String rtpModeName(final int rtpMode) {
        switch (rtpMode) {
        case 1:
            return "ES_RTP_MODE_NORMAL";

        case 2:
            return "ES_RTP_MODE_SILENT";

        case 3:
            return "ES_RTP_MODE_STOP";

        default:
            return "ES_RTP_MODE_<UNKNOWN(" + rtpMode + ")>";
        }
    }

    /**
     * Keeps 1, 2 and 3 and maps any other stored mode to -1 before startSession hands it to the
     * engine.
     */
    private static final int toRtpSendMode(final int rtpMode) {
        switch (rtpMode) {
        case 1:
            return 1;

        case 2:
            return 2;

        case 3:
            return 3;

        default:
            break;
        }

        return -1;
    }

    /**
     * Label for codecInfo.id as set in startSession; ids 9 and 10, which the SILK branches use,
     * have no case here and log as ES_CODEC_<UNKNOWN(9)> and ES_CODEC_<UNKNOWN(10)>.
     */
    private static final String codecName(final int codecId) {
        switch (codecId) {
        case 4:
            return "ES_CODEC_G722";

        case 5:
            return "ES_CODEC_AMRNB";

        case 2:
            return "ES_CODEC_G711A";

        case 1:
            return "ES_CODEC_G711U";
            
        case 3:
            return "ES_CODEC_G729";
            
        case 6:
            return "ES_CODEC_GSMFR";
            
        default:
            return "ES_CODEC_<UNKNOWN(" + codecId + ")>";
        }
    }

    /**
     * Labels the AMR-NB frame limit from toFrameLimit; unlike the other name helpers, the fallback
     * text carries no number.
     */
    private static final String bitrateName(final int bitrate) {
        switch (bitrate) {
        case 0:
            return "ES_BITRATE_4_75";

        case 1:
            return "ES_BITRATE_5_15";

        case 2:
            return "ES_BITRATE_5_90";

        case 3:
            return "ES_BITRATE_6_70";

        case 4:
            return "ES_BITRATE_7_40";

        case 5:
            return "ES_BITRATE_7_95";

        case 6:
            return "ES_BITRATE_10_2";

        case 7:
            return "ES_BITRATE_12_2";

        default:
            break;
        }

        return "ES_BITRATE_<UNKNOWN>";
    }

    /**
     * Labels the enhancer mode that Session.setEnhancer passes to the engine.
     */
    private static final String enhancerName(final int enhancer) {
        switch (enhancer) {
        case 0:
            return "ES_ENHANCE_OFF";

        case 1:
            return "ES_ENHANCE_ON1";

        case 2:
            return "ES_ENHANCE_ON2";

        case 3:
            return "ES_ENHANCE_ON3";
            
        default:
            return "ES_ENHANCE_<UNKNOWN(" + enhancer + ")>";
        }
    }

    /**
     * Labels toNoiseMode results; anything outside 0 to 8, including the -1 that toNoiseMode
     * returns for bad input, falls through to the bare ES_NOISE_REDUCT_ON text.
     */
    private static final String noiseReductName(final int noiseReduct) {
        switch (noiseReduct) {
        case 0:
            return "ES_NOISE_REDUCT_OFF";

        case 1:
            return "ES_NOISE_REDUCT_ON1";

        case 2:
            return "ES_NOISE_REDUCT_ON2";

        case 3:
            return "ES_NOISE_REDUCT_ON3";

        case 4:
            return "ES_NOISE_REDUCT_ON4";

        case 5:
            return "ES_NOISE_REDUCT_ON5";

        case 6:
            return "ES_NOISE_REDUCT_ON6";

        case 7:
            return "ES_NOISE_REDUCT_ON7";

        case 8:
            return "ES_NOISE_REDUCT_ON8";

        default:
            break;
        }

        return "ES_NOISE_REDUCT_ON";
    }

    /**
     * Passes 0 to 8 through and turns any other rate into -1, which applyAudioSettings still sends
     * to engine.noiseReduct.
     */
    private static final int toNoiseMode(final int rate) {
        switch (rate) {
        case 0:
            return 0;

        case 1:
            return 1;

        case 2:
            return 2;

        case 3:
            return 3;

        case 4:
            return 4;

        case 5:
            return 5;

        case 6:
            return 6;

        case 7:
            return 7;

        case 8:
            return 8;

        default:
            break;
        }

        return -1;
    }

    /**
     * Labels the Bluetooth connection mode passed to setBluetoothConnection in applyAudioSettings.
     */
    private static final String bluetoothModeName(final int mode) {
        switch (mode) {
        case 0:
            return "DEFAULT";

        case 1:
            return "AT_API_CALL";

        case 2:
            return "AT_USE";

        default:
            return "UNKNOWN<" + mode + ">";
        }
    }

    /**
     * Labels the mode argument that Session.setCallMonitor passes to sessionCallMonitor.
     */
    private static final String callMonitorName(final int mode) {
        switch (mode) {
        case 0:
            return "ES_CALL_MONITOR_OFF";

        case 1:
            return "ES_CALL_MONITOR_ALARM";

        case 2:
            return "ES_CALL_MONITOR_EVENT";

        case 3:
            return "ES_CALL_MONITOR_ALARM_EVENT";

        default:
            return "ES_CALL_MONITOR_<UNKNOWN(" + mode + ")>";
        }
    }

    /**
     * Public label helper; the cases are listed out of numeric order but cover 0 to 7, and
     * anything else gets a numbered UNKNOWN label.
     */
    public static final String ipPrecedenceName(final int precedence) {
        switch (precedence) {
        case 0:
            return "ES_IP_PRECEDENCE_ROUTINE";

        case 5:
            return "ES_IP_PRECEDENCE_CRITICAL";

        case 3:
            return "ES_IP_PRECEDENCE_FLASH"; 

        case 4:
            return "ES_IP_PRECEDENCE_FLASH_OVERRIDE";

        case 2:
            return "ES_IP_PRECEDENCE_IMMEDIATE";

        case 6:
            return "ES_IP_PRECEDENCE_INTERNET";

        case 7:
            return "ES_IP_PRECEDENCE_NETWORK";

        case 1:
            return "ES_IP_PRECEDENCE_PRIORITY";

        default:
            break;
        }

        return "ES_IP_PRECEDENCE_<UNKNOWN(" + precedence + ")>";
    }

    /**
     * Returns every input unchanged, since each case and the fallthrough return precedence itself.
     */
    public static final int toIpPrecedence(final int precedence) {
        switch (precedence) {
        case 0:
            return 0;

        case 1:
            return 1;

        case 2:
            return 2;

        case 3:
            return 3; 

        case 4:
            return 4;

        case 5:
            return 5;

        case 6:
            return 6;

        case 7:
            return 7;

        default:
            break;
        }

        return precedence;
    }

    /**
     * Labels the module ids passed to setEchoReductModule, setNoiseReductModule and setAgcModule.
     */
    private static final String moduleName(final int moduleId) {
        switch (moduleId) {
        case 0:
            return "ENGINE_DEFAULT";

        case 1:
            return "ACME";

        case 2:
            return "BUNDLE";

        case 3:
            return "OS_DEFAULT";

        default:
            return "UNKNOWN<" + moduleId + ">";
        }
    }

    /**
     * Labels each of the three audio mode values passed to setAudioMode.
     */
    private static final String audioModeName(final int audioMode) {
        switch (audioMode) {
        case 0:
            return "DEFAULT";

        case 1:
            return "NORMAL";

        case 2:
            return "RINGTONE";

        case 3:
            return "IN_COMMUNICATION";

        default:
            return "UNKNOWN<" + audioMode + ">";
        }
    }

    /**
     * Labels the mode passed to setLocalPlaybackProcessing.
     */
    private static final String playbackModeName(final int playbackMode) {
        switch (playbackMode) {
        case 0:
            return "DEFAULT";

        case 1:
            return "STANDARD";

        case 2:
            return "USE_STREAM";

        default:
            return "UNKNOWN<" + playbackMode + ">";
        }
    }

    /**
     * Pushes audio setup to the engine in a fixed order, reading each value from the MediaParams
     * getter named in that step. Each step logs its result, and on a nonzero code it logs an error
     * and moves on. One failed setting never blocks the rest and nothing is thrown. Only
     * activateEngine calls this, after the engine is active and the EventChecker has been posted.
     */
    private void applyAudioSettings(final MediaEngine.MediaParams params) {
        int modeDevice = params.getDelay();
        int modeBluetooth = params.getMaxSize();
        int modeRingtone = params.getTtl();
        // getDelay, getMaxSize and getTtl supply the device, Bluetooth and ringtone modes, and
        // audioModeName labels each one separately.
        int ecode = EsEngineJni.setAudioMode(modeDevice, modeBluetooth, modeRingtone);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setAudioMode => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     modeDevice    = [" + audioModeName(modeDevice) + "]");
        Logger.d(TAG_ZALDAVAN, "     modeBluetooth = [" + audioModeName(modeBluetooth) + "]");
        Logger.d(TAG_ZALDAVAN, "     modeRingtone  = [" + audioModeName(modeRingtone) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setAudioMode. [" + errorName(ecode) + "]");
        }

        // getLevel, getOffset and getBitrate choose the echo, noise and AGC modules in this and
        // the next two blocks; each is labelled through moduleName.
        int moduleSpkEcho = params.getLevel();
        ecode = EsEngineJni.setEchoReductModule(moduleSpkEcho);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setEchoReductModule => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     module = [" + moduleName(moduleSpkEcho) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setEchoReductModule. [" + errorName(ecode) + "]");
        }

        int moduleNoise = params.getOffset();
        ecode = EsEngineJni.setNoiseReductModule(moduleNoise);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setNoiseReductModule => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     module = [" + moduleName(moduleNoise) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setNoiseReductModule. [" + errorName(ecode) + "]");
        }

        int moduleAgc = params.getBitrate();
        ecode = EsEngineJni.setAgcModule(moduleAgc);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setAgcModule => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     module = [" + moduleName(moduleAgc) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setAgcModule. [" + errorName(ecode) + "]");
        }

        // getSampleRate selects the Bluetooth mode here and getLocalPort the local playback mode
        // in the next block.
        int mode = params.getSampleRate();
        ecode = engine.setBluetoothConnection(mode);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setBluetoothConnection => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     mode = [" + bluetoothModeName(mode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setBluetoothConnection. [" + errorName(ecode) + "]");
        }

        int playbackMode = params.getLocalPort();
        ecode = engine.setLocalPlaybackProcessing(playbackMode);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setLocalPlaybackProcessing => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     mode = [" + playbackModeName(playbackMode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setLocalPlaybackProcessing. [" + errorName(ecode) + "]");
        }

        // 2 = ES_GAIN_MODE_FIX
        int gain = params.getJitterDepth();
        // Both gains use control mode 2 with adaptation time 0; the mic gain comes from
        // getJitterDepth and, below, the speaker gain from getCodecId.
        ecode = engine.controlMicGain(2, gain, 0);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.controlMicGain => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     controlMode = [ES_GAIN_MODE_FIX]");
        Logger.d(TAG_ZALDAVAN, "     gain = [" + gain + "]");
        Logger.d(TAG_ZALDAVAN, "     adpTime = [" + 0 + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call controlMicGain. [" + errorName(ecode) + "]");
        }

        gain = params.getCodecId();
        ecode = engine.controlSpkGain(2, gain, 0);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.controlSpkGain => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     controlMode = [ES_GAIN_MODE_FIX]");
        Logger.d(TAG_ZALDAVAN, "     gain = [" + gain + "]");
        Logger.d(TAG_ZALDAVAN, "     adpTime = [" + 0 + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call controlSpkGain. [" + errorName(ecode) + "]");
        }

        // Boolean flags become 1 or 0 for the native calls: isEchoCancel drives earEchoReduct and,
        // below, isAgcEnabled drives spkEchoReduct.
        int on = params.isEchoCancel() ? 1 : 0;
        ecode = engine.earEchoReduct(on);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.earEchoReduct => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     mode = [" + on + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call earEchoReduct. [" + errorName(ecode) + "]");
        }

        on = params.isAgcEnabled() ? 1 : 0;
        ecode = engine.spkEchoReduct(on);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.spkEchoReduct => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     mode = [" + on + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call spkEchoReduct. [" + errorName(ecode) + "]");
        }

        // getFrameCount passes through toAgcMode, so values outside 0 to 2 reach setMicAgc as -1,
        // while the log names the raw value through MediaEngine.AgcModeNames.
        int micAgcMode = toAgcMode(params.getFrameCount());
        int targetLevelDbfs = params.getFrameSize();
        ecode = engine.setMicAgc(micAgcMode, targetLevelDbfs);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setMicAgc => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     useAgc = [" + MediaEngine.AgcModeNames.agcModeName(params.getFrameCount()) + "]");
        Logger.d(TAG_ZALDAVAN, "     targetLevel = [" + params.getFrameSize() + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setMicAgc. [" + errorName(ecode) + "]");
        }

        // isVadEnabled, isPlcEnabled and isActive feed setForceCompression,
        // setForceDelayRecoveryControl and setDefaultForceCompression as 1 or 0.
        on = params.isVadEnabled() ? 1 : 0;
        ecode = engine.setForceCompression(on);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setForceCompression => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     mode = [" + on + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setForceCompression. [" + errorName(ecode) + "]");
        }

        on = params.isPlcEnabled() ? 1 : 0;
        ecode = engine.setForceDelayRecoveryControl(on);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setForceDelayRecoveryControl => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     mode = [" + on + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setForceDelayRecoveryControl. [" + errorName(ecode) + "]");
        }

        on = params.isActive() ? 1 : 0;
        ecode = engine.setDefaultForceCompression(on);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setDefaultForceCompression => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     mode = [" + on + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setDefaultForceCompression. [" + errorName(ecode) + "]");
        }

        // getVolume goes through toIpPrecedence, which keeps it as is, so any int reaches
        // setIpPrecedence.
        ecode = engine.setIpPrecedence(toIpPrecedence(params.getVolume()));
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setIpPrecedence => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     precedence = [" + ipPrecedenceName(toIpPrecedence(params.getVolume())) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setIpPrecedence. [" + errorName(ecode) + "]");
        }

        // Mic and speaker share one sample rate from getGain; the mic channel comes from
        // getTimeout and the speaker channel from getPriority.
        EsEngineJni.AudioParamInfo micAudioParam = engine.new AudioParamInfo();
        EsEngineJni.AudioParamInfo spkAudioParam = engine.new AudioParamInfo();

        micAudioParam.sampleRate = toSampleRate(params.getGain());
        spkAudioParam.sampleRate = toSampleRate(params.getGain());
        micAudioParam.ch = toChannel(params.getTimeout());
        spkAudioParam.ch = toChannel(params.getPriority());
        ecode = EsEngineJni.setAudioParam(micAudioParam, spkAudioParam);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setAudioParam => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     micAudioParam.sampleRate = [" + micAudioParam.sampleRate + "]");
        Logger.d(TAG_ZALDAVAN, "     spkAudioParam.sampleRate = [" + spkAudioParam.sampleRate + "]");
        Logger.d(TAG_ZALDAVAN, "     micAudioParam.ch = [" + channelName(micAudioParam.ch) + "]");
        Logger.d(TAG_ZALDAVAN, "     spkAudioParam.ch = [" + channelName(spkAudioParam.ch) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call setAudioParam. [" + errorName(ecode) + "]");
        }

        // Last step; getRate passes through toNoiseMode, so out-of-range values are sent as -1.
        int noiseReduct = toNoiseMode(params.getRate());
        ecode = engine.noiseReduct(noiseReduct);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.noiseReduct => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     noiseReduction = [" + noiseReductName(toNoiseMode(params.getRate())) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to call noiseReduction. [" + errorName(ecode) + "]");
        }
    }

    /**
     * Identity mapping; values from getGain reach AudioParamInfo.sampleRate unchanged.
     */
    private static final int toSampleRate(final int rate) {
        return rate;
    }

    /**
     * Changes the native log level after the static initializer's 0; it acts on EsEngineJni
     * statically, so it needs no instance.
     */
    public static void setLogLevel(final int level) {
        EsEngineJni.setLogLevel(level);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setLogLevel(" + level + ")");
    }

    /**
     * First call on a manager: saves the Context and Handler that later steps rely on, then
     * initializes the engine with a fresh ConfigPathInfo. Any nonzero code is thrown as
     * IOException, and ES_ALREADY_INITIALIZED (-2007) only adds an extra log line. The fields are
     * assigned before the native call, so they stay set even when it throws.
     */
    public void initialize(final Context context, final Handler handler) throws IOException {
        this.context = context;
        this.handler = handler;
        EsEngineJni.ConfigPathInfo info = engine.new ConfigPathInfo(); 
        int ecode = engine.initialize(info, context);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.initialize => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            String msg = "failed to initialize zaldaVan. [" + errorName(ecode) + "]";
            Logger.e(TAG_ZALDAVAN, msg);
            if (ecode == -2007) {
                Logger.e(TAG_ZALDAVAN, "ES_ALREADY_INITIALIZED exception throw.");
            }
            throw new IOException(msg);
        }
    }

    /**
     * Called from Session.stopSession with the report the engine filled in.
     */
    private void setSessionReport(final EsEngineJni.SessionReport report) {    	
    	sessionReport = report;
    }

    /**
     * Echoes the routing field, falling back to 1 for any value other than 1, 2 or 3.
     */
    public int getRouting() {
        Logger.d(TAG_ZALDAVAN, "getRouting: route=[" + routing + "]");
        switch (routing) {
        case 1:
            return 1;

        case 2:
            return 2;

        case 3:
            return 3;
        }

        return 1;
    }

    /**
     * Null until a session has been stopped; after that it holds the latest report, which the next
     * stopSession replaces.
     */
    public EsEngineJni.SessionReport getSessionReport() {
        return sessionReport;
    }

    /**
     * Synchronous switch between speaker (true) and earpiece (false). The routing field takes the
     * new value even when the native call fails, so getRouting then reports the requested route.
     */
    public void setRouting(final boolean enabled) {
        // 2 = ES_ROUTE_SPEAKER, 1 = ES_ROUTE_EARPIECE
        int newRouting = enabled ? 2 : 1;
        int ecode = engine.setRouting(newRouting);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setRouting => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     route = [" + routeName(newRouting) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to set routing. ecode=[" + errorName(ecode) + "]");
        }
        routing = newRouting;
    }

    /**
     * Accepts 1, 2 or 3 and sends 1 for any other value, so 7 asks for the earpiece. The routing
     * field is not touched here; it changes only when the engine later reports a route event
     * through RouteChangeHandler.
     */
    public void setAsyncRouting(final int newRouting) {
        int route = 1;
        switch (newRouting) {
        case 1:
            route = 1;
            break;
            
        case 2:
            route = 2;
            break;
            
        case 3:
            route = 3;
            break;
            
        default:
            break;
        }

        int ecode = engine.setRoutingAsync(route);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.setRoutingAsync => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     route = [" + routeName(route) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to set async routing. ecode=[" + errorName(ecode) + "]");
        }
    }

    /**
     * Each Bluetooth and vibrator control makes one native call, logs its code, and only logs an
     * error on failure.
     */
    public void startBluetooth() {
        int ecode = engine.startBluetooth();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.startBluetooth => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to start bluetooth. ecode=[" + errorName(ecode) + "]");
        }
    }

    public void stopBluetooth() {
        int ecode = engine.stopBluetooth();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.stopBluetooth => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to stop bluetooth. ecode=[" + errorName(ecode) + "]");
        }
    }

    public void startVibrator() {
        int ecode = engine.startVibrator();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.startVibrator => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to start local vibrator. ecode=[" + errorName(ecode) + "]");
        }
    }

    /**
     * Same as startVibrator but hands mode straight to the engine's overload.
     */
    public void startVibratorWithMode(final int mode) {
        int ecode = engine.startVibrator(mode);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.startVibrator => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     mode = [" + mode + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to start local vibrator. ecode=[" + errorName(ecode) + "]");
        }
    }

    public void stopVibrator() {
        int ecode = engine.stopVibrator();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.stopVibrator => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to stop local vibrator. ecode=[" + errorName(ecode) + "]");
        }
    }

    /**
     * Starts playback from a Uri with file type 0 and gain 0, passing repeat and vibrate as 1 or
     * 0. The result is false only for the four playback-start codes -4001 to -4004. Success and
     * every other nonzero code return true, the latter after logging an error.
     */
    public boolean startVibratorPlayback(final Uri uri, final boolean repeat, final boolean vibrate) {
        int ecode = engine.startVibratorPlayback(uri, 0, 0, repeat ? 1 : 0, vibrate ? 1 : 0);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.startVibratorPlayback => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     uri = [" + uri + "]");
        Logger.d(TAG_ZALDAVAN, "     fileType = [" + 0 + "]");
        Logger.d(TAG_ZALDAVAN, "     gain = [" + 0 + "]");
        Logger.d(TAG_ZALDAVAN, "     repeat = [" + repeat + "]");
        Logger.d(TAG_ZALDAVAN, "     vibration = [" + vibrate + "]");
        switch (ecode) {
        case 0:
            return true;

        case -4004:
        case -4003:
        case -4002:
        case -4001:
            Logger.e(TAG_ZALDAVAN, "failed to start local vibrator playback. ecode=[" + errorName(ecode) + "]");
            return false;

        default:
            Logger.e(TAG_ZALDAVAN, "failed to start local vibrator playback. ecode=[" + errorName(ecode) + "]");
            return true;
        }
    }

    public void stopVibratorPlayback() {
        int ecode = engine.stopVibratorPlayback();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.stopVibratorPlayback => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to stop local vibrator playback. ecode=[" + errorName(ecode) + "]");
        }
    }

    /**
     * Activates the engine with event polling (mode 2) and 16 kHz mic and speaker rates, per the
     * inline comments; isDtxEnabled supplies the Bluetooth flag. It needs initialize first, since
     * it posts to handler. A new EventChecker is created and first runs 200 ms later, then the
     * audio settings are applied.
     */
    public void activateEngine(final MediaEngine.MediaParams params) throws IOException {
        int eventMode = 2;       // ES_EVENT_POLLING
        int micSamplingRate = 3; // ES_SAMPLE_RATE_16K
        int spkSamplingRate = 3; // ES_SAMPLE_RATE_16K
        boolean useBluetooth = params.isDtxEnabled();
        int ecode = engine.activateEngine(eventMode, micSamplingRate, spkSamplingRate, useBluetooth);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.activateEngine => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     eventMode = [ES_EVENT_POLLING]");
        Logger.d(TAG_ZALDAVAN, "     micSamplingRate = [ES_SAMPLE_RATE_16K]");
        Logger.d(TAG_ZALDAVAN, "     spkSamplingRate = [ES_SAMPLE_RATE_16K]");
        Logger.d(TAG_ZALDAVAN, "     useBluetooth = [" + useBluetooth + "]");
        if (ecode != 0) {
            String msg = "failed to activate zaldaVan. [" + errorName(ecode) + "]"; 
            Logger.e(TAG_ZALDAVAN, msg);
            // ES_ALREADY_ACTIVATED (-2009) returns quietly instead of throwing, skipping the
            // EventChecker and the audio settings, so eventChecker keeps whatever value it had.
            if (ecode != -2009) {
                throw new IOException(msg);
            }
            else {
                Logger.e(TAG_ZALDAVAN, "don't throw.");
                return;
            }
        }

        Logger.d(TAG_ZALDAVAN, "start EventChecker");
        // A fresh checker starts with empty slots, so listeners registered with an earlier checker
        // do not carry over.
        eventChecker = new EventChecker();
        handler.postDelayed(eventChecker, 200);

        // Runs after the checker is posted; a failing setting here is only logged.
        applyAudioSettings(params);
    }

    /**
     * Removes the pending EventChecker post before the native call. Dropping the reference also
     * drops every listener registered with it.
     */
    public void inactivateEngine() {
        if (eventChecker != null) {
            Logger.d(TAG_ZALDAVAN, "stop EventChecker");
            handler.removeCallbacks(eventChecker);
            eventChecker = null;
        }

        int ecode = engine.inactivateEngine();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.inactivateEngine => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to inactivate zaldaVan. [" + errorName(ecode) + "]"); 
        }
    }

    /**
     * Unlike the other methods, the failure log prints the raw code rather than its name.
     */
    public void shutdownEngine() {
        int ecode = engine.shutdown();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.shutdown => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to shutdown zaldaVan. ecode=[" + ecode + "]"); 
        }
    }

    public Session createSession(
            final InetAddress localAddress, 
            final int port, 
            final boolean rtcp, 
            final MediaEngine.NetworkParams networkParams, 
    		final int enhance, 
    		final MediaEngine.WindowParams rfactorParams, 
            final int pcPingIntervalMs, 
            final MediaEngine.CodecInfo pingParams) throws IOException {
        EsEngineJni.SocketInfo localSocketInfo = engine.new SocketInfo();

        localSocketInfo.ipAddr = "0.0.0.0".getBytes();
        localSocketInfo.rtpPort = port;
        localSocketInfo.rtcpPort = rtcp ? (port + 1) : 0;

        int protocolId = 1; // ES_PROTO_IPV4
        int sessionId = engine.createSession(protocolId, localSocketInfo);                

        // A positive value is logged as the id itself; anything else goes through errorName.
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.createSession => [" + ((sessionId > 0) ? sessionId : errorName(sessionId)) + "]");
        Logger.d(TAG_ZALDAVAN, "     protocolId = [ES_PROTO_IPV4]");
        Logger.d(TAG_ZALDAVAN, "     localSocketInfo.ipAddr   = [" + new String(localSocketInfo.ipAddr) + "]");
        Logger.d(TAG_ZALDAVAN, "     localSocketInfo.rtpPort  = [" + localSocketInfo.rtpPort + "]");
        Logger.d(TAG_ZALDAVAN, "     localSocketInfo.rtcpPort = [" + localSocketInfo.rtcpPort + "]");
        if (sessionId <= 0) {
            throw new IOException("failed to create zaldaVan session");
        }
        else {
            Session session = new Session(sessionId, rtcp);
            if (networkParams != null) {
                session.setCallMonitor(networkParams);            	
            }
            if (rfactorParams != null) {
                session.setRFactorParams(rfactorParams);            	
            }
            session.setEnhancer(enhance);
            // pcPingIntervalMs becomes the Session's DTMF tone duration, replacing its default of
            // 100.
            session.setDuration(pcPingIntervalMs);
            session.setPingParams(pingParams);            
            return session;
        }
    }

    /**
     * Sends lead RTP outside any session from the given local address and port to the remote one,
     * with both RTCP ports set to 0. payloadSize and intervalName go to the engine in that order,
     * and the result is true only when the code is 0.
     */
    public boolean startRtpSend(
            final InetAddress localAddress, 
            final int localPort, 
            final InetAddress remoteAddress, 
            final int remotePort, 
            final int payloadSize, 
            final int intervalName) 
    {
        EsEngineJni.SocketInfo localSocketInfo = engine.new SocketInfo();
        // getHostAddress yields the textual address, which the engine receives as bytes; the
        // protocol is fixed at 1, per the inline comment.
        localSocketInfo.ipAddr = localAddress.getHostAddress().getBytes();
        localSocketInfo.rtpPort = localPort;
        localSocketInfo.rtcpPort = 0;

        EsEngineJni.SocketInfo remoteSocketInfo = engine.new SocketInfo();
        remoteSocketInfo.ipAddr = remoteAddress.getHostAddress().getBytes();
        remoteSocketInfo.rtpPort = remotePort;
        remoteSocketInfo.rtcpPort = 0;

        int protocolId = 1; // ES_PROTO_IPV4

        int ecode = engine.startRTPSend(protocolId, localSocketInfo, remoteSocketInfo, payloadSize, intervalName);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.startRTPSend => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     protocolId = [ES_PROTO_IPV4]");
        Logger.d(TAG_ZALDAVAN, "     localSocketInfo.ipAddr   = [" + new String(localSocketInfo.ipAddr) + "]");
        Logger.d(TAG_ZALDAVAN, "     localSocketInfo.rtpPort  = [" + localSocketInfo.rtpPort + "]");
        Logger.d(TAG_ZALDAVAN, "     remoteSocketInfo.ipAddr   = [" + new String(remoteSocketInfo.ipAddr) + "]");
        Logger.d(TAG_ZALDAVAN, "     remoteSocketInfo.rtpPort  = [" + remoteSocketInfo.rtpPort + "]");
        Logger.d(TAG_ZALDAVAN, "     payloadLength  = [" + payloadSize + "]");
        Logger.d(TAG_ZALDAVAN, "     payloadSize  = [" + intervalName + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to start sending lead RTP. ecode=[" + errorName(ecode) + "]");
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Counterpart to startRtpSend; a failure is only logged.
     */
    public void stopRtpSend() {
        int ecode = engine.stopRTPSend();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.stopRTPSend => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to stop sending lead RTP. ecode=[" + errorName(ecode) + "]");
        }
    }

    /**
     * Plays a local file by its absolute path bytes with file type 0 and gain 0, passing repeat
     * and mix as 1 or 0. No listener is attached; addPlaybackListener does the same start with
     * completion callbacks.
     */
    public void startLocalPlayback(final File file, final boolean repeat, final boolean mix) {
        String path = file.getAbsolutePath();
        int ecode = engine.startLocalPlayback(path.getBytes(), 0, 0, repeat ? 1 : 0, mix ? 1 : 0);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.startLocalPlayback => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     fileName = [" + path + "]");
        Logger.d(TAG_ZALDAVAN, "     fileType = [" + 0 + "]");
        Logger.d(TAG_ZALDAVAN, "     gain = [" + 0 + "]");
        Logger.d(TAG_ZALDAVAN, "     repeat = [" + repeat + "]");
        Logger.d(TAG_ZALDAVAN, "     mixing = [" + mix + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to start local playback. ecode=[" + errorName(ecode) + "]");
        }
    }

    /**
     * Identical to stopLocalPlayback: one native stop with the result logged.
     */
    public void stopLocalPlaybackAgain() {
        int ecode = engine.stopLocalPlayback();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.stopLocalPlayback => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to stop local playback. ecode=[" + errorName(ecode) + "]");
        }
    }

    public void stopLocalPlayback() {
        int ecode = engine.stopLocalPlayback();
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.stopLocalPlayback => [" + errorName(ecode) + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to stop local playback. ecode=[" + errorName(ecode) + "]");
        }
    }

    /**
     * Tells the engine the app moved to the foreground (1) or, below, the background (2); the
     * result is only logged at debug level.
     */
    public void sendForegroundMessage() {
        int ecode = engine.message(1); // ES_MESSAGE_FOREGROUND
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.message(ES_MESSAGE_FOREGROUND) => [" + errorName(ecode) + "]");
    }

    public void sendBackgroundMessage() {
        int ecode = engine.message(2); // ES_MESSAGE_BACKGROUND
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.message(ES_MESSAGE_BACKGROUND) => [" + errorName(ecode) + "]");
    }

    /**
     * Wraps the listener in a RouteChangeHandler and registers it for routeEventCodes; a null
     * listener does nothing. It needs the EventChecker from activateEngine. Each call adds a new
     * registration and overwrites routeChangeHandler, so repeated calls take up more of the
     * checker's five slots.
     */
    public void addRouteChangeListener(final MediaEngine.ConfigListener listener) {
        if (listener != null) {
            Logger.d(TAG_ZALDAVAN, "add route changed listener");
            routeChangeHandler = new RouteChangeHandler(listener);
            eventChecker.register(routeChangeHandler, routeEventCodes);
        }
    }

    /**
     * Starts local playback as startLocalPlayback does and, for one-shot playback, registers a
     * ListenerAdapter for playbackEventCodes so the listener hears the finish or error. With
     * repeat set, nothing is registered. The registration happens even if the native start failed,
     * and it needs the EventChecker from activateEngine.
     */
    public void addPlaybackListener(final File file, final boolean repeat, final boolean mix, final SessionListener listener) {
        String path = file.getAbsolutePath();
        int ecode = engine.startLocalPlayback(path.getBytes(), 0, 0, repeat ? 1 : 0, mix ? 1 : 0);
        Logger.d(TAG_ZALDAVAN, "EsEngineJni.startLocalPlayback => [" + errorName(ecode) + "]");
        Logger.d(TAG_ZALDAVAN, "     fileName = [" + path + "]");
        Logger.d(TAG_ZALDAVAN, "     fileType = [" + 0 + "]");
        Logger.d(TAG_ZALDAVAN, "     gain = [" + 0 + "]");
        Logger.d(TAG_ZALDAVAN, "     repeat = [" + repeat + "]");
        Logger.d(TAG_ZALDAVAN, "     mixing = [" + mix + "]");
        if (ecode != 0) {
            Logger.e(TAG_ZALDAVAN, "failed to start local playback. ecode=[" + errorName(ecode) + "]");
        }

        if (!repeat) {
            eventChecker.register(new ListenerAdapter(listener), playbackEventCodes);
        }
    }

    /**
     * Callback for one engine event; returning true removes the handler's registration after this
     * event.
     */
    private static interface EventHandler {
        boolean onEvent(EsEngineJni.EventInfo info);
    }

    /**
     * Pairs a handler with its event-code filter; a null filter matches every event.
     */
    private static class EventRegistration {
        final EventHandler listener;
        final int[] eventCodes;

        EventRegistration(final EventHandler listener, final int[] eventCodes) {
            this.listener = listener;
            this.eventCodes = eventCodes;
        }
    }

    /**
     * Mirrors route events into the routing field and forwards them to the ConfigListener;
     * Bluetooth connect and disconnect events only go to the listener. It always returns false, so
     * it stays registered for the checker's lifetime.
     */
    private class RouteChangeHandler implements EventHandler {
        private final MediaEngine.ConfigListener listener;

        RouteChangeHandler(final MediaEngine.ConfigListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onEvent(final EsEngineJni.EventInfo info) {
            switch (info.eventCode) {
            case 6145: // ES_EVT_ROUTE_CHANGED_EARPIECE
                routing = 1;
                listener.onRouteChanged(1);
                break;
            
            case 6146: // ES_EVT_ROUTE_CHANGED_SPEAKER
                routing = 2;
                listener.onRouteChanged(2);
                break;
            
            case 6147: // ES_EVT_ROUTE_CHANGED_BLUETOOTH
                routing = 3;
                listener.onRouteChanged(3);
                break;
            
            case 6401: // ES_EVT_BLUETOOTH_CONNECTED
                listener.onBluetoothConnected(true);
                break;
                
            case 6402: // ES_EVT_BLUETOOTH_DISCONNECTED
                listener.onBluetoothConnected(false);
                break;
            
            default:
                break;
            }
        
            return false;
        }
    }

    /**
     * Callbacks for a one-shot local playback started through addPlaybackListener.
     */
    public static interface SessionListener {
        void onPlayFinish();
        void onPlayError();
    }

    /**
     * One-shot adapter: PLAY_START_OK keeps it registered. PLAY_FINISH calls onPlayFinish and any
     * other playback code calls onPlayError, and both return true, so it unregisters after the
     * first outcome.
     */
    private class ListenerAdapter implements EventHandler {
        private final SessionListener listener;

        ListenerAdapter(final SessionListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onEvent(final EsEngineJni.EventInfo info) {
            switch (info.eventCode) {
            case 5137: // ES_EVT_PLAY_START_OK
                break;
            
            case 5154: // ES_EVT_PLAY_FINISH
                listener.onPlayFinish();
                return true;
            
            default:
                listener.onPlayError();
                return true;
            }
            
            return false;
        }
    }

    /**
     * Polls the engine's event queue on the Handler and passes each event to up to five registered
     * handlers. Each run drains events until getEvent returns 0, then reposts itself 200 ms later.
     * A negative return ends the run without reposting, so polling stops until activateEngine
     * posts a new checker. The registrations array is the lock shared by register and dispatch.
     */
    private class EventChecker implements Runnable {
        private static final int MAX_REGISTRATIONS = 5;
        /**
         * One EventInfo is reused for every getEvent call, so a handler must copy any value it
         * needs beyond onEvent.
         */
        private final EsEngineJni.EventInfo eventInfo = engine.new EventInfo();
        private final EventRegistration[] registrations = new EventRegistration[MAX_REGISTRATIONS];

        EventChecker() {
            clearRegistrations();
        }

        /**
         * A null filter matches everything; otherwise the codes are scanned in order.
         */
        private boolean isEventCodeRegistered(final int eventCode, final int[] eventCodes) {
            if (eventCodes == null) {
                return true;
            }
            else {
                for (int e : eventCodes) {
                    if (e == eventCode) {
                        return true;
                    }
                }

                return false;
            }
        }

        /**
         * Puts the registration in the first free slot; when all five are taken, findFreeSlot logs
         * a warning and the registration is dropped.
         */
        void register(final EventHandler listener, final int[] eventCodes) {
            synchronized (registrations) {
                int i = findFreeSlot();
                if (i >= 0) {
                    registrations[i] = new EventRegistration(listener, eventCodes);
                }
            }
        }

        /**
         * Called only from the constructor, before the checker is posted, so it runs without the
         * lock.
         */
        void clearRegistrations() {
            for (int i = 0, n = registrations.length; i < n; ++i) {
                registrations[i] = null;
            }
        }

        /**
         * Returns the lowest null index or -1; callers hold the registrations lock.
         */
        int findFreeSlot() {
            for (int i = 0, n = registrations.length; i < n; ++i) {
                if (registrations[i] == null) {
                    return i;
                }
            }

            Logger.w(TAG_ZALDAVAN, "EventChecker: too many event receivers");
            return -1;
        }

        @Override
        public void run() {
            int ecode;
            do {
                // A return below 0 is a failure, 0 ends the drain, and anything above 0 loops
                // again for the next event.
                ecode = engine.getEvent(eventInfo);
                if (ecode < 0) {
                    Logger.e(TAG_ZALDAVAN, "failed to get event");
                    break;
                }
                else if (eventInfo.eventCode != 0) {
                    Logger.v(TAG_ZALDAVAN, "EsEngineJni.getEvent: sessionId=[" + eventInfo.sessionId + "], event=[" + eventName(eventInfo.eventCode) + "]");
                    synchronized (registrations) {
                        // Every matching slot gets the event, in slot order; a slot freed by a
                        // true return or an exception can be reused by a later register.
                        for (int i = 0; i < MAX_REGISTRATIONS; ++i) {
                            EventRegistration reg = registrations[i];
                            if (reg != null && isEventCodeRegistered(eventInfo.eventCode, reg.eventCodes)) {
                                Logger.d(TAG_ZALDAVAN, "EsEngineJni.getEvent: sessionId=[" + eventInfo.sessionId + "], event=[" + eventName(eventInfo.eventCode) + "]");
                                try {
                                    if (reg.listener.onEvent(eventInfo)) {
                                        registrations[i] = null;
                                    }
                                }
                                catch (Exception e) {
                                    // A throwing handler is logged and unregistered so it cannot
                                    // fail on every later event; the remaining slots still get
                                    // this event.
                                    Logger.e(TAG_ZALDAVAN, "EsEngineJni.getEvent: got error onEvent", e);
                                    registrations[i] = null;
                                }
                            }
                        }
                    }
                }
            } while (ecode != 0);
            
            // keep polling only when the event queue has been drained
            if (ecode == 0) {
                // Only reached with ecode 0; after a getEvent failure the checker is not reposted.
                handler.postDelayed(this, 200);
            }
        }
    }

    /**
     * One native media session, created only by createSession with a positive id. The usual order
     * is setRtpSendMode as needed, startSession, stopSession, then deleteSession. startSession,
     * stopSession and setRtpSendMode share the instance lock.
     */
    public class Session {
        private final int sessionId;
        private final boolean rtcp;
        /**
         * True after a successful startSession until stopSession, which clears it even when the
         * native stop fails.
         */
        private boolean started = false;
        /**
         * Stored caller value, 1 by default; startSession maps it with toRtpSendMode.
         */
        private int rtpSendMode;
        /**
         * DTMF tone duration that sendDtmf passes to the engine; createSession overwrites it.
         */
        private int duration = 100;

        private Session(final int sessionId, final boolean rtcp) {
            this.sessionId = sessionId;
            this.rtcp = rtcp;
            this.rtpSendMode = 1;
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * Stores the mode first, so a later startSession uses it even if the native update fails.
         */
        public synchronized void setRtpSendMode(final int rtpMode) {
            rtpSendMode = rtpMode;

            int engineRtpMode = toRtpSendMode(rtpMode);
            int ecode = engine.sessionControlRTPSend(sessionId, rtpMode);
            Logger.d(TAG_ZALDAVAN, "EsEngineJni.sessionControlRTPSend => [" + errorName(ecode) + "]");
            Logger.d(TAG_ZALDAVAN, "     sessionId = [" + sessionId + "]");
            Logger.d(TAG_ZALDAVAN, "     rtpSendMode    = [" + rtpModeName(engineRtpMode) + "]");
            if (ecode != 0) {
                Logger.e(TAG_ZALDAVAN, "failed to update RTP send mode. ecode=[" + errorName(ecode) + "]");
            }
        }

        public int getRtpSendMode() {
            return rtpSendMode;
        }

        /**
         * Translates the digit with toDtmfCode and sends it with volume -10 and end count 3, using
         * the RFC 2833 call when LocalInfo.usesRfc2833Dtmf says so for engineType. endMediaPort is
         * passed straight through and logged as payloadType. A digit outside 0 to 15 is sent as
         * -1, and the result is true only on code 0.
         */
        public boolean sendDtmf(final int digit, final int endMediaPort) {
            int dt3Digit = toDtmfCode(digit);

            int ecode;
            if (LocalInfo.usesRfc2833Dtmf(engineType)) {
                ecode = engine.sessionSendOutbandDtmfRfc2833(sessionId, dt3Digit, duration, -10, endMediaPort, 3);
                Logger.d(TAG_ZALDAVAN, "EsEngineJni.sessionSendOutbandDtmfRfc2833 => [" + errorName(ecode) + "]");
            }
            else {
                ecode = engine.sessionSendOutbandDtmf(sessionId, dt3Digit, duration, -10, endMediaPort, 3);
                Logger.d(TAG_ZALDAVAN, "EsEngineJni.sessionSendOutbandDtmf => [" + errorName(ecode) + "]");
            }

            Logger.d(TAG_ZALDAVAN, "     sessionId = [" + sessionId + "]");
            Logger.d(TAG_ZALDAVAN, "     digit = [" + dtmfName(dt3Digit) + "]");
            Logger.d(TAG_ZALDAVAN, "     duration = [" + duration + "]");
            Logger.d(TAG_ZALDAVAN, "     volume = [" + -10 + "]");
            Logger.d(TAG_ZALDAVAN, "     payloadType = [" + endMediaPort + "]");
            Logger.d(TAG_ZALDAVAN, "     endCount = [" + 3 + "]");
            if (ecode != 0) {
                Logger.e(TAG_ZALDAVAN, "failed to send DTMF tone. ecode=[" + errorName(ecode) + "]");
                return false;
            }
            else {
                return true;
            }
        }

        public void setDuration(final int duration) {
            this.duration = duration;
        }

        /**
         * Builds the send and receive SRTP settings, each from its own suite id, with auth key
         * length 20 and security services 3 for both. A suite mismatch between the two directions
         * is only logged. Traced: suite 4 gives cipher 1, key length 46, auth 3 and tag length 4;
         * suite 0 gives 0, 30, 0 and 0. A nonzero engine result throws IOException.
         */
        public void setSrtpOption(final MediaEngine.MediaConfig config) throws IOException {
            if (config.getSender().getPayloadType() != config.getReceiver().getPayloadType()) {
                Logger.e(TAG_ZALDAVAN, "unmatched crypto suite. send=[" + CryptoAttribute.CryptoSuite.toName(config.getSender().getPayloadType()) + "], recv=[" + CryptoAttribute.CryptoSuite.toName(config.getReceiver().getPayloadType()) + "]");
            }

            EsEngineJni.SrtpInfo sendInfo = engine.new SrtpInfo();
            sendInfo.cipherType = cipherType(config.getSender().getPayloadType());
            sendInfo.cipherKeyLen = cipherKeyLength(config.getSender().getPayloadType());
            sendInfo.authType = authType(config.getSender().getPayloadType());
            sendInfo.authKeyLen = 20;
            sendInfo.authTagLen = authTagLength(config.getSender().getPayloadType());
            sendInfo.secServices = 3;
            sendInfo.key = config.getSender().getPayload();

            EsEngineJni.SrtpInfo recvInfo = engine.new SrtpInfo();
            recvInfo.cipherType = cipherType(config.getReceiver().getPayloadType());
            recvInfo.cipherKeyLen = cipherKeyLength(config.getReceiver().getPayloadType());
            recvInfo.authType = authType(config.getReceiver().getPayloadType());
            recvInfo.authKeyLen = 20;
            recvInfo.authTagLen = authTagLength(config.getReceiver().getPayloadType());
            recvInfo.secServices = 3;
            recvInfo.key = config.getReceiver().getPayload();
           
            int ecode = engine.sessionSetSrtpOption(sessionId, sendInfo, recvInfo);
            Logger.d(TAG_ZALDAVAN, "EsEngineJni.sessionSetSrtpOption => [" + errorName(ecode) + "]");
            Logger.d(TAG_ZALDAVAN, "     sessionId = [" + sessionId + "]");
            // Key bytes are masked in the log.
            Logger.d(TAG_ZALDAVAN, "     sendInfo.key = [***]");
            Logger.d(TAG_ZALDAVAN, "     recvInfo.key = [***]");
            if (ecode != 0) {
                String msg = "failed to set SRTP option. ecode=[" + errorName(ecode) + "]";
                Logger.e(TAG_ZALDAVAN, msg);
                throw new IOException(msg);
            }
        }

        /**
         * Suites 1, 3, 4 and 5 map to 1 and suite 0 to 0; anything else, suite 2 included, logs an
         * error and gives -1.
         */
        private int cipherType(final int suite) {
            switch (suite) {
            case 1:
            case 3:
            case 4:
            case 5:
                return 1;

            case 0:
                return 0;

            default:
                Logger.e(TAG_ZALDAVAN, "unsupported cipher type. suite=[" + CryptoAttribute.CryptoSuite.toName(suite) + "]");
                return -1;
            }
        }

        /**
         * Only suites 4 and 5 use 46; every other suite, unknown ones included, gets 30 without
         * any error log.
         */
        private int cipherKeyLength(final int suite) {
            switch (suite) {
            case 4:
            case 5:
                return 46;

            default:
                break;
            }

            return 30;
        }

        /**
         * Suites 1 to 5 map to 3 and suite 0 to 0; any other value logs an error and gives -1.
         */
        private int authType(final int suite) {
            switch (suite) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 3;

            case 0:
                return 0;

            default:
                Logger.e(TAG_ZALDAVAN, "unsupported auth type. suite=[" + CryptoAttribute.CryptoSuite.toName(suite) + "]");
                return -1;
            }
        }

        /**
         * Suites 1 and 4 give 4, suites 2, 3 and 5 give 10, and suite 0 gives 0; any other value
         * logs an error and gives -1.
         */
        private int authTagLength(final int suite) {
            switch (suite) {
            case 1:
            case 4:
                return 4;

            case 2:
            case 3:
            case 5:
                return 10;

            case 0:
                return 0;

            default:
                Logger.e(TAG_ZALDAVAN, "unsupported auth tag len. suite=[" + CryptoAttribute.CryptoSuite.toName(suite) + "]");
                return -1;
            }
        }

        /**
         * Copies the NetworkParams values into CallMonitorInfo, and getAlpha becomes the monitor
         * mode. getBeta and getGamma set the attention and caution thresholds and getDelta the
         * error count length. getEpsilon and getZeta set the good and loss coefficients and getEta
         * the hangover. A nonzero result throws IOException, which makes createSession throw.
         */
        private void setCallMonitor(final MediaEngine.NetworkParams networkParams) throws IOException {
            EsEngineJni.CallMonitorInfo monitorInfo = engine.new CallMonitorInfo();
            monitorInfo.attentionThreshold = networkParams.getBeta();
            monitorInfo.cautionThreshold = networkParams.getGamma();
            monitorInfo.errorCountLength = networkParams.getDelta();
            monitorInfo.goodSequenceCoefficient = networkParams.getEpsilon();
            monitorInfo.lossSequenceCoefficient = networkParams.getZeta();
            monitorInfo.reportHangover = networkParams.getEta();
            int ecode = engine.sessionCallMonitor(sessionId, networkParams.getAlpha(), monitorInfo);
            Logger.d(TAG_ZALDAVAN, "EsEngineJni.sessionCallMonitor => [" + errorName(ecode) + "]");
            Logger.d(TAG_ZALDAVAN, "     sessionId = [" + sessionId + "]");
            Logger.d(TAG_ZALDAVAN, "     mode = [" + callMonitorName(networkParams.getAlpha()) + "]");
            Logger.d(TAG_ZALDAVAN, "     monitorInfo.attentionThreshold = [" + monitorInfo.attentionThreshold + "]");
            Logger.d(TAG_ZALDAVAN, "     monitorInfo.cautionThreshold = [" + monitorInfo.cautionThreshold + "]");
            Logger.d(TAG_ZALDAVAN, "     monitorInfo.errorCountLength = [" + monitorInfo.errorCountLength + "]");
            Logger.d(TAG_ZALDAVAN, "     monitorInfo.goodSequenceCoefficient = [" + monitorInfo.goodSequenceCoefficient + "]");
            Logger.d(TAG_ZALDAVAN, "     monitorInfo.lossSequenceCoefficient = [" + monitorInfo.lossSequenceCoefficient + "]");
            Logger.d(TAG_ZALDAVAN, "     monitorInfo.reportHangover = [" + monitorInfo.reportHangover + "]");
            if (ecode != 0) {
                String msg = "failed to set call monitor parameters. ecode=[" + errorName(ecode) + "]";
                Logger.e(TAG_ZALDAVAN, msg);
                throw new IOException(msg);
            }
        }

        /**
         * Sets the ping socket only when both the local address (getLabel) and the remote address
         * (getTag) are non-null. Local ports come from getWeight and getLimit, remote ports from
         * getCode and getPriority. A failure is only logged.
         */
        private void setPingParams(final MediaEngine.CodecInfo pingParams) { 
            Logger.d(TAG_ZALDAVAN, "setPingParams");
            Logger.d(TAG_ZALDAVAN, "     remoteAddress = [" + pingParams.getTag() + "]");
            Logger.d(TAG_ZALDAVAN, "     remoteRtpPort = [" + pingParams.getCode() + "]");
            Logger.d(TAG_ZALDAVAN, "     remoteRtcpPort = [" + pingParams.getPriority() + "]");
            Logger.d(TAG_ZALDAVAN, "     localAddress = [" + pingParams.getLabel() + "]");
            Logger.d(TAG_ZALDAVAN, "     localRtpPort = [" + pingParams.getWeight() + "]");
            Logger.d(TAG_ZALDAVAN, "     localRtcpPort = [" + pingParams.getLimit() + "]");

            EsEngineJni.SocketInfo localSocketInfo = engine.new SocketInfo();
            localSocketInfo.ipAddr = pingParams.getLabel() == null ? null : pingParams.getLabel().getBytes();
            localSocketInfo.rtpPort = pingParams.getWeight();
            localSocketInfo.rtcpPort = pingParams.getLimit();

            EsEngineJni.SocketInfo remoteSocketInfo = engine.new SocketInfo();
            remoteSocketInfo.ipAddr = pingParams.getTag() == null ? null : pingParams.getTag().getBytes();
            remoteSocketInfo.rtpPort = pingParams.getCode();
            remoteSocketInfo.rtcpPort = pingParams.getPriority();

            if (localSocketInfo.ipAddr != null && remoteSocketInfo.ipAddr != null) {
                int protocolId = 1; // ES_PROTO_IPV4
                int ecode = EsEngineJni.sessionSetPingSocket(sessionId, protocolId, localSocketInfo, remoteSocketInfo);
                if (ecode != 0) {
                    Logger.e(TAG_ZALDAVAN, "failed to set ping parameters. ecode=[" + errorName(ecode) + "]");
                }
            }
        }

        private void setRFactorParams(final MediaEngine.WindowParams rfactorParams) {
            Logger.d(TAG_ZALDAVAN, "setRFactorParams");
            Logger.d(TAG_ZALDAVAN, "     mode = [" + rfactorParams.getWidth() + "]");
            Logger.d(TAG_ZALDAVAN, "     assumedEchoLevel = [" + rfactorParams.getHeight() + "]");
            Logger.d(TAG_ZALDAVAN, "     assumedNetDelay = [" + rfactorParams.getDepth() + "]");
            Logger.d(TAG_ZALDAVAN, "     calcPeriod = [" + rfactorParams.getLayer() + "]");
        }

        /**
         * The engine result is logged at debug level but not checked.
         */
        private void setEnhancer(final int enhancer) {
            int ecode = engine.sessionSetEnhancer(sessionId, enhancer);
            Logger.d(TAG_ZALDAVAN, "EsEngineJni.sessionSetEnhancer => [" + errorName(ecode) + "]");
            Logger.d(TAG_ZALDAVAN, "     sessionId = [" + sessionId + "]");
            Logger.d(TAG_ZALDAVAN, "     mode = [" + enhancerName(enhancer) + "]");
        }

        /**
         * Starts the call in this order: SRTP setup when config.isActive(), the remote socket from
         * the config, codec settings chosen by config.getEncoding(), then jitter settings. RTCP
         * goes to remote port + 1 when this session has RTCP. A trace named sessionStartTrace
         * covers the setup; it is stopped before the codec and sessionStart throws and after
         * success.
         */
        public synchronized void startSession(final MediaEngine.MediaConfig config) throws IOException {
            Trace trace = PerformanceMonitor.startTrace("sessionStartTrace");
            if (config.isActive()) {
                setSrtpOption(config);
            }

            EsEngineJni.SocketInfo remoteSocketInfo = engine.new SocketInfo();
            remoteSocketInfo.ipAddr = config.getRemoteAddress().getHostAddress().getBytes();
            remoteSocketInfo.rtpPort = config.getRemotePort();

            // Receive mode is fixed at 1. The send mode comes from the stored rtpSendMode, so a
            // setRtpSendMode call before start takes effect here, and an invalid stored mode
            // becomes -1.
            int rtpSendMode = toRtpSendMode(this.rtpSendMode);
            int rtpReceiveMode = 1; // ES_RTP_MODE_NORMAL

            if (rtcp) {
                remoteSocketInfo.rtcpPort = config.getRemotePort() + 1;
            }
            else {
                remoteSocketInfo.rtcpPort = 0;
            }

            EsEngineJni.CodecInfo codecInfo = engine.new CodecInfo();
            codecInfo.option = null;
            int option = -1;
            // The G.711, G.722, G.729 and GSM-FR branches use the static payload types of the RTP
            // audio/video profile. AMR-NB and SILK take a dynamic type from config.getPayloadType().
            // Encoding 7, and any value not listed, throws.
            switch (config.getEncoding()) {
            case 0: // AMR-NB
                {
                    // The codec id is clamped to 0 to 7 and serves as both the encode bitrate and
                    // the CMR; codec id 9 becomes 7 and logs as ES_BITRATE_12_2. option keeps the
                    // value for the log further down.
                    int frameLimit = toFrameLimit(config.getCodecId());
                    codecInfo.id = 5;
                    codecInfo.payloadType = config.getPayloadType();
                    EsEngineJni.AmrNbOption opt = engine.new AmrNbOption();
                    opt.dtxMode = 0;
                    opt.encBitrate = frameLimit;
                    opt.cmr = frameLimit;
                    opt.format = 0;
                    opt.mode = 1;
                    opt.channel = 0;
                    opt.interleaving = 0;
                    opt.crc = 0;
                    opt.robustSorting = 0;
                    codecInfo.option = opt;
                    option = frameLimit;
                }
                break;

            case 1: // G.711 A-law
                codecInfo.id = 2;
                codecInfo.payloadType = 8;
                break;
            
            case 2: // G.711 u-law
                codecInfo.id = 1;
                codecInfo.payloadType = 0;
                break;
            
            case 3: // G.722
                codecInfo.id = 4;
                codecInfo.payloadType = 9;
                break;
            
            case 4: // G.729
                codecInfo.id = 3;
                codecInfo.payloadType = 18;
                break;
            
            case 5: // GSM-FR
                codecInfo.id = 6;
                codecInfo.payloadType = 3;
                EsEngineJni.GsmFrOption gsmOption = engine.new GsmFrOption();
                gsmOption.payloadFormat = 0;
                // A positive codec id turns on test mode with that id as the delay length; 0 or a
                // negative id turns test mode off and sets no delayLength here.
                if (config.getCodecId() > 0) {
                    gsmOption.testMode = 1;
                    gsmOption.delayLength = config.getCodecId();
                }
                else {
                    gsmOption.testMode = 0;
                }
                codecInfo.option = gsmOption;
                break;
            
            case 6: // SILK narrowband
                {
                    // SILK settings come from the RetryPolicy: getTimeout is the bit rate,
                    // getRetries the loss percentage, isActive the DTX flag and isEnabled the
                    // in-band FEC flag; getInterval is only logged.
                    MediaEngine.RetryPolicy retryPolicy = config.getListener();
                    if (Logger.isDebugEnabled()) {
                        Logger.v(TAG_ZALDAVAN, "SILK narrowband"
                            + ",maxAverageBitRate=[" + retryPolicy.getTimeout() + "]"
                            + ",useInbandFec=[" + retryPolicy.isEnabled() + "]"
                            + ",useDtx=[" + retryPolicy.isActive() + "]"
                            + ",packetLossRate=[" + retryPolicy.getRetries() + "]"
                            + ",complexity=[" + retryPolicy.getInterval() + "]");
                    }
                    codecInfo.id = 9;
                    codecInfo.payloadType = config.getPayloadType();
                    EsEngineJni.SilkNbOption opt = engine.new SilkNbOption();
                    opt.bitRate = retryPolicy.getTimeout();
                    opt.packetlossperc = retryPolicy.getRetries();
                    opt.usedtx = retryPolicy.isActive() ? 1 : 0;
                    opt.useinbandFEC = retryPolicy.isEnabled() ? 1 : 0;
                    codecInfo.option = opt;
                }
                break;
            
            // Same field mapping as SILK narrowband, but with id 10 and a SilkWbOption.
            case 8: // SILK wideband
                {
                    MediaEngine.RetryPolicy retryPolicy = config.getListener();
                    if (Logger.isDebugEnabled()) {
                        Logger.v(TAG_ZALDAVAN, "SILK wideband"
                            + ",maxAverageBitRate=[" + retryPolicy.getTimeout() + "]"
                            + ",useInbandFec=[" + retryPolicy.isEnabled() + "]"
                            + ",useDtx=[" + retryPolicy.isActive() + "]"
                            + ",packetLossRate=[" + retryPolicy.getRetries() + "]"
                            + ",complexity=[" + retryPolicy.getInterval() + "]");
                    }
                    codecInfo.id = 10;
                    codecInfo.payloadType = config.getPayloadType();
                    EsEngineJni.SilkWbOption opt = engine.new SilkWbOption();
                    opt.bitRate = retryPolicy.getTimeout();
                    opt.packetlossperc = retryPolicy.getRetries();
                    opt.usedtx = retryPolicy.isActive() ? 1 : 0;
                    opt.useinbandFEC = retryPolicy.isEnabled() ? 1 : 0;
                    codecInfo.option = opt;
                }
                
                break;

            // Encoding 7 and any unlisted value end here; the trace is stopped before throwing so
            // it does not stay open.
            default:
                {
                    String msg = "Illegal codec type. codec=["+ config.getEncoding() + "]";
                    Logger.w(TAG_ZALDAVAN, msg);
                    trace.stop();
                    throw new IOException(msg);
                }
            }

            // getTimeout, getJitterDepth and getTtl supply the buffer size and the delay recovery
            // start and stop.
            EsEngineJni.JitterInfo jitterInfo = engine.new JitterInfo();
            jitterInfo.bufferSize = config.getTimeout();
            jitterInfo.delayRecoveryStart = config.getJitterDepth();
            jitterInfo.delayRecoveryStop = config.getTtl();

            // config.getPtime() goes in as the payload size, as the log below shows.
            int ecode = engine.sessionStart(sessionId, remoteSocketInfo, rtpSendMode, rtpReceiveMode, codecInfo, config.getPtime(), jitterInfo);
            Logger.d(TAG_ZALDAVAN, "EsEngineJni.sessionStart => [" + errorName(ecode) + "]");
            Logger.d(TAG_ZALDAVAN, "     sessionId = [" + sessionId + "]");
            Logger.d(TAG_ZALDAVAN, "     remoteSocketInfo.ipAddr   = [" + new String(remoteSocketInfo.ipAddr) + "]");
            Logger.d(TAG_ZALDAVAN, "     remoteSocketInfo.rtpPort  = [" + remoteSocketInfo.rtpPort + "]");
            Logger.d(TAG_ZALDAVAN, "     remoteSocketInfo.rtcpPort = [" + remoteSocketInfo.rtcpPort + "]");
            Logger.d(TAG_ZALDAVAN, "     rtpSendMode    = [" + rtpModeName(rtpSendMode) + "]");
            Logger.d(TAG_ZALDAVAN, "     rtpReceiveMode = [" + rtpModeName(rtpReceiveMode) + "]");
            Logger.d(TAG_ZALDAVAN, "     codecInfo.id = [" + codecName(codecInfo.id) + "]");
            Logger.d(TAG_ZALDAVAN, "     codecInfo.payloadType = [" + codecInfo.payloadType + "]");
            // The option log depends on the codec. AMR-NB shows the clamped frame limit and GSM-FR
            // casts the option to print its fields. Other codecs print the option object, which is
            // null for the G.711, G.722 and G.729 cases.
            switch (codecInfo.id) {
            case 5: // ES_CODEC_AMRNB
                Logger.d(TAG_ZALDAVAN, "     codecInfo.option.encBitrate = [" + bitrateName(option) + "]");
                Logger.d(TAG_ZALDAVAN, "     codecInfo.option.cmr = [" + bitrateName(option) + "]");
                break;
            
            case 6: // ES_CODEC_GSMFR
                Logger.d(TAG_ZALDAVAN, "     codecInfo.gsmOption.payloadFormat = [" + ((EsEngineJni.GsmFrOption)codecInfo.option).payloadFormat + "]");
                Logger.d(TAG_ZALDAVAN, "     codecInfo.gsmOption.testMode      = [" + ((EsEngineJni.GsmFrOption)codecInfo.option).testMode + "]");
                Logger.d(TAG_ZALDAVAN, "     codecInfo.gsmOption.delayLength   = [" + ((EsEngineJni.GsmFrOption)codecInfo.option).delayLength + "]");
                break;
            
            default:
                Logger.d(TAG_ZALDAVAN, "     codecInfo.option = [" + codecInfo.option + "]");
                break;
            }
            Logger.d(TAG_ZALDAVAN, "     payloadSize = [" + config.getPtime() + "]");
            Logger.d(TAG_ZALDAVAN, "     jitterInfo.bufferSize         = [" + jitterInfo.bufferSize + "]");
            Logger.d(TAG_ZALDAVAN, "     jitterInfo.delayRecoveryStart = [" + jitterInfo.delayRecoveryStart + "]");
            Logger.d(TAG_ZALDAVAN, "     jitterInfo.delayRecoveryStop  = [" + jitterInfo.delayRecoveryStop + "]");
            if (ecode != 0) {
                String msg = "failed to start zaldaVan session. ecode=[" + errorName(ecode) + "]";
                Logger.e(TAG_ZALDAVAN, msg);
                // For ES_SYSTEM_ERROR (-11), a long toast with a system error string is posted to
                // the Handler, so it shows on that Handler's thread; the IOException is thrown
                // either way.
                if (ecode == -11 && handler != null) {
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            String msg = context.getString(ImsTypeHolder.StringIds.systemErrorMessageId());
                            Logger.e(TAG_ZALDAVAN, "failed to start session with ES_SYSTEM_ERROR. msg=[" + msg + "]");
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                trace.stop();
                throw new IOException(msg);
            }
            else {
                // Success marks the session started and begins the shared call trace if none is
                // running.
                started = true;
                startCallTrace();
                trace.stop();
            }
        }

        /**
         * Stops the session and keeps the engine's report on the manager, even when the stop
         * fails. started is cleared and the shared call trace is stopped whatever the result, so
         * stopping any one session ends the trace for all.
         */
        public synchronized void stopSession() {
        	EsEngineJni.SessionReport sessionReport = engine.new SessionReport();
            int ecode = engine.sessionStop(sessionId, sessionReport);
            setSessionReport(sessionReport);
            Logger.d(TAG_ZALDAVAN, "EsEngineJni.sessionStop => [" + errorName(ecode) + "]");
            Logger.d(TAG_ZALDAVAN, "     sessionId = [" + sessionId + "]");
            Logger.d(TAG_ZALDAVAN, "     report.delayRecoveryCnt = [" + sessionReport.jitter.delayRecoveryCnt + "]");
            Logger.d(TAG_ZALDAVAN, "     report.maxBufferedCnt   = [" + sessionReport.jitter.maxBufferedCnt + "]");
            Logger.d(TAG_ZALDAVAN, "     report.overflowCnt      = [" + sessionReport.jitter.overflowCnt + "]");
            Logger.d(TAG_ZALDAVAN, "     report.underflowCnt     = [" + sessionReport.jitter.underflowCnt + "]");
            if (ecode != 0) {
                Logger.e(TAG_ZALDAVAN, "failed to stop zaldaVan session. ecode=[" + errorName(ecode) + "]");
            }

            started = false;

            stopCallTrace();
        }

        /**
         * Frees the native session for this id; a failure is only logged.
         */
        protected void deleteSession() {
            int ecode = engine.deleteSession(sessionId);
            Logger.d(TAG_ZALDAVAN, "EsEngineJni.deleteSession => [" + errorName(ecode) + "]");
            Logger.d(TAG_ZALDAVAN, "     sessionId = [" + sessionId + "]");
            if (ecode != 0) {
                Logger.e(TAG_ZALDAVAN, "failed to delete zaldaVan session. ecode=[" + errorName(ecode) + "]");
            }
        }
    }

    /**
     * Starts a trace only when none is open, so overlapping sessions share one; later calls do
     * nothing until stopCallTrace.
     */
    private void startCallTrace() {
    	if (callTrace == null) {
    		callTrace = PerformanceMonitor.getInstance().newTrace("callSession_trace");
    		callTrace.start();
    		Logger.d(TAG_ZALDAVAN, "startTraceOfCallSession");
    	}
    }

    /**
     * Stops and clears the trace so the next successful startSession begins a new one; does
     * nothing when none is running.
     */
    private void stopCallTrace() {
    	if (callTrace != null) {
    		callTrace.stop();
    		callTrace = null;
    	    Logger.d(TAG_ZALDAVAN, "stopTraceOfCallSession");
    	}
    }
}
