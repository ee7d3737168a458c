/*
 * Shows a message asking the user to uninstall this app, with one button. On Ice Cream Sandwich
 * and later the button opens the system uninstaller for this package and then finishes the host
 * activity; on older versions it reads Exit and only finishes the activity.
 */
package com.brivalor.tritonapp.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.brivalor.tritonapp.R;

public class UninstallAppDialog extends DialogFragment {
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the texts to be shown
        MainActivity activity = ((MainActivity) getActivity());
        int btnTextResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? R.string.tritonApp_splash_uninstall : R.string.tritonApp_splash_exit;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setMessage(R.string.tritonApp_splash_uninstall_app);
        alertBuilder.setPositiveButton(btnTextResId, new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onClick(DialogInterface dialog, int id) {
                // Reads the host activity when the button is clicked.
                Activity activity = getActivity();

                // OS version >= Ice-Cream Sandwich
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                    // NEW_TASK with CLEAR_TASK launches the uninstaller in its own cleared task;
                    // finish then closes this screen behind it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                // Close the activity
                activity.finish();
            }
        });
        // Create the AlertDialog object and return it
        return alertBuilder.create();
    }
}
