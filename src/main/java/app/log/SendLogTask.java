package app.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import app.locator.AppConfig;
import util.AppUtils;
import util.ConcurrentUtils;
import util.Logger;

/**
 * ログファイルのzip圧縮を実施し、送信アプリを起動する。
 * <ol>
 * <li>{@linkplain #prepare()} で前提条件を確認し、妥当な場合は {@linkplain #onPrepared()} が実行される。</li>
 * <li>{@linkplain #run()} で送信するログファイルとIntentを作成する。ファイルが無い場合は
 * {@linkplain #onFailure(int)} が実行される。</li>
 * <li>メインスレッドで {@linkplain #finishSend(Intent)} が実行される。</li>
 * </ol>
 */
public abstract class SendLogTask implements ConcurrentUtils.Action {
    private Handler handler;
    private boolean ready;
    protected Context context;
    private String recipients;
    private String subject;
    private String body;

    /**
     * The handler is bound to the main looper, so finishSend always runs on the main thread,
     * whichever thread calls init or run.
     */
    protected SendLogTask(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * ログ送信アプリ起動処理をメインスレッドで実行させる。
     *
     * @param intent 起動に使用するIntent
     */
    private void postResult(final Intent intent) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                finishSend(intent);
            }
        });
    }

    /**
     * 送信するログファイルを作成し、起動すべきIntentを作成する。
     */
    @Override
    public void perform() {
        Logger.debug("SendLogTask", "making zip files");
        File files[] = createLogFiles();

        // Recipients are split on ";", e.g. "a@x;b@y" gives two EXTRA_EMAIL entries. More than one
        // file is sent with ACTION_SEND_MULTIPLE, and each file goes out through FileProvider with
        // the AppConfig.logoutPath authority.
        if (files != null && 0 < files.length) {
            // 準備が出来れば、ここで呼び出し元のintentの情報を展開する
            final String list[] = recipients.split(";");
            String subject = this.subject;
            String body = this.body;
            Intent intent;
            if (files.length > 1) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                final ArrayList<Uri> logUris = new ArrayList<>();
                for (File file : files) {
                    logUris.add(FileProvider.getUriForFile(context, AppConfig.logoutPath, file));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logUris);

            } else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files[0]));
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, AppConfig.logoutPath, files[0]));
            }

            intent.putExtra(Intent.EXTRA_EMAIL, list);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.setType("application/zip");
            postResult(intent);

        } else {
            // A null result is still posted, so finishSend runs onCleanup on the main thread after
            // a failure too.
            onFailure(1);
            postResult(null);
        }
    }

    /**
     * params must hold recipients, subject and body in that order, and recipients must not be null
     * because perform splits it. prepare runs on the caller's thread, and the task is submitted even
     * when checkPreconditions fails; only onPrepared and onCleanup are skipped then.
     */
    protected void init(String... params) {
        recipients = params[0];
        subject = params[1];
        body = params[2];

        // 送信ログファイルの生成はConcurrentUtilsに渡して実行させる。
        prepare();
        ConcurrentUtils.submit(this);
    }

    /**
     * 事前処理を行う前の最低限の前提条件の確認を行う
     * <p>
     * {@literal false} の場合は {@linkplain #onCleanup()} も実行されない。
     * </p>
     *
     * @return 妥当な場合は {@literal true}
     */
    protected abstract boolean checkPreconditions();

    /**
     * ログ送信アプリ起動
     *
     * @param intent 起動するIntent
     */
    protected void finishSend(Intent intent) {
        // onCleanup runs before the intent is checked, so it follows both success and failure.
        if (ready) {
            onCleanup();
        }

        if (intent == null) {
            return;
        }

        AppUtils.startActivitySafely(context, intent);
    }

    /**
     * 送信アプリ起動に先立ち必要な情報を取得する
     */
    protected void prepare() {
        ready = checkPreconditions();
        if (ready) {
            onPrepared();
        }
    }

    /**
     * 事前処理を行う前の最低限の前提条件の確認を完了し終えた事後処理を実施する。
     * <p>
     * onCleanup() が呼び出される前に実行される。
     * </p>
     */
    protected abstract void onPrepared();

    /**
     * 送信ログファイルの生成を行う。
     * <p>
     * メインスレッドと異なるワーカースレッドで実行される。
     * </p>
     */
    protected abstract File[] createLogFiles();

    /**
     * 事前処理が完了後、終了処理を実施する
     */
    protected abstract void onCleanup();

    /**
     * 送信するログファイルが作成できなかった時に実行される。
     * <p>
     * {@link #run()} と同じスレッド上で実行される。
     * </p>
     *
     * @param code エラーコード
     */
    protected abstract void onFailure(int code);
}
