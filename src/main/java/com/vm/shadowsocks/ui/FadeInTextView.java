/*
 * Animates the textColor property from a mask colour to the view's text colour, starting each time
 * the view is attached to a window.
 */
package com.vm.shadowsocks.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text fades in from the mask colour to its own colour once it is shown.
 */
public class FadeInTextView extends TextView {
    /**
     * Field initialisers run after TextView's constructor has read its attributes, so this
     * captures the colour from the layout as the only value until setFadeInMaskColor is called.
     */
    private final ObjectAnimator fade = ObjectAnimator.ofArgb(this, "textColor", getCurrentTextColor());

    public FadeInTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFadeInMaskColor(int color) {
        // The end colour is the current text colour, so set the text colour before calling this.
        fade.setIntValues(color, getCurrentTextColor());
    }

    public void setFadeInDuration(long duration) {
        fade.setDuration(duration);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so a view that is re-attached fades in again.
        fade.start();
    }
}
