/*
 * Java side of a native voice-media engine: it loads the native library and declares native entry
 * points for the engine lifecycle, RTP sessions, SRTP, codecs, DTMF, local playback, vibration,
 * gain and echo/noise processing, routing, Bluetooth and network monitoring, each returning an int
 * status. Nested data-holder classes carry the structured arguments of those calls. Listener and
 * receiver classes turn Android events into native calls: call state, MediaPlayer completion and
 * error, headset plug, Bluetooth SCO and ACL changes, audio routing and audio focus. Each listener
 * keeps an opaque long given at construction and passes it back unchanged to its native callback.
 * CommunicationDeviceManager wraps the AudioManager communication-device calls and exists only on
 * newer API levels.
 */
package com.velnofen.zaldavan;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Most nested classes here are inner (non-static) classes, so code outside the class needs an
 * instance to create them, as in engine.new SocketInfo(). NwMonitoringInfo, NwMonitoringResult and
 * the listener classes declared static need no instance.
 */
public class EsEngineJni {

	private final String ES_JNI_VERSION = "6.290";
	private final String ES_TARGET_ENGINE = "1.01.0026.0283";
	private final String TAG = "EsEngineJni";

	static {
		// Loading the library in the static initializer puts it in place before any native method
		// of this class, static or not, can run. If the library is missing, class initialization
		// throws UnsatisfiedLinkError, and every later use of the class fails.
		System.loadLibrary("esclient");
	}

	/**
	 * The upper 16 bits of these message codes differ by group: 0x0001 for headset, 0x0003 for
	 * ACL, 0x0004 for SCO and 0x0005 for telecom. The low bits tell the two sides of an event
	 * apart. In this file, the ACL and SCO codes go only to messageBluetooth and the headset codes
	 * only to message. The public codes are left for callers of message.
	 */
	private final static int ES_MESSAGE_ACL_CONNECTED = 0x00030001;
	private final static int ES_MESSAGE_ACL_DISCONNECTED = 0x00030002;
	public final static int ES_MESSAGE_FOREGROUND = 0x00000001;
	public final static int ES_MESSAGE_BACKGROUND = 0x00000002;

	private final static int ES_MESSAGE_SCO_CONNECTED = 0x00040001;
	private final static int ES_MESSAGE_SCO_DISCONNECTED = 0x00040002;
	private final static int ES_MESSAGE_SCO_ERROR = 0x00040009;

	public final static int ES_BLUETOOTH_CONNECT_DEFAULT = 0;
	public final static int ES_BLUETOOTH_CONNECT_AT_API_CALL = 1;
	public final static int ES_BLUETOOTH_CONNECT_AT_USE = 2;



	/**
	 * Paths are byte arrays rather than Strings, so the caller must choose the encoding and any
	 * terminator before passing this to initialize.
	 */
	public class ConfigPathInfo {
		public byte[] moduleDirPath;
		public byte[] configFilePath;
		public byte[] logDirPath;
	}

	public class SocketInfo {
		public byte[] ipAddr;
		public int rtpPort;
		public int rtcpPort;
	}

	public class SrtpInfo {
		/**
		 * The services values run from 0 to 3, where ES_SRTP_ENC_AUTH (3) is ENC_ONLY (1) and
		 * AUTH_ONLY (2) taken together. ES_CIPHER_AES_ICM and ES_CIPHER_AES_128_ICM share the
		 * value 1, so the two names give the same code. The NULL cipher and NULL auth values are
		 * both 0.
		 */
		public static final int ES_SRTP_NO_SERVICES = 0;
		public static final int ES_SRTP_ENC_ONLY = 1;
		public static final int ES_SRTP_AUTH_ONLY = 2;
		public static final int ES_SRTP_ENC_AUTH = 3;
		public static final int ES_CIPHER_NULL = 0;
		public static final int ES_AUTH_NULL = 0;
		public static final int ES_CIPHER_AES_ICM = 1;
		public static final int ES_CIPHER_AES_128_ICM = 1;
		public static final int ES_AUTH_HMAC_SHA1 = 3;

		public int secServices;
		public int cipherType;
		public int cipherKeyLen;
		public int authType;
		public int authKeyLen;
		public int authTagLen;
		public byte[] key;
	}

	public class CodecInfo {
		/**
		 * Codec ids and payload types are separate number spaces. For example, G.711 A-law is
		 * codec id 2 but payload type 8, and G.729 is id 3 but payload type 18, so id and
		 * payloadType must not be swapped. AMR-NB and the two SILK codecs have ids here but no
		 * payload-type constant.
		 */
		public static final int ES_CODEC_G711U = 1;
		public static final int ES_CODEC_G711A = 2;
		public static final int ES_CODEC_G729 = 3;
		public static final int ES_CODEC_G722 = 4;
		public static final int ES_CODEC_AMRNB = 5;
		public static final int ES_CODEC_GSMFR = 6;
		public static final int ES_CODEC_SILK_NB = 9;
		public static final int ES_CODEC_SILK_WB = 10;

		public static final int ES_PAYLOADTYPE_G711U = 0;
		public static final int ES_PAYLOADTYPE_GSMFR = 3;
		public static final int ES_PAYLOADTYPE_G711A = 8;
		public static final int ES_PAYLOADTYPE_G722 = 9;
		public static final int ES_PAYLOADTYPE_G729 = 18;

		public int id;
		public int payloadType;
		/**
		 * The option subclass should match the codec: each subclass tags itself with a type number
		 * equal to the codec id it belongs to. AmrNbOption uses 5, GsmFrOption 6, SilkNbOption 9
		 * and SilkWbOption 10.
		 */
		public CodecOption option;
	}

	/**
	 * The constructor is private, so only classes nested in EsEngineJni can extend CodecOption.
	 * The four option classes below are therefore the only kinds that can be passed to
	 * sessionStart or sessionSetCodecMode. codecOptionType has no Java accessor.
	 */
	public abstract class CodecOption {
		protected static final int ES_CODEC_OPTION_TYPE_AMRNB = 5;
		protected static final int ES_CODEC_OPTION_TYPE_GSMFR = 6;
		protected static final int ES_CODEC_OPTION_TYPE_SILK_NB = 9;
		protected static final int ES_CODEC_OPTION_TYPE_SILK_WB = 10;

		private int codecOptionType;

		private CodecOption(int codecType) {
			codecOptionType = codecType;
		}
	}

	/**
	 * Passed as the delayRecovery argument of both sessionStart and
	 * sessionSetDelayRecoveryControl, so one instance can describe the jitter settings at start
	 * and on later changes.
	 */
	public class JitterInfo {
		public int bufferSize;
		public int delayRecoveryStart;
		public int delayRecoveryStop;
	}

	/**
	 * Passed to sessionCallMonitor together with one of the ES_CALL_MONITOR_* modes.
	 */
	public class CallMonitorInfo {
		public int errorCountLength;
		public int reportHangover;
		public int cautionThreshold;
		public int attentionThreshold;
		public int lossSequenceCoefficient;
		public int goodSequenceCoefficient;
	}

	public class EventInfo {
		/**
		 * Codes written in the form 0xF000xxxx have the top bit set, so as a Java int they are
		 * negative. Every other code here is positive. For example, ES_EVT_START_OK is 0x1111
		 * (4369), while ES_EVT_START_FAILURE is 0xF0001111, which is negative. The sign of
		 * eventCode from getEvent therefore separates the two groups. Several failure codes reuse
		 * the low half of their success code, such as 0x1411 for PLAY_START_OK and
		 * PLAY_START_FAILURE.
		 */
		public static final int ES_EVT_START_OK = 0x1111;
		public static final int ES_EVT_START_FAILURE = 0xF0001111;
		public static final int ES_EVT_START_CANCEL = 0x1119;
		public static final int ES_EVT_STOP_DONE = 0x1121;
		public static final int ES_EVT_DTMF_SEND_DONE = 0x1621;
		public static final int ES_EVT_DTMF_SEND_ERROR = 0xF0001631;
		public static final int ES_EVT_DTMF_SEND_UNFINISHED = 0x1622;
		public static final int ES_EVT_PLAY_START_OK = 0x1411;
		public static final int ES_EVT_PLAY_START_FAILURE = 0xF0001411;
		public static final int ES_EVT_PLAY_START_FILE_NOTFOUND = 0xF0001412;
		public static final int ES_EVT_PLAY_START_UNSUPPORTED_FORMAT = 0xF0001413;
		public static final int ES_EVT_PLAY_START_CANCEL = 0x1419;
		public static final int ES_EVT_PLAY_STOP_DONE = 0x1421;
		public static final int ES_EVT_PLAY_FINISH = 0x1422;
		public static final int ES_EVT_PLAY_ERROR = 0xF0001431;
		public static final int ES_EVT_RTP_SEND_RECOVERY = 0x1232;
		public static final int ES_EVT_RTP_SEND_ERROR = 0xF0001232;
		public static final int ES_EVT_RTP_RECV_RECOVERY = 0x1231;
		public static final int ES_EVT_RTP_RECV_ERROR = 0xF0001231;
		public static final int ES_EVT_RTCP_SEND_RECOVERY = 0x1332;
		public static final int ES_EVT_RTCP_SEND_ERROR = 0xF0001332;
		public static final int ES_EVT_RTCP_RECV_RECOVERY = 0x1331;
		public static final int ES_EVT_RTCP_RECV_ERROR = 0xF0001331;
		public static final int ES_EVT_CALL_MONITOR_RECOVERY = 0x1731;
		public static final int ES_EVT_CALL_MONITOR_CAUTION = 0xF0001733;
		public static final int ES_EVT_CALL_MONITOR_ATTENTION = 0xF0001732;
		public static final int ES_EVT_ROUTE_CHANGED_EARPIECE = 0x1801;
		public static final int ES_EVT_ROUTE_CHANGED_SPEAKER = 0x1802;
		public static final int ES_EVT_ROUTE_CHANGED_BLUETOOTH = 0x1803;
		public static final int ES_EVT_BLUETOOTH_CONNECTED = 0x1901;
		public static final int ES_EVT_BLUETOOTH_DISCONNECTED = 0x1902;

		public int sessionId;
		public int eventCode;
	}

	/**
	 * Holds the counters passed to sessionGetReport and sessionStop, grouped into five
	 * sub-reports. The sub-report classes are inner classes of an inner class, so they can only be
	 * built from an existing SessionReport.
	 */
	public class SessionReport {
		public class SessionSocketReport {
			public byte[] localIpAddr;
			public int localRtpPort;
			public int localRtcpPort;
			public byte[] remoteIpAddr;
			public int remoteRtpPort;
			public int remoteRtcpPort;
			public long startTime;
			public long stopTime;
			public int rtpSendPacketCnt;
			public int rtpRecvPacketCnt;
			public int rtcpSendPacketCnt;
			public int rtcpRecvPacketCnt;
			public int rtpRecvErrorTimes;
			public int rtpSendErrorTimes;
			public int rtpIllegalIpCnt;
			public int rtcpRecvErrorTimes;
			public int rtcpSendErrorTimes;
			public int rtcpIllegalIpCnt;
		}

		public SessionSocketReport socket;

		public class SessionCodecReport {
			public byte[] name;
			public int payloadType;
			public int payloadDuration;
			public int illegalPayloadTypeCnt;
			public int illegalPayloadCnt;
		}

		public SessionCodecReport codec;

		public class SessionRtpReport {
			public int sendPacketCnt;
			public int recvPacketCnt;
			public int lostPacketCnt;
			public int delayPacketCnt;
			public int illegalPacketCnt;
			public int invalidPacketCnt;
			public int arrivalIntervalAvg;
			public int illegalSsrcCnt;
			public int illegalSequenceCnt;
			public int recvJitterAvg;
			public int recvJitterMax;
			public int recvJitterMin;
		}

		public SessionRtpReport rtp;

		public class SessionRtcpReport {
			public int sendPacketCnt;
			public int recvPacketCnt;
			public int rttAvg;
			public int rttMax;
			public int rttMin;
			public int illegalPacketCnt;
			public int illegalSsrcCnt;
		}

		public SessionRtcpReport rtcp;

		public class SessionJitterReport {
			public int delayRecoveryCnt;
			public int underflowCnt;
			public int overflowCnt;
			public int maxBufferedCnt;
		}

		public SessionJitterReport jitter;

		/**
		 * Allocates all five sub-reports up front, so none of socket, codec, rtp, rtcp or jitter
		 * is null when a fresh SessionReport is handed to a native call.
		 */
		public SessionReport() {
			socket = new SessionSocketReport();
			codec = new SessionCodecReport();
			rtp = new SessionRtpReport();
			rtcp = new SessionRtcpReport();
			jitter = new SessionJitterReport();
		}
	}

	public class EQFilterInfo {
		/**
		 * The array length is fixed at 20 shorts, and the reference is final, so callers change
		 * the coefficients in place rather than replacing the array before calling setEQFilter.
		 */
		public final short[] coeff = new short[20];
	}

	public class AmrNbOption extends CodecOption {
		/**
		 * Several constant sets overlap numerically: channel, mode, DTX on/off and format all use
		 * 0 and 1. Only the field a value is stored in tells which meaning applies. The bitrate
		 * codes are indexes rather than rates: ES_BITRATE_4_75 is 0 and ES_BITRATE_12_2 is 7, in
		 * rising order. ES_BITRATE_NO_MODE_REQUEST stands apart at 15.
		 */
		public static final int ES_CHANNEL_SINGLE = 0;
		public static final int ES_CHANNEL_MULTI = 1;
		public static final int ES_MODE_BANDWIDTH_EFFICIENT = 0;
		public static final int ES_MODE_OCTET_ALIGNED = 1;
		public static final int ES_MODE_OFF = 0;
		public static final int ES_MODE_ON = 1;
		public static final int ES_FORMAT_IF1 = 0;
		public static final int ES_FORMAT_IF2 = 1;
		public static final int ES_BITRATE_4_75 = 0;
		public static final int ES_BITRATE_5_15 = 1;
		public static final int ES_BITRATE_5_90 = 2;
		public static final int ES_BITRATE_6_70 = 3;
		public static final int ES_BITRATE_7_40 = 4;
		public static final int ES_BITRATE_7_95 = 5;
		public static final int ES_BITRATE_10_2 = 6;
		public static final int ES_BITRATE_12_2 = 7;
		public static final int ES_BITRATE_NO_MODE_REQUEST = 15;

		public int channel;
		public int mode;
		public int cmr;
		public int format;
		public int crc;
		public int dtxMode;
		public int encBitrate;
		public int interleaving;
		public int robustSorting;

		public AmrNbOption() {
			super(ES_CODEC_OPTION_TYPE_AMRNB);
		}
	}

	public class GsmFrOption extends CodecOption {
		public static final int ES_GSM_FORMAT_RFC3551 = 0;
		public static final int ES_GSM_FORMAT_MSGSM = 1;

		public int payloadFormat;
		public int delayLength;
		public int testMode;

		public GsmFrOption() {
			super(ES_CODEC_OPTION_TYPE_GSMFR);
		}
	}

	/**
	 * SilkNbOption and SilkWbOption have the same fields and constants. They differ only in the
	 * option type they pass up, 9 versus 10, so choosing the class is what chooses narrowband or
	 * wideband.
	 */
	public class SilkNbOption extends CodecOption {
		public static final int ES_SILK_DTX_OFF = 0;
		public static final int ES_SILK_DTX_ON = 1;
		public static final int ES_SILK_FEC_OFF = 0;
		public static final int ES_SILK_FEC_ON = 1;

		public int bitRate;
		public int usedtx;
		public int useinbandFEC;
		public int packetlossperc;

		public SilkNbOption() {
			super(ES_CODEC_OPTION_TYPE_SILK_NB);
		}
	}

	public class SilkWbOption extends CodecOption {
		public static final int ES_SILK_DTX_OFF = 0;
		public static final int ES_SILK_DTX_ON = 1;
		public static final int ES_SILK_FEC_OFF = 0;
		public static final int ES_SILK_FEC_ON = 1;

		public int bitRate;
		public int usedtx;
		public int useinbandFEC;
		public int packetlossperc;

		public SilkWbOption() {
			super(ES_CODEC_OPTION_TYPE_SILK_WB);
		}
	}



	/**
	 * A value of 0 in ch or sampleRate means default. Non-default sample rates use the
	 * ES_SAMPLE_RATE_* codes 1 to 7 (ES_SAMPLE_RATE_16K is 3), not hertz. One instance goes to
	 * setAudioParam for the microphone and one for the speaker.
	 */
	public class AudioParamInfo {
		public static final int ES_CH_DEFAULT = 0;
		public static final int ES_SAMPLE_RATE_DEFAULT = 0;

		public int ch;
		public int sampleRate;
	}


	/**
	 * Declared static so it can be created without an engine instance. This matches the
	 * network-monitoring natives, which are all static.
	 */
	public static class NwMonitoringInfo {
		public int timer;
		public int deleteTimer;
	}

	public static class NwMonitoringResult {
		/**
		 * Results are a small set of codes rather than a scale: -1 bad, 0 unknown, 1 good, and
		 * 0xFF (255) expired.
		 */
		public final static int ES_NW_MONITORING_RES_UNKNOWN = 0;
		public final static int ES_NW_MONITORING_RES_GOOD = 1;
		public final static int ES_NW_MONITORING_RES_BAD = -1;
		public final static int ES_NW_MONITORING_RES_EXPIRED = 0x000000FF;

		public int result;
	}


	/**
	 * ES_MODULE_TYPE_DEFAULT and ES_MODULE_TYPE_OS_DEFAULT share the value 3, so the two names are
	 * interchangeable. Likewise ES_IP_PRECEDENCE_OFF and ES_IP_PRECEDENCE_ROUTINE are both 0,
	 * within the precedence range 0 to 7.
	 */
	public static final int ES_MODULE_TYPE_ENGINE_DEFAULT = 0;
	public static final int ES_MODULE_TYPE_OKI = 1;
	public static final int ES_MODULE_TYPE_BUNDLE = 2;
	public static final int ES_MODULE_TYPE_DEFAULT = 3;
	public static final int ES_MODULE_TYPE_OS_DEFAULT = 3;
	public static final int ES_MODE_DEFAULT = 0;
	public static final int ES_MODE_NORMAL = 1;
	public static final int ES_MODE_RINGTONE = 2;
	public static final int ES_MODE_IN_COMMUNICATION = 3;
	public static final int ES_EVENT_NOTIFY = 1;
	public static final int ES_EVENT_POLLING = 2;
	public static final int ES_IP_PRECEDENCE_OFF = 0;
	public static final int ES_IP_PRECEDENCE_ROUTINE = 0;
	public static final int ES_IP_PRECEDENCE_PRIORITY = 1;
	public static final int ES_IP_PRECEDENCE_IMMEDIATE = 2;
	public static final int ES_IP_PRECEDENCE_FLASH = 3;
	public static final int ES_IP_PRECEDENCE_FLASH_OVERRIDE = 4;
	public static final int ES_IP_PRECEDENCE_CRITICAL = 5;
	public static final int ES_IP_PRECEDENCE_INTERNET = 6;
	public static final int ES_IP_PRECEDENCE_NETWORK = 7;
	public static final int ES_ROUTE_EARPIECE = 1;
	public static final int ES_ROUTE_SPEAKER = 2;
	public static final int ES_ROUTE_BLUETOOTH = 3;
	/**
	 * ES_OK (0) is the only success status. The negative return codes in the table below are
	 * grouped by thousands: -1xxx for illegal-parameter codes, -2xxx and -3xxx for state codes,
	 * -4xxx for playback start, -6xxx for SRTP and -7xxx for network monitoring. ES_FALSE shares
	 * the value 0 with ES_OK.
	 */
	public static final int ES_TRUE = 1;
	public static final int ES_OK = 0;
	public static final int ES_ENGINE_FAULTY = -1;
	public static final int ES_SYSTEM_ERROR = -11;
	public static final int ES_PROTO_IPV4 = 1;
	public static final int ES_PROTO_IPV6 = 2;
	public static final int ES_LOG_LEVEL_NON = 0;
	public static final int ES_LOG_LEVEL_ERROR = 2;
	public static final int ES_LOG_LEVEL_WARN = 3;
	public static final int ES_LOG_LEVEL_INFO = 4;
	public static final int ES_LOG_LEVEL_DEBUG = 6;
	public static final int ES_VIBRATION_USAGE_NONE = 0;
	public static final int ES_VIBRATION_USAGE_RINGTONE = 1;

	public static final int ES_SESSION_STS_EXECUTE = -2011;
	public static final int ES_SESSION_STS_IDLE = -2010;
	public static final int ES_SESSION_STS_START_REQ = -3003;
	public static final int ES_SESSION_STS_STOP_REQ = -3004;
	public static final int ES_ALREADY_ACTIVATED = -2009;
	public static final int ES_NOT_ACTIVATED = -2008;
	public static final int ES_INACTIVATING = -3001;
	public static final int ES_ALREADY_INITIALIZED = -2007;
	public static final int ES_NOT_INITIALIZED = -2006;
	public static final int ES_SOCKET_MULTI_DEFINE = -2005;
	public static final int ES_SESSION_MAX_OVER_ALL = -2003;
	public static final int ES_ILLEGAL_PARAM = -1001;
	public static final int ES_UNMATCHED_SITUATION_PARAM = -1002;
	public static final int ES_ILLEGAL_SOCKET_INFO = -1003;
	public static final int ES_ILLEGAL_CODEC_ID = -1004;
	public static final int ES_ILLEGAL_CODEC_OPTION = -1005;
	public static final int ES_ILLEGAL_PAYLOAD_SIZE = -1006;
	public static final int ES_SESSION_NOT_CREATED = -1008;
	public static final int ES_FALSE = 0;

	public static final int ES_DTMF_CODE_0 = 0;
	public static final int ES_DTMF_CODE_1 = 1;
	public static final int ES_DTMF_CODE_2 = 2;
	public static final int ES_DTMF_CODE_3 = 3;
	public static final int ES_DTMF_CODE_4 = 4;
	public static final int ES_DTMF_CODE_5 = 5;
	public static final int ES_DTMF_CODE_6 = 6;
	public static final int ES_DTMF_CODE_7 = 7;
	public static final int ES_DTMF_CODE_8 = 8;
	public static final int ES_DTMF_CODE_9 = 9;
	public static final int ES_DTMF_CODE_ASTERISK = 10;
	public static final int ES_DTMF_CODE_SHARP = 11;
	public static final int ES_DTMF_CODE_A = 12;
	public static final int ES_DTMF_CODE_B = 13;
	public static final int ES_DTMF_CODE_C = 14;
	public static final int ES_DTMF_CODE_D = 15;
	public static final int ES_DTMF_SEND_STS_EXECUTE = -3010;
	public static final int ES_VIBRATE_STS_EXECUTE = -2018;
	public static final int ES_VIBRATE_STS_IDLE = -2017;
	public static final int ES_PLAYBACK_STS_START_REQ = -3005;
	public static final int ES_PLAYBACK_STS_CHANGE_REQ = -3006;
	public static final int ES_PLAYBACK_STS_STOP_REQ = -3007;
	public static final int ES_PLAYBACK_STS_IDLE = -2012;
	public static final int ES_SAMPLE_RATE_08K = 1;
	public static final int ES_SAMPLE_RATE_11K = 2;
	public static final int ES_SAMPLE_RATE_16K = 3;
	public static final int ES_SAMPLE_RATE_22K = 4;
	public static final int ES_SAMPLE_RATE_32K = 5;
	public static final int ES_SAMPLE_RATE_44K = 6;
	public static final int ES_SAMPLE_RATE_48K = 7;
	public static final int ES_PLAYBACK_START_FAILURE = -4001;
	public static final int ES_PLAYBACK_START_FILE_NOTFOUND = -4002;
	public static final int ES_PLAYBACK_START_UNSUPPORTED_FORMAT = -4003;
	public static final int ES_PLAYBACK_START_CANCEL = -4004;
	public static final int ES_PORT_OPEN_FAILED = -201;
	public static final int ES_RTP_MODE_NORMAL = 1;
	public static final int ES_RTP_MODE_SILENT = 2;
	public static final int ES_RTP_MODE_STOP = 3;
	/**
	 * ES_GAIN_MUTE is -128, far below ordinary dB values, and is used as a gain value for
	 * controlMicGain or controlSpkGain.
	 */
	public static final int ES_GAIN_MUTE = -128;
	public static final int ES_GAIN_MODE_ADP = 1;
	public static final int ES_GAIN_MODE_FIX = 2;

	public static final int ES_ENHANCE_OFF = 0;
	public static final int ES_ENHANCE_ON1 = 1;
	public static final int ES_ENHANCE_ON2 = 2;
	public static final int ES_ENHANCE_ON3 = 3;

	public static final int ES_NOISE_REDUCT_OFF = 0;
	/**
	 * ES_NOISE_REDUCT_ON is -1, apart from the numbered levels 1 to 8, while 0 is off.
	 */
	public static final int ES_NOISE_REDUCT_ON = -1;
	public static final int ES_NOISE_REDUCT_ON1 = 1;
	public static final int ES_NOISE_REDUCT_ON2 = 2;
	public static final int ES_NOISE_REDUCT_ON3 = 3;
	public static final int ES_NOISE_REDUCT_ON4 = 4;
	public static final int ES_NOISE_REDUCT_ON5 = 5;
	public static final int ES_NOISE_REDUCT_ON6 = 6;
	public static final int ES_NOISE_REDUCT_ON7 = 7;
	public static final int ES_NOISE_REDUCT_ON8 = 8;

	public static final int ES_AGC_OFF = 0;
	public static final int ES_AGC_ON1 = 1;
	public static final int ES_AGC_ON2 = 2;

	public static final int ES_SRTP_USER_ERROR = -6000;
	public static final int ES_SRTP_FATAL_ERROR = -6001;

	/**
	 * ES_CALL_MONITOR_ALARM_EVENT (3) is ALARM (1) and EVENT (2) combined, in the same way the
	 * SRTP service codes combine.
	 */
	public static final int ES_CALL_MONITOR_OFF = 0;
	public static final int ES_CALL_MONITOR_ALARM = 1;
	public static final int ES_CALL_MONITOR_EVENT = 2;
	public static final int ES_CALL_MONITOR_ALARM_EVENT = 3;


	public static final int ES_PLAYBACK_DEFAULT = 0;
	public static final int ES_PLAYBACK_STANDARD = 1;
	public static final int ES_PLAYBACK_USE_STREAM = 2;

	public static final int ES_NW_MONITORING_NOT_STARTED = -7000;
	public static final int ES_NW_MONITORING_STARTED = -7001;


	private final static int ES_MESSAGE_HEADSET_PLUGGED   = 0x00010001;
	private final static int ES_MESSAGE_HEADSET_UNPLUGGED = 0x00010002;

	public final static int ES_MESSAGE_TELECOM_FRAMEWORK_ENABLED = 0x00050001;
	public final static int ES_MESSAGE_TELECOM_FRAMEWORK_DISABLED = 0x00050002;

	/**
	 * Reached only through the four-argument public activateEngine below, which adds the
	 * useAndroidApi flag to the native three-argument form.
	 */
	private native int activateEngineSpecifyBluetoothUsage(int moduleType, int audioMode, int bluetoothUsage, boolean useAndroidApi);

	public native int activateEngine(int moduleType, int audioMode, int bluetoothUsage);

	/**
	 * Overload resolution picks this Java wrapper when a boolean is supplied, and the native
	 * three-argument version otherwise.
	 */
	public int activateEngine(int moduleType, int audioMode, int bluetoothUsage, boolean useAndroidApi) {
		return activateEngineSpecifyBluetoothUsage(moduleType, audioMode, bluetoothUsage, useAndroidApi);
	}

	public native int createSession(int sessionId, SocketInfo socketInfo);

	public native int sessionSetSrtpOption(int sessionId, SrtpInfo localSrtpInfo, SrtpInfo remoteSrtpInfo);

	public native int startRTPSend(int sessionId, SocketInfo localSocketInfo, SocketInfo remoteSocketInfo, int payloadType, int rtpMode);

	public native int sessionSetEnhancer(int sessionId, int enhanceOnOff);

	public native int sessionStart(int sessionId, SocketInfo remoteSocketInfo, int payloadType, int codecId, CodecInfo codecInfo, int encodeLength, JitterInfo delayRecovery);

	public native int sessionSetCodecMode(int sessionId, CodecOption codecOption);

	public native int sessionCallMonitor(int sessionId, int mode, CallMonitorInfo callMonitorInfo);

	public native int sessionSendOutbandDtmf(int sessionId, int dtmfCode, int time, int volume, int timeOut,int gain);

	public native int sessionSendOutbandDtmfRfc2833(int sessionId, int dtmfCode, int time, int volume, int timeOut,int gain);

	public native int startLocalPlayback(byte[] filepath, int loopMode, int sampleRate, int volume, int fileFormatType);

	public native int sessionControlRTPSend(int sessionId, int rtpMode);

	public native int sessionGetReport(int sessionId, SessionReport sessionReport);

	public native int setLocalPlaybackProcessing(int enable);

	public native int stopLocalPlayback();

	public native int stopRTPSend();

	public native int sessionSetDelayRecoveryControl(int sessionId, JitterInfo delayRecovery);

	public native int setForceDelayRecoveryControl(int delayRecoveryOnOff);

	public native int setForceCompression(int onOff);

	public native int setDefaultForceCompression(int onOff);

	public native int stopVibrator();

	/**
	 * The byte[] and Uri overloads of startVibratorPlayback are chosen by the static type of the
	 * first argument. A bare null literal matches both and does not compile without a cast.
	 */
	public native int startVibratorPlayback(byte[] uri, int usage, int loopMode, int amplitude, int triggerInterval);
	private native int startVibratorPlaybackUri(Uri uri, int usage, int loopMode, int amplitude, int triggerInterval);

	public native int sessionStop(int sessionId, SessionReport sessionReport);

	public native int deleteSession(int sessionId);

	public native int stopVibratorPlayback();

	public native int inactivateEngine();

	public native int initialize(ConfigPathInfo configPathInfo, Context context);

	/**
	 * Static, like the network-monitoring and module-selection natives below, so it can be called
	 * before any EsEngineJni instance exists.
	 */
	public static native int setAudioMode(int moduleType, int audioMode, int bluetoothUsage);

	public native int controlMicGain(int gainType, int gainDb, int gainMode);

	public native int controlSpkGain(int gainType, int gainDb, int gainMode);

	public native int setMicAgc(int gainType, int agcOnOff);

	public native int noiseReduct(int mode);

	public native int echoReduct(int spkDb);

	public native int spkEchoReduct(int spkDb);

	public native int getEvent(EventInfo eventInfo);

	public native int shutdown();

	public native int message(int msgid);

	public native int startBluetooth();

	public native int stopBluetooth();

	public native int setRouting(int sessionId);

	public native int setRoutingAsync(int sessionId);

	public native int setIpPrecedence(int sessionId);

	public native int setEQFilter(EQFilterInfo EQFilterInfo);

	public native int earEchoReduct(int spkDb);

	public native int startVibrator(int usage);

	public native int setBluetoothConnection(int connectTiming);

	public static native int setNwMonitoringSocket(int protocol, SocketInfo localSocket, SocketInfo remoteSocket);

	public static native int sessionSetPingSocket(int sessionId, int protocol, SocketInfo localSocket, SocketInfo remoteSocket);

	public static native int startNwMonitoring(NwMonitoringInfo nwMonitoringInfo);

	public static native int restartNwMonitoring(NwMonitoringInfo nwMonitoringInfo);

	public static native int stopNwMonitoring();

	public static native int getNwMonitoringResult(NwMonitoringResult nwMonitoringResult);

	public static native int setNwMonitoringAlarm(int alarm);

	public static native int setNwMonitoringIpPrecedence(int ipPrecedence);

	public static native int sessionGetNwMonitoringResult(int sessionId, NwMonitoringResult nwMonitoringResult);

	/**
	 * Shorthand for startVibrator(ES_VIBRATION_USAGE_NONE), which is usage 0.
	 */
	public int startVibrator() {
		return startVibrator(ES_VIBRATION_USAGE_NONE);
	}

	/**
	 * Routes the Uri form to a private native with a separate name, so the native layer can tell
	 * it apart from the byte[] form.
	 */
	public int startVibratorPlayback(Uri uri, int usage, int loopMode, int amplitude, int triggerInterval) {
		return startVibratorPlaybackUri(uri, usage, loopMode, amplitude, triggerInterval);
	}

	public static native int setLogLevel(int logLevel);

	public static native int setAgcModule(int moduleType);

	public static native int setAudioParam(AudioParamInfo micParamInfo, AudioParamInfo spkParamInfo);

	public static native int setEchoReductModule(int moduleType);

	public static native int setNoiseReductModule(int moduleType);

	/**
	 * Each listener below calls these with the long it received at construction, unchanged. The
	 * value is never read or interpreted in Java.
	 */
	private native void callbackCallStateChanged(long param, int state);
	private native void callbackPlayEof(long param);
	private native void callbackPlayErr(long param);
	/**
	 * Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this app's own
	 * package name, not for a calling process.
	 */
	private int checkReadPhoneStatePermission(Context context) {
		PackageManager pkgMgr = context.getPackageManager();
		return pkgMgr.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
	}

	@TargetApi(Build.VERSION_CODES.S)
	private TelephonyCallStateListener getTelephonyCallStateListener(long param) {
		return new TelephonyCallStateListener(param);
	}

	@TargetApi(Build.VERSION_CODES.S)
	private int registerTelephonyCallback(Context context, TelephonyCallStateListener TelephonyCallStateListener) {
		// A null listener returns 0 without touching TelephonyManager. Otherwise the method
		// returns 1 after registering. Using the main executor means onCallStateChanged runs on
		// the main thread.
		if (TelephonyCallStateListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.registerTelephonyCallback(context.getMainExecutor(), TelephonyCallStateListener);
			return 1;
		}
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.S)
	private int unregisterTelephonyCallback(Context context, TelephonyCallStateListener TelephonyCallStateListener) {
		if (TelephonyCallStateListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Unregistering needs the same listener instance that was registered, so whoever
			// called registerTelephonyCallback must keep that object.
			telephonyManager.unregisterTelephonyCallback(TelephonyCallStateListener);
			return 1;
		}
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.S)
	private class TelephonyCallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
		private long mParam;
		public TelephonyCallStateListener(long param) {
			mParam = param;
		}

		public void finalize() {
		}

		// 通話状態を通知されることがあります
		@Override
		public void onCallStateChanged(int state) {
			callbackCallStateChanged(mParam, state);
		}
	}

	private CallStateListener getCallStateListener(long param) {
		return new CallStateListener(param);
	}

	private class CallStateListener extends PhoneStateListener {
		private long mParam;
		public CallStateListener(long param) {
			mParam = param;
		}

		public void finalize() {
		}

		@Override
		// 通話状態を通知されることがあります
		public void onCallStateChanged(int state, String phoneNumber) {
			// The phoneNumber argument is dropped; only the state int crosses to native code.
			callbackCallStateChanged(mParam, state);
		}
	}

	private OnPlayCompletionListener getPlayCompletionListener(long param) {
		return new OnPlayCompletionListener(param);
	}

	/**
	 * Passes MediaPlayer completion to callbackPlayEof with its stored long.
	 */
	private class OnPlayCompletionListener implements MediaPlayer.OnCompletionListener {
		private long mParam;
		public OnPlayCompletionListener(long param) {
			mParam = param;
		}
		public void finalize() {
		}
		@Override
		public void onCompletion(MediaPlayer mp) {
			callbackPlayEof(mParam);
		}
	}

	private OnPlayErrorListener getPlayErrorListener(long param) {
		return new OnPlayErrorListener(param);
	}

	private class OnPlayErrorListener implements MediaPlayer.OnErrorListener {
		private long mParam;
		public OnPlayErrorListener(long param) {
			mParam = param;
		}
		public void finalize() {
		}
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			callbackPlayErr(mParam);
			// Returning true tells MediaPlayer the error was handled, so the completion listener
			// is not called afterwards. An error therefore produces callbackPlayErr without a
			// following callbackPlayEof.
			return true;
		}
	}

	private class BroadcastReceiverManager extends BroadcastReceiver
	{

		/**
		 * Tracks the last reported plug state. This way a repeated broadcast with the same state
		 * sends no second message.
		 */
		private boolean isHeadset;
		private Context context;

		public BroadcastReceiverManager(Context context)
		{
			this.context = context;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{

			if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				// A missing "state" extra yields -1, which matches neither branch below, so the
				// intent is ignored.
				int state = intent.getIntExtra("state", -1);

				// For example, with isHeadset false, a state of 1 sends HEADSET_PLUGGED once. A
				// second state-1 intent only sets the flag again and sends nothing.
				if(state == 1)
				{
					if (!this.isHeadset){
						message(ES_MESSAGE_HEADSET_PLUGGED);
					}
					this.isHeadset = true;
				}

				if(state == 0)
				{
					if (this.isHeadset){
						message(ES_MESSAGE_HEADSET_UNPLUGGED);
					}
					this.isHeadset = false;
				}
			}
		}

		public void start()
		{
			// Resetting the flag before registering matters because ACTION_HEADSET_PLUG is a
			// sticky broadcast and is delivered at registration. If a headset is already plugged
			// in, that first intent immediately reports PLUGGED. If none is plugged in, state 0
			// with the flag false reports nothing.
			this.isHeadset = false;

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

			this.context.registerReceiver(this, intentFilter);
		}

		/**
		 * Must follow start(). Unlike the Bluetooth receiver, there is no registration flag here,
		 * and unregisterReceiver throws IllegalArgumentException for a receiver that is not
		 * registered.
		 */
		public void stop()
		{
			this.context.unregisterReceiver(this);
		}
	}

	private BroadcastReceiverManager getBroadcastReceiver(Context context)
	{
		return new BroadcastReceiverManager(context);
	}

	private class BluetoothBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Guards stop(), so calling it when not registered, or calling it twice, returns without
		 * calling unregisterReceiver.
		 */
		private boolean isRegister = false;
		private Context context;

		public BluetoothBroadcastReceiver(Context context)
		{
			this.context = context;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
				// Bluetooth通信の状態を通知
				int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", 0xFF);
				int preState = intent.getIntExtra("android.media.extra.SCO_AUDIO_PREVIOUS_STATE", 0xFF);
				// A missing state extra defaults to 0xFF, which matches no case and falls to
				// default, so nothing is sent.
				switch (state) {
				case  1: messageBluetooth(ES_MESSAGE_SCO_CONNECTED, null);
					// "Connected"
					break;
				case -1: messageBluetooth(ES_MESSAGE_SCO_ERROR, null);
					// "Error"
					break;
				case  0:
					// A disconnect is reported only when the previous state was connected (1). For
					// example, going from connecting (2) to disconnected (0) sends no message.
					if (preState == 1) {
						messageBluetooth(ES_MESSAGE_SCO_DISCONNECTED, null);
					}
					// "Disconnected"
					break;
				default :
					break;
				}
			} else {
				// Bluetoothデバイスの状態を通知
				BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// ACL messages carry the device from EXTRA_DEVICE, which is null if the intent has
				// no such extra. SCO messages above always pass null.
				if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED))
				{
					messageBluetooth(ES_MESSAGE_ACL_CONNECTED, bluetoothDevice);
				}
				if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
				{
					messageBluetooth(ES_MESSAGE_ACL_DISCONNECTED, bluetoothDevice);
				}
				// The disconnect-requested action is registered in start(), so these intents
				// arrive but are deliberately not passed on.
				if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED))
				{
					// 切断要求は通知しない
				}
			}

		}

		/**
		 * Registers for the SCO state update and all three ACL actions on one receiver, then marks
		 * it registered so stop() will unregister it.
		 */
		public void start()
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");

			intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			this.context.registerReceiver(this, intentFilter);
			this.isRegister = true;
		}

		public void stop()
		{
			if (!this.isRegister){
				return;
			}
			this.context.unregisterReceiver(this);
			this.isRegister = false;
		}
	}

	private BluetoothBroadcastReceiver getBluetoothBroadcastReceiver(Context context)
	{
		return new BluetoothBroadcastReceiver(context);
	}

	private native int messageBluetooth(int event, BluetoothDevice bluetoothDevice);

	@TargetApi(Build.VERSION_CODES.M)
	private static class AudioTrack_OnRoutingChangedListener implements AudioTrack.OnRoutingChangedListener {
		private long mParam;
		private AudioTrack_OnRoutingChangedListener(long param) {
			mParam = param;
		}

		@Override
		public void onRoutingChanged(AudioRouting router) {
		}

		@Override
		public void onRoutingChanged(AudioTrack audioTrack) {
			AudioDeviceInfo deviceInfo = null;
			// A null track is still forwarded, with a null device, so native code is told of the
			// change either way.
			if (audioTrack != null) {
				deviceInfo = audioTrack.getRoutedDevice();
			}
			onRoutingChanged(mParam, deviceInfo);
		}

		private native void onRoutingChanged(long param, AudioDeviceInfo deviceInfo);
	}

	@TargetApi(Build.VERSION_CODES.N)
	private static class AudioRouting_OnRoutingChangedListener implements AudioRouting.OnRoutingChangedListener {
		private long mParam;
		private AudioRouting_OnRoutingChangedListener(long param) {
			mParam = param;
		}

		@Override
		public void onRoutingChanged(AudioRouting router) {
			AudioDeviceInfo deviceInfo = null;
			// getRoutedDevice can itself return null when the source is not routed, so native code
			// must accept a null device on this path too.
			if (router != null) {
				deviceInfo = router.getRoutedDevice();
			}
			onRoutingChanged(mParam, deviceInfo);
		}

		private native void onRoutingChanged(long param, AudioDeviceInfo deviceInfo);
	}

	private static class OnAudioFocusChangeListener implements android.media.AudioManager.OnAudioFocusChangeListener {
		private long mParam;
		private OnAudioFocusChangeListener(long param) {
			mParam = param;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// The focusChange value, such as AudioManager.AUDIOFOCUS_LOSS, is passed through
			// unchanged with the stored long.
			onAudioFocusChange(mParam, focusChange);
		}

		private native void onAudioFocusChange(long param, int focusChange);
	}

	/**
	 * Returns null below API 34, so callers must check for null before use.
	 */
	public static
	CommunicationDeviceManager getCommunicationDeviceManager(AudioManager audiomanager){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return new CommunicationDeviceManager(audiomanager);
		} else {
			return null;
		}
	}

	/**
	 * Instances are only made by getCommunicationDeviceManager on API 34 or later. On those
	 * instances, the API 31 checks in the methods below always pass.
	 */
	private static class CommunicationDeviceManager{
		private AudioManager audioManager;

		public CommunicationDeviceManager(AudioManager audioManager)
		{
			this.audioManager = audioManager;
		}

		/**
		 * The result codes are instance fields rather than static ones, so they are read through a
		 * manager object.
		 */
		public final int UNSUPPORTED_OS = -3;
		public final int DEVICE_OK = 0;
		public final int DEVICE_NOT_AVAILABLE = -1;
		public final int DEVICE_HANDLE_ERROR = -2;

		public
		int setCommunicationDeviceType(int policy_type)
		{
			// The first available communication device whose AudioDeviceInfo type equals
			// policy_type is chosen. For example, passing AudioDeviceInfo.TYPE_BUILTIN_SPEAKER (2)
			// selects the built-in speaker if listed. If setCommunicationDevice refuses it, the
			// method returns -2; if no listed device matches, it returns -1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				// 通話時デバイスを取得
				AudioDeviceInfo target_device = null;
				List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
				for (AudioDeviceInfo dev : devices) {
					if (dev.getType() == policy_type) {
						target_device = dev;
						break;
					}
				}
				if (target_device != null){
					if (audioManager.setCommunicationDevice(target_device))
						return DEVICE_OK;
					else
						return DEVICE_HANDLE_ERROR;
				} else {
					return DEVICE_NOT_AVAILABLE;
				}
			} else {
				return UNSUPPORTED_OS;
			}
		}

		// デバイスタイプを取得
		public
		int getCommunicationDeviceType(){
			// Returns the current device's AudioDeviceInfo type. UNSUPPORTED_OS (-3) is returned
			// both below API 31 and when no communication device is set, so the return value alone
			// does not tell those two cases apart.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				AudioDeviceInfo deviceInfo = audioManager.getCommunicationDevice();
				if (deviceInfo != null) {
					return deviceInfo.getType();
				}
			}
			return UNSUPPORTED_OS;
		}

		// 存在するかどうか
		public
		boolean getDevices(int deviceType){
			// Only output devices are searched, and the loop stops at the first match. The method
			// needs no version check, since getDevices is available on every level where this
			// class can be created.
			final AudioDeviceInfo[] deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			boolean isConnect = false;
			for (AudioDeviceInfo deviceInfo: deviceInfos) {
				if(deviceInfo.getType() == deviceType){
					isConnect = true;
					break;
				}
			}
			return isConnect;
		}

		// 通話時デバイスを解除
		public
		int clearCommunicationDeviceType()
		{
			// clearCommunicationDevice returns nothing, so on API 31 and later this always reports
			// DEVICE_OK.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				audioManager.clearCommunicationDevice();
				return DEVICE_OK;
			} else {
				return UNSUPPORTED_OS;
			}
		}
	}
}
