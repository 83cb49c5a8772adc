package config;

import com.altaria.android.ims.call.ImsTypeHolder;

/** String ids of the application-wide start-up settings, read from the provider groups in ImsTypeHolder. */
public final class ConfigKeys {

    /** Extra TLS cipher suite names, comma separated. */
    public static int additionalCipherSuitesId() { return ImsTypeHolder.mediaStats.defvalHttpsCipherSuites(); }

    /** Build mode name read by BuildType.fromString (release, develop, internal). */
    public static int applicationModeId() { return ImsTypeHolder.mediaStats.defvalAppMode(); }

    /** Default log level name. */
    public static int loggingLevelId() { return ImsTypeHolder.mediaStats.defvalLogLevel(); }
}
