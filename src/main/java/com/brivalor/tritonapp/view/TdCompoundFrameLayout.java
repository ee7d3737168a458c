/*
 * Checkable frame layout made clickable and focusable, so that a click flips its checked state the
 * way a compound button does.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.util.AttributeSet;

public class TdCompoundFrameLayout extends TdCheckableFrameLayout
{
    public TdCompoundFrameLayout(Context context){
        this(context, null);
    }

    public TdCompoundFrameLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public TdCompoundFrameLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public boolean performClick() {
        // activateFromUiFlag runs before toggle, so the toggle happens with that flag already
        // active.
        activateFromUiFlag();
        toggle();
        return super.performClick();
    }
}
