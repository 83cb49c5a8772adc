package ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.BackEventCompat;
import androidx.annotation.GravityInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import anim.AnimationMath;
import res.Dimens;

/**
 * Drives a back-gesture squish on one view. While the gesture runs, the view is scaled toward its
 * gravity edge and its direct children are counter-scaled. On finish, the view slides off that
 * edge.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SlideBackAnimator extends AccessMode<View> {
    /**
     * Edge offsets are read once, in pixels. applyBackProgress divides them by the view size to
     * get scale deltas.
     */
    private final float edgeOffsetLeft;
    private final float edgeOffsetRight;
    private final float edgeOffsetVertical;

    public SlideBackAnimator(@NonNull View view) {
        super(view);
        Resources resources = view.getResources();
        edgeOffsetLeft = resources.getDimension(Dimens.backEdgeOffsetLeft);
        edgeOffsetRight = resources.getDimension(Dimens.backEdgeOffsetRight);
        edgeOffsetVertical = resources.getDimension(Dimens.backEdgeOffsetVertical);
    }

    /**
     * Relative START/END bits are first resolved to LEFT/RIGHT using the view's layout direction,
     * so in RTL, START counts as RIGHT. Every bit of flag must be present for a match.
     */
    private boolean hasGravity(@GravityInt int gravity, @GravityInt int flag) {
        return (GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(view))
                & flag) == flag;
    }

    /**
     * Returns the margin on the requested side, or 0 when the layout params carry no margins.
     */
    private int getHorizontalMargin(boolean left) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlpParams = (ViewGroup.MarginLayoutParams) params;
            return left ? mlpParams.leftMargin : mlpParams.rightMargin;
        } else {
            return 0;
        }
    }

    /**
     * Animates the view and its children back to their original scale.
     */
    public void resetScale() {
        // Nothing to undo unless the base class hands back a pending back event.
        if (super.consumeBackEvent() == null) {
            return;
        }

        // Each single-animator playTogether call adds an animator with no ordering, so all of them
        // start at once.
        AnimatorSet squishResetAnimatorSet = new AnimatorSet();
        squishResetAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1));
        squishResetAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1));
        View child = view;
        if (child instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) child;
            for (int i = 0; i < vg.getChildCount(); i++) {
                squishResetAnimatorSet.playTogether(
                        ObjectAnimator.ofFloat(vg.getChildAt(i), View.SCALE_Y, 1));
            }
        }
        squishResetAnimatorSet.setDuration(cancelDuration);
        squishResetAnimatorSet.start();
    }

    /**
     * Completes the back progress started in {@link #onBackStarted(BackEventCompat)} by playing the
     * translation animation.
     *
     * @param backEvent The {@link BackEventCompat} of the finished gesture.
     * @param gravity Gravity to translate the view for the reset. Same gravity can be used for
     *     applying the back animation.
     * @param finishedListener Optional {@link Animator.AnimatorListener} to trigger when the
     *     finished animation ends. Can be null.
     * @param translationListener Optional {@link ValueAnimator#addUpdateListener} to trigger when
     *     the value updates. Can be null.
     */
    public void finishBackAnimation(
            @NonNull BackEventCompat backEvent,
            @GravityInt int gravity,
            @Nullable Animator.AnimatorListener finishedListener,
            @Nullable ValueAnimator.AnimatorUpdateListener translationListener) {

        // True only for a swipe from the left edge; every other edge gives false.
        boolean gestureFromEdge = backEvent.getSwipeEdge() == BackEventCompat.EDGE_LEFT;
        boolean hasGravityStart = hasGravity(gravity, Gravity.LEFT);

        // Distance to slide fully past the gravity edge: the current scaled width plus that side's
        // margin. Example: width 300, scaleX 0.92 and left margin 16 give 276 + 16 = 292.
        float viewCurrentTransX = view.getWidth() * view.getScaleX() +
                getHorizontalMargin(hasGravityStart);

        // If gravity is left then translate to the left side.
        float translationX = hasGravityStart ? -viewCurrentTransX : viewCurrentTransX;

        ObjectAnimator translationAnimator =
                ObjectAnimator.ofFloat(view, View.TRANSLATION_X, translationX);
        if (translationListener != null) {
            translationAnimator.addUpdateListener(translationListener);
        }
        translationAnimator.setInterpolator(new FastOutSlowInInterpolator());
        // The duration depends on how far the gesture had progressed when it was released.
        translationAnimator.setDuration(AnimationMath.lerpDuration(hideDurationMax,
                hideDurationMin, backEvent.getProgress()));
        // This listener is added before finishedListener, so the view is restored before caller
        // code sees the end.
        translationAnimator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Reset translation back to 0.
                        view.setTranslationX(0);
                        // Reapplies the squish at progress 0 so that scale and pivots are
                        // recomputed for the resting view after the slide.
                        applyBackProgress(/* progress= */ 0, gestureFromEdge, gravity);
                    }
                });
        if (finishedListener != null) {
            translationAnimator.addListener(finishedListener);
        }
        translationAnimator.start();
    }

    /**
     * Starts tracking an ongoing back gesture.
     *
     * @param backEvent The {@link BackEventCompat} that started the gesture.
     */
    public void onBackStarted(@NonNull BackEventCompat backEvent) {
        super.startBackProgress(backEvent);
    }

    @VisibleForTesting
    public void applyBackProgress(float interpolatedProgress, boolean gestureFromEdge,
                                  @GravityInt int gravity) {
        // If the back gesture is from right edge and gravity is not left, then it's expanded.
        // If the back gesture is from left edge and gravity is left, then it's expanded.
        float clampedProgress = interpolateProgress(interpolatedProgress);
        boolean hasGravityStart = hasGravity(gravity, Gravity.LEFT);

        // Expanded when the swipe starts on the same side as the gravity: from the left with left
        // gravity, or from any other edge otherwise.
        final boolean expanded = gestureFromEdge == hasGravityStart;

        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();

        // Width and height are 0 before layout. Returning here also keeps the divisions below from
        // producing infinities.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // Offsets become fractions of the view size. Example: edgeOffsetLeft 24 on a 300 px view
        // gives 0.08, so scaleX heads toward 0.92.
        final float horizontalMultiplier = edgeOffsetLeft / viewWidth;
        final float rightHorizontalMultiplier = edgeOffsetRight / viewWidth;

        final float verticalMultiplier = edgeOffsetVertical / viewHeight;

        // The pivot sits on the gravity edge so that edge stays put while the other one moves.
        view.setPivotX((hasGravityStart ? 0 : viewWidth));
        float currentScaleX =
                AnimationMath.lerp(
                        0,
                        (expanded ? rightHorizontalMultiplier : -horizontalMultiplier),
                        clampedProgress);
        // A negative delta narrows the view; a positive one widens it.
        view.setScaleX(1 + currentScaleX);

        float currentScaleY =
                AnimationMath.lerp(0, verticalMultiplier, clampedProgress);
        view.setScaleY(1 - currentScaleY);

        View child = view;
        if (child instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) child;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View childView = vg.getChildAt(i);
                // In the child's own coordinates, these pivots are the parent's top edge and the
                // parent's horizontal edge opposite the view's pivot.
                childView.setPivotX(hasGravityStart ?
                        (viewWidth - childView.getRight() + childView.getWidth())
                        : -childView.getLeft());
                childView.setPivotY(-childView.getTop());
                // Children shrink horizontally only while expanded, and childY is scaled by the
                // parent's X/Y ratio. Example: currentScaleX 0.05 and currentScaleY 0.02 give
                // childX 0.95 and childY 1.05 / 0.98 * 0.95 ≈ 1.018.
                float childX = expanded ? (1 - currentScaleX) : 1;
                // Guards the division when the vertical factor reaches exactly 0.
                float childY = (1 - currentScaleY) != 0 ?
                        ((1 + currentScaleX) / (1 - currentScaleY)) * childX
                        : 1;
                childView.setScaleX(childX);
                childView.setScaleY(childY);
            }
        }
    }

    /**
     * Updates the simple back animation with the current progress of the ongoing gesture.
     *
     * @param backEvent The {@link BackEventCompat} of the ongoing gesture.
     * @param gravity Gravity which applies to the animated view.
     */
    public void onBackProgressed(@NonNull BackEventCompat backEvent,
                                 @GravityInt int gravity) {
        // Progress updates arriving without an active back event from the base class are ignored.
        if (super.updateBackProgress(backEvent) == null) {
            return;
        }
        boolean gestureFromEdge =
                backEvent.getSwipeEdge() == BackEventCompat.EDGE_LEFT;

        applyBackProgress(backEvent.getProgress(), gestureFromEdge, gravity);
    }
}
