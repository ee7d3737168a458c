package com.brivalor.tritonapp.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.brivalor.tritonapp.R;

public class AppReplacedDialog extends DialogFragment {
    public static final String ARG_STR_NEW_PACKAGE = "NewPackage";

    private String mNewPackage;
    private String mUpdateAppUrl;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read fragment arguments
        if (getArguments() != null) {
            // A missing key or missing arguments leave mNewPackage null.
            mNewPackage = getArguments().getString(ARG_STR_NEW_PACKAGE);
        }
        mUpdateAppUrl = ApplicationUtil.getGooglePlayAppUrl(mNewPackage);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setMessage(R.string.tritonApp_splash_app_moved);

        // Add the Update button if a link is available
        if (!TextUtils.isEmpty(mNewPackage) && !TextUtils.isEmpty(mUpdateAppUrl)) {
            alertBuilder.setPositiveButton(R.string.tritonApp_splash_update, new DialogInterface.OnClickListener() {
                // FLAG_ACTIVITY_CLEAR_TASK is an API 11 constant, hence the Honeycomb target on
                // this handler.
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mUpdateAppUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        }
        // The label matches what the click does: Uninstall where ACTION_UNINSTALL_PACKAGE exists
        // (API 14 and up), Exit otherwise.
        alertBuilder.setNegativeButton(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? R.string.tritonApp_splash_uninstall : R.string.tritonApp_splash_exit, new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onClick(DialogInterface dialog, int id) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // The package: URI names this app, not the new package, so the uninstaller
                    // removes the old app.
                    Uri packageUri = Uri.parse("package:" + getActivity().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                // Close the activity
                getActivity().finish();
            }
        });

        // Create the AlertDialog object and return it
        return alertBuilder.create();
    }
}
