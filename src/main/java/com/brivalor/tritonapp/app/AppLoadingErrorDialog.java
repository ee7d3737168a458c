/*
 * Builds the alert shown when loading the app config fails: a title, a message and a single exit
 * button that finishes the hosting activity.
 */
package com.brivalor.tritonapp.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.brivalor.tritonapp.R;

/**
 * Dialog shown when the app config fails to load, letting the user exit.
 */
public class AppLoadingErrorDialog extends DialogFragment {
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.tritonApp_splash_errorAppConfigTitle);
        alertBuilder.setMessage(R.string.tritonApp_splash_errorMsg);
        alertBuilder.setPositiveButton(R.string.tritonApp_splash_exit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the whole activity that hosts this fragment, not only the dialog.
                        getActivity().finish();
                    }
                }
        );

        return alertBuilder.create();
    }
}
