package com.brivalor.tritonapp.tracking;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Nielsen opt out activity
 */
@SuppressLint("SetJavaScriptEnabled")
public class NielsenOptOutActivity extends Activity {
	/**
	 * Same key is used for the incoming url and the url returned in the result.
	 */
	public static final String EXTRA_URL = "Url";
	private ProgressDialog mDialog;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data = getIntent().getExtras();
		// Throws NullPointerException if the activity is started without extras.
		String url = data.getString(EXTRA_URL);

		// Build the WebView
		WebView webView = new WebView(NielsenOptOutActivity.this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Scale 1 with overview mode starts zoomed out so the whole page fits the width.
		webView.setInitialScale(1);

		// set zoom option
		webView.getSettings().setBuiltInZoomControls(true); // allow pinch to zooom
		webView.getSettings().setSupportZoom(true);

		// Hide the zoom controls
		webView.getSettings().setDisplayZoomControls(false);

		// Keeps WebView within the screen
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		// Reflows text into one column so it stays readable when zoomed.
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		webView.setWebViewClient(new MonitorWebView());
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(url);

		setContentView(webView);
	}

	/**
	 * Close the web view returns to Main Activity
	 *
	 * @param url String url
     */
	private void bailOut(String url) {

		// The url that ended the flow is passed back so the caller can hand it to Nielsen.
		Intent data = new Intent();
		data.putExtra(EXTRA_URL, url);

		// Activity finished. return url
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		// A loading dialog still showing would leak its window.
		cancelDialog();
		super.onDestroy();
	}

	/**
	 * Cancel the Progress Dialog 
     */
	public void cancelDialog() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog = null;
		}
	}

	/**
	 * inner class MonitorWebView
     */
	private class MonitorWebView extends WebViewClient {

		@Override
		public void onPageFinished(WebView webview, String url) {
			// Closes the loading dialog once any page finishes.
			cancelDialog();
		}

		/**
		 * Give instructions to the WebView as to whether a link should be opened.
		 *    false - Signal the default handler to handling the URL
		 *    true - The caller of the method should handler the URL
		 *
		 * @param webview the WebView that called the callback
		 * @param url the URL to be opened
		 * @return false to let the WebView load the URL, true to cancel the loading
         */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			// Other links load in the WebView, with a loading dialog until the page finishes.
			boolean retval = false;

			// Only urls starting with "nielsen" end the activity, carrying the opt-out answer.
			if (url != null && url.indexOf("nielsen") == 0) {
				bailOut(url);
				retval = false;
			}
			else {
				// Show the Progress Dialog
				cancelDialog();
				mDialog = ProgressDialog.show(NielsenOptOutActivity.this, "OptOut", "Loading...");
			}
			return retval;
		}
	}
}
