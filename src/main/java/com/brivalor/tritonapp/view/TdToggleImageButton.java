/*
 * An image button that shows one drawable when checked and another when unchecked. The constructor
 * reads both icons from XML and then applies the one for the current state. Every setChecked
 * reapplies the icon after the parent has stored the new state. The getters and setters only swap
 * the stored drawables.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brivalor.tritonapp.R;

/**
 * Toggle button that shows different images in ON/OFF states.
 */
public class TdToggleImageButton extends TdCompoundImageButton {

    private Drawable mIconOnDrawable;
    private Drawable mIconOffDrawable;

    public TdToggleImageButton(Context context){
        this(context, null);
    }

    public TdToggleImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public TdToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TdToggleImageButton, defStyleAttr, 0);

        // Either icon may be null when its attribute is absent. For that state syncIconState
        // leaves the current image in place.
        mIconOnDrawable = ta.getDrawable(R.styleable.TdToggleImageButton_iconOnDrawable);
        mIconOffDrawable = ta.getDrawable(R.styleable.TdToggleImageButton_iconOffDrawable);

        syncIconState();

        ta.recycle();
    }


    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Runs after super, so isChecked() already returns the new state when the icon is chosen.
        syncIconState();
    }

    private void syncIconState() {
        final boolean isChecked = isChecked();

        if (isChecked && mIconOnDrawable != null)
            setImageDrawable(mIconOnDrawable);
        else if (!isChecked && mIconOffDrawable != null)
            setImageDrawable(mIconOffDrawable);
    }


    public Drawable getIconOn() {
        return mIconOnDrawable;
    }

    public void setIconOn(Drawable drawable) {
        // Does not redraw. The new icon appears at the next setChecked that lands in the checked
        // state.
        mIconOnDrawable = drawable;
    }


    public Drawable getIconOff() {
        return mIconOffDrawable;
    }

    public void setIconOff(Drawable drawable) {
        // Like setIconOn, this takes effect only at the next setChecked.
        mIconOffDrawable = drawable;
    }
}
