/*
 * Connects the app's call features to the bus framework. One shared instance owns a bus manager, a
 * property store filled from saved settings, a call service and an audio engine. Construction
 * wires the bus, the store and the call service together, then loads every setting into the store.
 * onCreate or onCreateTestCall must then build the audio engine from those values before routing,
 * ringback or calls are used. Framework callbacks arrive through the FrameworkApi, invite and
 * media listener methods, which track the current call and forward events to one
 * CallControlListener; onDestroy tears everything down and releases the wake lock taken at
 * creation.
 */
package app.zaldavan;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.core.service.IBeagle;
import com.altaria.android.ims.framework.slave.SlaveBusMgr;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.agc.SettingUtils;
import app.call.resolver.CallServiceResolver;
import app.util2.LoggingConfig;
import app.ims.ServiceResolver;
import app.sdp.CallConfig;
import app.sdp.CallSession;
import app.sdp.MediaEngine;
import app.sdp.SessionManager2;
import app.sdp.VoipCallService;
import aka.AkaCredentials;
import aka.PasswordCredentials;
import bus.CallStateEvent;
import bus.FailureNotice;
import bus.FrameworkApi;
import bus.FrameworkCore;
import bus.KeyedException;
import bus.ModeNotice;
import callback.IoFailureException;
import debug.DebugFlags;
import property.SlaveFramework;
import sip.Address;
import sip.SipRequest;
import sip.uri.SipUri;
import sip.uri.SipUri2;
import util.Logger;
import util.SdkVersion;
import util.WakeLockManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 音声制御クラス。
 * <pre>
 * BeagleFrameworkを本アプリで使われるアプリケーションモードに合わせて制御するクラス
 * </pre>
 */
public class CallControl
		implements FrameworkApi, SessionManager2.InvitedListener, MediaEngine.ConfigListener {
	private static final String TAG = "CallControl";
	/**
	 * Single name shared by the bus manager, the call service, both settings readers and every
	 * domain-keyed property lookup, so changing it moves all of them together.
	 */
	private static final String SPITZ_CALL = "spitz.call";

	/**
	 * CallControlListener
	 * <pre>
	 * CallControlのイベントをリスニングするインターフェース。
	 * </pre>
	 */
	public interface CallControlListener {
		/**
		 * 着信前イベント通知。
		 * @param from 着信元
		 * @return true：着信を受付可能　false：着信を受付不可
		 */
		boolean onBeforeInvite(Address from);

		/**
		 * 着信発生イベント通知。
		 * @param handle CallHandle
		 */
		void onCallInvited(CallHandle handle);

		/**
		 * 着信成功イベント通知。
		 * @param handle CallHandle
		 */
		void onCallAccepted(CallHandle handle);

		/**
		 * 着信拒否イベント通知。
		 * @param handle CallHandle
		 */
		void onCallRejected(CallHandle handle, int errorCode, String reason);

		/**
		 * BeagleFramework接続中の通知。
		 */
		void onBusConnected();

		/**
		 * BeagleFramework接続断の通知。
		 */
		void onBusDisconnected();

		/**
		 * マイクMUTE／解除時の通知。
		 * @param isMuted true：マイクがMUTE状態である<br>false：マイクは既定値（非MUTE）である
		 */
		void onMuteChanged(boolean isMuted);

		/**
		 * 通話イベントの通知。
		 * @param eventNum イベントNumber
		 */
		void onCallEvent(int eventNum);
	}

	/**
	 * Created once in the constructor over propertyStore; it creates outgoing sessions and has
	 * this object registered as its session manager's invited listener.
	 */
	private final VoipCallService callService;
	/**
	 * Null until onCreate or onCreateTestCall picks an engine, so routing, ringback, the audio
	 * methods and onDestroy need one of those to have run first.
	 */
	private MediaEngine audioEngine;

	/**
	 * Named after SPITZ_CALL; its bus implementation backs propertyStore, and propertyStore's
	 * bridge is set as its bus handler.
	 */
	private final SlaveBusMgr busMgr;

	/**
	 * Holds every loaded setting. The get/set config methods read and write it under the
	 * SPITZ_CALL domain, while the getLocalInt-based getters read it without a domain.
	 */
	private final SlaveFramework propertyStore;
	/**
	 * Application context, kept so the long-lived singleton does not hold on to whichever
	 * component created it.
	 */
	private final Context context;
	/**
	 * Set only by onFailure from bus connect and disconnect notices and read by makeCall; volatile
	 * so a change made on the notifying thread is seen by the calling thread.
	 */
	private volatile boolean busConnected = false;
	/**
	 * Wake lock helper: onCreate and onCreateTestCall acquire under TAG, and onDestroy or a failed
	 * engine start releases under the same TAG.
	 */
	private final WakeLockManager resourceManager;
	/**
	 * The one instance returned by createInstance and written to by the static sync methods.
	 */
	private static CallControl instance;

	/**
	 * Last outgoing or incoming call handle, replaced on each makeCall or invite; onDestroy uses
	 * it to end the session. Handles made in onAcceptSession are not stored here.
	 */
	private CallHandle currentCall;
	/**
	 * Receiver of every forwarded event, set through setCallListener.
	 */
	private CallControlListener callListener;

	/**
	 * Passed to busMgr.start3 each time connectFrameworkBus starts the bus.
	 */
	private boolean autoConnect = true;

	/**
	 * Order matters here. WakeLockManager must already exist, because createInstance makes it.
	 * busMgr must exist before propertyStore can use its bus, and propertyStore before the call
	 * service. initConfig runs last because loading writes into propertyStore.
	 */
	protected CallControl(Context context, boolean autoConnect) {
		Logger.info(TAG, "create CallControl");

		resourceManager = WakeLockManager.getInstance();
		// Both lookups run after the field initializers, so these values replace the null initial
		// values declared further down.
		plugin = (CallServiceResolver) SpitzApplication
				.getServiceObject(2);
		serviceLocator = (ServiceResolver) SpitzApplication
				.getServiceObject(1); 

		this.context = context.getApplicationContext();
		this.autoConnect = autoConnect;
		this.busMgr = new SlaveBusMgr(SPITZ_CALL);
		// The store and the bus manager point at each other: the store is built on the bus
		// implementation, and its bridge then handles the bus.
		this.propertyStore = new SlaveFramework(this, busMgr.getBusImpl());
		this.busMgr.setBusHandler(propertyStore.getBridge());
		this.callService = VoipCallService.createCall(SPITZ_CALL, propertyStore);
		this.callService.getSessionManager().setInvitedListener(this);
		initConfig();
	}

	/**
	 * ファクトリメソッド
	 * @param context Context
	 * @param factory CallControlインスタンス生成のファクトリクラス
	 * @return CallControl シングルトンインスタンス
	 */
	public static CallControl create(Context context, CallControlFactory factory) {
		// Always asks for auto-connect; use createInstance to pass false.
		return createInstance(context, true, factory);
	}

	/**
	 * シングルトンインスタンス生成メソッド
	 * @param context Context
	 * @param autoConnect バス接続開始時に渡す自動接続フラグ
	 * @param factory CallControlインスタンス生成のファクトリクラス（null の場合は CallControl を直接生成する）
	 * @return CallControl シングルトンインスタンス
	 */
	public static CallControl createInstance(Context context, boolean autoConnect,
			CallControlFactory factory) {
		// Only the first call builds the instance; later calls return it and ignore their context,
		// flag and factory. For example, create(ctx, f) followed by createInstance(ctx, false,
		// null) still yields the auto-connect instance.
		if (instance == null) {
			// Made before construction because the constructor fetches it with getInstance.
			WakeLockManager.createInstance(context);
			if (factory != null) {
				// A factory subclass may return an extended CallControl, whose constructor still
				// runs the same wiring and loading.
				instance = factory.create(context, autoConnect);
			} else {
				instance = new CallControl(context, autoConnect);
			}
		}
		return instance;
	}


	/**
	 * コンフィグ値の読み込み
	 */
	private void loadConfig() {
		// Reads each key from a settings reader and writes it into propertyStore through the
		// setter for its type. A key whose read fails is logged and skipped, so loading continues
		// with the next key.
		try {
			// Opened before reading and closed in the finally block, so the connection is released
			// even when a read throws something other than the caught KeyedException.
			ImsSettingsUtils.connect(context);

			// First reader, built with 2 as its third argument. The order of the calls below only
			// sets the order of writes, since each key is stored independently.
			SettingUtils current = new SettingUtils(context, SPITZ_CALL, 2);
			loadIntConfig(current, 0x00010001);
			loadIntConfig(current, 0x00010002);
			loadBoolConfig(current, 0x00020001);
			loadBoolConfig(current, 0x00020002);
			loadStringConfig(current, 0x00030001);
			loadStringConfig(current, 0x00030002);
			loadIntConfig(current, 0x00010003);
			loadIntConfig(current, 0x00010004);
			loadIntConfig(current, 0x00010005);
			loadIntConfig(current, 0x00010006);
			loadIntConfig(current, 0x00010007);
			loadIntConfig(current, 0x00010008);
			loadIntConfig(current, 0x00010009);
			loadIntConfig(current, 0x0001000a);
			loadIntConfig(current, 0x0001000b);
			loadIntConfig(current, 0x0001000c);
			loadBoolConfig(current, 0x00020014);
			loadIntConfig(current, 0x0001000d);
			loadIntConfig(current, 0x0001000e);
			loadIntConfig(current, 0x0001000f);
			loadIntConfig(current, 0x00010010);
			loadIntConfig(current, 0x00010011);
			loadIntConfig(current, 0x00010012);
			loadIntConfig(current, 0x00010013);
			loadBoolConfig(current, 0x00020003);
			loadIntConfig(current, 0x00010016);
			loadIntConfig(current, 0x00010017);
			loadIntConfig(current, 0x00010018);
			loadIntConfig(current, 0x00010014);
			loadIntConfig(current, 0x0001002f);
			loadIntConfig(current, 0x00010030);
			loadBoolConfig(current, 0x00020015);
			loadIntConfig(current, 0x00010033);
			loadIntConfig(current, 0x00010034);
			loadIntConfig(current, 0x00010035);
			loadIntConfig(current, 0x00010036);
			loadIntConfig(current, 0x00010037);
			loadIntConfig(current, 0x00010038);
			loadIntConfig(current, 0x00010039);
			loadIntConfig(current, 0x00010015);
			loadIntConfig(current, 0x0001003a);
			loadIntConfig(current, 0x0001003b);
			loadIntConfig(current, 0x0001003c);
			loadIntConfig(current, 0x0001003d);
			loadIntConfig(current, 0x00010019);
			loadIntConfig(current, 0x0001001a);
			loadIntConfig(current, 0x0001001b);
			loadBoolConfig(current, 0x00020004);
			loadBoolConfig(current, 0x00020005);
			loadIntConfig(current, 0x0001001c);
			loadIntConfig(current, 0x00010032);
			loadIntConfig(current, 0x0001001d);
			loadBoolConfig(current, 0x00020012);
			loadBoolConfig(current, 0x00020013);
			loadBoolConfig(current, 0x00020006);
			loadBoolConfig(current, 0x00020007);
			loadIntConfig(current, 0x0001001e);
			loadIntConfig(current, 0x0001001f);
			loadIntConfig(current, 0x00010020);
			loadIntConfig(current, 0x00010021);
			loadIntConfig(current, 0x00010022);
			loadIntConfig(current, 0x00010023);
			loadBoolConfig(current, 0x00020008);
			loadBoolConfig(current, 0x00020009);
			loadBoolConfig(current, 0x0002000a);
			loadBoolConfig(current, 0x0002000b);
			loadBoolConfig(current, 0x0002000c);
			loadBoolConfig(current, 0x0002000d);
			loadIntConfig(current, 0x00010024);
			loadIntConfig(current, 0x00010025);
			loadIntConfig(current, 0x00010026);
			loadIntConfig(current, 0x00010027);
			loadIntConfig(current, 0x00010028);
			loadIntConfig(current, 0x00010029);
			loadBoolConfig(current, 0x0002000e);
			loadBoolConfig(current, 0x0002000f);
			loadIntConfig(current, 0x0001002a);
			loadIntConfig(current, 0x0001002b);
			loadBoolConfig(current, 0x00020010);
			loadBoolConfig(current, 0x00020011);
			loadIntConfig(current, 0x0001002c);
			loadIntConfig(current, 0x0001002d);
			loadIntConfig(current, 0x0001002e);
			loadStringConfig(current, 0x00030003);
			loadBoolConfig(current, 0x00020016);
			loadIntConfig(current, 0x00110011);
			loadIntConfig(current, 0x00110012);
			loadBoolConfig(current, 0x00020017);
			loadBoolConfig(current, 0x00020018);
			loadBoolConfig(current, 0x00020019);
			loadBoolConfig(current, 0x0002001a);
			loadIntConfig(current, 0x0011003a);
			loadIntConfig(current, 0x0011003b);
			loadIntConfig(current, 0x0011003c);
			loadIntConfig(current, 0x0011003d);
			loadIntConfig(current, 0x0011003f);
			loadIntConfig(current, 0x0011003e);
			loadIntConfig(current, 0x00110040);
			loadIntConfig(current, 0x00110041);
			loadIntConfig(current, 0x00110042);
			loadIntConfig(current, 0x00110043);
			loadIntConfig(current, 0x00110044);
			loadIntConfig(current, 0x00110045);
			loadIntConfig(current, 0x00110046);
			loadIntConfig(current, 0x00110047);
			loadBoolConfig(current, 0x0002001b);
			loadIntConfig(current, 0x00110013);
			loadIntConfig(current, 0x00110014);
			loadBoolConfig(current, 0x0002001c);
			loadBoolConfig(current, 0x0002001d);
			loadIntConfig(current, 0x00110015);
			loadIntConfig(current, 0x00110016);
			loadBoolConfig(current, 0x0002001e);
			loadIntConfig(current, 0x00110017);
			loadIntConfig(current, 0x00110018);
			loadBoolConfig(current, 0x0002001f);
			loadBoolConfig(current, 0x00020020);
			loadIntConfig(current, 0x00110019);
			loadIntConfig(current, 0x0011001a);
			loadBoolConfig(current, 0x00020021);
			loadIntConfig(current, 0x0011001b);
			loadIntConfig(current, 0x0011001c);
			loadBoolConfig(current, 0x00020022);
			loadBoolConfig(current, 0x00020023);
			loadIntConfig(current, 0x0011001d);
			loadIntConfig(current, 0x0011001e);
			loadBoolConfig(current, 0x00020024);
			loadIntConfig(current, 0x0011001f);
			loadIntConfig(current, 0x00110020);
			loadBoolConfig(current, 0x00020025);
			loadBoolConfig(current, 0x00020026);
			loadIntConfig(current, 0x00110021);
			loadIntConfig(current, 0x00110022);
			loadBoolConfig(current, 0x00020027);
			loadIntConfig(current, 0x00110023);
			loadIntConfig(current, 0x00110024);
			loadBoolConfig(current, 0x00020028);
			loadBoolConfig(current, 0x00020029);
			loadIntConfig(current, 0x00110025);
			loadIntConfig(current, 0x00110026);
			loadBoolConfig(current, 0x0002002a);
			loadIntConfig(current, 0x00110027);
			loadIntConfig(current, 0x00110028);
			loadBoolConfig(current, 0x0002002b);
			loadBoolConfig(current, 0x0002002c);
			loadIntConfig(current, 0x00110029);
			loadIntConfig(current, 0x0011002a);
			loadBoolConfig(current, 0x0002002d);
			loadIntConfig(current, 0x0011002b);
			loadIntConfig(current, 0x0011002c);
			loadBoolConfig(current, 0x0002002e);
			loadBoolConfig(current, 0x0002002f);
			loadIntConfig(current, 0x0011002d);
			loadIntConfig(current, 0x0011002e);
			loadBoolConfig(current, 0x00020030);
			loadIntConfig(current, 0x0011002f);
			loadIntConfig(current, 0x00110030);
			loadBoolConfig(current, 0x00020031);
			loadBoolConfig(current, 0x00020032);
			loadIntConfig(current, 0x00110031);
			loadIntConfig(current, 0x00110032);
			loadIntConfig(current, 0x00110033);
			loadIntConfig(current, 0x00110034);
			loadIntConfig(current, 0x00110035);
			loadIntConfig(current, 0x00110036);
			loadBoolConfig(current, 0x00020033);
			loadBoolConfig(current, 0x00020034);
			loadIntConfig(current, 0x00110037);
			loadIntConfig(current, 0x00110038);

			// Second reader, built with 1; this is the only place a long value is loaded.
			SettingUtils plugin = new SettingUtils(context, SPITZ_CALL, 1);
			loadBoolConfig(plugin, 0x00120001);
			loadIntConfig(plugin, 0x00110001);
			loadIntConfig(plugin, 0x00110002);
			loadLongConfig(plugin, 0x00170001);
			loadIntConfig(plugin, 0x00110003);
			loadIntConfig(plugin, 0x00110004);
			loadIntConfig(plugin, 0x00110005);
			loadIntConfig(plugin, 0x00110006);
		}
		finally {
			ImsSettingsUtils.disconnect(context);
		}
	}

	/**
	 * All four per-key helpers follow one pattern: read from the given reader, store in
	 * propertyStore, and log a KeyedException with the key's description. Because the setters
	 * declare no exceptions, KeyedException is unchecked and can come from the read or the store.
	 */
	private void loadBoolConfig(SettingUtils plugin, int key) {
		try {
			setBoolConfig(key, plugin.getBoolean(key));
		}  catch (KeyedException e) {
			Logger.error(TAG, "failed to load config data. keyId=[" + CallConfig.describeKey(key)+ "]", e);
		}
	}

	private void loadIntConfig(SettingUtils plugin, int key) {
		try {
			setIntConfig(key, plugin.getNumber(key));
		} catch (KeyedException e) {
			Logger.error(TAG, "failed to load config data. keyId="
					+ "[" + CallConfig.describeKey(key)+ "]", e);
		}
	}

	private void loadLongConfig(SettingUtils plugin, int key) {
		try {
			setLongConfig(key, plugin.getLong(key));
		} catch (KeyedException e) {
			Logger.error(TAG, "failed to load config data. keyId="
					+ "[" + CallConfig.describeKey(key)+ "]", e);
		}
	}

	/**
	 * Left empty, so nothing is read and propertyStore keeps only what it holds after
	 * construction.
	 */
	private void skipConfigLoad() {
		// do nothing
	}

	/**
	 * When LoggingConfig.isOnTheFlyEnabled() is true, saved settings are not read at all;
	 * otherwise every key in loadConfig is loaded.
	 */
	private void initConfig() {
		if (LoggingConfig.isOnTheFlyEnabled()) {
			skipConfigLoad();
		} else {
			loadConfig();
		}
	}

	private void loadStringConfig(SettingUtils plugin, int key) {
		try {
			setStringConfig(key, plugin.getText(key));
		} catch (KeyedException e) {
			Logger.error(TAG, "failed to load config data. keyId="
					+ "[" + CallConfig.describeKey(key)+ "]", e);
		}
	}

	/** 
	 * boolean型のコンフィグ値を同期する。
	 * @param key keyId
	 * @param value value
	 */
	public static void syncBoolConfig(int key, boolean value) {
		// Before the singleton exists, the value is only logged and dropped, and the instance
		// later takes its values from loadConfig instead. A failing write on an existing instance
		// is logged as a warning and not rethrown.
		if (instance != null) {
			try {
				instance.setBoolConfig(key, value);
			} catch (KeyedException e) {
				Logger.warn(TAG, "syncBoolConfig: failed to sync config."
						+ " key=[" + CallConfig.describeKey(key)+ "]"
						+ ", value=[" + value + "]");
			}
		} else {
			Logger.info(TAG, "syncBoolConfig: skip to sync config."
					+ " key=[" + CallConfig.describeKey(key)+ "]"
					+ ", value=[" + value + "]");
		}
	}

	/**
	 * int型のコンフィグ値を同期する。
	 * @param key keyId
	 * @param value value
	 */
	public static void syncIntConfig(int key, int value) {
		// Same flow as syncBoolConfig, for int keys.
		if (instance != null) {
			try {
				instance.setIntConfig(key, value);
			} catch (KeyedException e) {
				Logger.warn(TAG, "syncIntConfig: failed to sync config."
						+ " key=[" + CallConfig.describeKey(key)+ "]"
						+ ", value=[" + value + "]");
			}
		} else {
			Logger.info(TAG, "syncIntConfig: skip to sync config."
					+ " key=[" + CallConfig.describeKey(key)+ "]"
					+ ", value=[" + value + "]");
		}
	}

	/** 
	 * String型のコンフィグ値を同期する。
	 * @param key keyId
	 * @param value value
	 */
	public static void syncStringConfig(int key, String value) {
		// Same flow for String keys; a null value is passed straight to the store.
		if (instance != null) {
			try {
				instance.setStringConfig(key, value);
			} catch (KeyedException e) {
				Logger.warn(TAG, "syncStringConfig: failed to sync config."
						+ " key=[" + CallConfig.describeKey(key)+ "]"
						+ ", value=[" + value + "]");
			}
		} else {
			Logger.info(TAG, "syncStringConfig: skip to sync config."
					+ " key=[" + CallConfig.describeKey(key)+ "]"
					+ ", value=[" + value + "]");
		}
	}

	/**
	 * Copies stored settings into engine parameters, so it must run after initConfig has filled
	 * propertyStore. It is called only when the native engine is chosen. The active flag is always
	 * set to true.
	 */
	private MediaEngine.MediaParams buildAudioConfig() {
		MediaEngine.MediaParams params = new MediaEngine.MediaParams();
		params.setJitterDepth(getConfigValue(0x0001002f));
		params.setCodecId(getConfigValue(0x00010030));
		params.setEchoCancel(getBoolConfig(0x00020019));
		params.setAgcEnabled(getBoolConfig(0x0002001A));
		params.setDtxEnabled(getBoolConfig(0x00020016));
		params.setFrameCount(getConfigValue(0x00110011));
		params.setFrameSize(getConfigValue(0x00110012));
		params.setVadEnabled(getBoolConfig(0x00020017));
		params.setPlcEnabled(getBoolConfig(0x00020018));
		params.setActive(true);
		params.setVolume( getConfigValue(0x0011003A)); 
		params.setGain( getConfigValue(0x0011003B)); 
		params.setPriority( getConfigValue(0x0011003C)); 
		params.setTimeout( getConfigValue(0x0011003D));
		params.setRate( getConfigValue(0x0011003F)); 
		params.setDuration( getConfigValue(0x0011003E));
		params.setDelay( getConfigValue(0x00110040));
		params.setMaxSize( getConfigValue(0x00110041) );
		params.setTtl( getConfigValue(0x00110042) );
		params.setSampleRate( getConfigValue(0x00110043) ); 
		params.setLocalPort( getConfigValue(0x00110044) ); 
		params.setLevel( getConfigValue(0x00110045) ); 
		params.setOffset( getConfigValue(0x00110046) ); 
		params.setBitrate( getConfigValue(0x00110047) );
		return params;
	}

	/**
	 * Reads under the SPITZ_CALL domain, like getConfigValue.
	 */
	public boolean getBoolConfig(int key) {
		return propertyStore.isFlagSet(SPITZ_CALL, key);
	}

	/**
	 * Local reads, as in getMediaMode and getCodecMode, go through getLocalInt with no domain.
	 */
	public int getPrimaryConfig() {
		return propertyStore.getLocalInt(0x00010004);
	}

	Context getContext() {
		return context;
	}

	/**
	 * プロパティ設定インスタンスの取得
	 * @return FrameworkCore 既定のFrameworkCoreインスタンス
	 */
	public FrameworkCore getPropertyStore() {
		return propertyStore;
	}

	public int getConfigValue(int key) {
		return propertyStore.getIntValue(SPITZ_CALL, key);
	}

	/**
	 * 経路の取得
	 * @return int 現在利用中とする経路
	 */
	public int getRouting() {
		// Asks the engine twice, once for the log and once for the result.
		Logger.debug(TAG, "getRouting: route=["
				+ MediaEngine.AudioRouteNames.audioRouteName(audioEngine.getRouting()) + "]");
		return audioEngine.getRouting();
	}

	/**
	 * 音声エンジン管理インスタンスの取得
	 * @return MediaEngine 既定のMediaEngineインスタンス
	 */
	public MediaEngine getAudioEngine() {
		return audioEngine;
	}

	public int getMediaMode() {
		return propertyStore.getLocalInt(0x00010001);
	}

	public int getCodecMode() {
		return propertyStore.getLocalInt(0x00010003);
	}

	/**
	 * 接続状態の取得
	 * @return boolean 接続中は true を、切断中は false を返す。
	 */
	public boolean isBusConnected() {
		// Asks the bus manager directly rather than the busConnected flag that makeCall checks, so
		// the two can differ until the connect notice arrives.
		return busMgr.isMasterConnected();
	}

	/**
	 * コール発信開始
	 * @param uri 接続先URI
	 * @param autoAns 自動応答可否
	 * @param listener 通話イベントリスナー
	 * @return CallHandle 発信したコールのハンドル
	 * @throws IOException バス未接続時、または発信開始に失敗した場合
	 */
	public CallHandle makeCall(SipUri2 uri, boolean autoAns,
			CallHandle.CallHandleListener listener) throws IOException {
		// A null URI, or one that is neither SIP nor TEL, fails with the unchecked
		// IllegalArgumentException before any bus check.
		if (uri == null || !( uri.isSipUri() || uri.isTelUri() ) ) {
			throw new IllegalArgumentException("illegal URI. uri=[" + uri + "]");
		}
		// Uses the flag set by onFailure, so calls fail until a bus connect notice arrives, even
		// if connectFrameworkBus has already run.
		if (!busConnected) {
			Logger.info(TAG, "makeCall: No bus connection: uri=[" + uri + "]");
			throw new IoFailureException("No bus connection");
		}
		try {
			Logger.info(TAG, "makeCall: target uri=[" + uri + "]");
			Address from = new Address(null, this.busMgr.getSipStack());
			CallSession session = callService.createSession(
					from, uri, autoAns);
			// The new handle replaces currentCall before the call starts, so onDestroy acts on
			// this call. If startCall throws, currentCall still points at that handle.
			currentCall = new CallHandle(this, session);
			currentCall.setListener(listener);
			currentCall.startCall();
			return currentCall;
		} catch (IOException e) {
			// Logged and rethrown unchanged; nothing set above is undone here.
			Logger.error(TAG, "makeCall: failed to start call.", e);
			throw e;
		}
	}

	/**
	 *  生成イベント
	 * @param context コンテキスト
	 * @param mainHandler メインスレッドハンドラ
	 */
	public synchronized void onCreate(Context context, Handler mainHandler) {	
		Logger.info(TAG, "onCreate");
		// Acquires the wake lock that onDestroy releases.
		if(resourceManager != null)
			resourceManager.acquire(TAG, 0);
		// The SDK level chooses the engine. referenceSupport is true only when the level is not 4
		// and is below 7: for example, 5 or 6 gives the Java engine, while 4 or 8 gives the native
		// one.
		int sdkVersion = SdkVersion.getSdkInt();
		boolean referenceSupport = !(sdkVersion == 4
				|| sdkVersion >= 7);
		if (referenceSupport) {
			Logger.info(TAG, "onCreate: pure-Java sound lib is enabled");
			audioEngine = new ReferenceSoundManager(context);
		} else {
			Logger.info(TAG, "onCreate: zaldaVan lib is enabled");
			// As in onCreateTestCall, a failure releases the wake lock and is rethrown (unchecked
			// here), rather than going on with no engine.
			try {
				audioEngine = new NativeSoundManager(context, mainHandler,
						buildAudioConfig());
			} catch (IOException e) {
				Logger.error(TAG, "onCreate: failed to initialize zaldaVan lib", e);
				if(resourceManager != null)
					resourceManager.release(TAG, 0);
				throw new UncheckedIOException(e);
			}
		}
		// Registering this object sends route and Bluetooth changes to onRouteChanged and
		// onBluetoothConnected. The call service then receives the engine, and the SDK level as
		// its priority.
		audioEngine.setListener(this);
		callService.setSessionConfig(audioEngine);
		callService.setPriority(sdkVersion);
	}

	/**
	 * テストコール用生成イベント
	 * @param context コンテキスト
	 * @param mainHandler メインスレッドハンドラ
	 * @throws IOException eSoundライブラリの初期化に失敗した場合にスローされる
	 */
	public synchronized void onCreateTestCall(Context context, Handler mainHandler) throws IOException {
		// Same steps as onCreate, but an engine failure surfaces as the checked IOException.
		Logger.info(TAG, "onCreateTestCall");
		if(resourceManager != null)
			resourceManager.acquire(TAG, 0);
		int sdkVersion = SdkVersion.getSdkInt();
		boolean referenceSupport = !(sdkVersion == 4
				|| sdkVersion >= 7);
		if (referenceSupport) {
			Logger.info(TAG, "onCreateTestCall: pure-Java sound lib is enabled");
			audioEngine = new ReferenceSoundManager(context);
		} else {
			Logger.info(TAG, "onCreateTestCall: zaldaVan lib is enabled");
            try {
                audioEngine = new NativeSoundManager(context, mainHandler,
                        buildAudioConfig());
			} catch (IOException e) {
				Logger.error(TAG, "onCreateTestCall: failed to initialize zaldaVan lib", e);
				if(resourceManager != null)
					resourceManager.release(TAG, 0);
				throw e;
			}
		}
		audioEngine.setListener(this);
		callService.setSessionConfig(audioEngine);
		callService.setPriority(sdkVersion);
	}

	/**
	 *  停止イベント
	 */
	public synchronized void onDestroy() {
		// Teardown runs in this order: an active call gets unholdCall, the bus stops, the current
		// session is released, then the engine, and finally the wake lock taken in onCreate.
		Logger.info(TAG, "onDestroy");
		if (currentCall != null && currentCall.isActive()) {
			try {
				// A failure is only logged, so teardown still stops the bus and releases its
				// resources.
				currentCall.unholdCall();
			} catch (IOException e) {
				Logger.error(TAG, "failed to stop call handle", e);
			}
		}
		this.busMgr.stop();
		if (currentCall != null) {
			currentCall.releaseSession();
		}
		// Requires onCreate or onCreateTestCall to have set audioEngine.
		this.audioEngine.release();
		if(resourceManager != null)
			resourceManager.release(TAG, 0);
	}

	public void startAudio() {
		this.audioEngine.pause();
	}

	public void stopAudio() {
		this.audioEngine.resume();
	}

	/**
	 * Writes go to propertyStore under SPITZ_CALL; both loading and the static sync methods use
	 * this setter.
	 */
	public void setBoolConfig(int key, boolean value) {
		propertyStore.setFlag(SPITZ_CALL, key, value);
	}


	/**
	 * Bluetooth接続状態通知イベント (MediaEngine.ConfigListener)
	 */
	@Override
	public void onBluetoothConnected(boolean isMuted) {
		// Forwards the engine's isMuted flag as a mute change; the event is dropped when no
		// listener is set.
		if (callListener != null) {
			callListener.onMuteChanged(isMuted);
		}
	}

	/**
	 * コールイベントリスナの設定
	 * @param listener コールイベントリスナ
	 */
	public void setCallListener(CallControlListener listener) {
		callListener = listener;
	}

	/**
	 * 常に false を返す。
	 */
	@Override
	public boolean isEnabled(String key) {
		return false;
	}

	public void setIntConfig(int key, int value) {
		propertyStore.setIntValue(SPITZ_CALL, key, value);
	}



	/**
	 * 音声経路変更通知 (MediaEngine.ConfigListener)
	 * @param eventNum 経路 (1 受話口, 2 スピーカー, 3 Bluetooth)
	 */
	@Override
	public void onRouteChanged(int eventNum) {
		// The route number is passed on unchanged as a call event, or dropped when no listener is
		// set.
		if (callListener != null) {
			callListener.onCallEvent(eventNum);
		}
	}


	public void setLongConfig(int key, long value) {
		propertyStore.setLongValue(SPITZ_CALL, key, value);
	}

	/**
	 * FrameworkApi.getHomeDomain
	 * <pre>
	 * 引数をそのまま返す
	 * </pre>
	 */
	@Override
	public String getHomeDomain(String scheme) {
		return scheme;
	}

	/**
	 * 経路の設定
	 */
	public void setRouting(int routing) {
		Logger.debug(TAG, "setRouting: route=["
				+ MediaEngine.AudioRouteNames.audioRouteName(routing) + "]");
		audioEngine.setRouting(routing);
	}

	/**
	 * FrameworkApi.beforeInvite
	 * <pre>
	 * フレームワークからのinvite-request受信時に呼び出し
	 * </pre>
	 */
	@Override
	public boolean shouldAutoAnswer(Address from) {
		// Unlike the engine callbacks, this does not check callListener, so a listener must be set
		// before the framework delivers invites. The listener's answer is returned as is.
		Logger.info(TAG, "beforeInvited. caller=[" + from + "]");
		return this.callListener.onBeforeInvite(from);
	}

	public void setStringConfig(int key, String value) {
		propertyStore.setStringValue(SPITZ_CALL, key, value);
	}

	/**
	 * FrameworkApi.onAccepted
	 * <pre>
	 * フレームワークからの通話セッション開始時に呼び出し
	 * </pre>
	 */
	@Override
	public void onAcceptSession(CallSession session) {
		// The handle made here is passed to the listener but not kept in currentCall.
		Logger.info(TAG, "onAccepted. caller=[" + session.getRemoteContact() + "]");
		CallHandle handle = new CallHandle(this, session);
		this.callListener.onCallAccepted(handle);
	}

	/**
	 * リングバック開始
	 */
	public void startRingback() {
		audioEngine.reset();
	}

	/**
	 * リングバック停止
	 */
	public void stopRingback() {
		audioEngine.resetState();
	}

	/**
	 * FrameworkApi.getValue
	 */
	@Override
	public Object getValue(String domain, int field) {
		// Lookups are delegated to DebugFlags with the application context.
		return DebugFlags.getValue(context, domain, field);
	}

	/**
	 * イベント通知
	 */
	@Override
	public void onFailure(FailureNotice failure) {
		Logger.info(TAG, "onFrameworkNotice. notice=[" + failure + "]");
		// Only types 22 and 21 change state; every other notice is just logged.
		switch (failure.getType2()) {
		case 22: // バス切断
			busConnected = false;
			if (callListener != null) {
				callListener.onBusDisconnected();
			}
			break;
		case 21: // バス接続
			busConnected = true;
			if (callListener != null) {
				callListener.onBusConnected();
			}
			break;
		}
	}

	/**
	 * 着信前IF（ユーザ拒否REASON取得）
	 * <pre>
	 * 常に 0 を返す
	 * </pre>
	 */
	@Override
	public int getRejectCode(Address from) {
		return 0;
	}

	/**
	 * 着信前IF（拒否先判定）
	 * <pre>
	 * 常に true を返す
	 * </pre>
	 */
	@Override
	public boolean isBlocked(String domain) {
		return true;
	}

	/**
	 * 着信拒否通知イベント
	 */
	@Override
	public void onRejected(Address from, SipRequest req) {
		Logger.info(TAG, "onRejectedInvite. caller=[" + from + "]");
		// Rejected invites go to plugin.saveCallRecord along with the context, this instance and
		// the request.
		plugin.saveCallRecord(this.context, this, from, req);
	}

	/**
	 * FrameworkApi.computeKey
	 * <pre>
	 * 常に null を返す
	 * </pre>
	 */
	@Override
	public AkaCredentials computeKey(byte[] nonce, byte[] opaque) {
		return null;
	}

	/**
	 * FrameworkApi.isReachable
	 * <pre>
	 * 常に false を返す
	 * </pre>
	 */
	@Override
	public boolean isReachable(String domain) {
		return false;
	}

	/**
	 * Mode notices are ignored.
	 */
	@Override
	public void onModeNotice(ModeNotice notice) {
	}

	/**
	 * FrameworkApi.register
	 * <pre>
	 * 常に null を返す
	 * </pre>
	 */
	@Override
	public PasswordCredentials register(String untl,
			String user, String pw, boolean reg) {
		return null;
	}

	/**
	 * 常に false を返す。
	 */
	@Override
	public boolean hasFlag(String untl, int value) {
		return false;
	}

	/**
	 * FrameworkApi.onInvited
	 * <pre>
	 * フレームワークからの着信通知
	 * </pre>
	 */
	@Override
	public void onPendingSession(CallSession session) {
		Logger.info(TAG, "onInvited. caller=[" + session.getRemoteContact() + "]");
		// Replaces currentCall and starts ringing before the listener is told, so the listener
		// receives a handle that is already ringing; this also requires a listener to be set.
		currentCall = new CallHandle(this, session);
		currentCall.startRing();
		this.callListener.onCallInvited(currentCall);
	}

	/**
	 * FrameworkApi.onEvent
	 * <pre>
	 * 何もしない
	 * </pre>
	 */
	@Override
	public void onEvent(CallStateEvent evbus) {
	}

	/**
	 * FrameworkApi.schedule
	 * <pre>
	 * 常に null を返す
	 * </pre>
	 */
	@Override
	public ScheduledFuture<?> schedule(Runnable cmd, long when,
			TimeUnit unit) {
		return null;
	}

	/**
	 * フレームワーク使用時の終了処理
	 */
	public void release() {
		// Only cleans up the call service; the bus, the engine and the wake lock are left to
		// onDestroy.
		this.callService.cleanup();
	}

	/**
	 * フレームワークへの接続開始（既に接続している場合は何もしない）
	 * <pre>
	 * 概要：フレームワークとBUS接続し、同フレームワークを使用可能な状態とする
	 * 
	 * 使用法：接続が完了した事を CallControlListener で受信する
	 * </pre>
	 */
	public synchronized void connectFrameworkBus() {
		Logger.debug(TAG, "connectFrameworkBus isBusConnected: "
				+ isBusConnected());
		// Starts the bus only when the manager reports no master connection; the outcome arrives
		// later as a type 21 or 22 notice to onFailure.
		if (!isBusConnected()) {
			this.busMgr.start3(context, this.autoConnect);
		}
	}

	/**
	 * One connection object is reused for every bind, so it carries only one pending call at a
	 * time.
	 */
	private ImsServiceConnection serviceConnection = new ImsServiceConnection();
	/**
	 * Like serviceLocator below, the null initializer runs before the constructor body, so the
	 * constructor's assignment is the value that stays.
	 */
	private CallServiceResolver plugin = null;
	private ServiceResolver serviceLocator = null;
	/**
	 * Set when a bind completes and cleared on disconnect.
	 */
	private IBeagle imsService = null;

	/**
	 * IBeagleサービスへの接続
	 * @param handle CallHandle
	 */
	public void connectImsService(CallHandle handle) {
		Logger.debug(TAG, "connectImsService");
		// A second call before the bind completes replaces the pending handle.
		serviceConnection.setPendingCall(handle);
		// Flags 0 bind without auto-create, so the connection callback comes only when the service
		// is running.
		context.bindService(serviceLocator.createBeagleIntent(context),
				serviceConnection, 0);
	}

	private class ImsServiceConnection implements ServiceConnection {
		private CallHandle pendingCall;

		public void setPendingCall(CallHandle call) {
			this.pendingCall = call;
		}

		/**
		 * ImsServiceに接続された際の処理
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.debug(TAG, "onServiceConnected: [" + name + "]");
			// Converts the binder and then runs the check, which unbinds again, so each bind
			// serves one check.
			imsService = IBeagle.Stub.asInterface(service);
			onImsServiceConnected(this.pendingCall);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug(TAG, "onServiceDisconnected: [" + name + "]");
			imsService = null;
		}
	}

	/**
	 * IBeagleサービス接続後の処理
	 * @param handle CallHandle
	 */
	public void onImsServiceConnected(CallHandle handle) {
		Logger.debug(TAG, "connectedImsService: IBeagle=[" + imsService + "]");
		// Without a service the check is skipped, but the connection is still unbound.
		if (imsService != null) {
			try {
				Logger.debug(TAG, "IBeagle: isCanceled=" + imsService.isRunning());

				// When the service reports running, the pending handle is rejected to the listener
				// with reason PendingCancelDone.
				if (imsService.isRunning()) {
					// 487: Request Terminated
					this.callListener
							.onCallRejected(handle, 487, "PendingCancelDone");
				}
			} catch (Exception e) {
				// Any failure, including a remote-call error, is only logged.
				Logger.error(TAG,
						"connectedImsService: ImsService access failed", e);
			}
		}
		// Runs in every case, ending the bind made by connectImsService.
		context.unbindService(serviceConnection);
	}

	/**
	 * 通話状態の取得
	 * @return int 通話状態
	 */
	public int getCallState() {
		// Returns the call service's session count, for example 0 when no session exists.
		return this.callService.getSessionCount();
	}

	/**
	 * SipUri生成
	 * @param to 着信先文字列
	 * @return SipUri 生成に失敗した場合は null
	 */
	public SipUri createSipUri(String to) {
		try {
			// Both stored values must be SipUri; a wrong type or any failure in the plugin is
			// logged and yields null.
			SipUri sipUri = (SipUri) propertyStore
					.getLocalQuality(0x00050002);
			SipUri dialedUri = (SipUri) propertyStore
					.getLocalQuality(0x00050001);
			return plugin.createCallSession(to, sipUri, dialedUri);
		} catch (Exception e) {
			Logger.error(TAG, "Failed to create URI", e);
		}
		return null;
	}
}
