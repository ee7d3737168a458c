package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.brivalor.tritonapp.app.TritonApp;

/**
 * CheckedTextView that is skinnable and reports to its listener whether a check change came from a
 * click.
 */
public class TdCheckedTextView extends CheckedTextView
        implements Skinnable, TdCheckable {

    private final SkinnableViewDelegate mSkinnableViewDelegate;
    private boolean mFromUi;
    private boolean mBroadcasting;
    private OnCheckedChangeListener mOnCheckedChangeListener;


    public TdCheckedTextView(Context context) {
        this(context, null);
    }


    public TdCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }


    public TdCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Must be done as soon as possible to get the initial values
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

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


    /**
     * Register a callback to be invoked when the checked state of this button changes.
     *
     * @param listener the callback to call on checked state change
     */
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }


    /**
     * This method is called when the CheckedTextView is clicked
     */
    @Override
    public boolean performClick() {
        // Marks the next setChecked as coming from the user; it is cleared after that call.
        mFromUi = true;
        return super.performClick();
    }


    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, mFromUi);
    }


    /**
     * The listener runs only on a real change, after the state is stored, so a setChecked made
     * from its callback is kept.
     */
    protected void setChecked(boolean checked, boolean fromUi) {
        // If the check state changes
        if (isChecked() != checked) {
            super.setChecked(checked);
            if (!mBroadcasting) {
                mBroadcasting = true;

                if (mOnCheckedChangeListener != null)
                    mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);

                mBroadcasting = false;
            }
        }

        // Reset on every call, so only the setChecked triggered by the click counts as from the
        // UI.
        mFromUi = false;
    }
}
