/*
 * A square color-picker view made of a hue ring with a triangle inside it. The triangle is rotated
 * to the current hue and covers saturation and value. onSizeChanged works out the center, the ring
 * radius, the triangle path and both gradients. onDraw and the touch handlers rely on these, so
 * they assume layout has run. A touch that starts on the ring changes the hue, and one that starts
 * inside changes saturation and value. The mode stays fixed until the finger lifts, and each
 * change is reported to the listener as an ARGB color.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The selection is kept in hsv. tempHsv keeps full saturation and value, so the hue gradient
 * always starts from the pure hue.
 */
public class HSVColorPicker extends View {
    // 60度刻みの色相の色
    private static final int[] HUE_COLORS = new int[7];
    static {
        for (int i = 0; i < HUE_COLORS.length; ++i) {
           // Seven stops at 0, 60, …, 360 degrees. The first and last are both the same red, so
           // the sweep gradient joins without a seam where it wraps around.
           HUE_COLORS[i] = Color.HSVToColor(new float[]{ 60 * i, 1.f, 1.f }); 
        }
    }
    
    // ドラッグ可否判定
    private int touchMode = 0;
    // 選択中のHSV値
    private float[] hsv = { 0.f, 1.f, 1.f, };
    // Temp variables for color variations;
    private float[] tempHsv = { 0.f, 1.f, 1.f, };
    
    /**
     * The stroke width is thumbSize, so the ring thickness equals the thumb size. Half of it is
     * subtracted when computing radius and the ring's inner edge.
     */
    private Paint huePaint;
    private Paint triangleHuePaint;
    private Paint triangleValuePaint;
    private Paint selectedColorPaint;
    private Paint selectedBorderPaint;
    private Path wheelPath;
    private RectF wheelBounds;
    /**
     * Rebuilt whenever the hue changes (setColor, updateHue, onSizeChanged) and attached to
     * triangleHuePaint in each onDraw.
     */
    private LinearGradient hueGradient;
    private LinearGradient valueGradient;
    
    // サイズ（タッチ判定に使う物を含む）
    private final int thumbSize;
    private final RectF thumbOuterBounds;
    private final RectF thumbInnerBounds;
    /**
     * The largest of the four view paddings, applied evenly on all sides because the view is drawn
     * as a circle.
     */
    private final int padding;
    
    private float radius;
    private int centerX;
    private int centerY;
    
    private OnColorChangeListener colorChangeListener;
    
    public static interface OnColorChangeListener {
        public abstract void onColorChanged(HSVColorPicker source, int color);
    }
    
    /**
     * Converts the ARGB color to HSV and passes it on. Alpha is not kept, since getColor rebuilds
     * the color from HSV alone.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        
        Color.colorToHSV(color, hsv);
        
        setColor(hsv);
    }
    
    public void setColor(float[] newHsv) {
        // Arrays shorter than three entries are ignored and leave the current color unchanged.
        if (newHsv.length < 3) return;
        
        hsv[0] = newHsv[0];
        // VをSと同じ値に制限
        hsv[1] = Math.min(newHsv[1], newHsv[2]);
        hsv[2] = newHsv[2];
        
        tempHsv[0] = hsv[0];
        // The gradient uses the current radius. Before layout radius is still 0, and onSizeChanged
        // rebuilds the gradient from the stored hue anyway.
        final int c1 = Color.HSVToColor(tempHsv);
        final float touchPoint = radius - huePaint.getStrokeWidth() * .5f;
        // Reinitialize a gradient for converting temp hsv value
        hueGradient = new LinearGradient(
                touchPoint, 0, 
                (float) (touchPoint * Math.cos((float) (2 * Math.PI / 3))), 0, 
                c1, 
                c1 & 0xFFFFFF,
                Shader.TileMode.CLAMP);
        invalidate();
    }
    
    public HSVColorPicker(Context context, AttributeSet attrset) {
        super(context, attrset);
        
        final int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // 32 dp converted to pixels with integer math: at 480 dpi, 32·480/160 = 96 px.
        thumbSize = 32 * dpi / 160;
        
        // Setup required paints
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint.setStyle(Paint.Style.STROKE);
        huePaint.setStrokeWidth(thumbSize);
        // Centered at the origin because onDraw translates the canvas to the view center before
        // drawing the ring.
        huePaint.setShader(new SweepGradient(0, 0, HUE_COLORS, null));
        
        triangleHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        triangleHuePaint.setStyle(Paint.Style.FILL);
        
        triangleValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        triangleValuePaint.setStyle(Paint.Style.FILL);
        
        selectedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedColorPaint.setStyle(Paint.Style.FILL);
        
        selectedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedBorderPaint.setStyle(Paint.Style.STROKE);
        selectedBorderPaint.setStrokeWidth(2);
        
        // Integer division before the float conversion: thumbSize 96 gives a half width of 32, so
        // the thumb is 64 px across.
        final float halfWidth = thumbSize / 3;
        thumbOuterBounds = new RectF(
                -halfWidth, halfWidth, 
                halfWidth, -halfWidth);
        final float innerMargin = 1.f;
        thumbInnerBounds = new RectF(
                thumbOuterBounds.left + innerMargin,
                thumbOuterBounds.top + innerMargin, 
                thumbOuterBounds.right + innerMargin,
                thumbOuterBounds.bottom + innerMargin);
        
        {
            // View内パディング算出
            int maxPadding = getPaddingTop();
            // Takes the maximum so that the circle fits inside the view with room to spare on
            // every side.
            maxPadding = Math.max(maxPadding, getPaddingRight());
            maxPadding = Math.max(maxPadding, getPaddingBottom());
            maxPadding = Math.max(maxPadding, getPaddingLeft());
            padding = maxPadding;
        }
    }
    
    /**
     * Stops a scrolling parent from taking over the gesture while the user drags on the ring or
     * triangle.
     */
    private void requestParentNoIntercept() {
        if (null != getParent())
            getParent().requestDisallowInterceptTouchEvent(true);
    }
    
    /**
     * Builds an equilateral triangle whose vertices lie on the ring's inner edge, at 0°, +120° and
     * −120°. The apex points along +x, and onDraw then rotates it to the current hue. The "0 *"
     * terms are a rotation of the point (touchPoint, 0) with a zero y.
     */
    private Path createTrianglePath() {
        final float touchPoint = radius - huePaint.getStrokeWidth() * .5f;
        Path ret = new Path();
        ret.moveTo(touchPoint, 0);
        final double ang = (float) (2 * Math.PI / 3);
        ret.lineTo(
                (float) (touchPoint * Math.cos(ang) - 0 * Math.sin(ang)), 
                (float) (touchPoint * Math.sin(ang) + 0 * Math.cos(ang)));
        ret.lineTo(
                (float) (touchPoint * Math.cos(-ang) - 0 * Math.sin(-ang)), 
                (float) (touchPoint * Math.sin(-ang) + 0 * Math.cos(-ang)));
        ret.close();
        return ret;
    }
    
    // 色相計算を行う
    private float updateHue(MotionEvent event) {
        // Coordinates are made relative to the view center. Screen y grows downward, so positive
        // angles run clockwise, matching canvas.rotate in onDraw.
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;
        
        // atan2 gives −180..180. Adding 360 when y ≤ 0 maps the top half onto 180..360. For
        // example, a touch straight above the center, (0, −10), gives −90 + 360 = 270.
        float angle = (float) Math.toDegrees(Math.atan2(y, x));
        if (!(y > 0.0f))
            angle += 360.0f;
        
        tempHsv[0] = angle;
        
        final int c1 = Color.HSVToColor(tempHsv);
        final float touchPoint = radius - huePaint.getStrokeWidth() * .5f;
        // Reinitialize a gradient for converting temp hsv value
        hueGradient = new LinearGradient(
                touchPoint, 0, 
                (float) (touchPoint * Math.cos((float) (2 * Math.PI / 3))), 0, 
                c1, 
                c1 & 0xFFFFFF,
                Shader.TileMode.CLAMP); 
        
        return angle;
    }
    
    /**
     * Returns 1 for the ring band, which runs from its inner edge to inner edge + thumbSize, that
     * is, to the outer edge. It returns 2 for anywhere inside the inner circle, including the gaps
     * beside the triangle, which updateSaturationValue clamps. It returns 0 beyond the ring and at
     * exactly the inner-edge distance.
     */
    private int hitTestRegion(MotionEvent event) {
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;         
        
        float touchPoint = radius - huePaint.getStrokeWidth() * .5f;
        float distance = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)); 
        
        // 色相ホイール判定
        if (touchPoint < distance && distance < touchPoint + thumbSize) {
            return 1;
        }
        // 内部三角形判定
        else if (touchPoint > distance) {
            return 2;
        }
        
        // 非ドラッグ
        return 0;
    }
    
    /**
     * The region is chosen only on the first event of a gesture. After that, a drag that started
     * on the ring keeps changing the hue even if it strays inside, until UP or CANCEL resets
     * touchMode to 0.
     */
    private void handleTouch(MotionEvent event) {
        // 入力モード設定
        if (touchMode == 0)
            touchMode = hitTestRegion(event);
        
        switch (touchMode) {
        // 色相選択
        case 0x01:
            requestParentNoIntercept();
            // The hue comes from the touch angle. Saturation and value stay as they are.
            hsv[0] = updateHue(event);
            if (null != colorChangeListener)
                colorChangeListener.onColorChanged(this, Color.HSVToColor(hsv));
            break;
        // 彩度・明度選択
        case 0x02:
            requestParentNoIntercept();
            updateSaturationValue(event, hsv);
            if (null != colorChangeListener)
                colorChangeListener.onColorChanged(this, Color.HSVToColor(hsv));
            break;
        case 0x00:
        default:
            break;
        }
        
        invalidate();
    }
    
    /**
     * Rotates the touch point by −hue into the triangle's unrotated frame, where the apex is at
     * (touchPoint, 0) and the base lies at x = −touchPoint/2. height is 1.5·touchPoint and side is
     * half the base width.
     */
    private void updateSaturationValue(MotionEvent event, float[] hsvDecimal) {
        final float x = event.getX() - centerX;
        final float y = event.getY() - centerY;
        
        // 三角領域算出
        final float touchPoint = radius - huePaint.getStrokeWidth() * .5f;
        final float height = 3 * touchPoint / 2;
        final float side = (float) (height / Math.sqrt(3));
        
        final float rotAng = (float) Math.toRadians(hsvDecimal[0]);
        
        // Rotated point calculation
        final float rx = (float) (x * Math.cos(-rotAng) - y * Math.sin(-rotAng));
        final float ry = (float) (x * Math.sin(-rotAng) + y * Math.cos(-rotAng));
        
        // Distance from the base toward the apex, clamped to 0..height, becomes saturation. With
        // touchPoint 100, height 150 and rx = 25, sat is 75 and s is 0.5.
        final float sat = Math.min(height, Math.max(0.f, rx + height / 3));
        // The vertical offset is divided by the triangle's half width at that depth, clamped to
        // −1..1 and mapped to 0..1. In the example, the half width is 86.6·0.5 = 43.3, so ry =
        // 43.3 gives var 1 and v = 0.5 + 1·0.5 = 1. At the apex var is fixed at 0.5.
        final float var = (sat == height ?
                0.f
                : Math.min(1.f, Math.max(-1.f, ry / (side * (1 - sat / height))))) / 2 + .5f;
        
        hsvDecimal[1] = sat / height;
        // 座標の大きさを色相の明度へ合わせる
        hsvDecimal[2] = hsvDecimal[1] + var * (1.f - hsvDecimal[1]);
    }
    
    public int getColor() {
        return Color.HSVToColor(hsv);
    }
    
    /**
     * Draws the ring around the center, then rotates the canvas by the hue. The value gradient
     * (black to white) is filled first, then the hue gradient fades over it from the full hue at
     * the apex to transparent at the base.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // 中心に座標基準移動
        canvas.translate(centerX, centerY);
        // 色相パレット
        canvas.drawOval(wheelBounds, huePaint);
        // 選択色
        canvas.rotate(hsv[0]);
        
        // Draw a Hue triangle
        canvas.save();
        {
            // Shaders are attached on every draw because setColor and updateHue replace
            // hueGradient with a new object.
            triangleHuePaint.setShader(hueGradient);
            triangleValuePaint.setShader(valueGradient);
            
            canvas.drawPath(wheelPath, triangleValuePaint);
            canvas.drawPath(wheelPath, triangleHuePaint);

            selectedColorPaint.setColor(Color.HSVToColor(hsv));
            // The thumb border is black on light colors (v > 0.5) and white on dark ones, so it
            // stays visible.
            selectedBorderPaint.setColor(hsv[2] > .5 ? Color.BLACK : Color.WHITE);
        }
        
        // Draw a selector
        {
            final float touchPoint = radius - huePaint.getStrokeWidth() * .5f;
            final float width = 3 * touchPoint / 2;
            final float height = (float) (width / Math.sqrt(3));
            
            // The inverse of updateSaturationValue: x places saturation along the apex axis, and y
            // turns value back into the offset (2v−1−s)/(1−s) times the half width at that depth.
            // At s = 1 the thumb sits on the apex with y = 0.
            final float x = width * hsv[1] - touchPoint / 2;
            final float y = (hsv[1] == 1.f ? 
                    0.f 
                    : ((hsv[2] - 1) / (1 - hsv[1]) + .5f) * 2) * height * (1 - hsv[1]);
            
            canvas.translate(x, y);
        }
        canvas.save();
        {
            // The thumb is drawn only while the view is enabled, which matches onTouchEvent
            // ignoring input when it is disabled.
            if (isEnabled()) {
                canvas.drawOval(thumbOuterBounds, selectedColorPaint);
                canvas.drawOval(thumbInnerBounds, selectedBorderPaint);
            }
        }
        // Each restore undoes one save, in reverse order, so the translation and rotation do not
        // leak into later drawing.
        canvas.restore();
        canvas.restore();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // The height spec is ignored and the view is made square from the width. This is what
        // onSizeChanged assumes when it takes centerY from the width.
        final int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = getWidth() / 2;
        centerY = getWidth() / 2;
        
        // The ring's outer edge sits padding pixels from the view edge. For example, with width
        // 400, stroke 96 and padding 0: center 200, radius 152, and the ring spans 104..200, so
        // the triangle vertices sit at 104.
        radius = Math.min(centerX, centerY)
                - huePaint.getStrokeWidth() * .5f
                - padding;
        
        wheelPath = createTrianglePath();
        wheelBounds = new RectF(-radius, -radius, radius, radius);

        tempHsv[0] = hsv[0];
        
        final int c1 = Color.HSVToColor(tempHsv);
        final float touchPoint = radius - huePaint.getStrokeWidth() * .5f;
        final double ang = (float) (2 * Math.PI / 3);
        hueGradient = new LinearGradient(
                touchPoint, 0, 
                (float) (touchPoint * Math.cos(ang)), 0, 
                c1, 
                c1 & 0xFFFFFF,
                Shader.TileMode.CLAMP); 
        // The value gradient runs vertically in the unrotated frame, from black at the lower-left
        // vertex's y (−0.866·touchPoint) to white at +0.866·touchPoint. This matches larger ry
        // giving a larger value.
        valueGradient = new LinearGradient(
                (float) (touchPoint * Math.cos(-ang)), (float) (touchPoint * Math.sin(-ang)),
                (float) (touchPoint * Math.cos(-ang)), -(float) (touchPoint * Math.sin(-ang)),
                Color.BLACK, Color.WHITE, 
                Shader.TileMode.CLAMP);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled picker does not consume touches, so they reach views behind it.
        if (!isEnabled()) return false;
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            handleTouch(event);
            break;
        case MotionEvent.ACTION_MOVE:
            handleTouch(event);
            break;
        case MotionEvent.ACTION_UP:
            // Ends the gesture, so the next ACTION_DOWN picks a region again.
            touchMode = 0;
            setPressed(false);
            break;
        case MotionEvent.ACTION_CANCEL:
            touchMode = 0;
            setPressed(false);
            break;
        default:
            break;
        }
        
        // Every event is consumed while the view is enabled, so MOVE and UP keep arriving after
        // DOWN.
        return true;
    }
    
    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.colorChangeListener = listener;
    }
}
