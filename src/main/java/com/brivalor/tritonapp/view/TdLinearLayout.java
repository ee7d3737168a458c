/*
 * LinearLayout that takes part in skinning: it registers itself with the application's skin
 * manager when built, forwards attach and detach to a SkinnableViewDelegate that supplies its
 * background resource, and ignores foreground colors, which it neither stores nor applies.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivalor.tritonapp.app.TritonApp;

public class TdLinearLayout extends LinearLayout implements Skinnable {

    private final SkinnableViewDelegate mSkinnableViewDelegate;


    public TdLinearLayout(Context context) {
        this(context, null);
    }


    public TdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created before registration with the skin manager, so getBackgroundResource already has
        // a delegate if it is called during registration; no default style is passed.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);

        // Register to skin manager
        if (!isInEditMode()) {
            // Skipped in edit mode, where the application context is not cast to TritonApp.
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
        // No foreground colors are kept and both setters below do nothing, so this is always null.
        return null;
    }


    @Override
    public void setForegroundColor(@ColorInt int foregroundColor) {
    }


    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
    }
}
