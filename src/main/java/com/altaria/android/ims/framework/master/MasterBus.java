/*
 * Defines the binder contract a slave uses to talk to the master framework. Through it a slave
 * registers and removes enablers, connects its own callback binder, forwards SIP messages and
 * reads typed info looked up by an integer id. MasterBusStub is extended on the master side: its
 * onTransact reads each call's arguments from the incoming Parcel in the order the private Proxy
 * writes them, calls the abstract method and writes the result back. asInterface gives callers
 * either the local object or a Proxy over a remote binder. Stub and Proxy share the TRANSACTION_
 * codes, DESCRIPTOR and ParcelHelper's nullable encoding, so any change to argument order or codes
 * on one side must be mirrored on the other.
 */
package com.altaria.android.ims.framework.master;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.altaria.android.ims.framework.bus.ParcelableEnablerInfo;
import com.altaria.android.ims.framework.bus.ParcelableMessage;
import com.altaria.android.ims.framework.slave.SlaveBus;
import com.altaria.android.net.sip.ParcelableAddress;
import com.altaria.android.net.uri.ParcelableUri;

/**
 * MasterFramework のインターフェース。
 *
 */
public interface MasterBus extends IInterface {
	/**
	 * Does not declare RemoteException, so the Proxy wraps binder failures for this call in a
	 * RuntimeException.
	 */
	void addEnabler(ParcelableEnablerInfo enabler);

	/**
	 * Like addEnabler, this call surfaces binder failures through the Proxy as a RuntimeException.
	 */
	void removeEnabler(String enablerId);

	/**
	 * slaveBus travels as a strong binder, so the master ends up holding a SlaveBus it can call
	 * back on.
	 */
	void connectSlave(String enablerId, ParcelableEnablerInfo connection, SlaveBus slaveBus) throws RemoteException;

	void disconnect(String enablerId) throws RemoteException;

	void sendSipMessage(String enablerId, ParcelableMessage message) throws RemoteException;

	/**
	 * Also undeclared for RemoteException; the Proxy wraps a failed transact in a
	 * RuntimeException.
	 */
	int getEnablerState(String enablerId);

	// 以下、スレーブのgetXXXInfo()に使われる。
	String getStringInfo(int socketId) throws RemoteException;

	boolean getBoolInfo(int socketId) throws RemoteException;

	ParcelableUri getUriInfo(int socketId) throws RemoteException;

	int getIntInfo(int socketId) throws RemoteException;

	ParcelableAddress getAddressInfo(int socketId) throws RemoteException;

	String getObjectInfo(int socketId) throws RemoteException;

	//--------------------------------------------------------------------------------

	/**
	 * binder側のインターフェースを実装するスタブクラス
	 *
	 */
	public static abstract class MasterBusStub extends Binder implements MasterBus {
		/**
		 * Interface token that every Proxy call writes first and onTransact checks with
		 * enforceInterface. It is also the reply to INTERFACE_TRANSACTION, so both processes must
		 * use the identical string.
		 */
		private static final String DESCRIPTOR = "com.altaria.android.ims.framework.master.IMasterBus";

		/**
		 * Each offset from 0 to 11 is used exactly once. Declaration order differs from numeric
		 * order, for example getIntInfo is +6 while getStringInfo is +8. Only the values matter,
		 * because the stub and the Proxy both read these same constants.
		 */
		static final int TRANSACTION_addEnabler = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_removeEnabler = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_connectSlave = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_sendSipMessage = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getEnablerState = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getStringInfo = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getBoolInfo = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getUriInfo = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_getIntInfo = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getAddressInfo = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_getObjectInfo = IBinder.FIRST_CALL_TRANSACTION + 11;

		public MasterBusStub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
			// return it directly when the caller is in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		// ローカルのインタフェースがあればそれを、なければProxyオブジェクトを返す
		public static MasterBus asInterface(IBinder obj) {
			// A null binder yields null rather than a Proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// When the binder is a local MasterBus, calls go straight to it with no Parcel
			// marshalling; otherwise a Proxy is built over the remote binder.
			if ((iin != null) && (iin instanceof MasterBus)) {
				return (MasterBus) iin;
			}
			return new Proxy(obj);
		}

		// 自分のバインダーオブジェクトを返す
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only user call codes carry the interface token. System codes such as
			// INTERFACE_TRANSACTION are sent without one, so checking them would misread the
			// Parcel.
			if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_addEnabler:
				// readNullable first consumes the int presence flag that Proxy.addEnabler wrote
				// through writeNullable, then the body if the flag is nonzero.
				ParcelableEnablerInfo enablerInfo = ParcelHelper.readNullable(data, ParcelableEnablerInfo.CREATOR);
				addEnabler(enablerInfo);
				reply.writeNoException();
				return true;
			case TRANSACTION_removeEnabler:
				String enablerIdx = data.readString();
				removeEnabler(enablerIdx);
				reply.writeNoException();
				return true;
			case TRANSACTION_connectSlave:
				String enablerId = data.readString();
				ParcelableEnablerInfo enablerInfo2 = ParcelHelper.readNullable(data, ParcelableEnablerInfo.CREATOR);
				// The slave's binder becomes a SlaveBus: the local stub if it is in the same
				// process, otherwise a SlaveBus Proxy, or null if a null binder was written.
				SlaveBus connector = SlaveBus.SlaveBusStub.asInterface(data.readStrongBinder());
				connectSlave(enablerId, enablerInfo2, connector);
				reply.writeNoException();
				return true;
			case TRANSACTION_disconnect:
				String enablerIdxs = data.readString();
				disconnect(enablerIdxs);
				reply.writeNoException();
				return true;
			case TRANSACTION_sendSipMessage:
				String uriStr = data.readString();
				// The braces after this statement are a plain block that runs straight after the
				// read; they do not start a separate case.
				ParcelableMessage message = ParcelHelper.readNullable(data, ParcelableMessage.CREATOR); {
					sendSipMessage(uriStr, message);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_getEnablerState: {
				// Reuses uriStr from the previous case, since every case label shares the switch
				// body's scope.
				uriStr = data.readString();
				int rval = getEnablerState(uriStr);
				reply.writeNoException();
				// writeNoException must come before the result, because the Proxy calls
				// readException before readInt and would otherwise read the wrong field.
				reply.writeInt(rval);
				return true;
			}
			
			case TRANSACTION_getIntInfo: {
				int port = data.readInt();
				int _result = getIntInfo(port);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getBoolInfo: {
				int _arg0 = data.readInt();
				boolean _result = getBoolInfo(_arg0);
				reply.writeNoException();
				// The boolean is encoded as int 1 or 0; the Proxy treats any nonzero value as
				// true.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getStringInfo: {
				int socketId = data.readInt();
				String s = getStringInfo(socketId);
				reply.writeNoException();
				reply.writeString(s);
				return true;
			}
			case TRANSACTION_getAddressInfo: {
				int socketId = data.readInt();
				ParcelableAddress address = getAddressInfo(socketId);
				reply.writeNoException();
				// The flag value 1 is the numeric value of PARCELABLE_WRITE_RETURN_VALUE, the same
				// flag the getUriInfo case passes by name.
				ParcelHelper.writeNullable(reply, address, 1);
				return true;
			}
			case TRANSACTION_getUriInfo: {
				int socketId = data.readInt();
				ParcelableUri uri = getUriInfo(socketId);
				reply.writeNoException();
				ParcelHelper.writeNullable(reply, uri, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getObjectInfo: {
				int socketId = data.readInt();
				String name = getObjectInfo(socketId);
				reply.writeNoException();
				reply.writeString(name);
				return true;
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements MasterBus {
			/**
			 * Remote binder that every transact goes to; asBinder also returns it.
			 */
			private IBinder remote;

			// リモートバインダーをコンストラクタに取得し参照を設定する。
			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void addEnabler(ParcelableEnablerInfo enabler) {
				// Each Proxy call takes two pooled Parcels and recycles both in finally, so they
				// are returned to the pool even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					ParcelHelper.writeNullable(data, enabler, 0);
					remote.transact(TRANSACTION_addEnabler, data, reply, 0);
					// readException rethrows an exception the stub recorded in the reply; with no
					// recorded exception it just moves past the writeNoException marker.
					reply.readException();
				} catch (RemoteException cause) {
					// Wrapped as unchecked because addEnabler does not declare RemoteException.
					throw new RuntimeException(cause);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeEnabler(String enablerId) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(enablerId);
					remote.transact(TRANSACTION_removeEnabler, data, reply, 0);
					reply.readException();
				} catch (RemoteException cause) {
					throw new RuntimeException(cause);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void connectSlave(String enablerId, ParcelableEnablerInfo enabler,
					SlaveBus connector) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(enablerId);
					ParcelHelper.writeNullable(data, enabler, 0);
					// writeStrongInterface writes the connector's binder, which the stub reads
					// back with readStrongBinder.
					data.writeStrongInterface(connector);
					remote.transact(TRANSACTION_connectSlave, data, reply, 0);
					reply.readException();
					return;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void disconnect(String enablerId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(enablerId);
					remote.transact(TRANSACTION_disconnect, data, reply, 0);
					reply.readException();
					return;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendSipMessage(String enablerId, ParcelableMessage message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(enablerId);
					ParcelHelper.writeNullable(data, message, 0);
					remote.transact(TRANSACTION_sendSipMessage, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getEnablerState(String enablerId) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(enablerId);
					remote.transact(TRANSACTION_getEnablerState, data, reply, 0);
					reply.readException();
					// The int is read only after readException, matching the order in which the
					// stub writes them.
					int _result = reply.readInt();
					return _result;
				} catch (RemoteException cause) {
					throw new RuntimeException(cause);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getStringInfo(int port) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(port);
					remote.transact(TRANSACTION_getStringInfo, data, reply, 0);
					reply.readException();
					String _result = reply.readString();
					return _result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean getBoolInfo(int port) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(port);
					remote.transact(TRANSACTION_getBoolInfo, data, reply, 0);
					reply.readException();
					// Decodes the 1 or 0 written by the stub; any nonzero value counts as true.
					boolean _result = reply.readInt() != 0;
					return _result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public ParcelableUri getUriInfo(int socketId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(socketId);
					remote.transact(TRANSACTION_getUriInfo, data, reply, 0);
					reply.readException();
					// May return null: the stub writes a 0 flag when getUriInfo returned null, and
					// readNullable maps that flag back to null.
					ParcelableUri uri = ParcelHelper.readNullable(reply, ParcelableUri.CREATOR);
					return uri;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getIntInfo(int port) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(port);
					remote.transact(TRANSACTION_getIntInfo, data, reply, 0);
					reply.readException();
					int _result = reply.readInt();
					return _result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public ParcelableAddress getAddressInfo(int socketId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(socketId);
					remote.transact(TRANSACTION_getAddressInfo, data, reply, 0);
					reply.readException();
					// Like getUriInfo, the flag read first decides whether an address or null
					// comes back.
					ParcelableAddress address = ParcelHelper.readNullable(reply, ParcelableAddress.CREATOR);
					return address;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getObjectInfo(int socketId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(socketId);
					remote.transact(TRANSACTION_getObjectInfo, data, reply, 0);
					reply.readException();
					String name = reply.readString();
					return name;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	/**
	 * Parcelableの読み込み、書き込みヘルパークラス
	 *
	 */
	static class ParcelHelper {
		/**
		 * Reads the int presence flag, and only when it is nonzero lets the creator read the body.
		 * A null value written as [0] reads back as null; a value written as [1, body] reads back
		 * through createFromParcel.
		 */
		private static <T> T readNullable(Parcel in, Parcelable.Creator<T> creator) {
			int nullable = in.readInt();
			if (nullable != 0) {
				return creator.createFromParcel(in);
			}
			return null;
		}

		/**
		 * Writes 1 followed by the value's body, or a lone 0 for null; flags are passed unchanged
		 * to writeToParcel.
		 */
		private static <T extends Parcelable> void writeNullable(Parcel out, T value, int flags) {
			if (value != null) {
				out.writeInt(1);
				value.writeToParcel(out, flags);
			} else {
				out.writeInt(0);
			}
		}
	}

}
