/*
 * Process-wide logger created lazily through double-checked locking on a volatile field, passing
 * every message to a LogPrinter. All output depends on one enabled flag that starts false, so
 * nothing prints until setEnabled(true). The level checks all return that same flag, and the extra
 * method names map onto the four basic levels plus info.
 */
package log;

import androidx.annotation.VisibleForTesting;

import java.util.Locale;

public class Logger{

    private static volatile Logger instance;

    private final LogPrinter printer;

    private boolean enabled = false;

    @VisibleForTesting
    public Logger(LogPrinter printer){
        // A null printer falls back to LogPrinter.createDefault, so printer is never null
        // afterwards.
        this.printer = printer == null ? LogPrinter.createDefault() : printer;
    }

    private Logger(){
        // getInstance uses this constructor, so the singleton always prints through the default
        // printer.
        this(null);
    }

    public static Logger getInstance(){
        if (instance == null){
            synchronized (Logger.class){
                if (instance == null){
                    instance = new Logger();
                }
            }
        }
        return instance;
    }


    public void verbose(String message){
        if (isEnabled()){
            printer.verbose(message);
        }
    }

    public void verboseFormat(String format, Object... args){
        if (isEnabled()){
            // Formatting runs only when logging is enabled, so disabled logging skips the
            // String.format cost; Locale.ENGLISH keeps numbers and dates the same in any device
            // locale.
            printer.verbose(String.format(Locale.ENGLISH, format, args));
        }
    }

    public void debug(String message){
        if (isEnabled()){
            printer.debug(message);
        }
    }

    public void debugFormat(String format, Object... args){
        if (isEnabled()){
            printer.debug(String.format(Locale.ENGLISH, format, args));
        }
    }

    public void warn(String message){
        if (isEnabled()){
            printer.warn(message);
        }
    }

    public void warnFormat(String format, Object... args){
        if (isEnabled()){
            printer.warn(String.format(Locale.ENGLISH, format, args));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void error(String message){
        if (isEnabled()){
            printer.error(message);
        }
    }

    public void errorFormat(String format, Object... args){
        if (isEnabled()){
            printer.error(String.format(Locale.ENGLISH, format, args));
        }
    }

    public boolean isVerboseEnabled() {
        return isEnabled();
    }

    public boolean isTraceEnabled() {
        return isEnabled();
    }

    public boolean isDebugEnabled() {
        return isEnabled();
    }

    public boolean isInfoEnabled() {
        return isEnabled();
    }

    /**
     * trace has no level of its own and prints as verbose.
     */
    public void trace(String message) {
        verbose(message);
    }

    public void info(String message) {
        if (isEnabled()) {
            printer.info(message);
        }
    }

    public void notice(String message) {
        info(message);
    }

    public void debug(String message, Throwable t) {
        debug(withCause(message, t));
    }

    public void info(String message, Throwable t) {
        info(withCause(message, t));
    }

    public void warn(String message, Throwable t) {
        warn(withCause(message, t));
    }

    public void warnException(String message, Throwable t) {
        warn(message, t);
    }

    public void noteException(String message, Throwable t) {
        info(message, t);
    }

    public void error(String message, Throwable t) {
        error(withCause(message, t));
    }

    public void errorException(String message, Throwable t) {
        error(message, t);
    }

    /**
     * severe and fatal both print as error with the stack trace appended.
     */
    public void severe(String message, Throwable t) {
        error(message, t);
    }

    public void fatal(String message, Throwable t) {
        error(message, t);
    }

    /* Short forms used by the subscription session: a debug, e info, i warn, j error. */
    public void a(String message) {
        debug(message);
    }

    /**
     * b, f and h are the throwable forms of debug, warn and error.
     */
    public void b(String message, Throwable t) {
        debug(message, t);
    }

    public void e(String message) {
        info(message);
    }

    public void i(String message) {
        warn(message);
    }

    public void f(String message, Throwable t) {
        warn(message, t);
    }

    public void j(String message) {
        error(message);
    }

    public void h(String message, Throwable t) {
        error(message, t);
    }

    private static String withCause(String message, Throwable t) {
        // A null throwable leaves the message unchanged; otherwise the Android stack trace text
        // follows a newline.
        return t == null ? message : message + '\n' + android.util.Log.getStackTraceString(t);
    }

}
