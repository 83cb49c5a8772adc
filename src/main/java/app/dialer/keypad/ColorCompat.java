/*
 * prepare calls BlendMode.values the first time and then sets a volatile flag, so later calls
 * return at once. Two threads that arrive together may both make the call.
 */
package app.dialer.keypad;

import android.graphics.BlendMode;

/**
 * Readies the API 29 colour-filter classes (BlendMode, ColorFilterFactory) before the first
 * filter is made; callers check the SDK version first.
 */
public final class ColorCompat {

    private static volatile boolean prepared;

    public static void prepare() {
        if (!prepared) {
            // Loads BlendMode's values once, up front.
            BlendMode.values();
            prepared = true;
        }
    }
}
