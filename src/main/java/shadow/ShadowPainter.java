package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.graphics.ColorUtils;

/**
 * Paints the shadows that appear behind cards.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ShadowPainter {
  /**
   * These arrays are shared by every instance and rewritten on each draw, so all drawing must
   * happen on one thread.
   */
  private static final int[] radialColors = new int[4];
  private static final int[] linearColors = new int[3];
  /**
   * drawCorner overwrites slots 1 and 2. Slots 0 and 3 stay at 0 and 1.
   */
  private static final float[] radialPositions = new float[] {0, 0, .5f, 1};
  private static final float[] linearPositions = new float[] {0, .5f, 1};

  @ColorInt private int darkColor;
  @ColorInt private int mediumColor;
  @ColorInt private int lightColor;

  private final Path cornerPath = new Path();
  private final Paint clipPaint = new Paint();
  @NonNull private final Paint edgePaint = new Paint();
  @NonNull private final Paint cornerPaint;
  @NonNull private final Paint linearPaint;

  /**
   * Creates a new ShadowPainter that paints the shadow in {@link Color#BLACK}.
   */
  public ShadowPainter() {
    this(Color.BLACK);
  }

  /**
   * Creates a new ShadowPainter.
   *
   * @param shadowColor The color of the shadow.
   */
  public ShadowPainter(@ColorInt int shadowColor) {
    // This runs before cornerPaint exists. It only touches edgePaint, which the field initializer
    // has already created.
    setShadowColor(shadowColor);

    // this is the interior of the area where the shadow corners would be drawn.
    clipPaint.setColor(0);

    // set up our paints. these are all the same except for shader, which we
    // swap out as we draw them
    cornerPaint = new Paint(Paint.DITHER_FLAG);
    cornerPaint.setStyle(Paint.Style.FILL);

    // Copies cornerPaint after FILL is set, so both paints share dither and style and differ only
    // in shader.
    linearPaint = new Paint(cornerPaint);
  }

  /**
   * Draws a corner on the canvas.
   *
   * @param canvas Canvas to draw on.
   * @param shadowMatrix Transformation matrix when drawing.
   * @param bounds Bounds of region to draw in.
   * @param cornerRadius Radius of corners.
   * @param startAngle Starting angle of the corner
   * @param sweepAngle Angle to sweep for the corner.
   */
  public void drawCorner(
      @NonNull Canvas canvas,
      @Nullable Matrix shadowMatrix,
      @NonNull RectF bounds,
      int cornerRadius,
      float startAngle,
      float sweepAngle) {
    // A negative sweep marks an inside corner. It gets no arc clip, and its gradient runs light to
    // dark outward instead of dark to light.
    boolean inside = sweepAngle < 0;

    Path arcPath = cornerPath;
    if (inside) {
      radialColors[0] = 0;
      radialColors[1] = lightColor;
      radialColors[2] = mediumColor;
      radialColors[3] = darkColor;
    } else {
      // Maps the corners.
      arcPath.rewind();
      arcPath.moveTo(bounds.centerX(), bounds.centerY());
      arcPath.arcTo(bounds, startAngle, sweepAngle);
      arcPath.close();
      // Grows the caller's RectF by cornerRadius on each side, after the arc path was built from
      // the original size.
      bounds.inset(-cornerRadius, -cornerRadius);

      radialColors[0] = 0;
      radialColors[1] = darkColor;
      radialColors[2] = mediumColor;
      radialColors[3] = lightColor;
    }

    float radius = bounds.width() / 2f;
    // This also keeps the height/width scale below from dividing by a zero width.
    if (radius <= 0f) {
      return;
    }
    // Example: an outside corner of width 20 with cornerRadius 10 grows to width 40, giving radius
    // 20, fraction 0.5 and stops {0, 0.5, 0.75, 1}.
    float fraction = 1f - cornerRadius / radius;

    float[] radialPositions = ShadowPainter.radialPositions;
    radialPositions[1] = fraction;
    radialPositions[2] = fraction + ((1f - fraction) / 2f);

    RadialGradient shader = new RadialGradient(
        bounds.centerX(),
        bounds.centerY(),
        radius,
        radialColors,
        radialPositions,
        Shader.TileMode.CLAMP);
    cornerPaint.setShader(shader);

    canvas.save();
    canvas.concat(shadowMatrix);
    // The gradient is circular, and scaling y by height/width stretches it to fit non-square
    // bounds.
    canvas.scale(1f, bounds.height() / bounds.width());

    if (!inside) {
      // Excludes the corner's own wedge so no shadow is painted under the card.
      canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
      canvas.drawPath(arcPath, clipPaint);
    }
    canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);
    canvas.restore();
  }

  /**
   * Draws an edge on the canvas.
   *
   * @param canvas Canvas to draw on.
   * @param shadowMatrix Transformation matrix to apply.
   * @param bounds Bounds to draw in.
   * @param cornerRadius Radius of corners to give some room for corners.
   */
  public void drawEdge(
        @NonNull Canvas canvas,
        @Nullable Matrix shadowMatrix,
        @NonNull RectF bounds,
        int cornerRadius) {
    // Net effect is that the top moves up by cornerRadius and the bottom stays. For example, top
    // 0, bottom 10 and radius 4 give top -4, bottom 10. The caller's RectF is changed.
    bounds.bottom += cornerRadius;
    bounds.offset(0f, -cornerRadius);

    linearColors[0] = lightColor;
    linearColors[1] = mediumColor;
    linearColors[2] = darkColor;

    Paint paint = linearPaint;
    // Vertical gradient from transparent at the top to the darkest color at the bottom.
    LinearGradient shader = new LinearGradient(
        bounds.left,
        bounds.top,
        bounds.left,
        bounds.bottom,
        linearColors,
        linearPositions,
        Shader.TileMode.CLAMP);
    paint.setShader(shader);

    canvas.save();
    canvas.concat(shadowMatrix);
    canvas.drawRect(bounds, paint);
    canvas.restore();
  }

  /**
   * Returns the ShadowPainter's edge paint.
   *
   * @return edge paint used by the ShadowPainter.
   */
  @NonNull
  public Paint getEdgePaint() {
    return edgePaint;
  }

  /**
   * Set the painted shadow color.
   *
   * <p> This also sets the color of the edge paint.
   *
   * @param shadowColor The color of the shadow.
   */
  public void setShadowColor(@ColorInt int shadowColor) {
    // All three colors share one hue with decreasing alpha, and lightColor is fully transparent.
    darkColor = ColorUtils.setAlphaComponent(shadowColor, 68);
    mediumColor = ColorUtils.setAlphaComponent(shadowColor, 20);
    lightColor = ColorUtils.setAlphaComponent(shadowColor, 0);

    edgePaint.setColor(darkColor);
  }
}
