/*
 * A ToggleButton that can be skinned and that reports checked-state changes to its own listener,
 * telling it whether the user caused them. performClick raises mFromUi before the platform toggles
 * the state. The toggle reaches setChecked, which forwards mFromUi to the two-argument setChecked.
 * That method stores the new state and notifies the listener once, guarded by mBroadcasting. It
 * then clears mFromUi. Skinning works through a SkinnableViewDelegate, and the foreground color
 * maps to the text color.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * Custom {@link android.widget.ToggleButton} that implements
 * {@link com.brivalor.tritonapp.view.Skinnable} and can therefore be skinned
 * programmatically or via XML resource.
 */
public class TdToggleButton extends ToggleButton implements Skinnable, TdCheckable {

    /**
     * True only while the listener runs. A setChecked made from inside the callback still changes
     * the state but does not call the listener a second time.
     */
    private boolean mBroadcasting;
    /**
     * Raised by performClick and cleared at the end of every two-argument setChecked, so only the
     * change caused by the click itself is reported as coming from the UI.
     */
    private boolean mFromUi;
    private final SkinnableViewDelegate mSkinnableViewDelegate;
    /**
     * Distinct from CompoundButton's own listener; this one also receives the fromUi flag.
     */
    private com.brivalor.tritonapp.view.OnCheckedChangeListener mOnCheckedChangeListener;

    // --- Constructors ------------------------------------------------------------------------------------------------

    public TdToggleButton(Context context) {
        this(context, null);
    }

    public TdToggleButton(Context context, AttributeSet attrs) {
        // The platform toggle button style is the default, so the usual toggle look applies when
        // no style is given.
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public TdToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);
        if (!isInEditMode()) {
            // Let the application skin this view
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }


    // --- ToggleButton --------------------------------------------------------------------------------------------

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


    // --- TdCheckable -------------------------------------------------------------------------------------------------

    @Override
    public boolean performClick() {
        // Example: a tap sets this to true, super.performClick toggles and calls setChecked(true),
        // the listener gets (this, true, true), and the flag returns to false.
        mFromUi = true;
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Programmatic calls arrive here with mFromUi false, so the listener receives fromUi
        // false.
        setChecked(checked, mFromUi);
    }

    protected void setChecked(boolean checked, boolean fromUi) {
        // Setting the current state again changes nothing and notifies no one.
        if (isChecked() != checked) {
            // Stored before the listener runs, so a setChecked made from its callback is kept.
            super.setChecked(checked);
            if (!mBroadcasting) {
                mBroadcasting = true;
                // Example: the listener for true calls setChecked(false). The state becomes false
                // without a second callback, and the outer call then resets the flags.
                if (mOnCheckedChangeListener != null)
                    mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
                mBroadcasting = false;
            }
        }
        // Cleared even when the state did not change, so a later programmatic call is not reported
        // as a tap.
        mFromUi = false;
    }

    @Override
    public void setOnCheckedChangeListener(com.brivalor.tritonapp.view.OnCheckedChangeListener listener) {
        // Replaces any earlier listener; passing null stops notifications.
        mOnCheckedChangeListener = listener;
    }
}
