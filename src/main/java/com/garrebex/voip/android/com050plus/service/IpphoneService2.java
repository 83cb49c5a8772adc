/*
 * Hand-written Binder interface for the service's call-state and Timing-A controls.
 * IpphoneServiceStub runs on the service side and unpacks transactions into the abstract methods.
 * Its Proxy runs in the client and packs each call into a Parcel. Both sides number the methods 1
 * to 7 in declaration order and carry the same descriptor token, so any change to one side's
 * numbering or argument layout must be made on the other too. asInterface picks the local object
 * or a Proxy, so callers use one type either way.
 */
package com.garrebex.voip.android.com050plus.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Timing-A interface of IpphoneService, bound with the SERVICE_DESCRIPTOR action: the call state,
 * the Timing-A listener, the Timing-A timer and an immediate Timing-A request.
 */
public interface IpphoneService2 extends IInterface {
    void setOnCalling(boolean onCalling) throws RemoteException;

    void addTimingAListener(IpphoneServiceListener l) throws RemoteException;

    void removeTimingAListener(IpphoneServiceListener l) throws RemoteException;

    void startTimingATimer() throws RemoteException;

    void sendTimingA() throws RemoteException;

    void stopTimingATimer() throws RemoteException;

    void removeHttpClient() throws RemoteException;

    public abstract static class IpphoneServiceStub extends Binder implements IpphoneService2 {
        /**
         * The Proxy writes this token into every call, and onTransact checks it with
         * enforceInterface.
         */
        private static final String DESCRIPTOR = IpphoneServiceConstants.SERVICE_DESCRIPTOR;

        public IpphoneServiceStub() {
            // Registers this object so queryLocalInterface can return it to callers in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IpphoneService2 asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy.
            if (obj == null) {
                return null;
            }
            // In the same process the stub itself comes back and calls run directly; otherwise a
            // Proxy sends them across the binder.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IpphoneService2) {
                return (IpphoneService2) iface;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query before the range check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 7 are left to Binder's own handling.
            if (code < 1 || code > 7) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token differs from the descriptor.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
            case 1:
                // Any nonzero int is true, matching the Proxy's 1 or 0.
                setOnCalling(data.readInt() != 0);
                break;
            case 2:
                // The received binder is turned back into a listener through its own stub's
                // asInterface.
                addTimingAListener(IpphoneServiceListener.IpphoneServiceListenerStub.asInterface(data.readStrongBinder()));
                break;
            case 3:
                removeTimingAListener(IpphoneServiceListener.IpphoneServiceListenerStub.asInterface(data.readStrongBinder()));
                break;
            case 4:
                startTimingATimer();
                break;
            case 5:
                sendTimingA();
                break;
            case 6:
                stopTimingATimer();
                break;
            // After the range check only code 7 can reach this branch.
            default:
                removeHttpClient();
                break;
            }
            // Writes the empty exception header that the Proxy's readException expects before it
            // returns.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IpphoneService2 {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * A flag, when given, is written before a listener. Each method passes at most one, so
             * its order matches what onTransact reads.
             */
            private void call(int code, Integer flag, IInterface listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (flag != null) {
                        data.writeInt(flag);
                    }
                    if (listener != null) {
                        data.writeStrongBinder(listener.asBinder());
                    }
                    // Flags 0 makes the call synchronous: it waits for the reply parcel.
                    remote.transact(code, data, reply, 0);
                    // Rethrows on this side any exception that the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setOnCalling(boolean onCalling) throws RemoteException {
                // Sent as 1 or 0 because the parcel carries an int, not a boolean.
                call(1, onCalling ? 1 : 0, null);
            }

            public void addTimingAListener(IpphoneServiceListener l) throws RemoteException {
                call(2, null, l);
            }

            public void removeTimingAListener(IpphoneServiceListener l) throws RemoteException {
                call(3, null, l);
            }

            public void startTimingATimer() throws RemoteException {
                call(4, null, null);
            }

            public void sendTimingA() throws RemoteException {
                call(5, null, null);
            }

            public void stopTimingATimer() throws RemoteException {
                call(6, null, null);
            }

            public void removeHttpClient() throws RemoteException {
                call(7, null, null);
            }
        }
    }
}
