/*
 * A RelativeLayout that can be skinned. Each instance builds a SkinnableViewDelegate from its XML
 * attributes and default style, and outside the layout editor hands itself to the application's
 * skin call. Window attach and detach events are passed on to the delegate. Background calls go to
 * the platform View, except getBackgroundResource, which the delegate answers. Foreground colors
 * are not supported, so the getter returns null and both setters do nothing.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * Custom {@link android.widget.RelativeLayout} view that implements
 * {@link com.brivalor.tritonapp.view.Skinnable} and can therefore be skinned
 * programmatically or via XML resources.
 */
public class TdRelativeLayout extends RelativeLayout implements Skinnable {

    /**
     * Created on every constructor path, including edit mode, so the attach, detach and
     * getBackgroundResource calls below use it without a null check.
     */
    private final SkinnableViewDelegate mSkinnableViewDelegate;

    // ---- Constructors -----------------------------------------------------------------------------------------------

    public TdRelativeLayout(Context context) {
        this(context, null);
    }

    public TdRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);
        // Skipped in the layout editor; otherwise the application context must be a TritonApp or
        // the cast throws ClassCastException.
        if (!isInEditMode()) {
            // Let the application skin this view
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }


    // --- RelativeLayout --------------------------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The delegate is told after super, once the layout is attached.
        mSkinnableViewDelegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // On detach the delegate is told first, while the layout is still attached, and super runs
        // afterwards.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }


    // --- Skinnable ---------------------------------------------------------------------------------------------------

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(Drawable drawable) {
        // setBackgroundDrawable is a deprecated function of API level 16 which requires a backward compatible approach
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(drawable);
        else
            super.setBackground(drawable);
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }

    /**
     * Callers must handle null here, because this layout has no foreground color to report.
     */
    @Override
    public ColorStateList getForegroundColors() {
        // Not supported
        return null;
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        // Not supported
    }

    @Override
    public void setForegroundColor(@ColorInt int color) {
        // Not supported
    }
}
