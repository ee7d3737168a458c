/*
 * A Button that implements Skinnable. Text colors serve as its foreground, and skin-update
 * handling is delegated to SkinnableViewDelegate. The constructor creates the delegate right after
 * the superclass constructor so it captures the layout's colors, then applies the current skin
 * unless running in the layout editor. Attach and detach are forwarded so skin changes are
 * followed only while the view is in a window.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.Button;

import com.brivalor.tritonapp.app.TritonApp;

public class TdButton extends Button implements Skinnable {
    private final SkinnableViewDelegate mSkinnableViewDelegate;

    public TdButton(Context context) {
        this(context, null);
    }

    public TdButton(Context context, AttributeSet attrs) {
        // Uses the platform's default button style when none is given.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TdButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Must be done as soon as possible to get the initial values
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Skinning is skipped in the layout editor. Elsewhere it runs only after the delegate has
        // stored the unskinned values.
        if (!isInEditMode())
            ((TritonApp) context.getApplicationContext()).skin(this);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        // Stops listening before the superclass detaches the view.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }


    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @Override
    public void setBackground(Drawable background) {
        // setBackground exists only from API 16. Earlier versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(background);
        else
            super.setBackground(background);
    }


    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public ColorStateList getForegroundColors() {
        // The foreground of this view is its text color list, which the delegate saves and
        // restores.
        return super.getTextColors();
    }

    @Override
    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    @Override
    public void setForegroundColor(@ColorInt int color) {
        super.setTextColor(color);
    }
}
