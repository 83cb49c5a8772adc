/*
 * Tracks the VoIP network state, shows it as an ongoing notification and reports it to an optional
 * StateListener, while subclasses supply only the notification's tap intent. A MonitoringType
 * value, read from activity meta-data, drives the lifecycle. Its start or sessionStart stores the
 * listener and calls registerMonitoring, which watches the link through PcallNetworkMonitor in
 * push-call mode or through a registration broadcast otherwise. Its stop or sessionStop undoes
 * this through unregisterMonitoring. On connect, the type starts engine monitoring through
 * EsEngineJni and posts the stateCheck runnable, which polls the engine result every
 * intervalSeconds on the main looper and calls applyState when the state changes. On disconnect
 * the poll is cancelled and engine monitoring is stopped, with connected, monitoring, registering,
 * state and monitoringType shared across all these paths.
 */
package com.garrebex.voip.android.net;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.analytics.VoipUtils;

import app.zaldavan.ZaldaVanManager;

import app.flags.VoipSettings;

import app.http.PcallNetworkMonitor;

import app.notification.NotificationFactory;

import com.garrebex.voip.android.client.push.call.PushCallHelper;

import com.velnofen.zaldavan.EsEngineJni;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;

import util.Logger;
import util.SdkCompat;

/**
 * 網路状態確認処理
 */
public abstract class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";

    /**
     * Notification id used when push call is off; applyState switches to MONITORING_NOTIFY2_ID
     * when push call is on, so the two modes post and cancel separate notifications.
     */
    private static final int MONITORING_NOTIFY_ID = 1;
    private static final int MONITORING_NOTIFY2_ID = 2;

    /**
     * 網路状態変化通知Interface
     */
    public interface StateListener {
        /**
         * 状態変化通知
         * @param state 状態
         */
        void onStateChanged(NetworkState state);
    }

    /**
     * 網路状態
     */
    public enum NetworkState {
        /**
         * アイドル
         */
        IDLE {
            @Override
            int getIconResId() {
                return CallDrawables.getIdleIcon();
            }

            @Override
            int getTitleResId() {
                return StringIds.idleTitle();
            }

            @Override
            int getTextResId() {
                return StringIds.idleText();
            }

            // IDLE has no push resources, so in push-call mode the resource getters return -1 and
            // applyState cancels the notification instead of showing an idle one.
            @Override
            int getPushIconResId() {
                return -1;
            }

            @Override
            int getPushTitleResId() {
                return -1;
            }

            @Override
            int getPushTextResId() {
                return -1;
            }
        },
        /**
         * 良好
         */
        GOOD {
            // GOOD and BAD override only the three base getters, so their push getters fall back
            // to these and both modes show the same resources.
            @Override
            int getIconResId() {
                return CallDrawables.getGoodIcon();
            }

            @Override
            int getTitleResId() {
                return StringIds.goodTitle();
            }

            @Override
            int getTextResId() {
                return StringIds.goodText();
            }
        },
        /**
         * 不良
         */
        BAD {
            @Override
            int getIconResId() {
                return CallDrawables.getBadIcon();
            }

            @Override
            int getTitleResId() {
                return StringIds.badTitle();
            }

            @Override
            int getTextResId() {
                return StringIds.badText();
            }
        },
        /**
         * 不明
         */
        UNKNOWN {
            // UNKNOWN shows the idle resources normally and the bad-state resources in push-call
            // mode, except during INCOMING or CALL monitoring, where the outer getIconResId and
            // its siblings force the idle set.
            @Override
            int getIconResId() {
                return CallDrawables.getIdleIcon();
            }

            @Override
            int getTitleResId() {
                return StringIds.idleTitle();
            }

            @Override
            int getTextResId() {
                return StringIds.idleText();
            }

            @Override
            int getPushIconResId() {
                return CallDrawables.getBadIcon();
            }

            @Override
            int getPushTitleResId() {
                return StringIds.badTitle();
            }

            @Override
            int getPushTextResId() {
                return StringIds.badText();
            }
        },

        /**
         * 期限切れ
         */
        EXPIRED {
            // EXPIRED looks like IDLE: idle resources without push call and a cancelled
            // notification with it; stateCheck also stops rescheduling once it reads this state.
            @Override
            int getIconResId() {
                return CallDrawables.getIdleIcon();
            }

            @Override
            int getTitleResId() {
                return StringIds.idleTitle();
            }

            @Override
            int getTextResId() {
                return StringIds.idleText();
            }

            @Override
            int getPushIconResId() {
                return -1;
            }

            @Override
            int getPushTitleResId() {
                return -1;
            }

            @Override
            int getPushTextResId() {
                return -1;
            }
        },

        /**
         * 切断
         */
        DISCONNECT {
            // DISCONNECT returns -1 from every non-push getter, so it only produces a notification
            // in push-call mode, which is the only mode in which onDisconnected applies it.
            @Override
            int getIconResId() {
                return -1;
            }

            @Override
            int getTitleResId() {
                return -1;
            }

            @Override
            int getTextResId() {
                return -1;
            }

            @Override
            int getPushIconResId() {
                return CallDrawables.getDisconnectIcon();
            }

            @Override
            int getPushTitleResId() {
                return StringIds.disconnectTitle();
            }

            @Override
            int getPushTextResId() {
                return StringIds.disconnectText();
            }
        };

        /**
         * Each getter returns a resource id, or -1 where the state has nothing to show; applyState
         * treats any value not above 0 as a request to hide the notification.
         */
        abstract int getIconResId();
        abstract int getTitleResId();
        abstract int getTextResId();
        /**
         * The push getters default to the non-push ones; a state overrides them only where
         * push-call mode must look different.
         */
        int getPushIconResId() {
            return getIconResId();
        }
        int getPushTitleResId() {
            return getTitleResId();
        }
        int getPushTextResId() {
            return getTextResId();
        }

        /**
         * 结果码から網路状態へ変換する
         *
         * @param resultCode 網路状態结果码
         * @return 網路状態
         */
        public static NetworkState fromResultCode(int resultCode) {
            // Maps engine result codes: -1 to BAD, 0 to UNKNOWN, 1 to GOOD and 255 to EXPIRED. Any
            // other code, for example 2, throws IllegalStateException, which getCurrentState does
            // not catch.
            switch (resultCode) {
                case -1:
                    return BAD;
                case 0:
                    return UNKNOWN;
                case 1:
                    return GOOD;
                case 255:
                    return EXPIRED;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * 網路状態確認種別
     */
    public enum MonitoringType {
        /**
         * 確認無し
         */
        NONE,

        /**
         * 自動確認
         */
        AUTO {
            // AUTO, MANUAL and INCOMING all store the listener and register through start. They
            // differ in the interval setting and engine timer used in startMonitoring, and only
            // AUTO overrides restart.
            @Override
            public void start(@NonNull NetworkMonitor monitor, @Nullable StateListener listener) {
                super.start(monitor, listener);
                monitor.listener = listener;
                monitor.registerMonitoring(this);
            }

            @Override
            public void restart(@NonNull NetworkMonitor monitor) {
                super.restart(monitor);
                // Acts only while connected. It restarts the engine with the loaded timers and
                // replaces any pending poll with one posted at once; removeCallbacks keeps a
                // single stateCheck chain alive instead of two.
                if (monitor.connected) {
                    monitor.restartMonitoring(monitor.timer, monitor.deleteTimer);
                    monitor.handler.removeCallbacks(monitor.stateCheck);
                    monitor.handler.post(monitor.stateCheck);
                }
            }

            @Override
            public void startMonitoring(@NonNull NetworkMonitor monitor) {
                super.startMonitoring(monitor);
                // The poll interval is read from getRegisterRetryCount and used in seconds: a
                // value of 30 delays the first poll and each later one by 30000 ms.
                monitor.intervalSeconds = VoipSettings.getRegisterRetryCount(monitor.context);
                // AUTO passes the timer field, which holds -1 until loadTimerSettings has run.
                monitor.startMonitoring(monitor.timer, monitor.deleteTimer);
                monitor.handler.postDelayed(monitor.stateCheck, monitor.intervalSeconds * 1000);
            }

            @Override
            public void stop(@NonNull NetworkMonitor monitor) {
                super.stop(monitor);
                monitor.listener = null;
                monitor.unregisterMonitoring(this);
            }
        },

        /**
         * 手動確認
         */
        MANUAL {
            @Override
            public void start(@NonNull NetworkMonitor monitor, @Nullable StateListener listener) {
                super.start(monitor, listener);
                monitor.listener = listener;
                monitor.registerMonitoring(this);
            }

            @Override
            public void startMonitoring(@NonNull NetworkMonitor monitor) {
                super.startMonitoring(monitor);
                monitor.intervalSeconds = VoipSettings.getRegisterRetryCount(monitor.context);
                // MANUAL differs from AUTO only by passing manualTimer; with no restart override,
                // restart on MANUAL just logs.
                monitor.startMonitoring(monitor.manualTimer, monitor.deleteTimer);
                monitor.handler.postDelayed(monitor.stateCheck, monitor.intervalSeconds * 1000);
            }

            @Override
            public void stop(@NonNull NetworkMonitor monitor) {
                super.stop(monitor);
                monitor.listener = null;
                monitor.unregisterMonitoring(this);
            }
        },

        /**
         * 着信時
         */
        INCOMING {
            @Override
            public void start(@NonNull NetworkMonitor monitor, @Nullable StateListener listener) {
                super.start(monitor, listener);
                monitor.listener = listener;
                monitor.registerMonitoring(this);
            }

            @Override
            public void startMonitoring(@NonNull NetworkMonitor monitor) {
                super.startMonitoring(monitor);
                // INCOMING takes its poll interval from getCallRetryDelay instead of the register
                // setting.
                monitor.intervalSeconds = VoipSettings.getCallRetryDelay(monitor.context);
                // The engine timer here is the fixed value 604800 rather than a loaded setting;
                // deleteTimer is still the loaded one.
                monitor.startMonitoring(604800, monitor.deleteTimer);
                monitor.handler.postDelayed(monitor.stateCheck, monitor.intervalSeconds * 1000);
            }

            @Override
            public void stop(@NonNull NetworkMonitor monitor) {
                super.stop(monitor);
                monitor.listener = null;
                monitor.unregisterMonitoring(this);
            }
        },

        /**
         * 通話時
         */
        CALL {
            // CALL hooks into sessionStart and sessionStop instead of start and stop, so calling
            // start or stop on CALL only logs.
            @Override
            public void sessionStart(@NonNull NetworkMonitor monitor, @Nullable StateListener listener) {
                super.sessionStart(monitor, listener);
                monitor.listener = listener;
                monitor.registerMonitoring(this);
            }

            @Override
            public void sessionStop(@NonNull NetworkMonitor monitor) {
                super.sessionStop(monitor);
                monitor.listener = null;
                monitor.unregisterMonitoring(this);
            }

            @Override
            public void startMonitoring(@NonNull NetworkMonitor monitor) {
                super.startMonitoring(monitor);
                monitor.intervalSeconds = VoipSettings.getRegisterRetryCount(monitor.context);
                // CALL never starts or stops engine monitoring itself; it only schedules the poll,
                // which reads the per-session result because stateCheck passes true to
                // getCurrentState for CALL.
                monitor.handler.postDelayed(monitor.stateCheck, monitor.intervalSeconds * 1000);
            }
        };

        /**
         * リスナ無しで網路状態監視開始
         *
         * @param monitor NetworkMonitorオブジェクト
         */
        public void startWithoutListener(@NonNull NetworkMonitor monitor) {
            // Same as start with a null listener, so state changes show up only as notifications.
            start(monitor, null);
        }

        /**
         * 網路状態監視開始
         *
         * @param monitor  NetworkMonitorオブジェクト
         * @param listener 状態通知Interface(null可)
         */
        public void start(@NonNull NetworkMonitor monitor, @Nullable StateListener listener) {
            // The base hooks only log. NONE overrides none of them, so every call on NONE does
            // nothing beyond the log line, and each other type overrides just the hooks it uses.
            Logger.info(TAG, "start.");
        }

        /**
         * 網路状態監視開始(継続)
         *
         * @param monitor  NetworkMonitorオブジェクト
         */
        public void restart(@NonNull NetworkMonitor monitor) {
            Logger.info(TAG, "restart.");
        }

        /**
         * 網路状態監視開始(内部)
         *
         * @param monitor  NetworkMonitorオブジェクト
         */
        public void startMonitoring(@NonNull NetworkMonitor monitor) {
            Logger.info(TAG, "startMonitoring.");
        }

        /**
         * セッションごとの網路状態監視開始
         *
         * @param monitor  NetworkMonitorオブジェクト
         * @param listener 状態通知Interface(null可)
         */
        public void sessionStart(@NonNull NetworkMonitor monitor, @Nullable StateListener listener) {
            Logger.info(TAG, "sessionStart.");
        }

        /**
         * セッションごとの網路状態監視停止
         *
         * @param monitor NetworkMonitorオブジェクト
         */
        public void sessionStop(@NonNull NetworkMonitor monitor) {
            Logger.info(TAG, "sessionStop.");
        }

        /**
         * 網路状態監視停止
         *
         * @param monitor NetworkMonitorオブジェクト
         */
        public void stop(@NonNull NetworkMonitor monitor) {
            Logger.info(TAG, "stop.");
        }
    }

    /**
     * isNetworkMonitorRegistered can only find a registration state when this context is the
     * SpitzApplication itself.
     */
    private Context context;

    /**
     * Last applied state. stateCheck compares against it so that applyState runs only on a change,
     * and onDisconnected may set it to IDLE without touching the notification.
     */
    private NetworkState state = NetworkState.IDLE;
    private StateListener listener = null;

    /**
     * Bound to the main looper, so stateCheck and every reschedule run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private PcallNetworkMonitor connectivityMonitor;

    /**
     * Type whose register call ran last. unregisterMonitoring ignores requests for any other type,
     * and nothing resets this to NONE on stop.
     */
    private MonitoringType monitoringType = MonitoringType.NONE;

    /**
     * connected holds the last reported link state, so updateConnecting reacts only to changes.
     * monitoring is true from registerMonitoring's registration until unregisterMonitoring and
     * gates the broadcast receiver.
     */
    private boolean connected = false;
    private boolean monitoring = false;

    /**
     * Engine timers filled by loadTimerSettings and -1 until then. intervalSeconds is set by each
     * type's startMonitoring before the first poll is posted.
     */
    private int timer = -1;
    private int manualTimer = -1;
    private int deleteTimer = -1;
    private int intervalSeconds = -1;

    /**
     * Last known registration flag, written by stateCheck and registeringReceiver and read by
     * unregisterMonitoring to decide whether to report IDLE. Being volatile, the latest write is
     * visible to every thread that reads it.
     */
    private volatile boolean registering = false;

    private Runnable stateCheck = new Runnable() {
        // One poll step: check the account, then the registration when push call is off, then read
        // the engine result, apply it if it changed and repost after intervalSeconds. An early
        // return on an empty account or a lost registration ends the chain until startMonitoring
        // or restart posts it again.
        @Override
        public void run() {

            // アカウント設定が空のときは網路状態取得を行わない
            if (!VoipUtils.isVoipEnabled(context)) {
                Logger.debug(TAG, "Ignore and stop getting state, because account setting is empty.");
                return;
            }

            Logger.debug(TAG, "mStateCheck: isPushCallEnabled=[" + isPushCallEnabled() + "]");

            // Push call でない場合は登録状態を確認する
            if (!isPushCallEnabled()) {
                // A lost registration becomes a disconnect through updateConnecting, which cancels
                // the poll and stops engine monitoring if it was connected.
                boolean r = isNetworkMonitorRegistered();
                registering = r;
                Logger.debug(TAG, "mStateCheck: getNetworkMonitorRegisteredState=[" + r + "]");

                // 登録されていない場合は切断として扱う
                if (!r) {
                    Logger.debug(TAG, "Ignore and stop getting state, because registering is false.");
                    updateConnecting(false);
                    return;
                }
            }

            // Only CALL monitoring reads the per-session result.
            boolean checkWithSession = (monitoringType == MonitoringType.CALL);
            final NetworkState currentState = getCurrentState(checkWithSession);
            Logger.info(TAG, "StateCheck: state=[" + currentState + "]");

            if (state != currentState) {
                applyState(currentState);
            }

            // EXPIRED ends polling. Every other state, including UNKNOWN after an engine error,
            // keeps the chain going.
            if (currentState != NetworkState.EXPIRED) {
                handler.postDelayed(this, intervalSeconds * 1000);
            }
        }
    };

    private BroadcastReceiver registeringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after unregisterMonitoring has cleared monitoring are dropped.
            if (!monitoring) {
                return;
            }

            if (VoipSettings.ACTION_NOTIFICATION_CHANGED.equals(intent.getAction())) {
                // A missing extra counts as not registered, which becomes a disconnect if
                // currently connected.
                boolean r = intent.getBooleanExtra("registering", false);
                Logger.info(TAG, "onReceive: registering=[" + r + "]");
                registering = r;

                updateConnecting(r);
            }
        }
    };

    /**
     * 通信状態監視結果変更通知リスナ.
     */
    private PcallNetworkMonitor.Listener connectivityListener = new PcallNetworkMonitor.Listener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStateChanged(PcallNetworkMonitor.ConnectionState connectivity) {
            Logger.info(TAG, "onConnectivityChanged: connectivity=[" + connectivity + "]");
            // Every state other than CONNECTED counts as a disconnect. onStateNotified below does
            // nothing, so only onStateChanged drives the connection state.
            boolean r = (PcallNetworkMonitor.ConnectionState.CONNECTED == connectivity);
            updateConnecting(r);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStateNotified(PcallNetworkMonitor.ConnectionState connectivity) {
        }
    };

    /**
     * The PcallNetworkMonitor is created up front but not started; registerMonitoring starts it
     * only in push-call mode.
     */
    public NetworkMonitor(@NonNull Context context) {
        this.context = context;
        connectivityMonitor = new PcallNetworkMonitor(context, connectivityListener);
    }

    /**
     * プッシュコール利用有無取得
     *
     * @return プッシュコール利用有無
     */
    private boolean isPushCallEnabled() {
        return PushCallHelper.isPushCallEnabled(context);
    }

    /**
     * 通話監視中かどうかを取得
     *
     * @return 通話監視中ならtrue
     */
    private boolean isCallMonitoring() {
        // True only with push call on and INCOMING or CALL monitoring. The resource getters use it
        // to show UNKNOWN with its idle resources instead of the push ones.
        return (isPushCallEnabled() && (monitoringType == MonitoringType.INCOMING || monitoringType == MonitoringType.CALL));
    }

    /**
     * 状態適用処理
     *
     * @param state 網路状態
     */
    private void applyState(@NonNull NetworkState state) {
        Logger.info(TAG, "onChange: state=[" + state.name() + "]");

        this.state = state;

        // Push-call mode uses id 2 and the other mode id 1, so a notification posted in one mode
        // is not cancelled by the other.
        int monitoringNotifyId = (isPushCallEnabled() ? MONITORING_NOTIFY2_ID : MONITORING_NOTIFY_ID);

        // A notification is shown only when icon, title and text are all positive ids; a -1 from
        // any getter, such as IDLE in push mode, leads to the cancel branch. The getters are
        // called again below to fill the notification.
        if (getIconResId(state) > 0 && getTitleResId(state) > 0 && getTextResId(state) > 0) {
            // Android requires a mutability flag on PendingIntents from API 31;
            // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0.
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, createContentIntent(context), flags);
            final Notification notification = NotificationFactory.createForegroundNotification(context,
                    getIconResId(state), context.getString(getTitleResId(state)), context.getString(StringIds.appName()),
                    context.getString(getTextResId(state)), contentIntent);

            // Marks the notification as ongoing so the user cannot swipe it away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            // Notify.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Logger.notify(TAG, "notify icon");
            nm.notify(monitoringNotifyId, notification);
        } else {
            // Hide.
            Logger.notify(TAG, "hide icon");
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // Cancel failures are logged and ignored, so the listener below is still told the
                // new state.
                nm.cancel(monitoringNotifyId);
            } catch (Exception e) {
                Logger.info(TAG, "********* ignore exception");
            }
        }

        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * 接続時処理
     */
    private void onConnected() {
        Logger.info(TAG, "onConnected.");

        // connected is set before starting so a disconnect during start is seen. The listener
        // hears UNKNOWN while the state field keeps its old value, so the first poll applies its
        // result unless that equals the stored state.
        connected = true;
        if (listener != null) {
            listener.onStateChanged(NetworkState.UNKNOWN);
        }

        // Delegates to the active type, which starts the engine and posts the first poll; for NONE
        // this only logs.
        monitoringType.startMonitoring(this);
    }

    /**
     * 切断時処理
     */
    private void onDisconnected() {
        Logger.info(TAG, "onDisconnected.");

        // Cancels the pending poll first so no further check runs after the link is down.
        handler.removeCallbacks(stateCheck);

        // 通話時以外の場合で監視中の場合
        if (connected && monitoringType != MonitoringType.CALL) {
            stopMonitoring();
        }

        connected = false;
        // Push-call mode applies and shows DISCONNECT. Otherwise the state drops to IDLE and only
        // the listener is told, leaving any current notification as it is.
        if (isPushCallEnabled()) {
            // Push call の場合 disconnect状態として報知
            applyState(NetworkState.DISCONNECT);
        } else {
            state = NetworkState.IDLE;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * 網路状態監視開始通知
     *
     * @param type 網路状態監視種別
     */
    private void registerMonitoring(@NonNull MonitoringType type) {
        Logger.info(TAG, "registerMonitoring");

        // Stored before any early return, so unregisterMonitoring can match it even when this call
        // stops early. monitoring stays false in that case, so that later unregister does nothing.
        monitoringType = type;

        boolean r = false;

        if (isPushCallEnabled()) {

            // アカウント設定が空の場合は網路状態監視を行わずにアイドル状態を報知する
            if (!VoipUtils.isVoipEnabled(context)) {
                // With push call on and no account, IDLE is applied, which cancels the
                // notification in push mode, and nothing is watched.
                applyState(NetworkState.IDLE);
                return;
            }

            // PcallNetworkMonitor クラスの接続状態確認を行う
            startConnectivityMonitoring();
            // Connectivity is read right after starting the watcher; later changes arrive through
            // connectivityListener.
            r = (connectivityMonitor.getCurrentState() == PcallNetworkMonitor.ConnectionState.CONNECTED);
        } else {
            IntentFilter filter = new IntentFilter(VoipSettings.ACTION_NOTIFICATION_CHANGED);
            // Registers a receiver not exported to other apps, then reads the current flag
            // directly rather than waiting for the first broadcast.
            context.registerReceiver(registeringReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            r = isNetworkMonitorRegistered();
            Logger.debug(TAG, "registerMonitoring: getNetworkMonitorRegisteredState=[" + r + "]");
        }

        // Set before onConnected or onDisconnected so the receiver accepts broadcasts from this
        // point on.
        monitoring = true;

        // One of the two paths always runs on registration: connect starts engine monitoring and
        // polling, disconnect cancels polling and sets IDLE or DISCONNECT.
        if (r) {
            onConnected();
        } else {
            onDisconnected();
        }
    }

    /**
     * Derives the type from the activity's meta-data entry
     * com.garrebex.voip.android.network_monitor, whose value must be an enum name such as AUTO. A
     * null activity, ringback disabled or any exception while reading, such as valueOf on an
     * unknown name, gives NONE. With auto gain disabled only MANUAL survives, so AUTO becomes
     * NONE.
     */
    public static MonitoringType getMonitoringType(Activity activity) {
        if (activity == null) {
            return MonitoringType.NONE;
        }

        Logger.info(TAG, "toMonitoringType: activity=[" + activity.getClass().getSimpleName() + "]");

        try {
            if (!VoipSettings.isRingbackEnabled(activity)) {
                return MonitoringType.NONE;
            }

            PackageManager pm = activity.getPackageManager();
            ComponentName component = activity.getComponentName();
            ActivityInfo activityInfo = SdkCompat.getActivityInfo(pm, component, PackageManager.GET_META_DATA);
            String name = activityInfo.metaData.getString("com.garrebex.voip.android.network_monitor");
            MonitoringType type = MonitoringType.valueOf(name);
            if (!VoipSettings.isAutoGainEnabled(activity) && (type != MonitoringType.MANUAL)) {
                // 無効時は MonitoringType.MANUAL 以外は利用しない
                type = MonitoringType.NONE;
            }
            return type;
        } catch (Exception e) {
            return MonitoringType.NONE;
        }
    }

    /**
     * 網路状態監視終了
     *
     * @param type 網路状態監視種別
     */
    private void unregisterMonitoring(@NonNull MonitoringType type) {
        // Acts only if this type registered last and monitoring is active; stopping a different
        // type, or stopping twice, does nothing.
        if (monitoring && monitoringType == type) {
            monitoring = false;

            boolean r = false;

            if (isPushCallEnabled()) {
                stopConnectivityMonitoring(); //PcallNetworkMonitor クラスを利用した監視を停止する
            } else {
                try {
                    // Exceptions from unregisterReceiver, such as for a receiver not currently
                    // registered, are swallowed.
                    context.unregisterReceiver(registeringReceiver);
                } catch (Exception e) {
                    // ignore.
                }
                // Outside push-call mode, the IDLE report below depends on the last registration
                // flag.
                r = registering;
                Logger.debug(TAG, "unregisterMonitoring: mRegistering=[" + r + "]");
            }

            handler.removeCallbacks(stateCheck);

            // 通話時以外の場合で監視中の場合
            if (connected && monitoringType != MonitoringType.CALL) {
                stopMonitoring();
            }

            // Reads as push || (connected && r): push-call mode always goes on to report IDLE, and
            // the other mode only if it was connected and still registered.
            if (isPushCallEnabled() || connected && r) {
                // アイドル状態として報知する
                if (VoipUtils.isVoipEnabled(context)) {

                    // アカウント設定済みの場合のみ報知する
                    applyState(NetworkState.IDLE);
                } else {
                    Logger.debug(TAG, "Do nothing because account setting is empty.");
                }
            }

            // connected is cleared last so the stop and report checks above see its old value.
            connected = false;
        }
    }

    /**
     * 通信状態監視結果を受けて接続状態変更処理を実行
     *
     * @param connect 接続状態
     */
    private void updateConnecting(boolean connect) {
        Logger.info(TAG, "updateConnecting: connect=[" + connect + "]");

        // Repeated reports of the same link state are ignored.
        if (connected != connect) {
            if (connect) {
                // In push-call mode IDLE is applied first. That cancels the DISCONNECT
                // notification and tells the listener IDLE before onConnected reports UNKNOWN.
                if (isPushCallEnabled()) {
                    applyState(NetworkState.IDLE);
                }
                onConnected();
            } else {
                onDisconnected();
            }
        }
    }

    /**
     * アプリケーションの通知登録状態の取得処理
     *
     * @return true:登録されている false:登録されていない
     */
    private boolean isNetworkMonitorRegistered() {
        boolean MonitoringRegisteredFlag = false;

        // Applicationの取得
        SpitzApplication application = (context instanceof SpitzApplication) ? (SpitzApplication) context : null;
        if (application != null) {
            MonitoringRegisteredFlag = application.isNotificationRegistered();
            Logger.info(TAG, "getNetworkMonitorRegisteredState: SpitzApplication.getNotificationRegisteredState()=[" + MonitoringRegisteredFlag + "]");
        } else {
            // 取得できない場合はfalseを返す
            Logger.info(TAG, "getNetworkMonitorRegisteredState: SpitzApplication is null");
        }
        return MonitoringRegisteredFlag;
    }

    /**
     * 各種時間設定読み込み
     */
    public void loadTimerSettings() {
        // Fills the three engine timers from settings. AUTO uses timer and MANUAL manualTimer, and
        // AUTO, MANUAL and INCOMING all pass deleteTimer.
        timer = VoipSettings.getRegisterRetryInterval(context);
        manualTimer = VoipSettings.getKeepAliveInterval(context);
        deleteTimer = VoipSettings.getSessionTimeout(context);

    }

    /**
     * 网路状態確認再開
     *
     * @param timer 監視タイマ
     * @param deleteTimer 削除タイマ
     */
    protected void restartMonitoring(int timer, int deleteTimer) {
        Logger.info(TAG, "restartMonitoring.");
        int ecode = 0;

        // Restart passes only the timers, unlike startMonitoring, which also sets IP precedence
        // and sockets.
        final EsEngineJni.NwMonitoringInfo info = new EsEngineJni.NwMonitoringInfo();
        info.timer = timer;
        info.deleteTimer = deleteTimer;

        ecode = EsEngineJni.restartNwMonitoring(info);
        // Engine errors are only logged; the caller carries on and posts the poll either way.
        if (ecode != 0) {
            Logger.error(TAG, "failed to call restartMonitoring: ecode=[" + ecode + "]");
        }
    }
    /**
     * 通信状態監視開始(P-Callの場合のみ）
     */
    protected void startConnectivityMonitoring() {
        Logger.info(TAG, "startConnectivityMonitoring");
        // Called only in push-call mode, from registerMonitoring.
        connectivityMonitor.startMonitoring();
    }
    /**
     * 网路状態確認開始
     *
     * @param timer 監視タイマ
     * @param deleteTimer 削除タイマ
     */
    protected void startMonitoring(int timer, int deleteTimer) {
        Logger.info(TAG, "startMonitoring.");
        int ecode = 0;

        EsEngineJni.NwMonitoringInfo info = new EsEngineJni.NwMonitoringInfo();
        info.timer = timer;
        info.deleteTimer = deleteTimer;

        // IP Precedenceの設定
        {
            // The precedence value is read from getMaxCallDuration and converted by
            // ZaldaVanManager.toIpPrecedence before reaching the engine. A failure is logged and
            // the start continues.
            int precedence = VoipSettings.getMaxCallDuration(context);
            ecode = EsEngineJni.setNwMonitoringIpPrecedence(ZaldaVanManager.toIpPrecedence(precedence));
            Logger.info(TAG, "EsEngineJni.setNwMonitoringIpPrecedence: ecode=[" + ecode + "]");
            Logger.info(TAG, "     precedence = [" + ZaldaVanManager.ipPrecedenceName(ZaldaVanManager.toIpPrecedence(precedence)) + "]");
            if (ecode != 0) {
                Logger.error(TAG, "failed to call setIpPrecedence: ecode=[" + ecode + "]");
            }
        }

        // 網路状態監視SOCKET情報のセット
        {
            EsEngineJni.SocketInfo local = VoipSettings.getLocalSocketInfo(context);
            EsEngineJni.SocketInfo remote = VoipSettings.getRemoteSocketInfo(context);
            // The socket pair is set only when both addresses are present; otherwise the engine
            // starts without it.
            if (local.ipAddr != null && remote.ipAddr != null) {
                ecode = EsEngineJni.setNwMonitoringSocket(1, local, remote);
                if (ecode != 0) {
                    Logger.error(TAG, "failed to call setNwMonitoringSocket: ecode=[" + ecode + "]");
                }
            }
        }

        // The engine is started after precedence and socket setup so they are in place. Each error
        // is logged, but none stops the later steps.
        ecode = EsEngineJni.startNwMonitoring(info);
        if (ecode != 0) {
            Logger.error(TAG, "failed to call startMonitoring: ecode=[" + ecode + "]");
        }
    }
    /**
     * 通信状態監視停止(P-Callの場合のみ）
     */
    protected void stopConnectivityMonitoring() {
        // Called only in push-call mode, from unregisterMonitoring.
        connectivityMonitor.stopMonitoring();
    }

    /**
     * 网路状態確認終了
     */
    protected void stopMonitoring() {
        Logger.info(TAG, "stopMonitoring.");
        int ecode = 0;

        // Reached from onDisconnected and unregisterMonitoring only while connected and not in
        // CALL mode.
        ecode = EsEngineJni.stopNwMonitoring();
        if (ecode != 0) {
            Logger.error(TAG, "failed to call stopMonitoring: ecode=[" + ecode + "]");
        }
    }

    /**
     * 現在の网路状態を取得する
     *
     * @param sessionCheck セッション確認有無
     * @return 網路状態
     */
    protected NetworkState getCurrentState(boolean sessionCheck) {
        int ecode = 0;
        EsEngineJni.NwMonitoringResult result = new EsEngineJni.NwMonitoringResult();
        // Session mode passes 1, the same value startMonitoring passes to setNwMonitoringSocket.
        ecode = sessionCheck ? EsEngineJni.sessionGetNwMonitoringResult(1, result)

                : EsEngineJni.getNwMonitoringResult(result);
        // On an engine error the code is forced to 0, so the state becomes UNKNOWN instead of an
        // exception from fromResultCode.
        if (ecode != 0) {
            Logger.error(TAG, "failed to call getCurrentState: ecode=[" + ecode + "]");
            result.result = 0;
        }
        Logger.info(TAG, "getCurrentState: result=[" + result.result + "]");
        return NetworkState.fromResultCode(result.result);
    }

    /**
     * Intent作成処理
     *
     * @param context Context
     * @return Intent
     */
    protected abstract Intent createContentIntent(@NonNull Context context);

    /**
     * 网路状態に対応したアイコンIDを取得
     *
     * @param state 網路状態
     * @return アイコンID
     */
    @DrawableRes
    protected int getIconResId(NetworkState state) {
        // Example: with push call on and CALL monitoring, UNKNOWN gives the idle icon, while the
        // same state under AUTO gives the bad icon through getPushIconResId.
        if (isCallMonitoring() && (state == NetworkState.UNKNOWN)) {
            return state.getIconResId();
        }
        return (isPushCallEnabled() ? state.getPushIconResId() : state.getIconResId());
    }

    /**
     * 网路状態に対応したテキストIDを取得
     *
     * @param state 網路状態
     * @return テキストID
     */
    @StringRes
    protected int getTextResId(NetworkState state) {
        // Same rule as getIconResId, so icon, title and text always come from the same resource
        // set.
        if (isCallMonitoring() && (state == NetworkState.UNKNOWN)) {
            return state.getTextResId();
        }
        return (isPushCallEnabled() ? state.getPushTextResId() : state.getTextResId());
    }

    /**
     * 网路状態に対応したタイトルIDを取得
     *
     * @param state 網路状態
     * @return タイトルID
     */
    @StringRes
    protected int getTitleResId(NetworkState state) {
        // Also mirrors getIconResId; applyState needs all three ids positive, so a -1 title alone
        // is enough to hide the notification.
        if (isCallMonitoring() && (state == NetworkState.UNKNOWN)) {
            return state.getTitleResId();
        }
        return (isPushCallEnabled() ? state.getPushTitleResId() : state.getTitleResId());
    }
}
