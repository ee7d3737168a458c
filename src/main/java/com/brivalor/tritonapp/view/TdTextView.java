/*
 * A TextView that can be skinned. Each instance builds a SkinnableViewDelegate from its attributes
 * and default style, and outside the layout editor passes itself to the application's skin call.
 * Attach and detach are forwarded to the delegate. Background calls go to the platform View,
 * except getBackgroundResource, which comes from the delegate. The skin's foreground color is
 * mapped onto the text color, so skinning recolors the text.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * Custom {@link android.widget.TextView} that implements
 * {@link com.brivalor.tritonapp.view.Skinnable} and can therefore be skinned
 * programmatically or via XML resource.
 */
public class TdTextView extends TextView implements Skinnable {

    /**
     * Built on every constructor path, including edit mode, so later calls never meet a null
     * delegate.
     */
    private final SkinnableViewDelegate mSkinnableViewDelegate;

    // --- Constructors ------------------------------------------------------------------------------------------------

    public TdTextView(Context context) {
        this(context, null);
    }

    public TdTextView(Context context, AttributeSet attrs) {
        // Uses the theme's textViewStyle as the default style, so both TextView and the delegate
        // read the normal text view defaults when no style is given.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TdTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);
        // Needs the application context to be a TritonApp, or the cast throws ClassCastException.
        if (!isInEditMode()) {
            // Let the application skin this view
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }


    // --- TextView --------------------------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // The delegate hears of the detach before super, while the view is still attached.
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

    @Override
    public ColorStateList getForegroundColors() {
        // Returns the whole state list, so a skin can keep separate colors such as pressed and
        // default.
        return super.getTextColors();
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    @Override
    public void setForegroundColor(@ColorInt int color) {
        // A single color replaces the whole state list, so every state draws that one color.
        super.setTextColor(color);
    }
}
