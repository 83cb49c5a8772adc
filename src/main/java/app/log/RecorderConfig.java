package app.log;

import android.content.pm.PackageInfo;

import java.io.File;

/**
 * レコーダで必要なプロパティを取得するインターフェース
 */
public interface RecorderConfig {
    /**
     * Buffered line count at which a flush is requested. It is checked before each new line is
     * added, and the buffer then holds at most 2999 lines, so larger values never flush while
     * reading.
     */
    int getFlushThreshold();

    /**
     * 書込先のログファイルを保存するディレクトリを取得する。
     *
     * @return ログファイルを格納するディレクトリ
     */
    File getLogDirectory();

    /**
     * ログファイルの識別番号を取得する。
     *
     * @return ログファイルの識別番号
     */
    int getFileIndex();

    /**
     * ログファイルの名前を創出するのに使用する接頭辞
     *
     * @return ファイル名に使用する接頭辞
     */
    String getFilePrefix();

    /**
     * ログファイルの名前を創出するのに使用する接尾辞
     *
     * @return ファイル名に使用する接尾辞
     */
    String getFileSuffix();

    /**
     * 1ファイルの最大サイズ
     *
     * @return 1ファイルの最大サイズ
     */
    int getMaxFileSize();

    /**
     * 記録するログレベルを取得する。
     *
     * @return 記録するログレベル
     */
    int getLogLevel();

    /**
     * ログに記録するtagのリスト
     *
     * @return 記録するtagのリスト
     */
    String[] getFilterTags();

    /**
     * レコーダの状態を通知する
     *
     * @param mode モード
     */
    void onRecordingStateChanged(int mode);

    /**
     * パッケージ情報を取得する。
     *
     * @return パッケージ情報
     */
    PackageInfo getPackageInfo();
}
