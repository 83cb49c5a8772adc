package app.notification;

/**
 * Constants for general app resources.
 */
public final class AppIds {
    
    /**
     * This is a compile-time constant that javac copies into callers, so changing it requires
     * recompiling them.
     */
    public static final int APP_ICON = 2131623936;
}
