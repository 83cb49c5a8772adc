/*
 * A thin Canvas helper: saveLayerAlpha forwards to the platform call and returns its save count
 * for later use with restoreToCount.
 */
package w;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class CanvasCompat {

    public interface DrawCallback {
        void draw(@NonNull Canvas canvas);
    }

    public static int saveLayerAlpha(@NonNull Canvas canvas, float f2, float f3, float f4, float f5, int i) {
        return canvas.saveLayerAlpha(f2, f3, f4, f5, i);
    }
}
