package p9;

import android.app.Application;

import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.settings.ImsSettingsUtils;

/** The app's own start, as these tests wait for it: ComApplication's InitialTask seeds every app setting. */
final class P9 {
    /** Waits for ComApplication's InitialTask: the settings defaults it writes show it has started. */
    static void awaitInitialTask(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && (ImsSettingsUtils.getItem(app, DefaultKeys.DEFAULT_KEY,
                VoipConfig.S_DEFVAL_HASH) == null || initialTaskRunning())) {
            Thread.sleep(50);
        }
    }

    private static boolean initialTaskRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("ComApplication$InitialTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    private P9() {
    }
}
