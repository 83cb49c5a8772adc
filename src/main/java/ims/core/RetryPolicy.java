package ims.core;

import bus.FrameworkCore;

/**
 * 再試行タイミング制御インターフェース定義。 
 */
public interface RetryPolicy {
    /**
     * コア設定を参照する場合に利用します。
     */
    public void setSettings(FrameworkCore config);

    /**
     * <p>再試行可能なエラーを判定します。</p>
     *
     * @param error エラー
     */
    public boolean isRetryable(int error);

    /**
     * <p>次回の再試行時期を計算します。</p>
     *
     * @param current 待機時間(秒)
     * @return 再試行時期(実行環境時刻でのミリ秒)
     */
    public long nextRetryAt(long current);
    
    /**
     * <p>直前の呼び出し結果を通知します。</p>
     *
     * @param error エラー(正常時にはラッチ状態をリセットする)
     * @param delta 経過時間(秒)
     */
    public void onResult(int error,long delta);

    /**
     * <p>待機時間の半分を計算します。</p>
     *
     * @param interval 待機時間
     * @return 半分の待機時間
     */
    public long halfInterval(long interval);

    /**
     * 指定エラーで再試行(回復処理)を行う場合にtrueを返却します。
     */
    public boolean shouldRetry(int event);

    /**
     * <p>残り時間を計算します。</p>
     *
     * <p>残り時間(対象時刻-現在の時刻)が対象時刻の半分を超える場合は、<br>
     * 残り時間を返却します。<br>
     * それ以外は(-1)を返します。
     * </p>
     *
     * @param current 現在の時刻
     * @param target 計算対象の時刻
     * @return 残り時間(計算できない場合(-1))
     */
    public long remainingTime(long current,long target);

    /**
     * <p>イベントIDに対応する、回復処理のための再試行時刻を算出します。</p>
     */
    public long nextRetryDelay(int event,long current);
}
