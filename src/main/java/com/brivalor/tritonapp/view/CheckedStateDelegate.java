package com.brivalor.tritonapp.view;

import android.view.View;

/**
 * Checked state for views that have none of their own: the listener hears only real changes, with
 * the from-user flag, and the view's drawable state is refreshed on each change.
 */
class CheckedStateDelegate
{
    /**
     * Merged into the view's drawable state while the view is checked.
     */
    static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private final View mView;
    private boolean mChecked;
    private boolean mFromUi;
    private boolean mBroadcasting;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    CheckedStateDelegate(View view) {
        mView = view;
    }

    void activateFromUiFlag() {
        // Applies only to the next setChecked, which clears it whether or not the value changes.
        mFromUi = true;
    }

    boolean isFromUi() {
        return mFromUi;
    }

    boolean isChecked() {
        return mChecked;
    }

    void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * A call with the current value neither refreshes the drawable state nor notifies the
     * listener.
     */
    void setChecked(boolean checked, boolean fromUi) {
        // Stored before the listener runs, so a setChecked made from its callback is kept;
        // mBroadcasting stops that call from notifying again.
        if (checked != mChecked) {
            mChecked = checked;
            mView.refreshDrawableState();
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(mView, checked, fromUi);
                }
                mBroadcasting = false;
            }
        }

        // Cleared on every call, so a later change made in code is not reported as the user's.
        mFromUi = false;
    }
}
