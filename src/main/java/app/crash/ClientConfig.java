/*
 * Callers build a ClientConfig with the Builder and pass it to install. install stores the config
 * and an application context in statics and wraps the default uncaught-exception handler on its
 * first call only. When a thread dies, write reads the latest config and gets a rotated file from
 * FileUtils. It prints the thread name and the stack trace there, and then the earlier handler
 * runs.
 */
package app.crash;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import util.FileUtils;
import util.Logger;

/**
 * Crash-log settings of the service process: the folder (under the app's storage), file name
 * prefix and suffix, and how many crash files are kept. install() writes the stack trace of an
 * uncaught exception into a new rotated file there, then hands the exception on.
 */
public final class ClientConfig {
    private static final String TAG = "ClientConfig";

    private static volatile ClientConfig current;
    /**
     * This count is shared by every config. Building one with a positive count, or calling
     * setMaxFiles, replaces the value for all of them; it starts at 10.
     */
    private static volatile int maxFiles = 10;
    private static Context appContext;
    private static Thread.UncaughtExceptionHandler previous;
    private static boolean installed;

    private final String folder;
    private final String prefix;
    private final String suffix;

    private ClientConfig(Builder b) {
        folder = b.folder;
        prefix = b.prefix;
        suffix = b.suffix;
        // A builder left at -1 keeps the current count, so building a config can raise or lower
        // the limit but never reset it to 10.
        if (b.maxFiles > 0) {
            maxFiles = b.maxFiles;
        }
    }

    public static final class Builder {
        private String folder;
        private String prefix;
        private String suffix;
        private int maxFiles = -1;

        public Builder setFolder(String folder) {
            this.folder = folder;
            return this;
        }

        public Builder setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder setSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder setMaxFiles(int maxFiles) {
            this.maxFiles = maxFiles;
            return this;
        }

        public ClientConfig build() {
            return new ClientConfig(this);
        }
    }

    /** Changes how many crash files are kept; a value below 1 is ignored. */
    public static void setMaxFiles(int count) {
        if (count > 0) {
            maxFiles = count;
        }
    }

    /**
     * Uses the given settings from now on; the uncaught-exception handler is set once per
     * process.
     */
    public static synchronized void install(Context context, ClientConfig config) {
        current = config;
        // The given context itself is used when it returns no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!installed) {
            installed = true;
            // The handler that was in place before the first install is kept and called after the
            // crash file is written, so the usual crash handling still follows.
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    write(t, e);
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            });
        }
    }

    private static void write(Thread t, Throwable e) {
        ClientConfig config = current;
        // Without a config or a folder name, nothing is written and only the earlier handler runs.
        if (config == null || config.folder == null || config.folder.length() == 0) {
            return;
        }
        try {
            File dir = FileUtils.getStorageFile(appContext, config.folder);
            File file = FileUtils.createRotatedFile(dir, maxFiles,
                    config.prefix != null ? config.prefix : "", config.suffix != null ? config.suffix : "");
            PrintStream out = new PrintStream(new FileOutputStream(file));
            try {
                out.println("thread: " + t.getName());
                e.printStackTrace(out);
            } finally {
                out.close();
            }
        } catch (Throwable ex) {
            Logger.e(TAG, "failed to write the crash log", ex);
        }
    }
}
