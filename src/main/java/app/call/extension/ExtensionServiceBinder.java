/*
 * Holds the client side of a connection to an IExtensionService in this same app package. bind
 * only starts an asynchronous bind. When the connection callback fires, the binder is turned into
 * the interface and any listener stored earlier by setListener is registered with the service.
 * sendMessage forwards one-way messages through that interface. unbind clears the listener
 * registration if it succeeded, then releases the binding. setListener must be called before the
 * connection arrives, because the listener is registered only inside onServiceConnected.
 */
package app.call.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import util.Logger;

/**
 * <code>IExtensionService</code> とのバインダークラスです。
 */
public class ExtensionServiceBinder {

    /**
     * ログ用タグです。
     */
    private static final String TAG = "ExtensionServiceBinder";

    /**
     * 接続先の <code>IExtensionService</code>
     */
    private IExtensionService service;

    /**
     * サービスに接続されている場合はtrue
     */
    private boolean bound;

    /**
     * 接続時にサービスへ登録するリスナーです。
     */
    private IExtensionServiceListener listener = null;

    /**
     * バインドに使用するコンテキストです。
     */
    private Context context;

    /**
     * リスナー登録成功状態
     */
    private boolean listenerSet = false;

    /**
     * サービスとの接続状態を受け取ります。
     */
    private ServiceConnection connection = new ServiceConnection() {

        // This is the only place the listener is pushed to the service, so a listener set after
        // this callback stays unregistered until a later reconnect.
        @Override
        public void onServiceConnected(@SuppressWarnings("unused") final ComponentName name, final IBinder binder) {
            Logger.debug(TAG, "onServiceConnected");
            // サービスのインタフェースを取得
            ExtensionServiceBinder.this.service = IExtensionService.Stub.asInterface(binder);
            ExtensionServiceBinder.this.bound = true;

            // リスナーが設定済みの場合はサービスへ登録する
            if (ExtensionServiceBinder.this.listener != null) {
                try {
                    ExtensionServiceBinder.this.service.setExtensionListener(ExtensionServiceBinder.this.listener);
                    // Set only after the remote call succeeds, so unbind tries to clear a
                    // registration only when one was actually made.
                    ExtensionServiceBinder.this.listenerSet = true;
                } catch (Exception exception) {
                    Logger.error(TAG, "IExtensionService.setExtensionListener failed", exception);
                }
            }

        }

        @Override
        public void onServiceDisconnected(@SuppressWarnings("unused") final ComponentName name) {
            Logger.debug(TAG, "onServiceDisconnected");
            // サービスと切断されたので、もう参照は不要
            ExtensionServiceBinder.this.service = null;
            ExtensionServiceBinder.this.bound = false;
        }

    };

    /**
     * コンストラクタです。
     *
     * @param context バインドに使用するコンテキスト
     */
    public ExtensionServiceBinder(final Context context) {
        this.context = context;
    }

    /**
     * 自パッケージのサービスにバインドします。
     */
    public void bind() {
        Logger.debug(TAG, "bind pkgName: " + this.context.getPackageName());
        Intent intent = new Intent("com.garrebex.voip.android.extension.IExtensionService");
        // Restricting the intent to this app's package means only a service declared in the same
        // package can match the action; BIND_AUTO_CREATE starts that service if it is not already
        // running.
        intent.setPackage(this.context.getPackageName());
        this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * メッセージを送信します。
     *
     * @param commandId 該当する RequestID
     * @param message   結果データ
     */
    public void sendMessage(final int commandId, final Bundle message) {
        try {
            // Before the connection arrives, or after a disconnect, service is null; the resulting
            // NullPointerException is caught below and only logged, so the message is dropped.
            this.service.sendMessage(commandId, message);
        } catch (Exception exception) {
            Logger.error(TAG, "IExtensionService.sendMessage failed", exception);
        }
    }

    /**
     * 接続時にサービスへ登録するリスナーを設定します。
     *
     * @param extensionServiceBinder 登録するリスナー
     */
    public void setListener(final IExtensionServiceListener extensionServiceBinder) {
        this.listener = extensionServiceBinder;
    }

    /**
     * リスナーの登録を解除し、サービスとのバインドを解除します。
     */
    public void unbind() {
        Logger.debug(TAG, "unbind");

        if (this.listenerSet) {
            try {
                this.service.setExtensionListener(null);
                this.listenerSet = false;
            } catch (Exception exception) {
                Logger.error(TAG, "IExtensionService.setExtensionListener failed.", exception);
            }
        }

        try {
            // Runs even if clearing the listener failed, so the binding is released either way; an
            // exception from unbindService, e.g. when the connection was never registered, is
            // logged rather than thrown.
            this.context.unbindService(this.connection);
        } catch (Exception exception) {
            Logger.error(TAG, "Context.unbindService failed.", exception);
        }

        this.bound = false;
    }

    public interface ExtensionListener {
    }

}
