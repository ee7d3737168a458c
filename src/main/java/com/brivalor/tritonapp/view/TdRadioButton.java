/*
 * RadioButton that takes part in skinning: it registers with the application's skin manager when
 * built, lets a SkinnableViewDelegate supply its background resource across attach and detach, and
 * maps the foreground color onto its text color, so skinning recolors the label.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * Skinnable RadioButton
 */
public class TdRadioButton extends RadioButton implements Skinnable {

    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdRadioButton(Context context) {
        this(context, null);
    }


    public TdRadioButton(Context context, AttributeSet attrs) {
        // Uses the platform toggle button style as the default style attribute, which the delegate
        // also receives.
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }


    public TdRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Built after the superclass constructor and before skin registration, so
        // getBackgroundResource has a delegate if it is called during registration.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Register to skin manager
        if (!isInEditMode()) {
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }


    // ==================== Background and foreground color related methods ==================== //
    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @Override
    @SuppressWarnings("deprecation")
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before API 16, where View.setBackground does not exist, the older
            // setBackgroundDrawable is used.
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }


    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
    }


    @Override
    public ColorStateList getForegroundColors() {
        // Foreground colors are the text colors, so this returns whatever either setter last
        // applied, or the style's text colors if neither was called.
        return super.getTextColors();
    }


    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
        super.setTextColor(foregroundColor);
    }


    @Override
    public void setForegroundColor(@ColorInt int foregroundColor) {
        // A single color becomes a stateless text color, the same for every state.
        super.setTextColor(foregroundColor);
    }
}
