/*
 * Shows a two-button dialog asking whether to allow Google Analytics and hands the answer to
 * GoogleAnalyticsTracker, which applies it at once and stores it. The tracker opens this dialog on
 * launch when no answer is stored, or one time in ten after an opt-out.
 */
package com.brivalor.tritonapp.tracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.brivalor.tritonapp.R;

/**
 * This DialogFragment is used to get user's prefs opt in or out of GoogleAnalytics
 */
public class GoogleAnalyticsOptOutDialog extends DialogFragment {

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle("Google Analytics");
		alertBuilder.setMessage(R.string.tritonApp_main_google_analytics_optout_message);

		alertBuilder.setPositiveButton(R.string.tritonApp_common_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Accepting stores optOut=false, so hits are sent from now on.
				saveGoogleAnalyticsPreference(false);
				dismiss();
			}
		});

		alertBuilder.setNegativeButton(R.string.tritonApp_common_decline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Declining stores true, which stops hits and keeps the occasional re-ask.
				saveGoogleAnalyticsPreference(true);
				dismiss();
			}
		});

		return alertBuilder.create();
	}

	/**
	 * Save user opt in/out preference
	 * @param optOut true to stop sending hits
	 */
	private void saveGoogleAnalyticsPreference(boolean optOut) {
		GoogleAnalyticsTracker.saveGoogleAnalyticsPreference(getActivity(), optOut);
	}
}
