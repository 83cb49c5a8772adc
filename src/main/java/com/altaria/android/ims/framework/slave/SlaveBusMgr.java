/*
 * Connects one enabler, named by enablerId, to the master framework and relays traffic both ways.
 * start3 binds the master service; when the binder arrives, setMasterBus registers slaveStub
 * through connectSlave, and from then on the master pushes SIP messages and state queries into
 * slaveStub, which hands them to the MasterBridge set by setBusHandler. Outgoing calls go through
 * SlaveBusImpl, which turns each SlaveInfo call into a MasterBus call and maps a missing
 * connection or a binder failure to IoFailureException. Notices arrive as broadcasts, through the
 * registered SlaveBroadcastReceiver or, on SDK 34 and later, through ImsEventReceiverForUI. stop
 * undoes the registration, disconnects and unbinds.
 */
package com.altaria.android.ims.framework.slave;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.altaria.android.ims.framework.bus.ParcelableEnablerInfo;
import com.altaria.android.ims.framework.bus.ParcelableMessage;
import com.altaria.android.ims.framework.master.ImsEventReceiverForService;
import com.altaria.android.ims.framework.master.MasterBus;

import java.net.InetAddress;

import sip.SipMessage;

import sip.uri.SipUri2;

import util.Logger;

import bus.MessageEvent;

import property.MasterBridge;
import property.SlaveInfo;

import callback.IoFailureException;

import app.enabler.EnablerActions;
import app.enabler.NoticeIntents;

import app.locator.AppConfig;
import app.locator.SessionCache;

/**
 * IMSエンジンの各スレーブとマスタフレームワークの間の通信を実現するクラス
 *
 */
public class SlaveBusMgr implements EnablerActions {
	private String enablerId;
	private Context context;
	// ブローカのハンドラ
	private MasterBridge busHandler;
	/**
	 * Set only by setMasterBus and stop; null means there is no master connection.
	 */
	private MasterBus masterBus;
	private SlaveBusImpl busImpl;
	private SlaveBroadcastReceiver receiver;
	/**
	 * Taken from SessionCache entry 10, the same entry ImsEventReceiverForUI reads to find this
	 * manager.
	 */
	private AppConfig receiverRegistrar;

	public SlaveBusMgr(String enablerId) {
		this.enablerId = enablerId;
		this.busImpl = new SlaveBusImpl();

		receiver = new SlaveBroadcastReceiver();

		receiverRegistrar = (AppConfig) SessionCache.getEntry(10);
	}

	public SipUri2 getSipStack() throws IoFailureException {		
		// The key is passed unchanged to SlaveBusImpl.getUri, which throws IoFailureException when
		// no master is connected.
		return busImpl.getUri(327681);
	}

	public SlaveBroadcastReceiver getReceiver() {
		return receiver;
	}

	public SlaveInfo getBusImpl() {
		return busImpl;
	}

	// 各スレーブのコネクトを実際に行う
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Logger.debug("SlaveBusMgr", "onServiceConnected");
			// asInterface wraps the service binder in a MasterBus Proxy when the service runs in
			// another process.
			setMasterBus(MasterBus.MasterBusStub.asInterface(service));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Logger.debug("SlaveBusMgr", "onServiceDisconnected");
			setMasterBus(null);
		}
	};

	// MasterFrameworkとバインドした場合に、MasterBus Interfaceを取得する
	private synchronized void setMasterBus(MasterBus masterBus) {
		// busHandler is dereferenced on both branches, so setBusHandler must be called before the
		// service connects or disconnects.
		this.masterBus = masterBus;
		Logger.debug("SlaveBusMgr", "setIMasterBus: imaster=[" + masterBus + "]");
		if (masterBus != null) {
			try {
				// Passes slaveStub so the master can call back, together with the session handle
				// busHandler gives for this enabler. onConnected(true) runs only if connectSlave
				// returns; on a RemoteException masterBus stays set and only the error is logged.
				masterBus.connectSlave(enablerId, new ParcelableEnablerInfo(busHandler.getSessionHandle(enablerId)),
					slaveStub);
				busHandler.onConnected(true);
			} catch (RemoteException e) {
				Logger.error("SlaveBusMgr", "failed to connect bus", e);
			}
		} else {
			busHandler.onConnected(false);
		}
	}

	public synchronized boolean isMasterConnected() {
		return (masterBus != null);
	}

	public void setBusHandler(MasterBridge busHandler) {
		this.busHandler = busHandler;
	}

	// マスタフレームワークにバインドし、ブローカーからのメッセージを受信するレシーバを登録する
	public synchronized void start3(Context context, boolean autoCreate) {
		// The context is stored for stop and onResult, so both need start3 to have run first.
		this.context = context;
		Logger.debug("SlaveBusMgr", "start: bind service (master bus)");
		Intent intent = receiverRegistrar.createLoginIntent(context);
		intent.putExtra("enablerId", enablerId);
		// With flags 0 the bind does not create the service, so the connection arrives only once
		// the service is running.
		if (autoCreate) {
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} else {
			context.bindService(intent, connection, 0);
		}

		// On SDK 34 and later no receiver is registered here; publishing this manager as the
		// AppConfig extra lets ImsEventReceiverForUI forward notices to its receiver.
		if (Build.VERSION.SDK_INT >= 34) {
			Logger.debug("SlaveBusMgr", "start: register broadcast receiver OS >= 14");
			receiverRegistrar.setExtra(this);
		} else {
			Logger.debug("SlaveBusMgr", "start: register broadcast receiver");
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
			context.registerReceiver(receiver, new IntentFilter(NoticeIntents.action), Context.RECEIVER_NOT_EXPORTED);	
		}
	}

	public synchronized void stop() {
		// Mirrors the branch taken in start3, so each path undoes exactly the registration it
		// made.
		if (Build.VERSION.SDK_INT >= 34) {
			Logger.debug("SlaveBusMgr", "stop: unregister broadcast receiver OS >= 14");
			receiverRegistrar.setExtra(null);
		} else {
			try {
				Logger.debug("SlaveBusMgr", "stop: unregister broadcast receiver");
				// Failures, for instance when the receiver was never registered, are logged and
				// ignored so that shutdown continues.
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				Logger.warnWithException("SlaveBusMgr", "failed to unregister broadcast receiver. ignore", e);
			}
		}

		if (masterBus != null) {
			try {
				masterBus.disconnect(enablerId);
				// Cleared only after disconnect succeeds; on a RemoteException the reference keeps
				// its value.
				masterBus = null;
			} catch (RemoteException e) {
				Logger.error("SlaveBusMgr", "failed to disconnect bus", e);
			}
		}

		try {
			Logger.debug("SlaveBusMgr", "stop: unbind service (master bus)");
			context.unbindService(connection);
		} catch (Exception e) {
			Logger.warnWithException("SlaveBusMgr", "failed to unbind service (master bus). ignore", e);
		}
	}

	//---------------------------------------------------------------------------------
	// マスタフレームワークへの問い合わせ・送信を行う内部クラス
	class SlaveBusImpl implements SlaveInfo {

		// スレーブのgetXXXInfo()はMasterBus Interfaceのgetxxx()を呼び
		// 結合先マスタフレームワークから「パーセル化された情報」を取得する

		@Override
		public String getHost(int key) throws IoFailureException {
			// Every SlaveInfo getter here has the same shape: a null masterBus throws
			// IoFailureException with a "no master framework" message, and a RemoteException is
			// logged and replaced by an IoFailureException without its cause.
			try {
				if (masterBus != null) {
					return masterBus.getStringInfo(key);
				}
				throw new IoFailureException("getStringInfo error: no master framework");
			} catch (RemoteException e) {
				Logger.warnWithException("SlaveBusMgr", "SlaveBusImpl.getStringInfo", e);
				throw new IoFailureException("getStringInfo error");
			}
		}

		@Override
		public boolean isSupported(int key) throws IoFailureException {
			try {
				if (masterBus != null) {
					return masterBus.getBoolInfo(key);
				}
				throw new IoFailureException("getBoolInfo error: no master framework");
			} catch (RemoteException e) {
				Logger.warnWithException("SlaveBusMgr", "SlaveBusImpl.getBoolInfo", e);
				throw new IoFailureException("getBoolInfo error");
			}
		}

		@Override
		public SipUri2 getUri(int key) throws IoFailureException {
			try {
				if (masterBus != null) {
					// The master's ParcelableUri is unwrapped into a SipUri2 before it is
					// returned.
					return masterBus.getUriInfo(key).getUri();
				}
				throw new IoFailureException("getUriInfo error: no master framework");
			} catch (RemoteException e) {
				Logger.warnWithException("SlaveBusMgr", "SlaveBusImpl.getUriInfo", e);
				throw new IoFailureException("getUriInfo error");
			}
		}

		// IoFailureException を宣言せずにそのまま呼び出し元へ投げる
		@Override
		public int getPort(int key) {
			// The inner try maps failures like the other getters. The outer catch rethrows through
			// sneakyThrow, so the checked IoFailureException reaches the caller even though
			// getPort declares none.
			try {
				try {
					if (masterBus != null) {
						return masterBus.getIntInfo(key);
					}
					throw new IoFailureException("getIntInfo error: no master framework");
				} catch (RemoteException e) {
					Logger.warnWithException("SlaveBusMgr", "SlaveBusImpl.getIntInfo", e);
					throw new IoFailureException("getIntInfo error");
				}
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		}

		@Override
		public InetAddress getInetAddress(int key) throws IoFailureException {
			try {
				if (masterBus != null) {
					return masterBus.getAddressInfo(key).getAddress();
				}
				throw new IoFailureException("getAddressInfo error: no master framework");
			} catch (RemoteException e) {
				Logger.warnWithException("SlaveBusMgr", "SlaveBusImpl.getAddressInfo", e);
				throw new IoFailureException("getAddressInfo error");
			}
		}

		@Override
		public Object getValue(int key) throws IoFailureException {
			try {
				if (masterBus != null) {
					return masterBus.getObjectInfo(key);
				}
				throw new IoFailureException("getObjectInfo error: no master framework");
			} catch (RemoteException e) {
				Logger.warnWithException("SlaveBusMgr", "SlaveBusImpl.getObjectInfo", e);
				throw new IoFailureException("getObjectInfo error");
			}
		}

		@Override
		public void sendMessage(SipMessage sipMessage) throws IoFailureException {
			// Each message is tagged with this manager's enablerId, so the master can tell which
			// slave sent it.
			Logger.debug("SlaveBusMgr", "SlaveBusImpl.sendSipMessage: [" + enablerId + "]->[master]: msg=[" + sipMessage
				+ "]");
			try {
				if (masterBus != null) {
					masterBus.sendSipMessage(enablerId, new ParcelableMessage(sipMessage));
					return;
				}
				throw new IoFailureException("sendSipMessage error: no master framework");
			} catch (RemoteException e) {
				Logger.warnWithException("SlaveBusMgr", "SlaveBusImpl.sendSipMessage", e);
				throw new IoFailureException("sendSipMessage error");
			}
		}

		@Override
		public void onResult(MessageEvent _event) {
			// On SDK 34 and later the explicit class sends the broadcast only to
			// ImsEventReceiverForService.
			Intent intent = NoticeIntents.toIntent(_event);

			if (Build.VERSION.SDK_INT >= 34) {
				intent.setClass(context, ImsEventReceiverForService.class);	
			}

			context.sendBroadcast(intent);
		}

		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// The cast to T is erased, so the throwable is rethrown unchanged. The return type
			// only lets callers write throw sneakyThrow(...) to satisfy the compiler's flow
			// analysis.
			throw (T) thrown;
		}
	}

	//---------------------------------------------------------------------------------
	//ブローカーAndroidから送信されたブロードキャストメッセージを受信するレシーバクラス
	//   =「受信後すぐにスレッド生成してブローカに転送する」だけの機能
	public class SlaveBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Only the notice action is handled; any other action is ignored.
			if (NoticeIntents.action.equals(action)) {
				final MessageEvent notice = NoticeIntents.fromIntent(intent);

				Logger.debug("SlaveBusMgr", "onReceive: action=[" + intent.getAction() + "], notice=[" + notice
					+ "]");

				// A new thread per notice lets onReceive return at once; onNotice runs off the
				// calling thread, and several notices can be handled at the same time.
				new Thread(new Runnable() {
					@Override
					public void run() {
						busHandler.onNotice(notice);
					}
				}).start();
			}
		}
	}

	//---------------------------------------------------------------------------------
	// マスタフレームワークに渡され、マスタからのメッセージ受信と状態問い合わせに使われるスタブ
	private final SlaveBus.SlaveBusStub slaveStub = new SlaveBus.SlaveBusStub() {
		@Override
		public void receiveSipMessage(ParcelableMessage message) {
			Logger.debug("SlaveBusMgr", "ISlaveBus.sendSipMessage: receive message from master");
			// Type 1 is accepted silently; any other type is logged, but the message is still
			// delivered.
			int type = message.getType();
			switch (type) {
			case 1:
				break;
			default:
				Logger.warn("SlaveBusMgr", "ISlaveBus.sendSipMessage: illegal message type. type=[" + type + "]");
			}

			try {
				SipMessage m = message.getSipMessage();
				busHandler.onSipMessage(m);
			} catch (RuntimeException e) {
				Logger.warnWithException("SlaveBusMgr", "ISlaveBus.sendSipMessage: got runtime exception", e);
				// The exception is logged and then rethrown to whoever called the stub.
				throw e;
			}
		}

		@Override
		public int getEnablerState(String enablerIds) {
			try {
				// The state reported to the master is the session count busHandler gives for the
				// requested enabler id.
				return busHandler.getSessionCount(enablerIds);
			} catch (RuntimeException e) {
				Logger.warnWithException("SlaveBusMgr", "ISlaveBus.getEnablerState: got runtime exception", e);
				throw e;
			}
		}
	};
}
