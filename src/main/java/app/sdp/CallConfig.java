/*
 * Defines the integer keys of a call configuration, writes default values for a subset of them
 * into the inherited ConfigBase store, and turns any key back into a readable name. The
 * constructor hands the file name and the core's API to ConfigBase, then runs setDefaults, which
 * writes each default through the inherited putInt, putBoolean and putString calls. keyName feeds
 * the static describeKey switch, so the same names are available with or without an instance.
 * silkKeyTable lays out eight rows of eight SILK keys: four bands for mobile, then the same four
 * bands for WiFi, each row in one fixed column order.
 */
package app.sdp;

import app.util2.LoggerFactory;
import bus.ConfigBase;
import bus.FrameworkCore;
import bus.KeyedException;

/**
 * Adds no fields of its own; the logger it assigns and the put methods it calls are inherited.
 */
public class CallConfig extends ConfigBase {

	/**
	 * Builds the store, then loads defaults; a KeyedException from any put is logged and never
	 * escapes, so the object may hold only the defaults written before the failing put. A null
	 * core fails with a NullPointerException at getApi before anything is stored.
	 */
	public CallConfig(String filename, FrameworkCore core) {
		super(filename, core.getApi());
		// The logger is assigned before setDefaults because the catch block below uses it; moving
		// this line after the call would let the error path run before this class's logger is set.
		logger = LoggerFactory.forClass(CallConfig.class);
		try {
			setDefaults();
		} catch (KeyedException kx) {
			// The exception is swallowed here, and since setDefaults stops at the put that threw,
			// every key written after that point gets no default from this class.
			logger.error("failed to init CoreConfig" , kx);
		}
	}

	/**
	 * Writes one default per key in a fixed sequence, and the first put that throws ends it. Keys
	 * that only appear in describeKey get no value here: CALL_I_VIDEO_PORT, the H263 payload type
	 * and priorities, the call monitor and threshold keys, the leading RTP settings, the AGC pair,
	 * the close-on and log keys, and CALL_L_LAST_CHECK_LOG.
	 */
	private void setDefaults() throws KeyedException {
		// One session and service mode 0 by default; both are stored as plain ints, with no range
		// check in this class.
		putInt(CALL_I_MAX_SESSIONS, 1);
		putInt(CALL_I_SERVICE_MODE, 0);
		putBoolean(CALL_B_PRIVACY_MODE, false);
		putBoolean(CALL_B_HOLD_SOUND_ON, false);
		// Both strings are written as null rather than as an empty string, while HOLD_SOUND_ON
		// above starts false.
		putString(CALL_S_HOLD_SOUND_FILE, null);
		putString(CALL_S_NICK_NAME, null);
		// The three tag settings start at 0, 2 and 0; this class stores them as plain ints and
		// gives the numbers no meaning of its own.
		putInt(CALL_I_100REL_TAG, 0);
		putInt(CALL_I_TIMER_TAG, 2);
		putInt(CALL_I_PRECONDITION_TAG, 0);
		// SESSION_EXPIRES starts at 1800 and MIN_SE at 90, so the expiry is 20 times the minimum
		// (1800 / 90); nothing in this class checks that ordering when either value is later
		// changed.
		putInt(CALL_I_SESSION_EXPIRES, 1800);
		putInt(CALL_I_MIN_SE, 90);
		// These five timers share the starting value -1, set apart from the positive SDT wait of
		// 1000 written just after them.
		putInt(CALL_I_AUTO_DROP_TIMER, -1);
		putInt(CALL_I_SEND_INVITE_TIMER, -1);
		putInt(CALL_I_INVITE_RESPONSE_TIMER, -1);
		putInt(CALL_I_BYECANCEL_TIMER, -1);
		putInt(CALL_I_COVERAGE_OUT_TIMER, -1);
		putInt(CALL_I_SDT_WAIT_TIMER, 1000);
		putInt(CALL_I_HOLD_MODE, 130);
		putBoolean(CALL_B_SUPPORT_HANDOVER, false);
		// The RTP port window spans 63456 to 63466, eleven port numbers inclusive (63466 - 63456 +
		// 1), with the minimum below the maximum.
		putInt(CALL_I_MIN_RTP_PORT, 63456);
		putInt(CALL_I_MAX_RTP_PORT, 63466);
		putBoolean(CALL_B_USE_RTCP, true);
		// Jitter size starts at 2000, and the recovery pair starts with its start value (250)
		// above its stop value (60).
		putInt(CALL_I_JITTER_SIZE, 2000);
		putInt(CALL_I_RECOVERY_START, 250);
		putInt(CALL_I_RECOVERY_STOP, 60);
		// Packet time 80 sits below the 120 written as MAX_PACKET_TIME three lines further down.
		putInt(CALL_I_PACKET_TIME, 80);
		putInt(CALL_I_SEND_GAIN, 0);
		putInt(CALL_I_RECEIVE_GAIN, 0);
		putInt(CALL_I_MAX_PACKET_TIME, 120);
		putInt(CALL_I_RFACTOR_MODE, 0);
		putInt(CALL_I_ENHANCE_MODE, 0);
		// The integer ZALDAVAN keys span 0x11003a to 0x110048 and are written here in declaration
		// order, with the ping address string placed between the AGC module and the ping port.
		putInt(CALL_I_ZALDAVAN_IP_PRECEDENCE, 0);
		putInt(CALL_I_ZALDAVAN_SAMPLING_RATE, 0);
		putInt(CALL_I_ZALDAVAN_SPK_CHANNEL, 0);
		putInt(CALL_I_ZALDAVAN_MIC_CHANNEL, 0);
		// All ZALDAVAN integers start at 0 except DTMF duration (100) and noise reduction (2). The
		// ping address starts as an empty string, unlike the null hold sound file.
		putInt(CALL_I_ZALDAVAN_DTMF_DURATION, 100);
		putInt(CALL_I_ZALDAVAN_NOISE_REDUCTION, 2);
		putInt(CALL_I_ZALDAVAN_MODE_DEVICE, 0);
		putInt(CALL_I_ZALDAVAN_MODE_BLUETOOTH, 0);
		putInt(CALL_I_ZALDAVAN_MODE_RINGTONE, 0);
		putInt(CALL_I_ZALDAVAN_BLUETOOTH_CONNECT, 0);
		putInt(CALL_I_ZALDAVAN_LOCAL_PLAYBACK, 0);
		putInt(CALL_I_ZALDAVAN_MODULE_ECHO_CANCELLER, 0);
		putInt(CALL_I_ZALDAVAN_MODULE_NOISE_REDUCT, 0);
		putInt(CALL_I_ZALDAVAN_MODULE_AGC, 0);
		putString(CALL_S_ZALDAVAN_PING_ADDRESS, "");
		putInt(CALL_I_ZALDAVAN_PING_PORT, 0);
		// All three bandwidth keys share the starting value -1 used by the timers above, alongside
		// USE_DEFAULT_RTCP_BW set to false.
		putInt(CALL_I_MAX_BANDWIDTH, -1);
		putInt(CALL_I_RS_BANDWIDTH, -1);
		putInt(CALL_I_RR_BANDWIDTH, -1);
		putBoolean(CALL_B_USE_DEFAULT_RTCP_BW, false);
		putBoolean(CALL_B_USE_STUN, false);
		// Status-code defaults are 486 for BUSY and 480 for INVAL, REJECT and QUIT;
		// ErrorNames.describeError renders these two numbers as BUSY and REJECTED.
		putInt(CALL_I_SCODE_BUSY, 486);
		putInt(CALL_I_SCODE_INVAL, 480);
		putInt(CALL_I_SCODE_REJECT, 480);
		putInt(CALL_I_SCODE_QUIT, 480);
		// DTMF mode starts at 0, with telephone-event payload type 101. That 101, the AMR 109 and
		// the SILK 110 to 113 further down all fall in RTP's dynamic range of 96 to 127, and they
		// differ from one another.
		putInt(CALL_I_DTMF_MODE, 0);
		putInt(CALL_I_TEL_EVENT_PT_NUM, 101);
		putInt(CALL_I_AMR_PT_NUM, 109);
		// AMR octet align starts at 1 and the AMR mode set at 0 on both networks, while AMR
		// support itself is off on both.
		putInt(CALL_I_AMR_OCTET_ALIGN, 1);
		// Of the mobile codec defaults, only G711A and G711U are enabled; G722, G729, AMR, H263,
		// SRTP, every SILK band and GSM FR start off.
		putBoolean(CALL_B_AMR_SUPPORT_MOBILE, false);
		putInt(CALL_I_AMR_MODESET_MOBILE, 0);
		// On each network the audio priorities take the distinct values 1 to 10: G711A 1, G711U 2,
		// G722 3, G729 4, AMR 5, SILK SB 6, WB 7, MB 8, NB 9 and GSM FR 10. No H263 priority is
		// written.
		putInt(CALL_I_AMR_PRIORITY_MOBILE, 5);
		putBoolean(CALL_B_G711A_SUPPORT_MOBILE, true);
		putBoolean(CALL_B_G711U_SUPPORT_MOBILE, true);
		putBoolean(CALL_B_G722_SUPPORT_MOBILE, false);
		putInt(CALL_I_G711A_PRIORITY_MOBILE, 1);
		putInt(CALL_I_G711U_PRIORITY_MOBILE, 2);
		putInt(CALL_I_G722_PRIORITY_MOBILE, 3);
		putBoolean(CALL_B_G729_SUPPORT_MOBILE, false);
		putInt(CALL_I_G729_PRIORITY_MOBILE, 4);
		putBoolean(CALL_B_H263_SUPPORT_MOBILE, false);
		putBoolean(CALL_B_SRTP_SUPPORT_MOBILE, false);
		// Each SILK band writes the same seven-key pattern: support off, a priority, a MARBR,
		// inband FEC on, DTX off, packet loss rate 0 and complexity 1. The bands differ only in
		// priority and MARBR.
		putBoolean(CALL_B_SILK_NB_SUPPORT_MOBILE, false);
		putInt(CALL_I_SILK_NB_PRIORITY_MOBILE, 9);
		// MARBR steps 20000, 25000, 30000 and 40000 from NB through MB and WB to SB, with
		// identical values on mobile and WiFi.
		putInt(CALL_I_SILK_NB_MARBR_MOBILE, 20000);
		putBoolean(CALL_B_SILK_NB_INBAND_FEC_MOBILE, true);
		putBoolean(CALL_B_SILK_NB_DTX_MOBILE, false);
		putInt(CALL_I_SILK_NB_PACKET_LOSS_RATE_MOBILE, 0);
		putInt(CALL_I_SILK_NB_COMPLEXITY_MOBILE, 1);
		putBoolean(CALL_B_SILK_MB_SUPPORT_MOBILE, false);
		putInt(CALL_I_SILK_MB_PRIORITY_MOBILE, 8);
		putInt(CALL_I_SILK_MB_MARBR_MOBILE, 25000);
		putBoolean(CALL_B_SILK_MB_INBAND_FEC_MOBILE, true);
		putBoolean(CALL_B_SILK_MB_DTX_MOBILE, false);
		putInt(CALL_I_SILK_MB_PACKET_LOSS_RATE_MOBILE, 0);
		putInt(CALL_I_SILK_MB_COMPLEXITY_MOBILE, 1);
		putBoolean(CALL_B_SILK_WB_SUPPORT_MOBILE, false);
		putInt(CALL_I_SILK_WB_PRIORITY_MOBILE, 7);
		putInt(CALL_I_SILK_WB_MARBR_MOBILE, 30000);
		putBoolean(CALL_B_SILK_WB_INBAND_FEC_MOBILE, true);
		putBoolean(CALL_B_SILK_WB_DTX_MOBILE, false);
		putInt(CALL_I_SILK_WB_PACKET_LOSS_RATE_MOBILE, 0);
		putInt(CALL_I_SILK_WB_COMPLEXITY_MOBILE, 1);
		putBoolean(CALL_B_SILK_SB_SUPPORT_MOBILE, false);
		putInt(CALL_I_SILK_SB_PRIORITY_MOBILE, 6);
		putInt(CALL_I_SILK_SB_MARBR_MOBILE, 40000);
		putBoolean(CALL_B_SILK_SB_INBAND_FEC_MOBILE, true);
		putBoolean(CALL_B_SILK_SB_DTX_MOBILE, false);
		putInt(CALL_I_SILK_SB_PACKET_LOSS_RATE_MOBILE, 0);
		putInt(CALL_I_SILK_SB_COMPLEXITY_MOBILE, 1);
		// GSM FR starts off for mobile, but its WiFi counterpart further down starts on.
		putBoolean(CALL_B_GSM_FR_SUPPORT_MOBILE, false);
		putInt(CALL_I_GSM_FR_PRIORITY_MOBILE, 10);
		// The WiFi defaults mirror the mobile block key for key, except for GSM FR support and the
		// crypto type string placed after SRTP.
		putBoolean(CALL_B_AMR_SUPPORT_WIFI, false);
		putInt(CALL_I_AMR_MODESET_WIFI, 0);
		putInt(CALL_I_AMR_PRIORITY_WIFI, 5);
		putBoolean(CALL_B_G711A_SUPPORT_WIFI, true);
		putBoolean(CALL_B_G711U_SUPPORT_WIFI, true);
		putBoolean(CALL_B_G722_SUPPORT_WIFI, false);
		putInt(CALL_I_G711A_PRIORITY_WIFI, 1);
		putInt(CALL_I_G711U_PRIORITY_WIFI, 2);
		putInt(CALL_I_G722_PRIORITY_WIFI, 3);
		putBoolean(CALL_B_G729_SUPPORT_WIFI, false);
		putInt(CALL_I_G729_PRIORITY_WIFI, 4);
		putBoolean(CALL_B_H263_SUPPORT_WIFI, false);
		putBoolean(CALL_B_SRTP_SUPPORT_WIFI, false);
		// One crypto suite name serves both networks, unlike the per-network SRTP support flags,
		// which both start false.
		putString(CALL_S_CALL_CRYPT_TYPE, "aes_cm_128_hmac_sha1_32");
		putBoolean(CALL_B_SILK_NB_SUPPORT_WIFI, false);
		putInt(CALL_I_SILK_NB_PRIORITY_WIFI, 9);
		putInt(CALL_I_SILK_NB_MARBR_WIFI, 20000);
		putBoolean(CALL_B_SILK_NB_INBAND_FEC_WIFI, true);
		putBoolean(CALL_B_SILK_NB_DTX_WIFI, false);
		putInt(CALL_I_SILK_NB_PACKET_LOSS_RATE_WIFI, 0);
		putInt(CALL_I_SILK_NB_COMPLEXITY_WIFI, 1);
		putBoolean(CALL_B_SILK_MB_SUPPORT_WIFI, false);
		putInt(CALL_I_SILK_MB_PRIORITY_WIFI, 8);
		putInt(CALL_I_SILK_MB_MARBR_WIFI, 25000);
		putBoolean(CALL_B_SILK_MB_INBAND_FEC_WIFI, true);
		putBoolean(CALL_B_SILK_MB_DTX_WIFI, false);
		putInt(CALL_I_SILK_MB_PACKET_LOSS_RATE_WIFI, 0);
		putInt(CALL_I_SILK_MB_COMPLEXITY_WIFI, 1);
		putBoolean(CALL_B_SILK_WB_SUPPORT_WIFI, false);
		putInt(CALL_I_SILK_WB_PRIORITY_WIFI, 7);
		putInt(CALL_I_SILK_WB_MARBR_WIFI, 30000);
		putBoolean(CALL_B_SILK_WB_INBAND_FEC_WIFI, true);
		putBoolean(CALL_B_SILK_WB_DTX_WIFI, false);
		putInt(CALL_I_SILK_WB_PACKET_LOSS_RATE_WIFI, 0);
		putInt(CALL_I_SILK_WB_COMPLEXITY_WIFI, 1);
		putBoolean(CALL_B_SILK_SB_SUPPORT_WIFI, false);
		putInt(CALL_I_SILK_SB_PRIORITY_WIFI, 6);
		putInt(CALL_I_SILK_SB_MARBR_WIFI, 40000);
		putBoolean(CALL_B_SILK_SB_INBAND_FEC_WIFI, true);
		putBoolean(CALL_B_SILK_SB_DTX_WIFI, false);
		putInt(CALL_I_SILK_SB_PACKET_LOSS_RATE_WIFI, 0);
		putInt(CALL_I_SILK_SB_COMPLEXITY_WIFI, 1);
		// SILK payload types have one key per band, shared by the mobile and WiFi rows of
		// silkKeyTable, so they are written once, after both networks' SILK settings.
		putInt(CALL_I_SILK_NB_PT_NUM, 110);
		putInt(CALL_I_SILK_MB_PT_NUM, 111);
		putInt(CALL_I_SILK_WB_PT_NUM, 112);
		putInt(CALL_I_SILK_SB_PT_NUM, 113);
		// GSM FR is the only codec whose default support differs between networks: on for WiFi
		// here, off for mobile above.
		putBoolean(CALL_B_GSM_FR_SUPPORT_WIFI, true);
		putInt(CALL_I_GSM_FR_PRIORITY_WIFI, 10);
	}

	/**
	 * Delegates to describeKey, so instance and static lookups give identical names.
	 */
	@Override
	public String keyName(int key) {
		return describeKey(key);
	}

	/**
	 * Both change hooks are empty, so setting or changing a value starts no extra work in this
	 * class.
	 */
	@Override
	public void onValueSet(int key, Object value) {}

	@Override
	public void onValueChanging(int key, Object value) {}

	/**
	 * Maps a key to its constant name without the CALL_ prefix; for example, CALL_I_MIN_SE
	 * (0x10007) gives "I_MIN_SE". Any key without a case, including 0 or a negative number, gives
	 * "<UNKNOWN_CALL_CONFIG>". It names more keys than setDefaults writes.
	 */
	public static String describeKey(int key) {
		// Each case label must be a distinct constant value, so adding a case whose value equals
		// an existing one, such as a timer alias next to its short name, stops the class from
		// compiling.
		switch (key) {
		// Integer
		case CALL_I_MAX_SESSIONS: return "I_MAX_SESSIONS";
		case CALL_I_SERVICE_MODE: return "I_SERVICE_MODE";
		case CALL_I_100REL_TAG: return "I_100REL_TAG";
		case CALL_I_TIMER_TAG: return "I_TIMER_TAG";
		case CALL_I_PRECONDITION_TAG: return "I_PRECONDITION_TAG"; 
		case CALL_I_SESSION_EXPIRES: return "I_SESSION_EXPIRES"; 
		case CALL_I_MIN_SE: return "I_MIN_SE"; 
		case CALL_I_AUTO_DROP_TIMER: return "I_AUTO_DROP_TIMER"; 
		case CALL_I_SEND_INVITE_TIMER: return "I_SEND_INVITE_TIMER"; 
		case CALL_I_INVITE_RESPONSE_TIMER: return "I_INVITE_RESPONSE_TIMER"; 
		case CALL_I_BYECANCEL_TIMER: return "I_BYECANCEL_TIMER"; 
		case CALL_I_COVERAGE_OUT_TIMER: return "I_COVERAGE_OUT_TIMER"; 
		case CALL_I_MIN_RTP_PORT: return "I_MIN_RTP_PORT"; 
		case CALL_I_MAX_RTP_PORT: return "I_MAX_RTP_PORT"; 
		// CALL_I_VIDEO_PORT has a name here but no default in setDefaults.
		case CALL_I_VIDEO_PORT: return "I_VIDEO_PORT"; 
		case CALL_I_SCODE_BUSY: return "I_SCODE_BUSY"; 
		case CALL_I_SCODE_INVAL: return "I_SCODE_INVAL"; 
		case CALL_I_SCODE_REJECT: return "I_SCODE_REJECT"; 
		case CALL_I_SCODE_QUIT: return "I_SCODE_QUIT"; 
		case CALL_I_PACKET_TIME: return "I_PACKET_TIME"; 
		case CALL_I_MAX_PACKET_TIME: return "I_MAX_PACKET_TIME"; 
		case CALL_I_JITTER_SIZE: return "I_JITTER_SIZE"; 
		case CALL_I_RECOVERY_START: return "I_RECOVERY_START"; 
		case CALL_I_RECOVERY_STOP: return "I_RECOVERY_STOP"; 
		case CALL_I_MAX_BANDWIDTH: return "I_MAX_BANDWIDTH"; 
		case CALL_I_RS_BANDWIDTH: return "I_RS_BANDWIDTH"; 
		case CALL_I_RR_BANDWIDTH: return "I_RR_BANDWIDTH"; 
		case CALL_I_DTMF_MODE: return "I_DTMF_MODE";
		case CALL_I_TEL_EVENT_PT_NUM: return "I_TEL_EVENT_PT_NUM";
		case CALL_I_AMR_PT_NUM: return "I_AMR_PT_NUM";
		case CALL_I_AMR_MODESET_MOBILE: return "I_AMR_MODESET_MOBILE";
		case CALL_I_AMR_MODESET_WIFI: return "I_AMR_MODESET_WIFI";
		case CALL_I_AMR_OCTET_ALIGN: return "I_AMR_OCTET_ALIGN";
		case CALL_I_AMR_PRIORITY_MOBILE: return "I_AMR_PRIORITY_MOBILE";
		case CALL_I_AMR_PRIORITY_WIFI: return "I_AMR_PRIORITY_WIFI";
		case CALL_I_G711A_PRIORITY_MOBILE: return "I_G711A_PRIORITY_MOBILE";
		case CALL_I_G711A_PRIORITY_WIFI: return "I_G711A_PRIORITY_WIFI";
		case CALL_I_G711U_PRIORITY_MOBILE: return "I_G711U_PRIORITY_MOBILE";
		case CALL_I_G711U_PRIORITY_WIFI: return "I_G711U_PRIORITY_WIFI";
		case CALL_I_G722_PRIORITY_MOBILE: return "I_G722_PRIORITY_MOBILE";
		case CALL_I_G722_PRIORITY_WIFI: return "I_G722_PRIORITY_WIFI";
		case CALL_I_G729_PRIORITY_MOBILE: return "I_G729_PRIORITY_MOBILE";
		case CALL_I_G729_PRIORITY_WIFI: return "I_G729_PRIORITY_WIFI";
		case CALL_I_H263_PT_NUM: return "I_H263_PT_NUM";
		case CALL_I_H263_PRIORITY_MOBILE: return "I_H263_PRIORITY_MOBILE";
		case CALL_I_H263_PRIORITY_WIFI: return "I_H263_PRIORITY_WIFI";
		case CALL_I_SEND_GAIN: return "I_SEND_GAIN";
		case CALL_I_RECEIVE_GAIN: return "I_RECEIVE_GAIN";
		case CALL_I_SDT_WAIT_TIMER: return "I_SDT_WAIT_TIMER";
		case CALL_I_HOLD_MODE: return "I_HOLD_MODE";
		// The monitor and threshold keys, 0x10033 to 0x10039, are named here but get no default.
		case CALL_I_CALL_MONITOR: return "I_CALL_MONITOR";
		case CALL_I_ATTENTION_THRESHOLD: return "I_ATTENTION_THRESHOLD";
		case CALL_I_CAUTION_THRESHOLD: return "I_CAUTION_THRESHOLD";
		case CALL_I_LOSS_SEQ: return "I_LOSS_SEQ";
		case CALL_I_GOOD_SEQ: return "I_GOOD_SEQ";
		case CALL_I_ERROR_COUNT: return "I_ERROR_COUNT";
		case CALL_I_REPORT_HANGOVER: return "I_REPORT_HANGOVER";
		case CALL_I_RFACTOR_MODE: return "I_RFACTOR_MODE";
		case CALL_I_RF_ECHO_LEVEL: return "I_RF_ECHO_LEVEL";
		case CALL_I_RF_NET_DELAY: return "I_RF_NET_DELAY";
		case CALL_I_RF_CALC_PERIOD: return "I_RF_CALC_PERIOD";
		case CALL_I_ENHANCE_MODE: return "I_ENHANCE_MODE";
		case CALL_I_MISSED_COUNT: return "I_MISSED_COUNT";
		case CALL_I_LOG_PAGE_SIZE: return "I_LOG_PAGE_SIZE";
		case CALL_I_CLOSE_ON_BYE: return "I_CLOSE_ON_BYE"; 
		case CALL_I_CLOSE_ON_MISS: return "I_CLOSE_ON_MISS"; 
		case CALL_I_CLOSE_ON_FAIL: return "I_CLOSE_ON_FAIL"; 
		case CALL_I_CLOSE_ON_CANCEL: return "I_CLOSE_ON_CANCEL"; 
		// The leading RTP keys come from the 0x110000 range, and the timer cases use the
		// LEADING_RTP aliases of CALL_I_TIMER_L1A, L1B, L2A and L2B.
		case CALL_I_LEADING_RTP_REMOTE_PORT: return "I_LEADING_RTP_REMOTE_PORT"; 
		case CALL_I_LEADING_RTP_LOCAL_PORT: return "I_LEADING_RTP_LOCAL_PORT"; 
		case CALL_I_LEADING_RTP_CALLER_PLENGTH: return "I_LEADING_RTP_CALLER_PLENGTH"; 
		case CALL_I_LEADING_RTP_CALLER_PTIME: return "I_LEADING_RTP_CALLER_PTIME"; 
		// describeKey(CALL_I_TIMER_L1A) also lands here, because both names hold 0x11000b, and
		// returns "I_LEADING_RTP_TIMER_L1A".
		case CALL_I_LEADING_RTP_TIMER_L1A: return "I_LEADING_RTP_TIMER_L1A"; 
		case CALL_I_LEADING_RTP_TIMER_L1B: return "I_LEADING_RTP_TIMER_L1B"; 
		case CALL_I_LEADING_RTP_CALLEE_PLENGTH: return "I_LEADING_RTP_CALLEE_PLENGTH"; 
		case CALL_I_LEADING_RTP_CALLEE_PTIME: return "I_LEADING_RTP_CALLEE_PTIME"; 
		case CALL_I_LEADING_RTP_TIMER_L2A: return "I_LEADING_RTP_TIMER_L2A"; 
		case CALL_I_LEADING_RTP_TIMER_L2B: return "I_LEADING_RTP_TIMER_L2B";   
		// B_USE_AGC is listed among the integer cases, in line with its value 0x110011 from the
		// integer range rather than the 0x20000 boolean range.
		case CALL_B_USE_AGC: return "B_USE_AGC";
		case CALL_I_AGC_TARGETLEVEL: return "I_AGC_TARGETLEVEL"; 
		case CALL_I_SILK_NB_PRIORITY_MOBILE: return "I_SILK_NB_PRIORITY_MOBILE"; 
		case CALL_I_SILK_NB_MARBR_MOBILE: return "I_SILK_NB_MARBR_MOBILE"; 
		case CALL_I_SILK_NB_PACKET_LOSS_RATE_MOBILE: return "I_SILK_NB_PACKET_LOSS_RATE_MOBILE"; 
		case CALL_I_SILK_NB_COMPLEXITY_MOBILE: return "I_SILK_NB_COMPLEXITY_MOBILE";     
		case CALL_I_SILK_MB_PRIORITY_MOBILE: return "I_SILK_MB_PRIORITY_MOBILE"; 
		case CALL_I_SILK_MB_MARBR_MOBILE: return "I_SILK_MB_MARBR_MOBILE";
		case CALL_I_SILK_MB_PACKET_LOSS_RATE_MOBILE: return "I_SILK_MB_PACKET_LOSS_RATE_MOBILE"; 
		case CALL_I_SILK_MB_COMPLEXITY_MOBILE: return "I_SILK_MB_COMPLEXITY_MOBILE"; 
		case CALL_I_SILK_WB_PRIORITY_MOBILE: return "I_SILK_WB_PRIORITY_MOBILE"; 
		case CALL_I_SILK_WB_MARBR_MOBILE: return "I_SILK_WB_MARBR_MOBILE"; 
		case CALL_I_SILK_WB_PACKET_LOSS_RATE_MOBILE: return "I_SILK_WB_PACKET_LOSS_RATE_MOBILE"; 
		case CALL_I_SILK_WB_COMPLEXITY_MOBILE: return "I_SILK_WB_COMPLEXITY_MOBILE"; 
		case CALL_I_SILK_SB_PRIORITY_MOBILE: return "I_SILK_SB_PRIORITY_MOBILE"; 
		case CALL_I_SILK_SB_MARBR_MOBILE: return "I_SILK_SB_MARBR_MOBILE"; 
		case CALL_I_SILK_SB_PACKET_LOSS_RATE_MOBILE: return "I_SILK_SB_PACKET_LOSS_RATE_MOBILE"; 
		case CALL_I_SILK_SB_COMPLEXITY_MOBILE: return "I_SILK_SB_COMPLEXITY_MOBILE"; 
		case CALL_I_SILK_NB_PRIORITY_WIFI: return "I_SILK_NB_PRIORITY_WIFI"; 
		case CALL_I_SILK_NB_MARBR_WIFI: return "I_SILK_NB_MARBR_WIFI"; 
		case CALL_I_SILK_NB_PACKET_LOSS_RATE_WIFI: return "I_SILK_NB_PACKET_LOSS_RATE_WIFI"; 
		case CALL_I_SILK_NB_COMPLEXITY_WIFI: return "I_SILK_NB_COMPLEXITY_WIFI"; 
		case CALL_I_SILK_MB_PRIORITY_WIFI: return "I_SILK_MB_PRIORITY_WIFI"; 
		case CALL_I_SILK_MB_MARBR_WIFI: return "I_SILK_MB_MARBR_WIFI"; 
		case CALL_I_SILK_MB_PACKET_LOSS_RATE_WIFI: return "I_SILK_MB_PACKET_LOSS_RATE_WIFI"; 
		case CALL_I_SILK_MB_COMPLEXITY_WIFI: return "I_SILK_MB_COMPLEXITY_WIFI"; 
		case CALL_I_SILK_WB_PRIORITY_WIFI: return "I_SILK_WB_PRIORITY_WIFI"; 
		case CALL_I_SILK_WB_MARBR_WIFI: return "I_SILK_WB_MARBR_WIFI"; 
		case CALL_I_SILK_WB_PACKET_LOSS_RATE_WIFI: return "I_SILK_WB_PACKET_LOSS_RATE_WIFI"; 
		case CALL_I_SILK_WB_COMPLEXITY_WIFI: return "I_SILK_WB_COMPLEXITY_WIFI"; 
		case CALL_I_SILK_SB_PRIORITY_WIFI: return "I_SILK_SB_PRIORITY_WIFI"; 
		case CALL_I_SILK_SB_MARBR_WIFI: return "I_SILK_SB_MARBR_WIFI"; 
		case CALL_I_SILK_SB_PACKET_LOSS_RATE_WIFI: return "I_SILK_SB_PACKET_LOSS_RATE_WIFI"; 
		case CALL_I_SILK_SB_COMPLEXITY_WIFI: return "I_SILK_SB_COMPLEXITY_WIFI"; 
		case CALL_I_SILK_NB_PT_NUM: return "I_SILK_NB_PT_NUM"; 
		case CALL_I_SILK_MB_PT_NUM: return "I_SILK_MB_PT_NUM"; 
		case CALL_I_SILK_WB_PT_NUM: return "I_SILK_WB_PT_NUM"; 
		case CALL_I_SILK_SB_PT_NUM: return "I_SILK_SB_PT_NUM";  
		case CALL_I_GSM_FR_PRIORITY_MOBILE: return "I_GSM_FR_PRIORITY_MOBILE"; 
		case CALL_I_GSM_FR_PRIORITY_WIFI: return "I_GSM_FR_PRIORITY_WIFI";
		// Unlike the four timers above, PUSH_L2A has its own value, 0x110039, and no alias.
		case CALL_I_LEADING_RTP_TIMER_PUSH_L2A: return "I_LEADING_RTP_TIMER_PUSH_L2A";
		case CALL_I_ZALDAVAN_IP_PRECEDENCE: return "I_ZALDAVAN_IP_PRECEDENCE";
		case CALL_I_ZALDAVAN_SAMPLING_RATE: return "I_ZALDAVAN_SAMPLING_RATE";
		case CALL_I_ZALDAVAN_SPK_CHANNEL: return "I_ZALDAVAN_SPK_CHANNEL";
		case CALL_I_ZALDAVAN_MIC_CHANNEL: return "I_ZALDAVAN_MIC_CHANNEL";
		case CALL_I_ZALDAVAN_DTMF_DURATION: return "I_ZALDAVAN_DTMF_DURATION";
		case CALL_I_ZALDAVAN_NOISE_REDUCTION: return "I_ZALDAVAN_NOISE_REDUCTION";
		case CALL_I_ZALDAVAN_MODE_DEVICE: return "I_ZALDAVAN_MODE_DEVICE";
		case CALL_I_ZALDAVAN_MODE_BLUETOOTH: return "I_ZALDAVAN_MODE_BLUETOOTH";
		case CALL_I_ZALDAVAN_MODE_RINGTONE: return "I_ZALDAVAN_MODE_RINGTONE";
		case CALL_I_ZALDAVAN_BLUETOOTH_CONNECT: return "I_ZALDAVAN_BLUETOOTH_CONNECT";
		case CALL_I_ZALDAVAN_LOCAL_PLAYBACK: return "I_ZALDAVAN_LOCAL_PLAYBACK";
		case CALL_I_ZALDAVAN_MODULE_ECHO_CANCELLER: return "I_ZALDAVAN_MODULE_ECHO_CANCELLER";
		case CALL_I_ZALDAVAN_MODULE_NOISE_REDUCT: return "I_ZALDAVAN_MODULE_NOISE_REDUCT";
		case CALL_I_ZALDAVAN_MODULE_AGC: return "I_ZALDAVAN_MODULE_AGC";
		case CALL_I_ZALDAVAN_PING_PORT: return "I_ZALDAVAN_PING_PORT";
		// Boolean
		case CALL_B_PRIVACY_MODE: return "B_PRIVACY_MODE"; 
		case CALL_B_HOLD_SOUND_ON: return "B_HOLD_SOUND_ON"; 
		case CALL_B_USE_RTCP: return "B_USE_RTCP"; 
		case CALL_B_USE_DEFAULT_RTCP_BW: return "B_USE_DEFAULT_RTCP_BW";
		case CALL_B_USE_STUN: return "B_USE_STUN"; 
		case CALL_B_AMR_SUPPORT_MOBILE: return "B_AMR_SUPPORT_MOBILE";
		case CALL_B_AMR_SUPPORT_WIFI: return "B_AMR_SUPPORT_WIFI";
		case CALL_B_G711A_SUPPORT_MOBILE: return "B_G711A_SUPPORT_MOBILE";
		case CALL_B_G711A_SUPPORT_WIFI: return "B_G711A_SUPPORT_WIFI";
		case CALL_B_G711U_SUPPORT_MOBILE: return "B_G711U_SUPPORT_MOBILE";
		case CALL_B_G711U_SUPPORT_WIFI: return "B_G711U_SUPPORT_WIFI";
		case CALL_B_G722_SUPPORT_MOBILE: return "B_G722_SUPPORT_MOBILE";
		case CALL_B_G722_SUPPORT_WIFI: return "B_G722_SUPPORT_WIFI";
		case CALL_B_G729_SUPPORT_MOBILE: return "B_G729_SUPPORT_MOBILE";
		case CALL_B_G729_SUPPORT_WIFI: return "B_G729_SUPPORT_WIFI";
		case CALL_B_H263_SUPPORT_MOBILE: return "B_H263_SUPPORT_MOBILE";
		case CALL_B_H263_SUPPORT_WIFI: return "B_H263_SUPPORT_WIFI";
		case CALL_B_SRTP_SUPPORT_MOBILE: return "B_SRTP_SUPPORT_MOBILE";
		case CALL_B_SRTP_SUPPORT_WIFI: return "B_SRTP_SUPPORT_WIFI";
		case CALL_B_SUPPORT_HANDOVER: return "B_SUPPORT_HANDOVER"; 
		// These six boolean keys, from echo reduction through the speaker echo canceller, are
		// named here but get no default.
		case CALL_B_ECHO_REDUCTION: return "B_ECHO_REDUCTION"; 
		case CALL_B_USE_BLUETOOTH: return "B_USE_BLUETOOTH"; 
		case CALL_B_FORCE_COMPRESSION: return "B_FORCE_COMPRESSION"; 
		case CALL_B_FORCE_DELAY_RECOVERY_CONTROL: return "B_FORCE_DELAY_RECOVERY_CONTROL"; 
		case CALL_B_ECHO_CANCELLER_NORMAL: return "B_ECHO_CANCELLER_NORMAL"; 
		case CALL_B_ECHO_CANCELLER_SPEAKER: return "B_ECHO_CANCELLER_SPEAKER";
		// The SILK boolean names follow the same support, inband FEC and DTX order per band as
		// their constants.
		case CALL_B_SILK_NB_SUPPORT_MOBILE : return "B_SILK_NB_SUPPORT_MOBILE";
		case CALL_B_SILK_NB_INBAND_FEC_MOBILE : return "B_SILK_NB_INBAND_FEC_MOBILE";
		case CALL_B_SILK_NB_DTX_MOBILE : return "B_SILK_NB_DTX_MOBILE";
		case CALL_B_SILK_MB_SUPPORT_MOBILE : return "B_SILK_MB_SUPPORT_MOBILE";
		case CALL_B_SILK_MB_INBAND_FEC_MOBILE : return "B_SILK_MB_INBAND_FEC_MOBILE";
		case CALL_B_SILK_MB_DTX_MOBILE : return "B_SILK_MB_DTX_MOBILE";
		case CALL_B_SILK_WB_SUPPORT_MOBILE : return "B_SILK_WB_SUPPORT_MOBILE";
		case CALL_B_SILK_WB_INBAND_FEC_MOBILE : return "B_SILK_WB_INBAND_FEC_MOBILE";
		case CALL_B_SILK_WB_DTX_MOBILE : return "B_SILK_WB_DTX_MOBILE";
		case CALL_B_SILK_SB_SUPPORT_MOBILE : return "B_SILK_SB_SUPPORT_MOBILE";
		case CALL_B_SILK_SB_INBAND_FEC_MOBILE : return "B_SILK_SB_INBAND_FEC_MOBILE";
		case CALL_B_SILK_SB_DTX_MOBILE : return "B_SILK_SB_DTX_MOBILE";
		case CALL_B_SILK_NB_SUPPORT_WIFI : return "B_SILK_NB_SUPPORT_WIFI";
		case CALL_B_SILK_NB_INBAND_FEC_WIFI : return "B_SILK_NB_INBAND_FEC_WIFI";
		case CALL_B_SILK_NB_DTX_WIFI : return "B_SILK_NB_DTX_WIFI";
		case CALL_B_SILK_MB_SUPPORT_WIFI : return "B_SILK_MB_SUPPORT_WIFI";
		case CALL_B_SILK_MB_INBAND_FEC_WIFI : return "B_SILK_MB_INBAND_FEC_WIFI";
		case CALL_B_SILK_MB_DTX_WIFI : return "B_SILK_MB_DTX_WIFI";
		case CALL_B_SILK_WB_SUPPORT_WIFI : return "B_SILK_WB_SUPPORT_WIFI";
		case CALL_B_SILK_WB_INBAND_FEC_WIFI : return "B_SILK_WB_INBAND_FEC_WIFI";
		case CALL_B_SILK_WB_DTX_WIFI : return "B_SILK_WB_DTX_WIFI";
		case CALL_B_SILK_SB_SUPPORT_WIFI : return "B_SILK_SB_SUPPORT_WIFI";
		case CALL_B_SILK_SB_INBAND_FEC_WIFI : return "B_SILK_SB_INBAND_FEC_WIFI";
		case CALL_B_SILK_SB_DTX_WIFI : return "B_SILK_SB_DTX_WIFI";
		case CALL_B_GSM_FR_SUPPORT_MOBILE : return "B_GSM_FR_SUPPORT_MOBILE";
		case CALL_B_GSM_FR_SUPPORT_WIFI : return "B_GSM_FR_SUPPORT_WIFI";
		// String
		case CALL_S_HOLD_SOUND_FILE: return "S_HOLD_SOUND_FILE"; 
		case CALL_S_NICK_NAME: return "S_NICK_NAME"; 
		case CALL_S_CALL_CRYPT_TYPE: return "S_CALL_CRYPT_TYPE";
		// This text doesn't follow the constant name: the identifier carries no S_ letter, yet the
		// returned name is "S_DEFVAL_HASH", so a search for the logged name won't find the
		// identifier.
		case CALL_DEF_VAL_HASH: return "S_DEFVAL_HASH"; 
		case CALL_S_LEADING_RTP_REMOTE_HOST: return "S_LEADING_RTP_REMOTE_HOST"; 
		case CALL_S_LEADING_RTP_LOCAL_HOST: return "S_LEADING_RTP_LOCAL_HOST"; 
		case CALL_S_ZALDAVAN_PING_ADDRESS: return "S_ZALDAVAN_PING_ADDRESS";
		// Last Check Key   
		case CALL_L_LAST_CHECK_LOG: return "L_LAST_CHECK_LOG";
		// B_USE_LOCAL_CALL_LOG sits in the last-check group and is the only key that uses
		// 0x120001, just as L_LAST_CHECK_LOG alone uses 0x170001.
		case CALL_B_USE_LOCAL_CALL_LOG: return "B_USE_LOCAL_CALL_LOG";
		}
		// Reached only when no case matches, and unlike ErrorNames.describeError the text leaves
		// out the key's value.
		return "<UNKNOWN_CALL_CONFIG>" ;
	}

	// Base Config
	public static final int CALL_I_MAX_SESSIONS        = 0x10001; 
	/**
	 * Base keys use 0x10000 plus a counter for integers, 0x20000 for booleans and 0x30000 for
	 * strings, mixed together in declaration order. The integer counter runs without gaps from
	 * 0x10001 to 0x1003e and the boolean one from 0x20001 to 0x20034, which are the highest values
	 * used.
	 */
	public static final int CALL_I_SERVICE_MODE        = 0x10002; 
	public static final int CALL_I_100REL_TAG	       = 0x10003; 
	public static final int CALL_I_TIMER_TAG 	       = 0x10004;
	public static final int CALL_I_PRECONDITION_TAG    = 0x10005;
	public static final int CALL_I_SESSION_EXPIRES     = 0x10006;
	public static final int CALL_I_MIN_SE              = 0x10007;
	public static final int CALL_B_PRIVACY_MODE        = 0x20001; 
	public static final int CALL_B_HOLD_SOUND_ON       = 0x20002; 
	/**
	 * The 0x30000 string range holds only these three keys; later strings use 0x130000.
	 */
	public static final int CALL_S_HOLD_SOUND_FILE     = 0x30001; 
	public static final int CALL_S_NICK_NAME           = 0x30002; 
	public static final int CALL_S_CALL_CRYPT_TYPE     = 0x30003;
	public static final int CALL_I_AUTO_DROP_TIMER     = 0x10008; 
	public static final int CALL_I_SEND_INVITE_TIMER   = 0x10009; 
	public static final int CALL_I_INVITE_RESPONSE_TIMER = 0x1000a; 
	public static final int CALL_I_BYECANCEL_TIMER     = 0x1000b; 
	public static final int CALL_I_COVERAGE_OUT_TIMER  = 0x1000c; 
	public static final int CALL_I_MIN_RTP_PORT        = 0x1000d; 
	public static final int CALL_I_MAX_RTP_PORT        = 0x1000e; 
	public static final int CALL_I_VIDEO_PORT          = 0x1000f; 
	public static final int CALL_I_SCODE_BUSY          = 0x10010; 
	public static final int CALL_I_SCODE_INVAL         = 0x10011; 
	public static final int CALL_I_SCODE_REJECT        = 0x10012; 
	public static final int CALL_I_SCODE_QUIT          = 0x10013; 
	public static final int CALL_B_USE_RTCP            = 0x20003; 
	public static final int CALL_B_USE_DEFAULT_RTCP_BW = 0x20004; 
	public static final int CALL_B_USE_STUN            = 0x20005; 
	public static final int CALL_I_PACKET_TIME         = 0x10014; 
	public static final int CALL_I_MAX_PACKET_TIME     = 0x10015; 
	public static final int CALL_I_JITTER_SIZE         = 0x10016; 
	/**
	 * These two fill 0x110011 and 0x110012, between the timer keys ending at 0x110010 and the SILK
	 * keys starting at 0x110013.
	 */
	public static final int CALL_B_USE_AGC             = 0x110011; 
	public static final int CALL_I_AGC_TARGETLEVEL     = 0x110012; 
	public static final int CALL_I_RECOVERY_START      = 0x10017; 
	public static final int CALL_I_RECOVERY_STOP       = 0x10018; 
	public static final int CALL_I_MAX_BANDWIDTH       = 0x10019; 
	public static final int CALL_I_RS_BANDWIDTH        = 0x1001a; 
	public static final int CALL_I_RR_BANDWIDTH        = 0x1001b; 
	/**
	 * Handover takes 0x20014, the value after SRTP's 0x20013, even though it is declared before
	 * the codec flags.
	 */
	public static final int CALL_B_SUPPORT_HANDOVER    = 0x20014; 
	public static final int CALL_I_DTMF_MODE           = 0x1001c;
	public static final int CALL_I_TEL_EVENT_PT_NUM    = 0x1001d;
	public static final int CALL_I_AMR_PT_NUM          = 0x1001e;
	public static final int CALL_I_AMR_MODESET_MOBILE  = 0x1001f;
	public static final int CALL_I_AMR_MODESET_WIFI    = 0x10020;
	public static final int CALL_I_AMR_OCTET_ALIGN     = 0x10021; 
	public static final int CALL_I_AMR_PRIORITY_MOBILE = 0x10022;
	public static final int CALL_I_AMR_PRIORITY_WIFI   = 0x10023;
	public static final int CALL_I_G711A_PRIORITY_MOBILE = 0x10024;
	public static final int CALL_I_G711A_PRIORITY_WIFI   = 0x10025;
	public static final int CALL_I_G711U_PRIORITY_MOBILE = 0x10026;
	public static final int CALL_I_G711U_PRIORITY_WIFI   = 0x10027;
	public static final int CALL_I_G722_PRIORITY_MOBILE  = 0x10028;
	public static final int CALL_I_G722_PRIORITY_WIFI    = 0x10029;
	public static final int CALL_I_G729_PRIORITY_MOBILE  = 0x1002a;
	public static final int CALL_I_G729_PRIORITY_WIFI    = 0x1002b;
	public static final int CALL_I_H263_PT_NUM           = 0x1002c;
	public static final int CALL_I_H263_PRIORITY_MOBILE  = 0x1002d;
	public static final int CALL_I_H263_PRIORITY_WIFI    = 0x1002e;
	public static final int CALL_I_SEND_GAIN             = 0x1002f;
	public static final int CALL_I_RECEIVE_GAIN          = 0x10030;
	/**
	 * 0x20015 and 0x20016 continue the boolean counter. The next integer, CALL_I_CALL_MONITOR, is
	 * 0x10033 because 0x10031 and 0x10032 are declared further down.
	 */
	public static final int CALL_B_ECHO_REDUCTION       = 0x20015; 
	public static final int CALL_B_USE_BLUETOOTH        = 0x20016; 
	public static final int CALL_I_CALL_MONITOR        = 0x10033;
	public static final int CALL_I_ATTENTION_THRESHOLD = 0x10034;
	public static final int CALL_I_CAUTION_THRESHOLD   = 0x10035;
	public static final int CALL_I_LOSS_SEQ            = 0x10036;
	public static final int CALL_I_GOOD_SEQ            = 0x10037;
	public static final int CALL_I_ERROR_COUNT         = 0x10038;
	public static final int CALL_I_REPORT_HANGOVER     = 0x10039;
	public static final int CALL_B_FORCE_COMPRESSION   = 0x20017;
	public static final int CALL_B_FORCE_DELAY_RECOVERY_CONTROL = 0x20018;
	public static final int CALL_I_RFACTOR_MODE        = 0x1003a;  
	public static final int CALL_I_RF_ECHO_LEVEL       = 0x1003b;  
	public static final int CALL_I_RF_NET_DELAY        = 0x1003c;  
	public static final int CALL_I_RF_CALC_PERIOD      = 0x1003d;
	public static final int CALL_B_ECHO_CANCELLER_NORMAL       = 0x20019; 
	public static final int CALL_B_ECHO_CANCELLER_SPEAKER        = 0x2001a;
	/**
	 * DEF_VAL_HASH opens the 0x130000 string range, later shared by the two leading RTP hosts and
	 * the ZALDAVAN ping address (0x130002 to 0x130004).
	 */
	public static final int CALL_DEF_VAL_HASH         = 0x130001;
	/**
	 * SDT wait and hold mode fill 0x10031 and 0x10032, the gap left between the gains and the call
	 * monitor keys.
	 */
	public static final int CALL_I_SDT_WAIT_TIMER     = 0x10031;
	public static final int CALL_B_USE_LOCAL_CALL_LOG     = 0x120001;
	public static final int CALL_I_HOLD_MODE     = 0x10032;
	public static final int CALL_I_ENHANCE_MODE     = 0x1003e;
	/**
	 * Each codec's support flags sit on consecutive values, MOBILE then WIFI; AMR, declared after
	 * G711 through G729, is numbered before them at 0x20006 and 0x20007.
	 */
	public static final int CALL_B_G711A_SUPPORT_MOBILE = 0x20008;
	public static final int CALL_B_G711A_SUPPORT_WIFI   = 0x20009;
	public static final int CALL_B_G711U_SUPPORT_MOBILE = 0x2000A;
	public static final int CALL_B_G711U_SUPPORT_WIFI   = 0x2000B;
	public static final int CALL_B_G722_SUPPORT_MOBILE  = 0x2000C;
	public static final int CALL_B_G722_SUPPORT_WIFI    = 0x2000D;
	public static final int CALL_B_G729_SUPPORT_MOBILE  = 0x2000E;
	public static final int CALL_B_G729_SUPPORT_WIFI    = 0x2000F;
	public static final int CALL_B_AMR_SUPPORT_MOBILE = 0x20006;
	public static final int CALL_B_AMR_SUPPORT_WIFI   = 0x20007;
	public static final int CALL_B_H263_SUPPORT_MOBILE = 0x20010;
	public static final int CALL_B_H263_SUPPORT_WIFI   = 0x20011;
	public static final int CALL_B_SRTP_SUPPORT_MOBILE   = 0x20012;
	public static final int CALL_B_SRTP_SUPPORT_WIFI     = 0x20013;
	
	/**
	 * The 0x110000 integer range is a second counter, continuous from 0x110001 to 0x110048 across
	 * the log, close-on, leading RTP, AGC, SILK, GSM FR and ZALDAVAN keys.
	 */
	public static final int CALL_I_MISSED_COUNT      = 0x110001;  
	public static final int CALL_I_LOG_PAGE_SIZE     = 0x110002;

	public static final int CALL_I_CLOSE_ON_BYE         = 0x110003; 
	public static final int CALL_I_CLOSE_ON_MISS        = 0x110004; 
	public static final int CALL_I_CLOSE_ON_FAIL        = 0x110005; 
	public static final int CALL_I_CLOSE_ON_CANCEL      = 0x110006;
	
	public static final int CALL_I_LEADING_RTP_REMOTE_PORT  = 0x110007; 
	public static final int CALL_I_LEADING_RTP_LOCAL_PORT   = 0x110008; 
	public static final int CALL_I_LEADING_RTP_CALLER_PLENGTH = 0x110009; 
	public static final int CALL_I_LEADING_RTP_CALLER_PTIME = 0x11000a;
	/**
	 * The short TIMER names hold the values; the LEADING_RTP_TIMER names further down are aliases
	 * of them.
	 */
	public static final int CALL_I_TIMER_L1A                = 0x11000b; 
	public static final int CALL_I_TIMER_L1B                = 0x11000c; 
	/**
	 * The two leading RTP host keys are strings and so take 0x130002 and 0x130003 instead of the
	 * surrounding integer values.
	 */
	public static final int CALL_S_LEADING_RTP_REMOTE_HOST  = 0x130002;  
	public static final int CALL_S_LEADING_RTP_LOCAL_HOST   = 0x130003;  
	public static final int CALL_I_LEADING_RTP_CALLEE_PLENGTH = 0x11000d;
	public static final int CALL_I_LEADING_RTP_CALLEE_PTIME = 0x11000e;
	public static final int CALL_I_TIMER_L2A                = 0x11000f; 
	public static final int CALL_I_TIMER_L2B                = 0x110010; 
	
	/**
	 * Each alias equals its short counterpart, so the two names can be used in place of each other
	 * anywhere, but only one of each pair can appear as a case in describeKey.
	 */
	public static final int CALL_I_LEADING_RTP_TIMER_L2A    = CALL_I_TIMER_L2A;
	public static final int CALL_I_LEADING_RTP_TIMER_L1A    = CALL_I_TIMER_L1A;
	public static final int CALL_I_LEADING_RTP_TIMER_L1B    = CALL_I_TIMER_L1B;
	public static final int CALL_I_LEADING_RTP_TIMER_L2B    = CALL_I_TIMER_L2B;

	/**
	 * SILK integer keys run per band in the order priority, MARBR, packet loss rate, complexity,
	 * for NB, MB, WB then SB; mobile spans 0x110013 to 0x110022 and WiFi 0x110023 to 0x110032.
	 */
	public static final int CALL_I_SILK_NB_PRIORITY_MOBILE = 0x110013;
	public static final int CALL_I_SILK_NB_MARBR_MOBILE = 0x110014;
	public static final int CALL_I_SILK_NB_PACKET_LOSS_RATE_MOBILE = 0x110015;
	public static final int CALL_I_SILK_NB_COMPLEXITY_MOBILE = 0x110016;
	public static final int CALL_I_SILK_MB_PRIORITY_MOBILE = 0x110017;
	public static final int CALL_I_SILK_MB_MARBR_MOBILE = 0x110018;
	public static final int CALL_I_SILK_MB_PACKET_LOSS_RATE_MOBILE = 0x110019;
	public static final int CALL_I_SILK_MB_COMPLEXITY_MOBILE = 0x11001a;
	public static final int CALL_I_SILK_WB_PRIORITY_MOBILE = 0x11001b;
	public static final int CALL_I_SILK_WB_MARBR_MOBILE = 0x11001c;
	public static final int CALL_I_SILK_WB_PACKET_LOSS_RATE_MOBILE = 0x11001d;
	public static final int CALL_I_SILK_WB_COMPLEXITY_MOBILE = 0x11001e;
	public static final int CALL_I_SILK_SB_PRIORITY_MOBILE = 0x11001f;
	public static final int CALL_I_SILK_SB_MARBR_MOBILE = 0x110020;
	public static final int CALL_I_SILK_SB_PACKET_LOSS_RATE_MOBILE = 0x110021;
	public static final int CALL_I_SILK_SB_COMPLEXITY_MOBILE = 0x110022;
	/**
	 * SILK boolean keys run support, inband FEC, DTX per band; mobile spans 0x2001b to 0x20026 and
	 * WiFi 0x20027 to 0x20032.
	 */
	public static final int CALL_B_SILK_NB_SUPPORT_MOBILE = 0x2001b;
	public static final int CALL_B_SILK_NB_INBAND_FEC_MOBILE = 0x2001c;
	public static final int CALL_B_SILK_NB_DTX_MOBILE = 0x2001d;
	public static final int CALL_B_SILK_MB_SUPPORT_MOBILE = 0x2001e;
	public static final int CALL_B_SILK_MB_INBAND_FEC_MOBILE = 0x2001f;
	public static final int CALL_B_SILK_MB_DTX_MOBILE = 0x20020;
	public static final int CALL_B_SILK_WB_SUPPORT_MOBILE = 0x20021;
	public static final int CALL_B_SILK_WB_INBAND_FEC_MOBILE = 0x20022;
	public static final int CALL_B_SILK_WB_DTX_MOBILE = 0x20023;
	public static final int CALL_B_SILK_SB_SUPPORT_MOBILE = 0x20024;
	public static final int CALL_B_SILK_SB_INBAND_FEC_MOBILE = 0x20025;
	public static final int CALL_B_SILK_SB_DTX_MOBILE = 0x20026;
	public static final int CALL_I_SILK_NB_PRIORITY_WIFI = 0x110023;
	public static final int CALL_I_SILK_NB_MARBR_WIFI = 0x110024;
	public static final int CALL_I_SILK_NB_PACKET_LOSS_RATE_WIFI = 0x110025;
	public static final int CALL_I_SILK_NB_COMPLEXITY_WIFI = 0x110026;
	public static final int CALL_I_SILK_MB_PRIORITY_WIFI = 0x110027;
	public static final int CALL_I_SILK_MB_MARBR_WIFI = 0x110028;
	public static final int CALL_I_SILK_MB_PACKET_LOSS_RATE_WIFI = 0x110029;
	public static final int CALL_I_SILK_MB_COMPLEXITY_WIFI = 0x11002a;
	public static final int CALL_I_SILK_WB_PRIORITY_WIFI = 0x11002b;
	public static final int CALL_I_SILK_WB_MARBR_WIFI = 0x11002c;
	public static final int CALL_I_SILK_WB_PACKET_LOSS_RATE_WIFI = 0x11002d;
	public static final int CALL_I_SILK_WB_COMPLEXITY_WIFI = 0x11002e;
	public static final int CALL_I_SILK_SB_PRIORITY_WIFI = 0x11002f;
	public static final int CALL_I_SILK_SB_MARBR_WIFI = 0x110030;
	public static final int CALL_I_SILK_SB_PACKET_LOSS_RATE_WIFI = 0x110031;
	public static final int CALL_I_SILK_SB_COMPLEXITY_WIFI = 0x110032;
	/**
	 * One payload type key per band, 0x110033 to 0x110036, holding the defaults 110 to 113.
	 */
	public static final int CALL_I_SILK_NB_PT_NUM = 0x110033;
	public static final int CALL_I_SILK_MB_PT_NUM = 0x110034;
	public static final int CALL_I_SILK_WB_PT_NUM = 0x110035;
	public static final int CALL_I_SILK_SB_PT_NUM = 0x110036;
	public static final int CALL_B_SILK_NB_SUPPORT_WIFI = 0x20027;
	public static final int CALL_B_SILK_NB_INBAND_FEC_WIFI = 0x20028;
	public static final int CALL_B_SILK_NB_DTX_WIFI = 0x20029;
	public static final int CALL_B_SILK_MB_SUPPORT_WIFI = 0x2002a;
	public static final int CALL_B_SILK_MB_INBAND_FEC_WIFI = 0x2002b;
	public static final int CALL_B_SILK_MB_DTX_WIFI = 0x2002c;
	public static final int CALL_B_SILK_WB_SUPPORT_WIFI = 0x2002d;
	public static final int CALL_B_SILK_WB_INBAND_FEC_WIFI = 0x2002e;
	public static final int CALL_B_SILK_WB_DTX_WIFI = 0x2002f;
	public static final int CALL_B_SILK_SB_SUPPORT_WIFI = 0x20030;
	public static final int CALL_B_SILK_SB_INBAND_FEC_WIFI = 0x20031;
	public static final int CALL_B_SILK_SB_DTX_WIFI = 0x20032;

	// GSM_FR
	public static final int CALL_B_GSM_FR_SUPPORT_MOBILE = 0x20033;
	/**
	 * GSM FR support continues the boolean counter at 0x20033 and 0x20034, and its priorities
	 * continue the 0x110000 counter at 0x110037 and 0x110038.
	 */
	public static final int CALL_B_GSM_FR_SUPPORT_WIFI   = 0x20034;
	public static final int CALL_I_GSM_FR_PRIORITY_MOBILE = 0x110037;
	public static final int CALL_I_GSM_FR_PRIORITY_WIFI   = 0x110038;

	public static final int CALL_I_LEADING_RTP_TIMER_PUSH_L2A = 0x110039;

	public static final int CALL_I_ZALDAVAN_IP_PRECEDENCE = 0x11003a;
	public static final int CALL_I_ZALDAVAN_SAMPLING_RATE = 0x11003b;
	public static final int CALL_I_ZALDAVAN_SPK_CHANNEL = 0x11003c;
	public static final int CALL_I_ZALDAVAN_MIC_CHANNEL = 0x11003d;
	public static final int CALL_I_ZALDAVAN_DTMF_DURATION = 0x11003e;
	public static final int CALL_I_ZALDAVAN_NOISE_REDUCTION = 0x11003f;
	public static final int CALL_I_ZALDAVAN_MODE_DEVICE = 0x110040;
	public static final int CALL_I_ZALDAVAN_MODE_BLUETOOTH = 0x110041;
	public static final int CALL_I_ZALDAVAN_MODE_RINGTONE = 0x110042;
	public static final int CALL_I_ZALDAVAN_BLUETOOTH_CONNECT = 0x110043;
	public static final int CALL_I_ZALDAVAN_LOCAL_PLAYBACK = 0x110044;
	public static final int CALL_I_ZALDAVAN_MODULE_ECHO_CANCELLER = 0x110045;
	public static final int CALL_I_ZALDAVAN_MODULE_NOISE_REDUCT = 0x110046;
	public static final int CALL_I_ZALDAVAN_MODULE_AGC = 0x110047;
	/**
	 * The ping address is this block's only string, so it takes 0x130004 from the string range
	 * while the keys on either side keep the integer counter.
	 */
	public static final int CALL_S_ZALDAVAN_PING_ADDRESS = 0x130004;
	/**
	 * 0x110048 is the highest value used in the 0x110000 range.
	 */
	public static final int CALL_I_ZALDAVAN_PING_PORT = 0x110048;

	// Report Key
	public static final int CALL_L_LAST_CHECK_LOG             = 0x170001; 

	// Per SILK band and network: support, priority, payload type, max average bitrate, inband FEC, DTX, packet loss rate, complexity
	public static final int[][] silkKeyTable = {
			{ CALL_B_SILK_NB_SUPPORT_MOBILE, CALL_I_SILK_NB_PRIORITY_MOBILE, CALL_I_SILK_NB_PT_NUM, CALL_I_SILK_NB_MARBR_MOBILE, CALL_B_SILK_NB_INBAND_FEC_MOBILE, CALL_B_SILK_NB_DTX_MOBILE, CALL_I_SILK_NB_PACKET_LOSS_RATE_MOBILE, CALL_I_SILK_NB_COMPLEXITY_MOBILE },
			{ CALL_B_SILK_MB_SUPPORT_MOBILE, CALL_I_SILK_MB_PRIORITY_MOBILE, CALL_I_SILK_MB_PT_NUM, CALL_I_SILK_MB_MARBR_MOBILE, CALL_B_SILK_MB_INBAND_FEC_MOBILE, CALL_B_SILK_MB_DTX_MOBILE, CALL_I_SILK_MB_PACKET_LOSS_RATE_MOBILE, CALL_I_SILK_MB_COMPLEXITY_MOBILE },
			{ CALL_B_SILK_WB_SUPPORT_MOBILE, CALL_I_SILK_WB_PRIORITY_MOBILE, CALL_I_SILK_WB_PT_NUM, CALL_I_SILK_WB_MARBR_MOBILE, CALL_B_SILK_WB_INBAND_FEC_MOBILE, CALL_B_SILK_WB_DTX_MOBILE, CALL_I_SILK_WB_PACKET_LOSS_RATE_MOBILE, CALL_I_SILK_WB_COMPLEXITY_MOBILE },
			{ CALL_B_SILK_SB_SUPPORT_MOBILE, CALL_I_SILK_SB_PRIORITY_MOBILE, CALL_I_SILK_SB_PT_NUM, CALL_I_SILK_SB_MARBR_MOBILE, CALL_B_SILK_SB_INBAND_FEC_MOBILE, CALL_B_SILK_SB_DTX_MOBILE, CALL_I_SILK_SB_PACKET_LOSS_RATE_MOBILE, CALL_I_SILK_SB_COMPLEXITY_MOBILE },
			{ CALL_B_SILK_NB_SUPPORT_WIFI, CALL_I_SILK_NB_PRIORITY_WIFI, CALL_I_SILK_NB_PT_NUM, CALL_I_SILK_NB_MARBR_WIFI, CALL_B_SILK_NB_INBAND_FEC_WIFI, CALL_B_SILK_NB_DTX_WIFI, CALL_I_SILK_NB_PACKET_LOSS_RATE_WIFI, CALL_I_SILK_NB_COMPLEXITY_WIFI },
			{ CALL_B_SILK_MB_SUPPORT_WIFI, CALL_I_SILK_MB_PRIORITY_WIFI, CALL_I_SILK_MB_PT_NUM, CALL_I_SILK_MB_MARBR_WIFI, CALL_B_SILK_MB_INBAND_FEC_WIFI, CALL_B_SILK_MB_DTX_WIFI, CALL_I_SILK_MB_PACKET_LOSS_RATE_WIFI, CALL_I_SILK_MB_COMPLEXITY_WIFI },
			{ CALL_B_SILK_WB_SUPPORT_WIFI, CALL_I_SILK_WB_PRIORITY_WIFI, CALL_I_SILK_WB_PT_NUM, CALL_I_SILK_WB_MARBR_WIFI, CALL_B_SILK_WB_INBAND_FEC_WIFI, CALL_B_SILK_WB_DTX_WIFI, CALL_I_SILK_WB_PACKET_LOSS_RATE_WIFI, CALL_I_SILK_WB_COMPLEXITY_WIFI },
			{ CALL_B_SILK_SB_SUPPORT_WIFI, CALL_I_SILK_SB_PRIORITY_WIFI, CALL_I_SILK_SB_PT_NUM, CALL_I_SILK_SB_MARBR_WIFI, CALL_B_SILK_SB_INBAND_FEC_WIFI, CALL_B_SILK_SB_DTX_WIFI, CALL_I_SILK_SB_PACKET_LOSS_RATE_WIFI, CALL_I_SILK_SB_COMPLEXITY_WIFI } };
}
