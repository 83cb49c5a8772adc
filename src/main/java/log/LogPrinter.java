/*
 * Puts the log sink behind five priority methods so a Logger can write anywhere; the static
 * factories give printers backed by android.util.Log.
 */
package log;

import android.util.Log;

/**
 * Where a log.Logger writes: one method per priority.
 */
public interface LogPrinter {

    void verbose(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    /** Writes to android.util.Log under the tag "Logger". */
    static LogPrinter createDefault() {
        return forTag("Logger");
    }

    /** Writes to android.util.Log under the given tag. */
    static LogPrinter forTag(String tag) {
        // The anonymous printer keeps the tag and maps each method to the matching Log call,
        // verbose to Log.v through error to Log.e.
        return new LogPrinter() {
            public void verbose(String message) { Log.v(tag, message); }
            public void debug(String message) { Log.d(tag, message); }
            public void info(String message) { Log.i(tag, message); }
            public void warn(String message) { Log.w(tag, message); }
            public void error(String message) { Log.e(tag, message); }
        };
    }
}
