package com.brivalor.tritonapp.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.util.Log;

import java.util.Locale;

/**
 * Shows the privacy policy in a WebView inside an alert dialog. When
 * ARG_BOOL_DISPLAY_ACCEPT_DECLINE is true in the arguments, Accept stores the accepted policy
 * version and Decline finishes the activity.
 */
public class PrivacyPolicyDialog extends DialogFragment {

    public static final String ARG_BOOL_DISPLAY_ACCEPT_DECLINE = "DisplayAcceptDecline";

    private static final String PREFS_PRIVACY_POLICY_VERSION = "PrivacyPolicyVersion";
    private static final String TAG = Log.makeTag("PrivacyPolicyDialog");

    public PrivacyPolicyDialog() {
    }


    /**
     * Indicates if the user has accepted the privacy policy with the current app config version.
     */
    public static boolean isPrivacyPolicyAccepted(MainActivity context) {

        boolean isAccepted = false;

        // Get version accepted by the user
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // A null value means the user has never accepted any version, so the policy counts as not
        // accepted.
        String acceptedVersion = prefs.getString(PREFS_PRIVACY_POLICY_VERSION, null);
        if (acceptedVersion != null) {
            // Get version in app config
            String appConfigVersion = context.getAppConfig().getString("PrivacyPolicyVersion");
            // Acceptance is tied to the exact version string in the app config, so changing that
            // value makes every user accept again.
            if (acceptedVersion.equals(appConfigVersion)) {
                isAccepted = true;
            }
        }

        return isAccepted;
    }


    private String getLocalizedPrivacyPolicyUrl() {

        String privacyPolicyUrl = null;

        // Assumes the host activity is a MainActivity; any other host throws ClassCastException
        // here.
        MainActivity activity = (MainActivity) getActivity();
        Bundle appConfig = activity.getAppConfig();
        if (appConfig != null) {

            // Get the Privacy Policy URL from the config
            String configUrl = appConfig.getString("PrivacyPolicyUrl");
            // With no configured URL this returns null, and the WebView is then given a null URL
            // to load.
            if (!TextUtils.isEmpty(configUrl)) {

                // Get the app locale
                Locale currentLocale = ApplicationUtil.getAppLocale(activity);
                // Only the language code is used, so "en_CA" gives "en"; a URL with no %s is
                // returned unchanged.
                String currentLanguage = currentLocale.getLanguage();

                // The format may look like this: http://mysite.example/PrivacyPolicy/%s
                // where %s is replaced with the app language.
                privacyPolicyUrl = String.format(configUrl, currentLanguage);
            }
        }

        return privacyPolicyUrl;
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MainActivity context = (MainActivity) getActivity();
        final String url = getLocalizedPrivacyPolicyUrl();

        // Instantiate a WebView that displays the Privacy Policy
        final WebView webView = new WebView(context);
        webView.loadUrl(url);
        // Every navigation inside the page is sent to an external viewer by ACTION_VIEW, so the
        // dialog only ever shows the first page.
        webView.setWebViewClient(new WebViewClient() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String linkUrl) {

                Uri uri = Uri.parse(linkUrl);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // A page that navigates after the dialog is gone opens nothing; nor does a link
                // that no installed app opens.
                Activity activity = getActivity();
                if (activity != null) {
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No app opens " + linkUrl);
                    }
                }
                return true;
            }
        });

        // Build the dialog
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.tritonApp_privacyPolicy_label);
        alertBuilder.setView(webView);

        // Add the Accept/Decline buttons
        Bundle args = getArguments();
        // Without arguments the dialog is read-only, with no Accept or Decline button.
        if (args != null && args.getBoolean(ARG_BOOL_DISPLAY_ACCEPT_DECLINE)) {

            alertBuilder.setPositiveButton(R.string.tritonApp_common_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The fragment may already be detached when the click arrives, so
                    // getActivity() can be null here.
                    MainActivity context = (MainActivity) getActivity();
                    if (context != null) {

                        // Get current version
                        String currentVersion = null;
                        Bundle appConfig = context.getAppConfig();
                        if (appConfig != null) {
                            currentVersion = appConfig.getString("PrivacyPolicyVersion");
                        }
                        // Storing "unknown" keeps the key non-null. isPrivacyPolicyAccepted then
                        // matches only if the config version also reads "unknown".
                        if (TextUtils.isEmpty(currentVersion)) {
                            currentVersion = "unknown";
                        }

                        // Stores the version accepted by the user
                        SharedPreferences.Editor prefEditor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                        prefEditor.putString(PREFS_PRIVACY_POLICY_VERSION, currentVersion);
                        // apply() writes asynchronously. The in-memory prefs are updated at once,
                        // so an immediate isPrivacyPolicyAccepted check already sees the new
                        // version.
                        prefEditor.apply();
                        context.onPrivacyPolicyAccepted();
                    }
                }
            });

            alertBuilder.setNegativeButton(R.string.tritonApp_common_decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Declining closes the hosting activity instead of just dismissing the
                        // dialog.
                        activity.finish();
                    }
                }
            });
        }

        return alertBuilder.create();
    }

}
