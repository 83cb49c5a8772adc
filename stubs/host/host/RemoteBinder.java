package host;

/*
 * Host-side stand-in for a binder in another process. On a device the IMS service runs in the
 * app's :daemon process, so each call a client makes on its binder is marshalled through a
 * Parcel (a SIP message crosses as bytes and is parsed anew). Robolectric runs one process and
 * hands a client the service's own binder object. Bound through this wrapper, the client gets
 * no local interface and goes through the AIDL proxy, and each call through transact.
 */

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteBinder extends Binder {
    private final IBinder target;

    public RemoteBinder(IBinder target) {
        this.target = target;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return target.transact(code, data, reply, flags);
    }
}
