/*
 * Defines the Binder IPC contract between the client and the extension service, written out by
 * hand in the shape of an AIDL interface. Stub is the service-side base class: it dispatches
 * incoming transaction codes 1, 2 and 3 to sendMessage, setExtensionListener and request. Proxy is
 * the caller-side implementation for a binder in another process: it writes the interface token,
 * the arguments and null-flagged Bundles into a Parcel, then issues the matching code. Both sides
 * must agree on the descriptor string, the code numbers and the order of fields, or the reads on
 * one side fall out of step with the writes on the other.
 */
package app.call.extension;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Extension サービスの AIDL インタフェースです。
 *
 * @see IExtensionServiceListener
 */
public interface IExtensionService extends IInterface {
    /**
     * リスナーを登録します。null で登録を解除します。
     *
     * @param extensionServiceBinder 登録するリスナー
     * @throws RemoteException 通信に失敗した場合
     */
    void setExtensionListener(IExtensionServiceListener extensionServiceBinder) throws RemoteException;

    /**
     * メッセージを送信します。(応答なし)
     *
     * @param commandId 該当する RequestID
     * @param message   結果データ
     * @throws RemoteException 通信に失敗した場合
     */
    void sendMessage(int commandId, Bundle message) throws RemoteException;

    /**
     * 要求を送信し、応答を受け取ります。
     *
     * @param commandId 該当する RequestID
     * @param message   要求データ
     * @return Bundle 返信データ
     * @throws RemoteException 通信に失敗した場合
     */
    Bundle request(int commandId, Bundle message) throws RemoteException;


    /**
     * サービス側の実装基底クラス
     */
    abstract class Stub extends Binder implements IExtensionService {
        /**
         * コンストラクタです。
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when the caller runs in the same process.
            this.attachInterface(this, "com.garrebex.voip.android.extension.smart.IExtensionService");
        }

        /**
         * interface 取得
         *
         * @param binder binderデータ
         */
        public static IExtensionService asInterface(final IBinder binder) {
            // A null binder gives a null interface instead of a proxy around nothing.
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface("com.garrebex.voip.android.extension.smart.IExtensionService");
            // In the same-process case the Stub itself is returned, so calls become direct Java
            // calls with no Parcel marshaling.
            if (iface != null && iface instanceof IExtensionService) {
                return (IExtensionService) iface;
            }
            // Otherwise the binder belongs to another process, and every call goes through Proxy.
            return new IExtensionService.Stub.Proxy(binder);
        }

        // binderを返す
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * 受信したトランザクションを各メソッドに振り分けます。
         *
         * @param code  code データ
         * @param data  データ
         * @param reply reply データ
         * @param flags フラグ
         * @return boolean 処理した場合は true
         * @throws RemoteException 通信に失敗した場合
         */
        @Override
        public boolean onTransact(int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // 通常の呼び出しコードではインタフェーストークンを検証する
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // enforceInterface consumes the token that Proxy wrote and throws
                // SecurityException on a mismatch; it must run before any argument reads so that
                // those reads start at the payload.
                data.enforceInterface("com.garrebex.voip.android.extension.smart.IExtensionService");
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.garrebex.voip.android.extension.smart.IExtensionService");
                    return true;
                }
                case 1: {
                    // Reads the int and then the flagged Bundle, in the same order
                    // Proxy.sendMessage writes them.
                    this.sendMessage(data.readInt(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    // A null binder here yields a null listener, which, per the interface
                    // contract, removes the registration.
                    this.setExtensionListener(IExtensionServiceListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    Bundle result = this.request(data.readInt(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE; a null result is written
                    // as only the int 0.
                    ParcelHelper.writeParcelable(reply, result, 1);
                    return true;
                }
            }
            // Codes outside 1 to 3 fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * IExtensionServiceを実行するproxyクラス
         */
        private static class Proxy implements IExtensionService {
            /**
             * ラッピング用Binder
             */
            private IBinder remote;

            /**
             * 内部クラス用コンストラクタ
             */
            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            /**
             * binderを返す
             *
             * @return binderを返す
             */
            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * メッセージをIExtensionServiceへ送信する
             *
             * @param commandId 該当する RequestID
             * @param message   メッセージの内容
             * @throws RemoteException RemoteException
             */
            @Override
            public void sendMessage(final int commandId, final Bundle message) throws RemoteException {
                // Parcels come from a shared pool; the finally block recycles both of them even if
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionService");
                    data.writeInt(commandId);
                    ParcelHelper.writeParcelable(data, message, 0);
                    // Flag 0 makes the call synchronous: the caller blocks until the service
                    // replies, and readException rethrows any exception the service side reported.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void setExtensionListener(final IExtensionServiceListener iExtensionServiceListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionService");
                    // Writes the listener's binder, or a null binder when clearing, which Stub
                    // turns back into null.
                    data.writeStrongInterface(iExtensionServiceListener);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle request(final int commandId, final Bundle message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionService");
                    data.writeInt(commandId);
                    ParcelHelper.writeParcelable(data, message, 0);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    // Returns null when the service sent a null result, i.e. flag 0.
                    return ParcelHelper.readParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }

    /*
     * パーセルへの読み書き処理。先頭の int で null かどうかを表す。
     */
    class ParcelHelper {
        /**
         * Writes int 1 followed by the object's contents, or only int 0 for null; e.g. a null
         * Bundle takes up just four bytes.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel out, final T parcelable, final int mode) {
            if (parcelable != null) {
                out.writeInt(1);
                parcelable.writeToParcel(out, mode);
            } else {
                out.writeInt(0);
            }
        }

        private static <T> T readParcelable(Parcel in, final Parcelable.Creator<T> creator) {
            // Any nonzero flag means an object follows; each read must line up with a
            // writeParcelable at the same position in the Parcel.
            return in.readInt() != 0 ? creator.createFromParcel(in) : null;
        }
    }
}
