/*
 * Clickable, focusable checked relative layout whose click toggles its checked state.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A compound button implemented using a relative layout.
 */
public class TdCompoundRelativeLayout extends TdCheckedRelativeLayout
{
    public TdCompoundRelativeLayout(Context context){
        this(context, null);
    }

    public TdCompoundRelativeLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public TdCompoundRelativeLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // Without these settings a plain layout would not take clicks or focus, and performClick
        // would not be reached from touch or keyboard.
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public boolean performClick() {
        // activateFromUiFlag is called first, so the flag is active when toggle changes the state.
        activateFromUiFlag();
        toggle();
        return super.performClick();
    }
}
