/*
 * Image view that uses the platform image-button style when the layout gives no style, and is made
 * focusable.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A focusable image view styled as an image button.
 */
public class TdImageButton extends TdImageView
{
    public TdImageButton(Context context){
        this(context, null);
    }

    public TdImageButton( Context context, AttributeSet attrs){
        // imageButtonStyle is the theme default for this view.
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public TdImageButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Focus is set after the base constructor, so it overrides what the style gave.
        setFocusable(true);
    }
}
