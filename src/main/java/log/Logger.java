package log;

import androidx.annotation.VisibleForTesting;

import java.util.Locale;

/**
 * Process-wide logger where every call does nothing until setEnabled(true), since enabled starts
 * false.
 */
public class Logger{

    /**
     * Volatile so that the double-checked lazy init in getInstance publishes a fully built
     * instance.
     */
    private static volatile Logger instance;

    private final LogPrinter printer;

    private boolean enabled = false;

    /**
     * A null printer falls back to LogPrinter.createDefault().
     */
    @VisibleForTesting
    public Logger(LogPrinter printer){
        this.printer = printer == null ? LogPrinter.createDefault() : printer;
    }

    private Logger(){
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

    /**
     * Locale.ENGLISH keeps number formatting the same on every device locale. Formatting only
     * happens when logging is enabled.
     */
    public void verboseFormat(String format, Object... args){
        if (isEnabled()){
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

}
