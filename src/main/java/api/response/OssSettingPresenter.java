/*
 * Error handler for the settings screen that routes both kinds of failure to the given activity as
 * alerts, passing the handler's message and screen config.
 */
package api.response;

import api.request.BasicHttpErrorHandler;
import app.screen.OssSettings.CommandCode;
import com.garrebex.voip.android.com050plus.setting.BasicOssActivity;

/**
 * 設定画面用のエラーハンドラ定義
 */
public class OssSettingPresenter extends BasicHttpErrorHandler {

    private BasicOssActivity activity;

    /**
     * additional constructor
     *
     * @param activity
     *            描画対象のActivity
     */
    public OssSettingPresenter(BasicOssActivity activity) {
        // Uses the COM0601 command code and turns retry off.
        this(activity, CommandCode.COM0601, false);
    }

    /**
     * 再試行フラグの設定が可能なコンストラクタ
     *
     * @param activity
     *            描画対象のActivity
     * @param config
     *            画面設定定数
     * @param retryable
     *            再試行フラグ
     */
    public OssSettingPresenter(BasicOssActivity activity, CommandCode config, boolean retryable) {
        super(activity, config, retryable);
        // The activity is kept so that the callbacks below can call its alert methods.
        this.activity = activity;
    }

    /**
     * API レスポンスでエラーコードを受信した場合の画面描画対応.
     * OSSAPIエラーとして画面を描画
     *
     */
    @Override
    protected void onError() {
        activity.showAlertMessageWithScreen(
                getMessage(),
                getConfig());
    }

    /**
     * API コネクションエラーが発生した場合の画面描画対応.
     * コネクション接続エラーとして画面を描画
     */
    @Override
    protected void onConnectionError() {
        // Unlike onError, the connection failure alert also receives the retry flag.
        activity.showAlertMessageOptional(
                getMessage(),
                getConfig(),
                isRetryable());
    }
}
