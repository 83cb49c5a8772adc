/*
 * Builds Logger instances tied to a LogPrinter tag, and overrides isEnabled so that the global
 * util.Logger level can switch them on.
 */
package app.util2;

import log.LogPrinter;
import log.Logger;

/**
 * Makes the per-class instance loggers of the stack. They write under the class's simple name (or
 * the given tag) and are on while the process log level of util.Logger lets anything through.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger forClass(Class<?> type) {
        return forTag(type.getSimpleName());
    }

    public static Logger forTag(String tag) {
        return new Logger(LogPrinter.forTag(tag)) {
            @Override
            public boolean isEnabled() {
                // Either check is enough: the logger's own setting or util.Logger.isLoggable()
                // turns output on.
                return super.isEnabled() || util.Logger.isLoggable();
            }
        };
    }
}
