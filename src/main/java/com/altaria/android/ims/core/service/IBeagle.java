/*
 * Defines a Binder interface for controlling and querying the IMS service across processes, with a
 * Stub that receives calls and a Proxy that sends them. A client turns an IBinder into an IBeagle
 * with asInterface. The Proxy writes the interface token and any argument into a Parcel, transacts
 * with a fixed code, and reads back an exception status and a result. The Stub's onTransact checks
 * the token, maps the code to the local method and writes the reply in the same order, so both
 * sides must agree on codes and field order.
 */
package com.altaria.android.ims.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBeagle extends IInterface {
	int queryState(String column) throws RemoteException;

	void reload();

	void stopService();

	void cancelNotifications();

	void ensureStarted();

	void resetState();

	boolean isRunning() throws RemoteException;

	/**
	 * Implementations extend this class and supply the seven methods; the constructor registers
	 * this object under DESCRIPTOR so that same-process lookups find it.
	 */
	abstract class Stub extends Binder implements IBeagle {
		private static final String DESCRIPTOR = "com.altaria.android.ims.core.service.IBeagle";
		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION, and each code selects one method on
		 * the receiving side, so changing the order changes which method a given code reaches.
		 */
		static final int TRANSACTION_queryState = android.os.IBinder.FIRST_CALL_TRANSACTION;    //1
		static final int TRANSACTION_reload = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;    //2
		static final int TRANSACTION_stopService = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;    //3
		static final int TRANSACTION_cancelNotifications = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;    //4
		static final int TRANSACTION_ensureStarted = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;    //5
		static final int TRANSACTION_resetState = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;    //6
		static final int TRANSACTION_isRunning = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;    //7

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when the binder lives in this process,
		 * and otherwise a Proxy over the remote binder.
		 */
		public static IBeagle asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IBeagle) {
				return (IBeagle) iin;
			}
			return new IBeagle.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// The interface token is checked only for call codes; INTERFACE_TRANSACTION and other
			// system codes skip the check.
			if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			else {
				switch (code) {
					case TRANSACTION_queryState: {
						int _result = this.queryState(data.readString());
						reply.writeNoException();
						reply.writeInt(_result);
						return true;
					}
					case TRANSACTION_reload: {
						this.reload();
						reply.writeNoException();
						return true;
					}
					case TRANSACTION_stopService: {
						this.stopService();
						reply.writeNoException();
						return true;
					}
					case TRANSACTION_cancelNotifications: {
						this.cancelNotifications();
						reply.writeNoException();
						return true;
					}
					case TRANSACTION_ensureStarted: {
						this.ensureStarted();
						reply.writeNoException();
						return true;
					}
					case TRANSACTION_resetState: {
						this.resetState();
						reply.writeNoException();
						return true;
					}
					case TRANSACTION_isRunning: {
						boolean _result = this.isRunning();
						reply.writeNoException();
						// A boolean travels as an int, 1 or 0, and the Proxy reads any nonzero
						// value as true.
						reply.writeInt(((_result) ? 1 : 0));
						return true;
					}
				}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side of the interface. Each call takes two pooled Parcels and recycles them in
		 * finally, even when the transaction throws.
		 */
		private static class Proxy implements IBeagle {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public int queryState(String column) throws RemoteException {
				int _result;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(column);

					mRemote.transact(TRANSACTION_queryState, _data, _reply, 0);
					// Rethrows any exception the remote side wrote, before the result is read.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return  _result;
			}

			@Override
			public void reload() {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_reload, _data, _reply, 0);
					_reply.readException();
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stopService() {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_stopService, _data, _reply, 0);
					_reply.readException();
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void cancelNotifications() {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_cancelNotifications, _data, _reply, 0);
					_reply.readException();
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void ensureStarted() {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_ensureStarted, _data, _reply, 0);
					_reply.readException();
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void resetState() {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_resetState, _data, _reply, 0);
					_reply.readException();
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public boolean isRunning() throws RemoteException {
				boolean _result;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isRunning, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return (_result);
			}
		}


	}
}
