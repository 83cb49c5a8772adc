/*
 * Defines the binder contract the master uses to call back into a slave, either to deliver a SIP
 * message or to ask for an enabler's state. It follows the same pattern as MasterBus: SlaveBusStub
 * decodes calls in onTransact and the private Proxy encodes them, both sharing the descriptor, the
 * two transaction codes and this interface's own copy of ParcelHelper. The master obtains a
 * SlaveBus by wrapping the binder it reads in connectSlave.
 */
package com.altaria.android.ims.framework.slave;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.altaria.android.ims.framework.bus.ParcelableMessage;

/**
 * MasterFrameworkのコネクタインターフェース
 *
 */
public interface SlaveBus extends IInterface {
	void receiveSipMessage(ParcelableMessage message) throws RemoteException;

	int getEnablerState(String enablerId) throws RemoteException;
	//--------------------------------------------------------------------------------

	/**
	 * binder側のインターフェースを実装するスタブクラス
	 *
	 */
	public static abstract class SlaveBusStub extends Binder implements SlaveBus {
		/**
		 * Differs from the MasterBus descriptor, so a token written for one interface fails
		 * enforceInterface on the other.
		 */
		private static final String DESCRIPTOR = "com.altaria.android.ims.framework.slave.ISlaveBus";

		static final int TRANSACTION_receiveMessage = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getEnablerState = IBinder.FIRST_CALL_TRANSACTION + 1;

		public SlaveBusStub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static SlaveBus asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof SlaveBus)) {
				return (SlaveBus) iin;
			}
			// A remote binder is wrapped in a Proxy so that calls are marshalled over transact.
			return new SlaveBus.SlaveBusStub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
				// Only user call codes carry a token, so system codes skip the check.
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_receiveMessage: {
				// Reads the presence flag and then the message body, mirroring writeNullable in
				// Proxy.receiveSipMessage.
				ParcelableMessage message = ParcelHelper.readNullable(data, ParcelableMessage.CREATOR);
				receiveSipMessage(message);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getEnablerState:
				// The id is read before the block; the braces only scope rval.
				String enablerId = data.readString();
				{
					int rval = getEnablerState(enablerId);
					reply.writeNoException();
					reply.writeInt(rval);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements SlaveBus {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void receiveSipMessage(ParcelableMessage message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null message is sent as a lone 0 flag, which the stub turns back into
					// null.
					ParcelHelper.writeNullable(data, message, 0);
					remote.transact(TRANSACTION_receiveMessage, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getEnablerState(String enablerId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(enablerId);
					remote.transact(TRANSACTION_getEnablerState, data, reply, 0);
					reply.readException();
					// The result follows the no-exception marker, so it is read only after
					// readException.
					int _result = reply.readInt();
					return _result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	//--------------------------------------------------------------------------------

	static class ParcelHelper {
		/**
		 * Uses the same flag-then-body encoding as MasterBus.ParcelHelper. The stub and Proxy here
		 * both use this copy, so they must stay in agreement.
		 */
		private static <T> T readNullable(Parcel in, Parcelable.Creator<T> creator) {
			int nullable = in.readInt();
			if (nullable != 0) {
				return creator.createFromParcel(in);
			}
			return null;
		}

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
