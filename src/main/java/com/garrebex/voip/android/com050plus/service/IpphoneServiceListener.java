/*
 * Binder callback through which the Timing-A result comes back across processes. The stub turns
 * incoming transactions into calls on the implementing object, and Proxy turns calls into
 * transactions on a remote binder. Both sides must agree on the descriptor, on codes 1 and 2, and
 * on the order in which the arguments are written and read.
 */
package com.garrebex.voip.android.com050plus.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Callback of the Timing-A (UsrStateChk) request run by IpphoneService: onCompleteTimingA with
 * the response fields (code 1), onFailedTimingA with the IfId code, the HTTP result code and the
 * response fields if any (code 2).
 */
public interface IpphoneServiceListener extends IInterface {
    void onCompleteTimingA(Map info) throws RemoteException;

    void onFailedTimingA(int ifId, int httpResult, Map info) throws RemoteException;

    public abstract static class IpphoneServiceListenerStub extends Binder implements IpphoneServiceListener {
        private static final String DESCRIPTOR = "com.garrebex.voip.android.com050plus.service.IpphoneServiceListener";

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it when caller and callee share a process.
         */
        public IpphoneServiceListenerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself when the binder is local, so no
         * parceling happens. Otherwise it returns a Proxy that parcels each call.
         */
        public static IpphoneServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IpphoneServiceListener) {
                return (IpphoneServiceListener) iface;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case 1:
                // Checks the interface token written by the proxy and throws if it is not
                // DESCRIPTOR, so a parcel meant for another interface is not read as this one.
                data.enforceInterface(DESCRIPTOR);
                // The map's values are loaded with this class's loader, which must be able to see
                // any custom value classes the sender wrote.
                onCompleteTimingA(data.readHashMap(getClass().getClassLoader()));
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                // Reads follow Proxy's write order (ifId, then httpResult, then the map);
                // reordering either side misreads the fields.
                int ifId = data.readInt();
                int httpResult = data.readInt();
                onFailedTimingA(ifId, httpResult, data.readHashMap(getClass().getClassLoader()));
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IpphoneServiceListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onCompleteTimingA(Map info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeMap(info);
                    // Flags 0 makes the call synchronous, so the caller waits until the remote
                    // method returns.
                    remote.transact(1, data, reply, 0);
                    // Rethrows here any exception the remote stub wrote into the reply.
                    reply.readException();
                } finally {
                    // Parcels come from a pool and are given back even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onFailedTimingA(int ifId, int httpResult, Map info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(ifId);
                    data.writeInt(httpResult);
                    data.writeMap(info);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
