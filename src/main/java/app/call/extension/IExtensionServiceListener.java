/*
 * Provides the reverse channel of the extension service. The client implements Stub and hands it
 * to setExtensionListener; the service then calls onMessage for one-way notices, or onRequest when
 * it needs a Bundle answered. Transaction code 1 carries onMessage and code 2 carries onRequest,
 * each as an int followed by a null-flagged Bundle. Proxy writes these fields in exactly the order
 * Stub reads them. The listener has its own descriptor, separate from the service's, so a Parcel
 * tokened for one is rejected by the other's enforceInterface.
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
 * <code>IExtensionService</code> からの通知を受け取る AIDL インタフェースです。
 *
 * @see IExtensionService
 */
public interface IExtensionServiceListener extends IInterface {
    /**
     * メッセージを受け取ります。(応答なし)
     *
     * @param message      メッセージ定数
     * @param messageToken メッセージ内容
     * @throws RemoteException RemoteException
     */
    void onMessage(int message, Bundle messageToken) throws RemoteException;


    /**
     * 要求を受け取り、応答を返します。
     *
     * @param message      メッセージ定数
     * @param messageToken メッセージ内容
     * @return Bundle 応答データ
     * @throws RemoteException RemoteException
     */
    Bundle onRequest(int message, Bundle messageToken) throws RemoteException;

    /**
     * リスナー側の実装基底クラス
     */
    abstract class Stub extends Binder implements IExtensionServiceListener {

        /**
         * コンストラクタ
         */
        public Stub() {
            // Tagging this object with the listener descriptor is what lets asInterface return it
            // directly when the service runs in the same process as the client.
            this.attachInterface(this, "com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
        }

        /**
         * interface 取得
         *
         * @param binder binderデータ
         */
        public static IExtensionServiceListener asInterface(final IBinder binder) {
            // Null in, null out; IExtensionService.Stub relies on this when setExtensionListener
            // receives a null binder.
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
            // For a local listener, calls skip Parcels entirely and run on the caller's thread.
            if (iface != null && iface instanceof IExtensionServiceListener) {
                return (IExtensionServiceListener) iface;
            }
            // A remote listener is reached through Proxy and Binder transactions.
            return new IExtensionServiceListener.Stub.Proxy(binder);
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
                // Rejects a Parcel whose token is not the listener descriptor with
                // SecurityException, and leaves the read position at the message int.
                data.enforceInterface("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
                    return true;
                }
                case 1: {
                    // onMessage receives the int first and then the Bundle, which is null if the
                    // flag was 0.
                    this.onMessage(data.readInt(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    Bundle _result = this.onRequest(data.readInt(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    // The answer goes back with the null flag, so an onRequest that returns null
                    // reaches the calling Proxy as null.
                    ParcelHelper.writeParcelable(reply, _result, 1);
                    return true;
                }
            }
            // Unknown codes are left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * リモートのリスナーを呼び出すためのプロキシクラス
         */
        private static class Proxy implements IExtensionServiceListener {
            /**
             * ラッピング用Binder
             */
            private IBinder remote;

            /**
             * 内部クラス用コンストラクタ
             *
             * @param remote ラッピング用Binder
             */
            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            /**
             * binderを返す
             *
             * @see IBinder バインダーの情報
             */
            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * メッセージをリスナーへ送信する
             *
             * @param message      メッセージ定数
             * @param messageToken メッセージ内容
             */
            @Override
            public void onMessage(final int message, final Bundle messageToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Token, int and Bundle are written in the order Stub.onTransact reads them
                    // for code 1.
                    data.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
                    data.writeInt(message);
                    ParcelHelper.writeParcelable(data, messageToken, 0);
                    // Flags 0 wait for the listener's reply even though onMessage returns nothing;
                    // an exception thrown by the listener comes back through readException.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * 要求をリスナーへ送信し、応答を受け取る
             *
             * @param message      メッセージ定数
             * @param messageToken メッセージ内容
             * @return 応答データ
             */
            @Override
            public Bundle onRequest(final int message, final Bundle messageToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrebex.voip.android.extension.smart.IExtensionServiceListener");
                    data.writeInt(message);
                    ParcelHelper.writeParcelable(data, messageToken, 0);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    // Null when the listener returned null.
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
         * Uses the same encoding as the service's ParcelHelper: int 1 followed by the object, or
         * int 0 alone for null.
         */
        private static <T extends Parcelable> void writeParcelable(final Parcel out, final T parcelable, final int mode) {
            if (parcelable != null) {
                out.writeInt(1);
                parcelable.writeToParcel(out, mode);
            } else {
                out.writeInt(0);
            }
        }

        private static <T> T readParcelable(final Parcel in, final Parcelable.Creator<T> creator) {
            // A zero flag skips the creator, so no Bundle is built when no data was sent.
            return in.readInt() != 0 ? creator.createFromParcel(in) : null;
        }
    }
}
