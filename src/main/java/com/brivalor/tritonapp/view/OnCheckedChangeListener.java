package com.brivalor.tritonapp.view;

import android.view.View;

/**
 * Callback for a check change of a TdCheckable view, telling whether a user click caused it.
 */
public interface OnCheckedChangeListener
{
    /**
     * isFromUser is true only when activateFromUiFlag came before the change.
     */
    void onCheckedChanged(View view, boolean isChecked, boolean isFromUser);
}
