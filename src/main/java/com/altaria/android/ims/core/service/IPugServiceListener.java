/*
 * Defines the single callback, onReadyChanged with a boolean, that a service invokes on a client.
 * The client implements the stub and hands it to IPugService.addListener. The service side
 * receives it through asInterface and calls onReadyChanged, which the proxy sends as transaction 1
 * with the flag as an int. The stub decodes the flag before calling the client's implementation.
 */
package com.altaria.android.ims.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPugServiceListener extends IInterface {
  void onReadyChanged(boolean paramBoolean) throws RemoteException;



  public abstract static class IPugServiceListenerStub extends Binder
    implements IPugServiceListener
  {
    public IPugServiceListenerStub()
    {
      attachInterface(this, "com.altaria.android.ims.core.service.IPugServiceListener");
    }



    /**
     * Used on the side that calls the listener. The call blocks until the listener returns, since
     * transact runs with flags 0.
     */
    private static class IPugServiceListenerProxy implements IPugServiceListener
    {
      private IBinder remote;



      IPugServiceListenerProxy(IBinder remote)
      {
        this.remote = remote;
      }




      public void onReadyChanged(boolean ready)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugServiceListener");

          // Encodes the flag as 1 or 0, and the stub reads any non-zero int as true.
          data.writeInt(ready ? 1 : 0);
          this.remote.transact(1, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }




      public IBinder asBinder() {
        return this.remote;
      }
    }









    public static IPugServiceListener asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }

      IInterface iface = obj.queryLocalInterface("com.altaria.android.ims.core.service.IPugServiceListener");
      if ((iface != null) && (iface instanceof IPugServiceListener)) {
        return (IPugServiceListener)iface;
      }

      return new IPugServiceListenerProxy(obj);
    }




    public IBinder asBinder() { return this; }




    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Checks the token only for codes in the user range, so the descriptor query below still
      // works without one.
      if ((code >= 1) && (code <= 16777215)) {
        data.enforceInterface("com.altaria.android.ims.core.service.IPugServiceListener");
      }

      switch (code)
      {
      // INTERFACE_TRANSACTION: report the descriptor
      case 1598968902:
        reply.writeString("com.altaria.android.ims.core.service.IPugServiceListener");
        return true;
      }

      boolean ready = false;
      switch (code) {
      case 1:
        ready = data.readInt() != 0;
        onReadyChanged(ready);
        reply.writeNoException();
        return true;
      }



      return super.onTransact(code, data, reply, flags);
    }
  }
}
