/*
 * Frame layout that takes part in app skinning for its background only. At construction it creates
 * a delegate and, outside layout previews, hands itself to the application's skin call. The
 * delegate is notified after attach and before detach, and it supplies the background resource. A
 * frame layout has no foreground here: getForegroundColors returns null and both foreground
 * setters ignore their argument. Any skin code that reads the foreground must therefore handle
 * null.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brivalor.tritonapp.app.TritonApp;

public class TdFrameLayout extends FrameLayout implements Skinnable{
    private final SkinnableViewDelegate mSkinnableViewDelegate;

    public TdFrameLayout(Context context){
        this(context, null);
    }

    public TdFrameLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public TdFrameLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // The delegate is built before the skin call below.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);
        // In layout previews isInEditMode is true, so the application skin call does not run.
        if (!isInEditMode()) {
            ((TritonApp)context.getApplicationContext()).skin(this);
        }
    }

    // SkinnableView
    //----------------------------------------------------------------------------------------------
    @Override
    @SuppressWarnings("deprecation")
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after the base attach; on detach the order is reversed.
        mSkinnableViewDelegate.onAttachedToWindow();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDetachedFromWindow() {
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    // Skinnable
    //----------------------------------------------------------------------------------------------
    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        // Comes from the delegate rather than from the view's drawable.
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(final Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // The deprecated setter covers devices below API 16, where setBackground does not
            // exist.
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(@ColorInt final int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public ColorStateList getForegroundColors() {
        // Callers get null, not an empty colour list.
        return null;
    }

    /**
     * Foreground colours have no effect on this layout.
     */
    @Override
    public void setForegroundColor(final ColorStateList colors) {

    }

    /**
     * The single-colour setter is ignored too.
     */
    @Override
    public void setForegroundColor(@ColorInt final int color) {

    }
}
