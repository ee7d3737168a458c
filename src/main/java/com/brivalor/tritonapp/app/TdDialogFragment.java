/*
 * Base dialog fragment that puts subclass-built content into a plain Dialog styled with
 * Dialog_BaseTheme. onCreateDialog asks onCreateContentView for the view, then writes the subclass
 * title into the TextView with id android.R.id.title before setting the view as content. A title
 * ID of 0 or less, a null view, or a layout without that TextView leaves the title untouched.
 */
package com.brivalor.tritonapp.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivalor.tritonapp.R;

public abstract class TdDialogFragment extends DialogFragment {
    public static final String ARG_LAYOUT_ID = "LayoutId";

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_BaseTheme);
        View contentView = onCreateContentView(getActivity().getLayoutInflater());
        updateTitle(contentView);
        dialog.setContentView(contentView);
        return dialog;
    }

    private void updateTitle(View contentView) {
        // Update the title
        int titleResId = getTitleResourceId();
        if (contentView != null && (titleResId > 0)) {
            TextView titleTv = (TextView) contentView.findViewById(android.R.id.title);

            if (titleTv != null)
                titleTv.setText(titleResId);
        }
    }

    public abstract View onCreateContentView(LayoutInflater inflater);

    public abstract int getTitleResourceId();
}
