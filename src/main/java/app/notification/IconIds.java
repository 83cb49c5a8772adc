package app.notification;

/**
 * Constants for icon (drawable) resources.
 */
public final class IconIds {
    
    /**
     * This is a compile-time constant that javac copies into callers, so changing it requires
     * recompiling them.
     */
    public static final int ICON_SMALL = 2131492892;
    
    public static final int ICON_LARGE = 2131492903;
}
