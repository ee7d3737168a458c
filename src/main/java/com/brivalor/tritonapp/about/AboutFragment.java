package com.brivalor.tritonapp.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nielsen.app.sdk.AppSdk;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.tracking.NielsenOptOutActivity;
import com.brivalor.tritonapp.tracking.NielsenTracker;
import com.brivalor.tritonapp.tracking.TrackingService;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base class for About fragments.
 */
public abstract class AboutFragment extends Fragment {
    private static final String TAG = "AboutFragment";
    /**
     * Time window in uptime milliseconds, measured from the first tap; the gesture needs this many
     * taps within it.
     */
    private static final long MAXIMUM_CLICKS_TIME_INTERVAL = 5000;
    private static final int APPVERSION_VIEW_CLICK_COUNT = 6;
    /**
     * Used to recognise the opt-out activity's result in onActivityResult.
     */
    private static final int NIELSEN_OPT_OUT_REQUEST_CODE = 465;

    /**
     * Uptime of the first tap in the current series; it only has meaning while
     * mAppVersionClickCount is above zero.
     */
    private long mAppVersionFirstClickTime;
    private int mAppVersionClickCount;
    private ArrayList<Bundle> mLicences;
    private View mNielsenButton;
    private TrackingService mTrackingService;
    /**
     * True from a successful bindService until unbindService or a service disconnect;
     * releaseNielsen uses it to decide whether to unbind.
     */
    private boolean mTrackingServiceBound;


    /**
     * Called only when the layout has the licences button. A null or empty result hides that
     * button.
     */
    protected abstract ArrayList<Bundle> createLicenses();


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Resources res = getResources();

        // Share the app button
        View shareAppButton = view.findViewById(R.id.tritonApp_about_button_shareApp);
        if (shareAppButton != null) {
            shareAppButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onShareAppClick();
                }
            });
        }

        // Rate the app button
        View rateAppButton = view.findViewById(R.id.tritonApp_about_button_rateApp);
        if (rateAppButton != null) {
            rateAppButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onRateAppClick();
                }
            });
        }

        // AppVersion
        TextView appVersionTextView = (TextView) view.findViewById(R.id.tritonApp_about_textView_appVersion);
        if (appVersionTextView != null) {
            // The first tap overwrites this value, because the count starts at zero.
            mAppVersionFirstClickTime = Long.MIN_VALUE;

            String appVersion = res.getString(R.string.tritonApp_about_appVersion) + " "
                    + ApplicationUtil.getVersionName(view.getContext());

            appVersionTextView.setText(appVersion);
            appVersionTextView.setClickable(true);
            appVersionTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onAppVersionClick();
                }
            });
        }

        // Privacy Policy button
        View privacyPolicyButton = view.findViewById(R.id.tritonApp_about_button_privacyPolicy);
        if (privacyPolicyButton != null) {
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onPrivacyPolicyClick();
                }
            });
        }

        // Open source Licenses button
        View openSourceLicensesButton = view.findViewById(R.id.tritonApp_about_button_openSourceLicenses);
        if (openSourceLicensesButton != null) {
            // Kept in a field because onOpenSourceLicensesClick passes the same list to the
            // dialog.
            mLicences = createLicenses();
            if ((mLicences == null) || mLicences.isEmpty()) {
                // Hide the button if no licence to show
                openSourceLicensesButton.setVisibility(View.GONE);
            } else {
                openSourceLicensesButton.setVisibility(View.VISIBLE);
                openSourceLicensesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onOpenSourceLicensesClick();
                    }
                });
            }
        }


        // Nielsen button
        initNielsenButton(view);


        /* COPYRIGHT */


        // Let's compute the current year for the copyright text
        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

        // Setup the copyright text
        TextView tritonCopyrightTextView = (TextView) view.findViewById(R.id.tritonApp_about_textView_copyright);
        if (tritonCopyrightTextView != null) {
            // The year is read at view creation, so it is current each time the view is built.
            String copyrightText = "© " + currentYear + " " + res.getString(R.string.tritonApp_about_copyrightBrivaLor);
            tritonCopyrightTextView.setText(copyrightText);

            tritonCopyrightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTritonCopyrightClick();
                }
            });
        }


        /* NPE COPYRIGHT */


        // Check if the station has a Now Play Extended
        MainActivity activity = (MainActivity) getActivity();
        // Assumes the host is MainActivity; the station may be null, and then the NPE group keeps
        // its layout visibility.
        Bundle station = activity.getStation();

        // Show or hide the npe copyright
        View npeViewGroup = view.findViewById(R.id.tritonApp_about_viewGroup_npeCopyright);
        if (npeViewGroup != null && station != null) {
            // A station without a "HasNpe" entry counts as having none, and the group is hidden.
            boolean hasNpe = station.getBoolean("HasNpe", false);
            npeViewGroup.setVisibility(hasNpe ? View.VISIBLE : View.GONE);

            if (hasNpe) {
                String text = res.getString(R.string.tritonApp_about_lastfm_copyright);
                int imageResId = R.drawable.tritonapp_about_lastfm;

                // NPE copyright
                TextView npeTextView = (TextView) view.findViewById(R.id.tritonApp_about_textView_npeCopyright);
                if (npeTextView != null) {
                    text = text.replace("[CURRENT YEAR]", currentYear);
                    npeTextView.setText(text);
                }

                // NPE logo
                ImageView npeImageView = (ImageView) view.findViewById(R.id.tritonApp_about_imageView_npeCopyright);
                if (npeImageView != null) {
                    npeImageView.setImageResource(imageResId);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Must run after onViewCreated has found the Nielsen button, since binding is skipped when
        // mNielsenButton is null.
        initNielsen();
    }

    @Override
    public void onDestroyView() {
        // Unbinds before the view goes away and clears the button reference, so a late connection
        // callback does not touch a dead view.
        releaseNielsen();

        super.onDestroyView();
    }

    /**
     * Called when the user clicks on the open source licenses button.
     */
    protected void onOpenSourceLicensesClick() {
        // The dialog widget is described by a Bundle: "Class" names the fragment to create,
        // "Label" is a string resource id, and "items" carries the licences.
        Bundle licenseListWidgetBundle = new Bundle();

        licenseListWidgetBundle.putString("Class", LicenseRecyclerFragment.class.getName());
        licenseListWidgetBundle.putInt("Label", R.string.tritonApp_about_openSourceLicenses);
        // "items" is the same key as RecyclerFragment.ARG_ITEMS, so a RecyclerFragment subclass
        // built from this Bundle starts with the licences and does not fetch.
        licenseListWidgetBundle.putParcelableArrayList("items", mLicences);

        FragmentUtil.showWidgetInDialog(this, licenseListWidgetBundle);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sendScreenView("Open Source Licences");
        }
    }

    /**
     * Called when the user clicks on the copyright link.
     */
    protected void onTritonCopyrightClick() {
        launchUrl("http://www.vendor.example");

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sendOnButtonClicked("Button Clicked", "Copyright", "Launch");
        }
    }

    /**
     * Called when the user clicks on the privacy policy button.
     */
    protected void onPrivacyPolicyClick() {
        // DialogFragment.show throws IllegalStateException once the fragment manager has saved its
        // state, for example after the activity has stopped; the tap is then only logged.
        try {
            PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog();
            privacyPolicyDialog.show(getFragmentManager(), "PrivacyPolicy");
        } catch (IllegalStateException ex) {
            Log.w(TAG, ex);
        }

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sendScreenView("Privacy Policy");
        }
    }

    /**
     * Called when the user clicks on the Rate App button.
     */
    protected void onRateAppClick() {
        // The store URL comes from ApplicationUtil; a null URL makes launchUrl do nothing.
        String appStoreUrl = ApplicationUtil.getGooglePlayAppUrl(getActivity());
        launchUrl(appStoreUrl);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sendOnButtonClicked("Button Clicked", "Application", "Rate");
        }
    }

    /**
     * Called when the user clicks on the Share App button.
     */
    protected void onShareAppClick() {

    }

    /**
     * Launch an url in a browser.
     */
    protected void launchUrl(String url) {
        // Requires an attached activity, because the intent is started through getActivity().
        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // A device may have no app for the url, e.g. no store app for a market:// link.
            try {
                getActivity().startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No app opens " + url);
            }
        }
    }

    /**
     * Called when the user clicks on the app version text view.
     */
    private void onAppVersionClick() {
        // Count the app version click count
        if (mAppVersionClickCount == 0) {
            // A new series starts only when the count is zero, so the first tap sets the start of
            // the window.
            mAppVersionFirstClickTime = SystemClock.uptimeMillis();
        }
        mAppVersionClickCount++;

        // Show the "Take Screenshots" dialog if it's a secret gesture.
        if (mAppVersionClickCount == APPVERSION_VIEW_CLICK_COUNT) {
            // Example: first tap at 1000 ms and sixth at 4000 ms gives 3000 ms, which is within
            // 5000, so the dialog opens. A sixth tap at 7000 ms gives 6000 ms, and the method
            // returns without opening it.
            long timeInterval = SystemClock.uptimeMillis() - mAppVersionFirstClickTime;

            if (timeInterval > MAXIMUM_CLICKS_TIME_INTERVAL) {
                return;
            }

            // Reset before showing, so the next six taps start a new series.
            mAppVersionClickCount = 0;
            showTakeScreenshotsDialog();
        }

        // Reset the click count if the secret gesture failed
        long clickUptimeMillis = SystemClock.uptimeMillis();
        // Any tap more than 5000 ms after the series began clears the count, so the next tap
        // starts a new window.
        if (clickUptimeMillis - mAppVersionFirstClickTime > MAXIMUM_CLICKS_TIME_INTERVAL) {
            mAppVersionClickCount = 0;
        }
    }

    /**
     * Called when the user performed the secret gesture to launch the automatic screenshots feature.
     */
    private void showTakeScreenshotsDialog() {
        final Activity activity = getActivity();
        // The launcher activity's class name makes the intent explicit, so the screenshots action
        // reaches the app's own entry activity.
        final String mainActivityClass = ApplicationUtil.getLauncherActivityInfo(activity).name;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setCancelable(true);
        // The title is the application label resource, so the dialog shows the app name.
        alertBuilder.setTitle(activity.getApplicationInfo().labelRes);
        alertBuilder.setMessage(R.string.tritonApp_about_screenshots_message);
        alertBuilder.setPositiveButton(R.string.tritonApp_common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(MainActivity.ACTION_TAKE_SCREENSHOTS);
                i.setClassName(activity, mainActivityClass);
                // NEW_TASK is set because the intent is started from a listener that may fire
                // after the current task state has changed, and it makes the launch independent of
                // it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            }
        });
        alertBuilder.setNegativeButton(R.string.tritonApp_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Show the dlg
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }


    // **  NIELSEN  **

    private final ServiceConnection mTrackingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Ignores a connection that arrives after the view is gone; mNielsenButton is null
            // then.
            if (mNielsenButton != null) {
                TrackingService.TrackingServiceBinder binder = (TrackingService.TrackingServiceBinder) service;
                mTrackingService = binder.getService();
                mTrackingServiceBound = true;
                // The button shows only when the tracker has a Nielsen SDK, so a tracker without
                // an SDK leaves it hidden.
                mNielsenButton.setVisibility(getNielsenSdk() == null ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the service ends unexpectedly; later taps then find no SDK and do
            // nothing.
            mTrackingServiceBound = false;
            mTrackingService = null;
        }
    };

    private void initNielsenButton(View rootView) {
        mNielsenButton = rootView.findViewById(R.id.tritonApp_about_button_nielsen);

        // The click handler is set even before the service connects; until then the tap finds no
        // SDK and has no effect.
        if (mNielsenButton != null) {
            mNielsenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onAboutNielsenClick();
                }
            });
        }
    }

    private void initNielsen() {
        Context context = getActivity();

        // Binding depends on the button, so layouts without it never bind the service.
        if (mNielsenButton != null && context != null) {
            // Start and bind the service based on the activity context; bound from here on, so
            // releaseNielsen() unbinds it even when the connection has not arrived yet.
            Intent intent = new Intent(context, TrackingService.class);
            mTrackingServiceBound = context.bindService(intent, mTrackingServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void releaseNielsen() {
        Context context = getActivity();

        // Unbind the tracking service
        if (mTrackingServiceBound && context != null) {
            // The same connection object passed to bindService must be used to unbind.
            context.unbindService(mTrackingServiceConnection);
            mTrackingServiceBound = false;
            mTrackingService = null;
        }

        // Nulling the button makes a connection callback that comes after this a no-op.
        mNielsenButton = null;
    }

    /**
     * Null until the service connects, and again after it disconnects or is unbound.
     */
    private NielsenTracker getNielsenTracker() {
        return (mTrackingService == null) ? null : mTrackingService.getNielsenTracker();
    }

    private AppSdk getNielsenSdk() {
        NielsenTracker tracker = getNielsenTracker();
        return (tracker == null) ? null : tracker.getNielsenSdk();
    }

    private void onAboutNielsenClick() {
        AppSdk nielsenSdk = getNielsenSdk();
        if (nielsenSdk != null) {
            Bundle args = new Bundle();
            // The SDK supplies the opt-out page URL, which the activity gets as an extra.
            args.putString(NielsenOptOutActivity.EXTRA_URL, nielsenSdk.userOptOutURLString());

            Log.i(NielsenTracker.TAG, "Launching opt-out activity");
            Intent i = new Intent(getActivity(), NielsenOptOutActivity.class);
            i.putExtras(args);
            // A result for this request returns through onActivityResult.
            startActivityForResult(i, NIELSEN_OPT_OUT_REQUEST_CODE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppSdk nielsenSdk = getNielsenSdk();

        // Only results for the opt-out request with data are handled, and only while the SDK is
        // still reachable through the bound service.
        if (requestCode == NIELSEN_OPT_OUT_REQUEST_CODE && data != null && nielsenSdk != null) {
            Log.i(NielsenTracker.TAG, "Opt-out activity closed");

            NielsenTracker nielsenTracker = getNielsenTracker();
            if (nielsenTracker != null) {
                // The activity returns its response under the same EXTRA_URL key that carried the
                // page URL in.
                String result = data.getStringExtra(NielsenOptOutActivity.EXTRA_URL);
                nielsenTracker.applyOptOutResponse(result);
            }
        }
    }
}
