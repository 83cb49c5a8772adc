/*
 * Lists the style ids a style accessor reads, each -1, plus one real view id copied from the
 * library's generated R class. Code that reads any DIMEN constant gets -1 rather than a resource
 * id and has to handle that value.
 */
package app.notification;

/**
 * Style ids of ResourceAccessor.StyleAccessor (-1: this app supplies none), and the id of the
 * divider view that the IMS preference rows hide.
 */
public final class DimenIds {
    /**
     * The UPPER series runs A to R. Like the plain series it holds no resource, so a lookup with
     * any of these ids finds nothing.
     */
    public static final int DIMEN_UPPER_A = -1;
    public static final int DIMEN_UPPER_B = -1;
    public static final int DIMEN_UPPER_C = -1;
    public static final int DIMEN_UPPER_D = -1;
    public static final int DIMEN_UPPER_E = -1;
    public static final int DIMEN_UPPER_F = -1;
    public static final int DIMEN_UPPER_G = -1;
    public static final int DIMEN_UPPER_H = -1;
    public static final int DIMEN_UPPER_I = -1;
    public static final int DIMEN_UPPER_J = -1;
    public static final int DIMEN_UPPER_K = -1;
    public static final int DIMEN_UPPER_L = -1;
    public static final int DIMEN_UPPER_M = -1;
    public static final int DIMEN_UPPER_N = -1;
    public static final int DIMEN_UPPER_O = -1;
    public static final int DIMEN_UPPER_P = -1;
    public static final int DIMEN_UPPER_Q = -1;
    public static final int DIMEN_UPPER_R = -1;
    /**
     * The plain-letter series runs A to Z, all -1 alike.
     */
    public static final int DIMEN_A = -1;
    public static final int DIMEN_B = -1;
    public static final int DIMEN_C = -1;
    public static final int DIMEN_D = -1;
    public static final int DIMEN_E = -1;
    public static final int DIMEN_F = -1;
    public static final int DIMEN_G = -1;
    public static final int DIMEN_H = -1;
    public static final int DIMEN_I = -1;
    public static final int DIMEN_J = -1;
    public static final int DIMEN_K = -1;
    public static final int DIMEN_L = -1;
    public static final int DIMEN_M = -1;
    public static final int DIMEN_N = -1;
    public static final int DIMEN_O = -1;
    public static final int DIMEN_P = -1;
    public static final int DIMEN_Q = -1;
    public static final int DIMEN_R = -1;
    public static final int DIMEN_S = -1;
    public static final int DIMEN_T = -1;
    public static final int DIMEN_U = -1;
    public static final int DIMEN_V = -1;
    public static final int DIMEN_W = -1;
    public static final int DIMEN_X = -1;
    public static final int DIMEN_Y = -1;
    public static final int DIMEN_Z = -1;

    /**
     * The only constant here that names an existing resource: it copies R.id.divider from the
     * library package, so findViewById(divider) on an inflated row returns that divider view.
     */
    public static final int divider = com.garrebex.voip.android.sdk050voip.R.id.divider;
}
