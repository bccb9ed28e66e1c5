/*
 * Draws two circles whose horizontal positions follow one animator running from 0 to 1 and back
 * without end, redrawing on every frame. The animator runs only while the view and its ancestors
 * are shown and is cancelled when the view leaves the window.
 */
package com.vm.shadowsocks.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loader shown while connecting: two balls that swap places for as long as it is shown.
 */
public class TwoBallLoadAnimationView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 600 ms per sweep; with REVERSE each cycle goes 0 → 1 → 0.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(600);

    public TwoBallLoadAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(animation -> invalidate());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown is true only when this view and all its ancestors are visible and it is
        // attached.
        if (isShown())
            animator.start();
        else
            animator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before detaching so the update listener stops invalidating a view that is
        // gone.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is a quarter of the height, so each ball spans half the height, centred
        // vertically. E.g. height 40, width 200: radius 10, x runs 0 to 180, the first centre
        // moves 10 → 190 and the second 190 → 10.
        float radius = getHeight() / 4f;
        float x = (getWidth() - 2 * radius) * (Float) animator.getAnimatedValue();
        paint.setColor(0xFF4CAF50);
        canvas.drawCircle(radius + x, 2 * radius, radius, paint);
        paint.setColor(0xFFF44336);
        canvas.drawCircle(getWidth() - radius - x, 2 * radius, radius, paint);
    }
}
