/*
 * Defines a binder contract with three argument-free boolean queries. A caller gets a proxy or the
 * local object from asInterface. The proxy sends a token-only parcel and reads back an int. The
 * stub's onTransact calls the matching implementation and writes 1 or 0 behind a no-exception
 * header. The codes are isVisible 1, isLocked 2 and isEnabled 3, which is not the order the
 * methods are declared in, so the proxy and stub must keep them paired by hand.
 */
package com.altaria.android.ims.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUserInterface extends IInterface {
  boolean isLocked() throws RemoteException;

  boolean isVisible() throws RemoteException;

  boolean isEnabled() throws RemoteException;



  public abstract static class IUserInterfaceStub extends Binder implements IUserInterface {
    public IUserInterfaceStub() {
      attachInterface(this, "com.altaria.android.ims.core.service.IUserInterface");
    }



    /**
     * Holds only the remote binder. Every query is synchronous and throws RemoteException when the
     * transaction fails or the service reported an exception.
     */
    private static class IUserInterfaceProxy implements IUserInterface {
      private IBinder remote;



      IUserInterfaceProxy(IBinder remote)
      {
        this.remote = remote;
      }




      public boolean isLocked()
        throws RemoteException
      {
        boolean result = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IUserInterface");

          // Code 2 is isLocked in the stub's switch. Sending 1 here would return the visibility
          // flag instead.
          this.remote.transact(2, data, reply, 0);
          reply.readException();
          result = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }




      public boolean isVisible()
        throws RemoteException
      {
        boolean result = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IUserInterface");

          this.remote.transact(1, data, reply, 0);
          reply.readException();
          result = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }




      public IBinder asBinder() {
        return this.remote;
      }




      public boolean isEnabled()
        throws RemoteException
      {
        boolean result = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IUserInterface");

          this.remote.transact(3, data, reply, 0);
          reply.readException();
          result = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }

        return result;
      }
    }









    /**
     * Returns null for null and the local object when the descriptor was attached in this process.
     * Otherwise it returns a new proxy, so each call for a remote binder builds a fresh one.
     */
    public static IUserInterface asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }

      IInterface iface = obj.queryLocalInterface("com.altaria.android.ims.core.service.IUserInterface");
      if ((iface != null) && (iface instanceof IUserInterface)) {
        return (IUserInterface)iface;
      }

      return new IUserInterfaceProxy(obj);
    }




    public IBinder asBinder() { return this; }




    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      if ((code >= 1) && (code <= 16777215)) {
        data.enforceInterface("com.altaria.android.ims.core.service.IUserInterface");
      }

      // A single variable serves every case, and each case sets it before writing it.
      boolean result = false;

      switch (code)
      {
      // INTERFACE_TRANSACTION: report the descriptor
      case 1598968902:
        reply.writeString("com.altaria.android.ims.core.service.IUserInterface");

        return true;

      case 1:
        result = isVisible();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);

        return true;

      case 2:
        result = isLocked();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);

        return true;

      case 3:
        result = isEnabled();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);

        return true;
      }

      // Unknown codes, such as 4 or higher, fall through to Binder, which answers the platform's
      // own transactions and returns false for the rest.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
