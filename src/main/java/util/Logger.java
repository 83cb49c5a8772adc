/*
 * Every alias below goes through print, which drops a message whose priority is below the current
 * level. If it passes, print formats it, optionally adds a stack trace and picks the Android tag.
 * Level, tag and prefix are static volatile fields, so a value set on one thread is seen by all
 * others without locking.
 */
package util;

import android.util.Log;

/**
 * Process-wide static log: each call names its source tag and goes to android.util.Log when its
 * priority reaches the level. Levels follow util.LogLevel: 2 to 7 are android.util.Log's
 * priorities, 0 logs all, 10 (the start) logs nothing. The process tag set by setTag / init
 * (or the prefix of setTagPrefix) is the Android tag; the source tag leads the message.
 */
public final class Logger {

    /**
     * Starting at 10 means nothing is written until setLevel lowers the level.
     */
    private static volatile int level = 10;
    private static volatile String tag;
    private static volatile String tagPrefix;

    private Logger() {
    }

    /**
     * Same as setTag; it keeps no other state.
     */
    public static void init(String processTag) {
        setTag(processTag);
    }

    public static void setTag(String processTag) {
        tag = processTag;
    }

    public static String getTag() {
        return tag;
    }

    public static void setTagPrefix(String prefix) {
        tagPrefix = prefix;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void setLogLevel(int newLevel) {
        setLevel(newLevel);
    }

    public static int getLevel() {
        return level;
    }

    public static int getLogLevel() {
        return level;
    }

    /**
     * True for any level under 10. Even so, a level of 8 or 9 still prints nothing, because no
     * priority passed to print is above 7.
     */
    public static boolean isLoggable() {
        return level < 10;
    }

    /**
     * True only at level 2 or lower, since Log.VERBOSE is 2.
     */
    public static boolean isVerbose() {
        return level <= Log.VERBOSE;
    }

    public static boolean isVerboseEnabled() {
        return isVerbose();
    }

    /**
     * Log.DEBUG is 3, so levels 0 to 3 pass.
     */
    public static boolean isDebug() {
        return level <= Log.DEBUG;
    }

    public static boolean isDebugEnabled() {
        return isDebug();
    }

    /** Loads a native library of the app; false when the device has none by that name. */
    public static boolean loadNativeLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError e) {
            warn("Logger", "native library " + name + " not loaded: " + e.getMessage());
            return false;
        }
    }

    private static void print(int priority, String source, String message, Throwable t) {
        // Example: at level 4 (Log.INFO), a debug message (3) is dropped while warn (5) and error
        // (6) are written.
        if (priority < level) {
            return;
        }
        // The source tag starts the message text because the Android tag is usually the process
        // tag shared by every source.
        String text = source + ": " + message;
        if (t != null) {
            // The stack trace follows on new lines so that it stays in the same log entry.
            text += '\n' + Log.getStackTraceString(t);
        }
        // A prefix wins over the process tag and is used whole as the tag; with neither set, the
        // source tag becomes the Android tag.
        String androidTag = tagPrefix != null ? tagPrefix : tag != null ? tag : source;
        Log.println(priority, androidTag, text);
    }

    /**
     * Verbose aliases: all write at Log.VERBOSE and differ only in name.
     */
    public static void verbose(String source, String message) { print(Log.VERBOSE, source, message, null); }
    public static void verbose(String source, String message, Throwable t) { print(Log.VERBOSE, source, message, t); }
    public static void v(String source, String message) { print(Log.VERBOSE, source, message, null); }
    public static void trace(String source, String message) { print(Log.VERBOSE, source, message, null); }

    /**
     * Debug aliases, including a and log, all at Log.DEBUG.
     */
    public static void debug(String source, String message) { print(Log.DEBUG, source, message, null); }
    public static void debug(String source, String message, Throwable t) { print(Log.DEBUG, source, message, t); }
    public static void d(String source, String message) { print(Log.DEBUG, source, message, null); }
    public static void d(String source, String message, Throwable t) { print(Log.DEBUG, source, message, t); }
    public static void a(String source, String message) { print(Log.DEBUG, source, message, null); }
    public static void log(String source, String message) { print(Log.DEBUG, source, message, null); }
    public static void debugException(String source, String message, Throwable t) { print(Log.DEBUG, source, message, t); }

    /**
     * Info aliases, including notice, notify and event, all at Log.INFO.
     */
    public static void info(String source, String message) { print(Log.INFO, source, message, null); }
    public static void info(String source, String message, Throwable t) { print(Log.INFO, source, message, t); }
    public static void i(String source, String message) { print(Log.INFO, source, message, null); }
    public static void notice(String source, String message) { print(Log.INFO, source, message, null); }
    public static void notify(String source, String message) { print(Log.INFO, source, message, null); }
    public static void event(String source, String message) { print(Log.INFO, source, message, null); }
    public static void logInfo(String source, String message) { print(Log.INFO, source, message, null); }
    public static void infoWithCause(String source, String message, Throwable t) { print(Log.INFO, source, message, t); }

    /**
     * Warn aliases; p and the exception and throwable variants are all at Log.WARN.
     */
    public static void warn(String source, String message) { print(Log.WARN, source, message, null); }
    public static void warn(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }
    public static void w(String source, String message) { print(Log.WARN, source, message, null); }
    public static void warning(String source, String message) { print(Log.WARN, source, message, null); }
    public static void warning(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }
    public static void p(String source, String message) { print(Log.WARN, source, message, null); }
    public static void warnWithException(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }
    public static void warnThrowable(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }
    public static void warnException(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }
    public static void warnWithCause(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }
    public static void exception(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }
    public static void logException(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }
    public static void logThrowable(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }
    public static void logFailure(String source, String message, Throwable t) { print(Log.WARN, source, message, t); }

    /**
     * Error aliases, all at Log.ERROR.
     */
    public static void error(String source, String message) { print(Log.ERROR, source, message, null); }
    public static void error(String source, String message, Throwable t) { print(Log.ERROR, source, message, t); }
    public static void e(String source, String message) { print(Log.ERROR, source, message, null); }
    public static void e(String source, String message, Throwable t) { print(Log.ERROR, source, message, t); }
    public static void logError(String source, String message, Throwable t) { print(Log.ERROR, source, message, t); }
    public static void errorWithCause(String source, String message, Throwable t) { print(Log.ERROR, source, message, t); }
    public static void errorThrowable(String source, String message, Throwable t) { print(Log.ERROR, source, message, t); }
    public static void errorException(String source, String message, Throwable t) { print(Log.ERROR, source, message, t); }

    /**
     * Log.ASSERT is 7, the highest priority used here, so fatal prints at every level from 0 to 7.
     */
    public static void fatal(String source, String message) { print(Log.ASSERT, source, message, null); }
}
