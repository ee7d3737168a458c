package com.brivalor.tritonapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Relative layout that can be checked; the checked state shows as state_checked in its drawable state.
 */
public class TdCheckedRelativeLayout extends TdRelativeLayout implements TdCheckable
{
    /**
     * The delegate holds the checked state and the listener; this layout only adds state_checked
     * to its drawable state.
     */
    private final CheckedStateDelegate mCheckedState = new CheckedStateDelegate(this);

    public TdCheckedRelativeLayout(Context context) {
        this(context, null);
    }

    public TdCheckedRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdCheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Marks the next check change as coming from the user.
     */
    protected void activateFromUiFlag() {
        mCheckedState.activateFromUiFlag();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public void setChecked(boolean checked) {
        // Uses whatever origin the delegate has recorded, so a call to activateFromUiFlag
        // beforehand marks this change as the user's.
        setChecked(checked, mCheckedState.isFromUi());
    }

    protected void setChecked(boolean checked, boolean fromUi) {
        mCheckedState.setChecked(checked, fromUi);
    }

    @Override
    public boolean isChecked() {
        // The super constructor builds the drawable state before mCheckedState is set.
        return (mCheckedState != null) && mCheckedState.isChecked();
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mCheckedState.setOnCheckedChangeListener(listener);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One spare slot is asked for so that mergeDrawableStates has room to add state_checked
        // without growing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CheckedStateDelegate.CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
