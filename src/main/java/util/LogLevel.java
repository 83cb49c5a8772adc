/*
 * Converts between log level names and numeric levels, where 10 means no logging.
 */
package util;

public class LogLevel
{
    /**
     * Matching ignores case. "warn" and "warning" both give 5. "none", null and any unrecognized
     * text fall through to 10.
     */
    public final static int parseLogLevel(final String level)
    {
        if ("all".equalsIgnoreCase(level))
        {
            return 0;
        }
        else if ("verbose".equalsIgnoreCase(level))
        {
            return 2;
        }
        else if ("debug".equalsIgnoreCase(level))
        {
            return 3;
        }
        else if ("info".equalsIgnoreCase(level))
        {
            return 4;
        }
        else if ("warn".equalsIgnoreCase(level) || "warning".equalsIgnoreCase(level))
        {
            return 5;
        }
        else if ("error".equalsIgnoreCase(level))
        {
            return 6;
        }
        else if ("assert".equalsIgnoreCase(level))
        {
            return 7;
        }
        else if ("none".equalsIgnoreCase(level))
        {
            ;
        }

        return 10;
    }

    public final static String getLogLevelName(final int logLevel)
    {
        // The value 1 and any value not listed give "Unknown". Every name accepted by
        // parseLogLevel maps back to a name, though "warn" comes back as "Warning".
        switch (logLevel)
        {
            case 0:
                return "All";
            case 2:
                return "Verbose";
            case 3:
                return "Debug";
            case 4:
                return "Info";
            case 5:
                return "Warning";
            case 6:
                return "Error";
            case 7:
                return "Assert";
            case 10:
                return "None";
        }

        return "Unknown";
    }
}
