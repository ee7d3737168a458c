package com.brivalor.tritonapp.view;

import android.widget.Checkable;

/**
 * Checkable view whose listener learns whether a check change came from the user.
 */
public interface TdCheckable extends Checkable
{
    /**
     * Passing null stops notifications.
     */
    void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
