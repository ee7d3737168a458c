/*
 * Decides whether the installed build meets a minimum version code, and offers a dialog whose
 * single button opens the app's Google Play page and then closes the host activity. isAppUpToDate
 * is static, so it can be checked before the dialog is shown. The dialog itself performs no
 * version check.
 */
package com.brivalor.tritonapp.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Assert;

public class UpdateAppDialog extends DialogFragment {

    public static boolean isAppUpToDate(MainActivity activity) {

        // Starts as up to date, so a build from any other store always passes.
        boolean rc = true;
        int appStore = ApplicationUtil.getAppStore(activity);

        // The minimum version check only applies to the Google Play build
        if (appStore == ApplicationUtil.APP_STORE_GOOGLE_PLAY) {
            int storeVersionCode = activity.getAppConfig().getInt("MinVersionCode");
            int localVersionCode = ApplicationUtil.getVersionCode(activity);

            // Example: a local version code of 41 against a configured minimum of 42 returns
            // false, while equal codes pass.
            if (localVersionCode < storeVersionCode) {
                rc = false;
            }
        }

        return rc;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host must be a MainActivity, or this cast throws.
        MainActivity activity = (MainActivity) getActivity();

        // Create an AlertDialog.Builder
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setMessage(R.string.tritonApp_splash_update_app);

        // Update button
        alertBuilder.setPositiveButton(R.string.tritonApp_splash_update, new DialogInterface.OnClickListener() {

            // FLAG_ACTIVITY_CLEAR_TASK needs API 11, hence the annotation.
            @TargetApi(VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Activity activity = getActivity();
                String url = ApplicationUtil.getGooglePlayAppUrl(activity);
                Assert.assertNotNull(url);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // The viewer starts in a fresh task instead of on top of this app's back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);

                // Finishing the host after the launch leaves no outdated screen to return to.
                activity.finish();
            }
        });

        return alertBuilder.create();
    }
}
