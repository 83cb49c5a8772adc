/*
 * Singleton Executor that runs each command later on the Android main thread by posting it to a
 * Handler bound to the main Looper.
 */
package app.thread;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public enum MainThreadExecutor implements Executor {

    INSTANCE;

    @SuppressLint("ThreadPoolCreation")
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        // The boolean from post is ignored, so a command that fails to queue is dropped without
        // notice.
        mainHandler.post(command);
    }
}
