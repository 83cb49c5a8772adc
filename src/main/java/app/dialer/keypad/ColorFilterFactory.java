/*
 * Wraps creation of a BlendModeColorFilter from a color and blend mode, with no other logic.
 */
package app.dialer.keypad;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public final class ColorFilterFactory {

    public static BlendModeColorFilter createColorFilter(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }
}
