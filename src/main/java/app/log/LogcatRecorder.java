/*
 * Records device log output from a logcat child process into files in a configured directory,
 * using a background daemon thread. The outer object holds at most one RecorderThread at a time
 * and passes start, pause, resume and stop calls to it. A broadcast receiver registered by that
 * thread pauses recording when storage is unmounted and resumes it after a media scan. The thread
 * polls the process output and filters each line by priority and tag using the shared minLevel,
 * filterTags and prefixTags fields. Accepted lines are buffered in memory and appended to the
 * current file once the buffer reaches the configured threshold, with rotation to a new file after
 * the size limit is reached.
 */
package app.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;


import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import util.AppUtils;
import util.DeviceProfile;
import util.FileUtils;
import util.Logger;
import util.WakeLockManager;

/**
 * {@code adb logcat} のログをローカルストレージに逐次書き込む。
 */
public class LogcatRecorder {
    /** ログ書き込み処理を処理するスレッド */
    private RecorderThread recorder = null;

    /** メディアの接続状況を監視する */
    private MediaMountReceiver mediaMountReceiver = new MediaMountReceiver();

    /** Recorderの設定情報 */
    private RecorderConfig settings;

    /** recorderの準備用context */
    private Context context;

    /** Mainスレッド通信用ハンドラ */
    private Handler handler;
    private WakeLockManager wakeLockManager;

    /** 記録する最小レベル */
    private int minLevel = Log.ERROR;

    /** 記録するtag */
    private String[] filterTags = null;

    /** 記録するtagのprefix */
    private String[] prefixTags = null;

    /**
     * ログ出力数のカウンタ
     */
    private static long sequence = 0l;

    /**
     * Only stores its arguments; no thread, process or receiver exists until startRecord is
     * called.
     */
    public LogcatRecorder(RecorderConfig settings, Context context,
                          Handler handler) {
        this.settings = settings;
        this.context = context.getApplicationContext();
        this.handler = handler;

        if (wakeLockManager == null) {
            Logger.warn("LogcatRecorder", "WakeLockManager is null");
        }
    }

    /**
     * Maps an android.util.Log priority to a logcat filter spec covering all tags: 0 and VERBOSE
     * give "*:V", DEBUG to ERROR give their own letter, and any other value, such as ASSERT (7),
     * falls back to "*:I". This prefilter runs inside the logcat process; appendLine still applies
     * minLevel on its own.
     */
    private static String levelToFilterSpec(int level) {
        String spec = "*:I";
        switch (level) {
            case 0:
            case Log.VERBOSE:
                spec = "*:V";
                break;
            case Log.DEBUG:
                spec = "*:D";
                break;
            case Log.INFO:
                spec = "*:I";
                break;
            case Log.WARN:
                spec = "*:W";
                break;
            case Log.ERROR:
                spec = "*:E";
                break;
        }
        return spec;
    }

    /**
     * 指定されたtagをログに出力させるかを判断する。
     *
     * @param tag     ログ出力するtag
     * @param filters 出力させたいtag
     * @param prefix  出力させたいtagのprefix
     * @return 指定されたtagを出力する場合は{@code true}
     */
    public static boolean matchesTag(String tag, String[] filters, String[] prefix) {
        // With no exact and no prefix filters, every line passes, including lines whose tag is
        // empty.
        if ((filters == null || filters.length == 0)
                && (prefix == null || prefix.length == 0)) {
            return true;
        }
        // Once any filter exists, an empty or null tag can never match.
        if (TextUtils.isEmpty(tag)) {
            return false;
        }

        if (filters != null && filters.length > 0) {
            for (String filter : filters) {
                if (tag.equals(filter)) {
                    return true;
                }
            }
        }
        // Exact names are tried first, then prefixes; for example filters {"Net"} and prefix
        // {"App"} accept "AppMain" by prefix but reject "Network", because "Net" only matches
        // exactly.
        if (prefix != null && prefix.length > 0) {
            for (String pre : prefix) {
                if (tag.startsWith(pre)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 指定された{@code path}がプライマリーストレージであるかを判断する。
     *
     * @param context Context
     * @param uri     呼び出し元の{@literal intent.getData()}
     * @return {@literal uri}が{@literal null}、または外部ファイルディレクトリのパスが現在の{@literal path}で始まる場合{@literal true}
     */
    public static boolean isPrimaryStorage(Context context, Uri uri) {
        // Returns true for a null uri or when the external files directory is unavailable.
        // Otherwise it returns true only when the external files directory path starts with the
        // uri path, e.g. uri path "/mnt/a" with files directory "/mnt/a/files".
        File outerDir = context.getExternalFilesDir(null);
        if (outerDir == null) {
            Logger.debug("LogcatRecorder", "isPrimaryStorage: external files dir is unavailable.");
            return true;
        }
        String primaryOuterDir = outerDir.getPath();
        String currentPath = uri != null ? uri.getPath() : null;
        Logger.debug("LogcatRecorder", "isPrimaryStorage: Primary path=" + primaryOuterDir
                + " Current path=" + currentPath);
        if (uri != null && !primaryOuterDir.startsWith(currentPath)) {
            Logger.warn("LogcatRecorder", "isPrimaryStorage: Not the primary storage.");
            return false;
        }
        return true;
    }

    public boolean isStorageMounted() {
        return FileUtils.isExternalStorageMounted();
    }

    /**
     * True only while the thread is alive; stopRecord leaves the finished thread in the field, so
     * this turns false once run returns, not at the moment stopRecord is called.
     */
    public boolean isRecording() {
        boolean running = (recorder != null) && recorder.isAlive();
        Logger.info("LogcatRecorder", "isRecording=[" + running + "]");
        return running;
    }

    /**
     * Returns false when no thread exists; otherwise returns the thread's result, which is false
     * if it was already paused. Pausing only blocks flushBuffer, so lines keep collecting in
     * memory.
     */
    public boolean pauseRecord() {
        if (recorder == null) {
            Logger.info("LogcatRecorder", "pauseRecord: no recorder thread found.");
            return false;
        }
        return recorder.pauseRecord();
    }

    public boolean resumeRecord() {
        if (recorder == null) {
            Logger.info("LogcatRecorder", "resumeRecord: no recorder thread found.");
            return false;
        }
        return recorder.resumeRecord();
    }

    /**
     * A live thread is resumed rather than replaced, and the result is then true only if it had
     * been paused. Otherwise a new thread is created in append mode, so it continues the newest
     * existing file in the log directory when there is one.
     */
    public boolean startRecord() {
        if (recorder != null && recorder.isAlive()) {
            Logger.debug("LogcatRecorder", "recorder thread is already running");
            return recorder.resumeRecord();
        } else {
            try {
                Logger.info("LogcatRecorder", "start new recorder thread");
                recorder = new RecorderThread(true);
                recorder.start();
                return true;

            } catch (Exception e) {
                Logger.error("LogcatRecorder",
                        "failed to start record logging", e);
            }
        }
        return false;
    }

    /**
     * Only sets the interrupt flag and does not wait; a sleeping thread wakes at once, otherwise
     * the flag is seen at the top of the next loop pass, where the closing marker is written and
     * the buffer flushed.
     */
    public void stopRecord() {
        if (recorder == null) {
            Logger.info("LogcatRecorder", "stopRecord: no recorder thread found.");
        } else {
            recorder.interrupt();
        }
    }

    /**
     * MediaMountを受信すると実行。
     * <p>
     * マウント解除時にはRecorderを一時停止し、
     * {@linkplain Intent#ACTION_MEDIA_SCANNER_FINISHED スキャン終了}時に外部ストレージがマウントされていればRecorderを再開する。
     */
    private class MediaMountReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread for each registered media action. Events whose data path does
         * not lead to the app's external files directory are ignored. Of the rest, only unmount
         * pauses and a finished scan resumes; eject, removal and the other registered actions are
         * only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("LogcatRecorder",
                    "MediaMountReceiver: action=[" + action + "]");
            if (!isPrimaryStorage(context, intent.getData())) {
                Logger.warn("LogcatRecorder", "MediaMountReceiver: Ignore the media event");
                return;
            }

            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                pauseRecord();
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                // Resumes only when storage is really mounted at scan end, since flushBuffer would
                // abort anyway otherwise.
                if (FileUtils.isExternalStorageMounted()) {
                    resumeRecord();
                }
            }
        }
    }

    /**
     * Owns the logcat process and its readers for one recording session; all reading, filtering,
     * writing and rotation happen on this thread, while other threads only toggle paused or
     * interrupt it.
     */
    private class RecorderThread extends Thread {
        private boolean reportExit = false;
        /**
         * Pending lines used by appendLine and flushBuffer, both under its monitor; capped at 3000
         * entries with the oldest dropped first.
         */
        private List<String> buffer = new LinkedList<String>();
        private File currentFile;
        /**
         * Changed from other threads through pauseRecord and resumeRecord; while true, flushBuffer
         * writes nothing and lines stay buffered.
         */
        private boolean paused = false;
        private boolean append;
        /**
         * Makes the overflow message appear once per flush cycle instead of once per dropped line.
         */
        private boolean overflowWarned = false;
        private Process logcatProcess = null;
        private BufferedReader outputReader = null;
        private BufferedReader errorReader = null;
        /**
         * Holds the exit value from the last successful check, used only in the restart reason
         * text.
         */
        private int exitCode = 0;
        /**
         * Counts calls to checkProcessExit since the last process check.
         */
        private long checkCounter = 0L;

        /**
         * Runs on the caller's thread and overwrites the outer minLevel, filterTags and prefixTags
         * read by appendLine, so the settings of the most recently created thread apply.
         */
        RecorderThread(boolean append) {
            super("RecorderThread");
            setDaemon(true);
            Logger.debug("LogcatRecorder", "RecorderThread: append=[" + append + "]");
            this.append = append;
            minLevel = settings.getLogLevel();

            final String[] tags = settings.getFilterTags();
            // A null list gives two empty arrays, which matchesTag treats as match-everything.
            if (tags == null) {
                Logger.debug("LogcatRecorder", "no tags are specified. all logs will be recorded");
                filterTags = new String[0];
                prefixTags = new String[0];

            } else {
                String tag;
                int pre = 0;
                int full = 0;
                // The first pass only counts, so both arrays can be sized exactly; empty entries
                // are skipped in both passes to keep counts and indices in step.
                for (int i = 0; i < tags.length; i++) {
                    tag = tags[i];
                    if (TextUtils.isEmpty(tag)) {
                        continue;
                    }

                    if (tag.endsWith("*")) {
                        pre++;
                    } else {
                        full++;
                    }
                }
                filterTags = new String[full];
                prefixTags = new String[pre];

                int pCount = 0;
                int fCount = 0;
                for (int i = 0; i < tags.length; i++) {
                    tag = tags[i];
                    if (TextUtils.isEmpty(tag)) {
                        continue;
                    }

                    // A trailing star marks a prefix and is removed: {"Net", "App*", ""} gives
                    // filterTags {"Net"} and prefixTags {"App"}. A lone "*" gives an empty prefix,
                    // which matches any non-empty tag.
                    if (tag.endsWith("*")) {
                        prefixTags[pCount] = tag.substring(0, tag.length() - 1);
                        pCount++;
                    } else {
                        filterTags[fCount] = tag;
                        fCount++;
                    }
                }
            }
            // The tag dumps are built only when debug output is enabled, for example
            // "filterTags=[Net], [Db]".
            if (Log.DEBUG >= Logger.getLevel()) {
                StringBuffer sb = new StringBuffer("filterTags=");
                for (int i = 0; i < filterTags.length; i++) {
                    if (0 < i) {
                        sb.append(", ");
                    }
                    sb.append("[");
                    sb.append(filterTags[i]);
                    sb.append("]");
                }
                Logger.debug("LogcatRecorder", sb.toString());

                sb = new StringBuffer("prefixTags=");
                for (int i = 0; i < prefixTags.length; i++) {
                    if (0 < i) {
                        sb.append(", ");
                    }
                    sb.append("[");
                    sb.append(prefixTags[i]);
                    sb.append("]");
                }
                Logger.debug("LogcatRecorder", sb.toString());
            }
        }

        /**
         * logcatプロセスのエラー出力を確認し、エラー出力があった時または15回毎にプロセスの終了を確認する。
         * プロセスが終了していれば`true`を返す。
         */
        private boolean checkProcessExit() throws IOException {
            boolean retry = false;
            boolean exited = false;
            // エラーの出力内容をチェック
            while (errorReader.ready()) {
                String line = errorReader.readLine();
                Logger.warn("LogcatRecorder", "Error on logcat process: " + line);
                retry = true;
            }

            // The non-short-circuit | makes the counter advance on every call, even when stderr
            // had output. With no stderr the 15th call checks, and since each idle pass sleeps
            // 2000 ms, that is roughly every 30 seconds.
            if (retry | (++checkCounter % 15L) == 0L) {
                // プロセスの残存チェック
                try {
                    // exitValue throws IllegalThreadStateException while the process runs, so
                    // reaching the next line means it has ended.
                    exitCode = logcatProcess.exitValue();
                    // Process exited -> exception has not been thrown
                    exited = true;
                } catch (IllegalThreadStateException e) {
                    // still running
                }

                // Reset after every check, so the next periodic check is again 15 calls away.
                checkCounter = 0L;
            }
            return exited;
        }

        /**
         * デバッグ情報を付加する。
         */
        private void addDeviceInfo() {
            // Adds lines straight to the buffer, without its lock and without the level and tag
            // filter; run calls it before the receiver is registered or the reader starts, so
            // nothing else uses the buffer yet.
            StringBuilder build = new StringBuilder();

            buffer.add("[Build]");
            build.append("Build.DEVICE=[").append(Build.DEVICE).append("]");
            buffer.add(build.toString());
            // Resetting the builder keeps each buffered entry to one Build field.
            build.setLength(0);

            build.append("Build.DISPLAY=[").append(Build.DISPLAY).append("]");
            buffer.add(build.toString());
            build.setLength(0);

            build.append("Build.MODEL=[").append(Build.MODEL).append("]");
            buffer.add(build.toString());
            build.setLength(0);

            build.append("Build.PRODUCT=[").append(Build.PRODUCT).append("]");
            buffer.add(build.toString());
            build.setLength(0);

            build.append("Build.VERSION.CODENAME=[").append(Build.VERSION.CODENAME).append("]");
            buffer.add(build.toString());
            build.setLength(0);

            build.append("Build.VERSION.RELEASE=[").append(Build.VERSION.RELEASE).append("]");
            buffer.add(build.toString());
            build.setLength(0);

            build.append("Build.VERSION.SDK_INT=[").append(Build.VERSION.SDK_INT).append("]");
            buffer.add(build.toString());

            buffer.add("----");

            buffer.add("[PackageInfo]");
            buffer.add("TAG=[" + Logger.getTag() + "]");

            PackageInfo info = settings.getPackageInfo();
            if (info != null) {
                buffer.add("packageName=[" + info.packageName + "]");
                buffer.add("versionName=[" + info.versionName + "]");
                // versionCode comes from DeviceProfile through the context, not from the
                // PackageInfo.
                buffer.add("versionCode=[" + DeviceProfile.getVersionCode(context) + "]");
            } else {
                buffer.add("no package info");
            }

            buffer.add("----");
            ArrayList<String> list = AppUtils.getAppExitInfos(context, true);
            // The exit-info section and its separator appear only when the list is non-empty.
            if (list != null && list.size() > 0) {
                buffer.add("[ApplicationExitInfo]");
                for (String line : list) {
                    buffer.add(line);
                }

                buffer.add("----");
            }
        }

        private BufferedReader createErrorReader(final Process process) {
            return new BufferedReader(new InputStreamReader(process.getErrorStream()), 1024);
        }

        /**
         * Reads the log level from settings on each call, so a restart uses the current setting,
         * while minLevel keeps the value captured when the thread was created.
         */
        private Process startLogcat() throws IOException {
            String cmd = levelToFilterSpec(settings.getLogLevel());
            final Process logproc = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-v", "time", cmd
            });
            Logger.info("LogcatRecorder", "starting...: logcat -v time " + levelToFilterSpec(settings.getLogLevel()));
            return logproc;
        }

        private BufferedReader createOutputReader(final Process process) {
            return new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
        }

        /**
         * リスタートする
         */
        private void restartLogcat(String reason) throws IOException {
            // A null reason restarts silently; otherwise a marker line that skips the filter is
            // buffered so the gap shows in the file.
            if (reason != null) {
                Logger.warn("LogcatRecorder", "restartLogcat: " + reason);
                appendLine("--------- Logcat Recorder restart [" + DateFormat.
                        format("yyyy MM/dd kk:mm:ss", new Date())
                        + "] " + reason + " ---------", false);
            }
            // Old readers are closed and the process destroyed before the new one starts; the
            // fields are replaced so the loop in run and its finally block use the new process.
            outputReader.close();
            errorReader.close();
            logcatProcess.destroy();
            logcatProcess = startLogcat();
            outputReader = createOutputReader(logcatProcess);
            errorReader = createErrorReader(logcatProcess);
        }

        /**
         * Returns whether the caller should flush, judged by the size before this line is added:
         * with a threshold of 100 and 100 lines pending it returns true, and the flush then writes
         * 101 lines. Lines passed with checkLevel false are markers and are always kept.
         */
        boolean appendLine(String line, boolean checkLevel) {
            boolean flush;
            synchronized (buffer) {
                // At 3000 entries the oldest line is removed first, so while flushes are blocked
                // by a pause or missing storage only the newest lines survive.
                if (3000 <= buffer.size()) {
                    if (!overflowWarned) {
                        Logger.info("LogcatRecorder", "buffer overflowing");
                        overflowWarned = true;
                    }
                    buffer.remove(0);
                }

                flush = (settings.getFlushThreshold() <= buffer.size());

                if (checkLevel) {
                    try {
                        // Each filtered line takes a number from the static sequence counter; a
                        // line that makes LogEntry throw is dropped silently.
                        LogEntry entry = new LogEntry(line, sequence++);
                        // Kept only when its priority is at least minLevel and its tag passes
                        // matchesTag.
                        if (minLevel <= entry.getPriority() && matchesTag(entry.getTag(), filterTags, prefixTags)) {
                            buffer.add(line);
                        }

                    } catch (Exception e) {
                        // ignore.
                    }
                } else {
                    buffer.add(line);
                }
            }

            return flush;
        }

        /**
         * Called only from this thread. When paused or unmounted it returns without touching the
         * buffer, so the lines stay for a later flush.
         */
        void flushBuffer() {
            if (paused) {
                Logger.warn("LogcatRecorder", "flushBuffer is aborted on pause.");
                return;
            }

            if (!FileUtils.isExternalStorageMounted()) {
                Logger.warn("LogcatRecorder", "flushBuffer is aborted on external card is not mounted.");
                return;
            }

            FileOutputStream fos = null;
            BufferedWriter writer = null;

            try {
                // Opened in append mode on every flush, so earlier content is kept and the file is
                // created if absent.
                fos = new FileOutputStream(currentFile, true);
                writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"), 8192);

                synchronized (buffer) {
                    Logger.info("LogcatRecorder", "flush buffer lines=[" + buffer.size() + "]");
                    for (String line : buffer) {
                        writer.write(line);
                        writer.newLine();
                    }
                    buffer.clear();
                    // Clearing the buffer also re-enables the one-time overflow message.
                    overflowWarned = false;
                }
                writer.flush();

                // Rotation is checked after writing, so a file can pass getMaxFileSize by up to
                // one flush; the new file receives the next flush.
                long size = currentFile.length();
                if (settings.getMaxFileSize() <= size) {
                    File newFile = FileUtils.createRotatedFile(settings.getLogDirectory(),
                            settings.getFileIndex(),
                            settings.getFilePrefix(), settings.getFileSuffix());
                    Logger.info("LogcatRecorder",
                            "rotate log file. [" + currentFile.getName() + "]->[" + newFile.getName() + "]");
                    currentFile = newFile;
                }

            } catch (IOException e) {
                // If opening the file or writing fails, the lines stay buffered for the next
                // attempt; a failure at the final flush or rotation comes after the buffer was
                // cleared.
                Logger.error("LogcatRecorder", "got IOException", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            Logger.info("LogcatRecorder", "flush buffer done");
        }

        /**
         * Returns true only when the state actually changes; resumeRecord follows the same rule in
         * reverse.
         */
        boolean pauseRecord() {
            Logger.debug("LogcatRecorder", "pauseRecord : current pause=[" + paused + "]");
            if (paused) {
                return false;
            }
            paused = true;
            return true;
        }

        boolean resumeRecord() {
            Logger.debug("LogcatRecorder", "resumeRecord : current pause=[" + paused + "]");
            if (paused) {
                paused = false;
                return true;
            }
            return false;
        }


        /**
         * Reports state 0, buffers the header and device info, picks the file, registers the
         * receiver, clears the device log, then polls logcat until interrupted. Cleanup runs on
         * every exit path, and state 1 is reported last.
         */
        @Override
        public void run() {
            Logger.info("LogcatRecorder", "start logcat thread");
            // State changes are posted so onRecordingStateChanged runs on the handler's thread,
            // not on this one.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        settings.onRecordingStateChanged(0);
                    }
                });
            }

            buffer.add("--------- Logcat Recorder start [" + DateFormat
                    .format("yyyy MM/dd kk:mm:ss", new Date())
                    + "] ---------");
            addDeviceInfo();

            // ファイルの用意
            if (!append) {
                currentFile = FileUtils.createRotatedFile(settings.getLogDirectory(),
                        settings.getFileIndex(), settings.getFilePrefix(), settings.getFileSuffix());
                Logger.debug("LogcatRecorder",
                        "create new file. file=[" + currentFile.getPath() + "]");
            } else {
                currentFile = FileUtils.getLastFile(settings.getLogDirectory());
                if (currentFile == null) {
                    currentFile = FileUtils.createRotatedFile(settings.getLogDirectory(),
                            settings.getFileIndex(), settings.getFilePrefix(), settings.getFileSuffix());
                    Logger.debug("LogcatRecorder",
                            "no file found. create new file. file=[" + currentFile.getPath() + "]");
                } else {
                    Logger.debug("LogcatRecorder",
                            "append to existing file. file=["
                                    + currentFile.getPath() + "]");
                }
            }

            // 外部記憶装置の状況を取得するReceiverの登録
            final IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);

            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);

            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);

            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_CHECKING);
            // Media broadcasts carry a file: URI, so without this data scheme the filter would
            // match none of them.
            filter.addDataScheme("file");

            // Receiver の登録
            context.registerReceiver(mediaMountReceiver, filter, Context.RECEIVER_EXPORTED);

            if (wakeLockManager != null) {
                wakeLockManager.acquire("LogcatRecorder", 0);
            }

            // logcat -c empties the device log buffer first, so the recording starts with entries
            // written after this point instead of replaying older ones.
            try {
                // ログを一旦クリアにする。
                Runtime.getRuntime().exec(new String[]{"logcat", "-c"});

                // 出力を監視する
                outputReader = createOutputReader(logcatProcess = startLogcat());
                errorReader = createErrorReader(logcatProcess);

                Logger.info("LogcatRecorder", "start reading logcat");
                for (; ; ) {
                    // The interrupt check and final marker run under the buffer lock; appendLine
                    // and flushBuffer take the same lock again, which Java allows for the owning
                    // thread.
                    synchronized (buffer) {
                        if (isInterrupted()) {
                            Logger.info("LogcatRecorder", "stopping logcat thread");
                            appendLine("--------- Logcat Recorder done  ["
                                    + DateFormat.format("yyyy MM/dd kk:mm:ss", new Date())
                                    + "] ---------", false);
                            // If paused or unmounted at this moment, this flush writes nothing and
                            // the finally block then clears the buffer, so those lines are not
                            // saved.
                            flushBuffer();
                            break;
                        }
                    }
                    // Polling with ready() instead of blocking in readLine lets the loop notice an
                    // interrupt.
                    if (outputReader.ready()) {
                        final String line = outputReader.readLine();
                        if (line == null) {
                            // A null line means the output stream has ended, so the process is
                            // replaced.
                            restartLogcat("readLine() is null.");

                        } else if (line.length() == 0) {
                            Logger.warn("LogcatRecorder", "line.length()==[0]");
                            try {
                                sleep(200L);
                            } catch (InterruptedException e) {
                                // Catching InterruptedException clears the interrupt flag; setting
                                // it again lets the next loop pass stop the thread. The same
                                // applies after the 2000 ms sleep below.
                                currentThread().interrupt();
                                Logger.info("LogcatRecorder",
                                        "interrupting logcat thread: " + "line.length()==[0]");
                                appendLine("--------- Logcat Recorder "
                                        + "interrupting logcat thread: line.length()==[0]" + " ---------", false);
                            }

                        } else {
                            // Only lines that pass the filter count toward the buffer; the flush
                            // follows once the threshold is reached.
                            final boolean flush = appendLine(line, true);
                            if (flush) {
                                flushBuffer();
                            }
                        }

                    } else {
                        // No output is ready: either restart a process that has ended or sleep
                        // 2000 ms before polling again.
                        if (checkProcessExit()) {
                            restartLogcat("logcat process suddenly exit: " + exitCode);

                        } else {
                            // nothing available
                            try {
                                sleep(2000L);
                            } catch (InterruptedException e) {
                                currentThread().interrupt();
                                Logger.info("LogcatRecorder",
                                        "interrupting logcat thread: "
                                                + "Waiting until logcat readable.");
                                appendLine("--------- Logcat Recorder "
                                        + "interrupting logcat thread: "
                                        + "Waiting until logcat readable." + " ---------", false);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException while reading or restarting ends the loop without the final
                // flush, so the finally block discards the buffered lines.
                Logger.error("LogcatRecorder", "got IOE while reading process output", e);

            } finally {
                if (outputReader != null) {
                    try {
                        outputReader.close();
                        errorReader.close();

                    } catch (IOException e) {
                        Logger.error("LogcatRecorder", "got IOE while closing reader", e);
                    }
                }

                if (buffer != null) {
                    buffer.clear();
                }
                overflowWarned = false;

                // The process is destroyed and the field cleared so the finished thread no longer
                // references it.
                if (logcatProcess != null) {
                    logcatProcess.destroy();
                    logcatProcess = null;
                }

                if (wakeLockManager != null) {
                    wakeLockManager.release("LogcatRecorder", 0);
                }

                try {
                    // The receiver was registered before the try, so it is unregistered on every
                    // exit path; a failure here is only logged.
                    context.unregisterReceiver(mediaMountReceiver);

                } catch (Exception e) {
                    Logger.error("LogcatRecorder",
                            "failed to unmount media mount receiver", e);
                }
            }

            // Posted after cleanup, so the listener is told of state 1 only after the process,
            // readers and receiver have been released.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        settings.onRecordingStateChanged(1);
                    }
                });
            }

            if (reportExit) {
                reportExit = false;
                Logger.warn("LogcatRecorder", "exiting logcat thread by getting null line");
            }
        }
    }
}
