package ims.core;

import bus.StateListener;

/**
 * サービスの状態に関する通知を受信するリスナ
 */
public interface ServiceEventListener extends StateListener {
    /**
     * サービスの状態に関する通知を受信するメソッド
     *
     * @param event 通知イベント
     */
    public void onServiceEvent(ServiceEvent event);
}
