/*
 * Seven colour ids for the colour accessor to read, every one set to -1.
 */
package app.notification;

/** Colour ids of ResourceAccessor.ColorAccessor; -1: this app supplies none. */
public final class ColorIds {
    public static final int COLOR_A = -1;
    public static final int COLOR_B = -1;
    public static final int COLOR_C = -1;
    public static final int COLOR_D = -1;
    public static final int COLOR_E = -1;
    public static final int COLOR_F = -1;
    public static final int COLOR_G = -1;
}
