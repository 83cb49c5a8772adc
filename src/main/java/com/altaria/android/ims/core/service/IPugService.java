/*
 * Defines a binder contract for a service with ready, running, start, pause, resume and stop
 * calls. asInterface gives callers either the local object or a proxy. The proxy packs each call
 * into a parcel and transacts it synchronously. The stub's onTransact unpacks the call and runs
 * the implementation. Every call carries the interface token first, which the stub checks before
 * dispatch, and booleans travel as the int 1 or 0. addListener sends a listener binder the other
 * way, so the service can later call back into the caller through IPugServiceListener.
 */
package com.altaria.android.ims.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface. The transaction codes are isReady 1, isRunning 2, startRecord 3, stop 4,
 * pauseRecord 5, resumeRecord 6 and addListener 7, and the proxy and the stub must use the same ones.
 */
public interface IPugService extends IInterface {
  boolean isReady() throws RemoteException;

  boolean startRecord() throws RemoteException;

  boolean isRunning() throws RemoteException;

  boolean pauseRecord() throws RemoteException;

  boolean resumeRecord() throws RemoteException;

  void stop() throws RemoteException;

  void addListener(IPugServiceListener paramIPugServiceListener) throws RemoteException;



  public abstract static class PugServiceStub extends Binder implements IPugService {
    public PugServiceStub() {
      // Registering under the descriptor makes queryLocalInterface on this binder return this
      // object, so in-process callers skip parceling.
      attachInterface(this, "com.altaria.android.ims.core.service.IPugService");
    }



    /**
     * Holds only the remote binder. Each method blocks until the service replies, because transact
     * is called with flags 0.
     */
    private static class PugServiceProxy implements IPugService {
      private IBinder remote;

      PugServiceProxy(IBinder binder) { this.remote = binder; }


      public IBinder asBinder() { return this.remote; }


      public boolean isReady() throws RemoteException {
        boolean result = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // The token must come first, because the stub's enforceInterface reads it before
          // anything else.
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
          this.remote.transact(1, data, reply, 0);
          // Rethrows an exception that the service wrote into the reply. It must come before
          // readInt because the stub writes the no-exception header ahead of the result, and any
          // non-zero result counts as true.
          reply.readException();
          result = reply.readInt() != 0;
        } finally {
          // Both parcels go back to the pool even when transact throws a RemoteException.
          reply.recycle();
          data.recycle();
        }
        return result;
      }




      public boolean pauseRecord() throws RemoteException {
        boolean result = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
          this.remote.transact(5, data, reply, 0);

          reply.readException();
          result = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }




      public boolean isRunning() throws RemoteException {
        boolean result = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
          this.remote.transact(2, data, reply, 0);

          reply.readException();
          result = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }




      public boolean startRecord() throws RemoteException {
        boolean result = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
          this.remote.transact(3, data, reply, 0);

          reply.readException();
          result = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }




      public boolean resumeRecord() throws RemoteException {
        boolean result = false;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
          this.remote.transact(6, data, reply, 0);

          reply.readException();
          result = reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }




      public void stop() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
          // stop has no result, so the reply carries only the exception header.
          this.remote.transact(4, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }




      public void addListener(IPugServiceListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.altaria.android.ims.core.service.IPugService");
          // Writes the listener's binder, not its state. The stub turns it back into a listener
          // with asInterface, and a null listener arrives there as null.
          data.writeStrongInterface(listener);
          this.remote.transact(7, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }









    /**
     * Returns null for a null binder, the object itself when the binder lives in this process, and
     * otherwise a new proxy, so callers use the same interface either way.
     */
    public static IPugService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }

      IInterface iface = obj.queryLocalInterface("com.altaria.android.ims.core.service.IPugService");
      if ((iface != null) && (iface instanceof IPugService)) {
        return (IPugService)iface;
      }

      return new PugServiceProxy(obj);
    }




    public IBinder asBinder() { return this; }




    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if ((code >= 1) && (code <= 16777215)) {
        // Only codes in the user call range carry the interface token, so just those are checked,
        // and a parcel written for another interface is rejected. The descriptor query below
        // arrives without a token.
        data.enforceInterface("com.altaria.android.ims.core.service.IPugService");
      }

      switch (code) {
        // INTERFACE_TRANSACTION: report the descriptor
        case 1598968902: {
          reply.writeString("com.altaria.android.ims.core.service.IPugService");

          return true;
        }

        case 1:
          boolean isReady = isReady();
          // The header goes before the result, so the proxy's readException and then readInt read
          // in the same order.
          reply.writeNoException();
          reply.writeInt(isReady ? 1 : 0);

          return true;

        case 2:
          boolean isRunning = isRunning();
          reply.writeNoException();
          reply.writeInt(isRunning ? 1 : 0);

          return true;

        case 3:
          boolean started = startRecord();
          reply.writeNoException();
          reply.writeInt(started ? 1 : 0);

          return true;

        case 4:
          stop();
          reply.writeNoException();

          return true;

        case 5:
          boolean paused = pauseRecord();
          reply.writeNoException();
          reply.writeInt(paused ? 1 : 0);

          return true;

        case 6:
          boolean resumed = resumeRecord();
          reply.writeNoException();
          reply.writeInt(resumed ? 1 : 0);

          return true;

        case 7:
          // For a listener in another process, asInterface yields a proxy, so the service's later
          // onReadyChanged calls go back over binder to the caller.
          addListener(IPugServiceListener.IPugServiceListenerStub.asInterface(data.readStrongBinder()));
          reply.writeNoException();

          return true;
      }

      return super.onTransact(code, data, reply, flags);
    }
  }
}
