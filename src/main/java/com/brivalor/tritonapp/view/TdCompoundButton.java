/*
 * Toggle-style compound button that takes part in skinning and reports each check change together
 * with whether a user click caused it. performClick raises mFromUi before the platform toggle
 * calls setChecked, and setChecked passes that flag on and then clears it. The listener is the
 * app's own interface, not the platform one. mBroadcasting stops the listener from being
 * re-entered when it changes the checked state from inside its callback. Foreground skinning maps
 * onto the text colours.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.brivalor.tritonapp.app.TritonApp;

public class TdCompoundButton extends CompoundButton implements Skinnable, TdCheckable {
    private boolean mBroadcasting;
    private boolean mFromUi;
    private final SkinnableViewDelegate mSkinnableViewDelegate;
    private com.brivalor.tritonapp.view.OnCheckedChangeListener mOnCheckedChangeListener;

    public TdCompoundButton(final Context context) {
        this(context, null);
    }

    public TdCompoundButton(final Context context, final AttributeSet attrs) {
        // The platform toggle-button style is the default when the layout gives none.
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public TdCompoundButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);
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
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(final Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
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
        // The text colours are this button's foreground.
        return super.getTextColors();
    }

    @Override
    public void setForegroundColor(final ColorStateList colors) {
        super.setTextColor(colors);
    }

    @Override
    public void setForegroundColor(@ColorInt final int color) {
        super.setTextColor(color);
    }

    // TdCheckable
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean performClick() {
        // The platform performClick toggles the button, which comes back through setChecked while
        // this flag is still raised.
        mFromUi = true;
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Direct calls carry the pending click flag, which is false unless performClick has just
        // raised it.
        setChecked(checked, mFromUi);
    }

    protected void setChecked(boolean checked, boolean fromUi) {
        // Setting the current state again stores nothing and notifies nobody.
        if(checked != isChecked()) {
            // Stored before the listener runs, so a setChecked made from its callback is kept.
            super.setChecked(checked);
            // When the listener itself calls setChecked, the new state is stored but the listener
            // is not called a second time.
            if (!mBroadcasting) {
                mBroadcasting = true;

                if (mOnCheckedChangeListener != null){
                    mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
                }
                mBroadcasting = false;
            }
        }

        // Cleared on every call, including ones with no change, so a later programmatic call does
        // not report itself as a user action.
        mFromUi = false;
    }

    @Override
    public void setOnCheckedChangeListener(final com.brivalor.tritonapp.view.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
}
