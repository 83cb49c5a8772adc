/*
 * Lets the user drag this frame around the screen. The constructor installs a touch listener that
 * turns raw finger movement into a new position and moves the view by calling layout() itself.
 * onLayout keeps that dragged position when the parent lays out again, and onSizeChanged supplies
 * the width and height used to build each layout rectangle. The position fields are shared between
 * the touch code and the layout code, so a drag survives later layout passes.
 */
package com.garrebex.voip.android.com050plus.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 位置をドラック操作で変更できるレイアウト
 */
public class DragLayout extends FrameLayout {
    public DragLayout(Context context, AttributeSet attrs) {
        // Passes a default style of 0 to the three-argument constructor, which registers the drag
        // listener.
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        /* タッチ処理用の動作を追加 */
        setOnTouchListener(touchListener);
    }

    /**
     * ドロップ位置の移動範囲制限のマージン
     */
    private int limitMargin = 0;
    public void setLimitMargin(int margin) {
        // The margin only takes effect in the clamping step of the touch listener, and only while
        // limitEnabled is true.
        limitMargin = margin;
    }
    /**
     * ドロップ位置の移動範囲制限を有効にするかどうか
     */
    private boolean limitEnabled = false;

    /**
     * 前回のX座標
     */
    private int touchStartX;

    /**
     * 前回のY座標
     */
    private int touchStartY;

    /**
     * このViewのX座標
     */
    private int positionX;

    /**
     * このViewのY座標
     */
    private int positionY;

    /**
     * タッチイベントにより移動済みかどうか
     */
    private boolean moved = false;

    /**
     * ドロップ位置の移動範囲(左端の位置)
     */
    private int boundLeft;
    /**
     * ドロップ位置の移動範囲(上端の位置)
     */
    private int boundTop;
    /**
     * ドロップ位置の移動範囲(右端の位置)
     */
    private int boundRight;
    /**
     * ドロップ位置の移動範囲(下端の位置)
     */
    private int boundBottom;

    // 自身の幅と高さ
    private int viewWidth;
    private int viewHeight;

    public int getPositionX(){
        return positionX;
    }
    public int getPositionY(){
        return positionY;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {

        // タッチイベントによる移動後の位置を再セットする
        if (moved && (left != positionX || top != positionY)) {
            // Once dragged, a parent layout pass that tries to put the view back at its original
            // place is overridden by laying it out again at the dragged position; that nested pass
            // arrives with matching coordinates and takes the else branch.
            layout(positionX, positionY, positionX + viewWidth, positionY
                    + viewHeight);
        } else {
            // Records where the parent placed the view, so the first drag starts from the current
            // location and not from zero.
            positionX = left;
            positionY = top;
            // もとのレイアウトを呼ぶ
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 自身の幅と高さを取得する
        viewWidth = w;
        // Cached for the layout rectangles built in onLayout and onTouch; they stay 0 until the
        // first size change.
        viewHeight = h;
    }

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // タッチ位置を取得する
            final int currentX = (int) event.getRawX();
            final int currentY = (int) event.getRawY();

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                moved = true;
                // Moves by the change since the last event: with touchStartX 300 and a new rawX of
                // 310, positionX grows by 10.
                positionX += (currentX - touchStartX);
                positionY += (currentY - touchStartY);

                // ドロップ位置の移動範囲
                if (limitEnabled) {
                    // Clamps so that at least limitMargin pixels stay inside the bounds: with
                    // boundLeft 0, margin 20 and width 100, positionX cannot go below -80, and on
                    // the right the left edge cannot pass boundRight minus 20.
                    if (positionX < boundLeft + limitMargin - viewWidth) {
                        positionX = boundLeft + limitMargin - viewWidth;
                    }
                    if (positionY < boundTop + limitMargin - viewHeight) {
                        positionY = boundTop + limitMargin - viewHeight;
                    }
                    if (positionX > boundRight - limitMargin) {
                        positionX = boundRight - limitMargin;
                    }
                    if (positionY > boundBottom - limitMargin) {
                        positionY = boundBottom - limitMargin;
                    }
                }

                // Moves the view at once on every move event instead of waiting for a layout
                // request.
                layout(positionX, positionY, positionX + viewWidth, positionY
                        + viewHeight);

                // 現在の位置を保持しておく
                touchStartX = currentX;
                touchStartY = currentY;

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // タッチ開始位置を保持しておく
                touchStartX = currentX;
                touchStartY = currentY;

            }
            // 引き続きタッチイベントを取得する
            return true;
        }
    };

    /**
     * タッチ動作をリッスンするインターフェース
     */
    public interface PreTouchListener {
    }

    /**
     * タッチ動作のリスナー設定（リスナーは保持しない）
     *
     * @param listener
     */
    public void setOnPreTouchListener(PreTouchListener listener) {
    }
}
