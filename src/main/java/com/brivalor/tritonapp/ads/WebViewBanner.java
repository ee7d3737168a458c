package com.brivalor.tritonapp.ads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brivalor.tritonapp.content.ResourcesUtil;
import com.brivalor.util.Log;

/**
 * Custom implementation of web-view based ads.
 * <p/>
 * Some features requires API 11 or above. They will just be ignored on API 10 and below.
 */
public class WebViewBanner extends android.widget.FrameLayout {
    /**
     * Error code constants for web-view failures; webViewToAdError() maps WebViewClient errors to
     * them.
     */
    public static final int ERROR_HTML_DOWNLOAD_TIMEOUT = 8013;

    public static final int ERROR_HTML_HOST_LOOKUP_ERROR = 8001;

    public static final int ERROR_HTML_LOADING_ERROR = 7778;

    private static final String TAG = Log.makeTag("WebViewBanner");
    /**
     * A touch or key press counts as a click on the navigation that follows it within this time.
     */
    private static final long CLICK_TIMEOUT = 1000;

    private int mAdHeight;
    private WebView mAdView;
    private int mAdWidth;
    private boolean mDestroyed;
    /**
     * Device pixels per density-independent pixel, read once in the constructor and used to size
     * the banner.
     */
    private final float DENSITY_PIXELS_TO_PIXEL_SCALE;
    private FrameLayout.LayoutParams mLayoutParams;
    private WebClient mWebViewClient;


    public WebViewBanner(Context context) {
        this(context, null);
    }


    public WebViewBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public WebViewBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DENSITY_PIXELS_TO_PIXEL_SCALE = ResourcesUtil.getDensityPixelScale(context);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void pause() {
        // WebView.onPause() and onResume() exist only from API 11, so older devices skip them.
        if (mAdView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mAdView.onPause();
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void resume() {
        if (mAdView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mAdView.onResume();
        }
    }


    /**
     * Permanent teardown. clearAd() and loadAd() throw after this call.
     */
    public void release() {
        mDestroyed = true;
        destroyAdView();
    }


    /**
     * Clear the current ad from the view.
     */
    public void clearAd() {
        if (mDestroyed) {
            throw new IllegalStateException("Cannot be called after destroy().");
        }

        if (mWebViewClient != null) {
            mWebViewClient.clearBanner();
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void loadAd(String bannerUrl) {
        if (mDestroyed) {
            throw new IllegalStateException("Cannot be called after destroy().");
        }

        if (!TextUtils.isEmpty(bannerUrl) && bannerUrl.startsWith("http")) {

            // setAdSize() must have been called with positive values first, because mLayoutParams
            // is built there.
            if (mAdWidth <= 0 || mAdHeight <= 0) {
                // No size set with setAdSize()
                onAdError();
                clearAd();
            } else {
                Log.d(TAG, "Loading banner: " + bannerUrl);

                // The web view and its client are created together, so checking both for null
                // means they are created once.
                if (mAdView == null && mWebViewClient == null) {
                    createAdView();
                }

                mWebViewClient.loadBanner(bannerUrl);

                // Adjust banner position & size
                mAdView.setLayoutParams(mLayoutParams);
            }
        } else {
            clearAd();
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createAdView() {
        // The view must exist before the client is constructed, because the WebClient constructor
        // attaches its touch listener to mAdView.
        mAdView = new WebView(getContext());

        // Configure
        mAdView.setFocusable(false);
        mAdView.setHorizontalScrollBarEnabled(false);
        mAdView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mAdView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mAdView.setVerticalScrollBarEnabled(false);
        // Starts hidden. It is shown only when a page other than about:blank finishes loading.
        mAdView.setVisibility(View.GONE);
        mAdView.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Picks the client according to whether shouldInterceptRequest() is available.
            mWebViewClient = new WebClientV11();
        } else {
            mWebViewClient = new WebClient();
        }

        mAdView.setWebViewClient(mWebViewClient);


        // Web settings
        WebSettings webSettings = mAdView.getSettings();

        // Some banners need JavaScript to be displayed properly
        webSettings.setJavaScriptEnabled(true);

        // Some banners need the store data to be properly displayed
        webSettings.setDomStorageEnabled(true);

        webSettings.setSupportZoom(false);

        // No need for built in zoom buttons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        addView(mAdView);
    }


    private void destroyAdView() {
        if (mAdView != null) {
            removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }


    /**
     * Called when the ad cannot be loaded.
     */
    private void onAdError() {
    }


    public static String getAdBannerUrl(Bundle station) {
        String bannerUrl = null;
        if (station != null) {
            bannerUrl = station.getString("AdBannerUrl");
        }
        return bannerUrl;
    }


    /**
     * Set the size of the ads
     *
     * @param width  Width of the banner, expressed in pixels independent of the screen density.
     * @param height Height of the banner, expressed in pixels independent of the screen density.
     */
    public void setAdSize(int width, int height) {
        // Layout params are rebuilt only on a change. The new size applies at the next loadAd().
        if (mAdWidth != width || mAdHeight != height) {
            mAdWidth = width;
            mAdHeight = height;
            mLayoutParams = createLayoutParams(width, height);
        }
    }


    /**
     * Size and position ad banners.
     *
     * @param width  Width of the banner, expressed in pixels independent of the screen density.
     * @param height Height of the banner, expressed in pixels independent of the screen density.
     */
    private LayoutParams createLayoutParams(int width, int height) {
        // Use real size for the in app banner.
        width = ResourcesUtil.densityPixelsToPixels(DENSITY_PIXELS_TO_PIXEL_SCALE, width);
        height = ResourcesUtil.densityPixelsToPixels(DENSITY_PIXELS_TO_PIXEL_SCALE, height);

        return new LayoutParams(width, height, Gravity.CENTER);
    }


    private void showWebView() {
        if (mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
        }
    }


    private void hideWebView() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }


    /**
     * Web client for API 10 and below.
     * <p/>
     * The client used on these API lacks the shouldInterceptRequest() and when using the default
     * WebClient, there is no way to tell clicked events for shouldOverrideUrlLoading().
     * <p/>
     * So we intercept touch and key down events.
     */
    private class WebClient extends WebViewClient implements OnTouchListener {
        /**
         * Set by a touch down or a DPAD center key. Reset on every new load and after each click
         * is handled, so only navigation following user input opens the browser.
         */
        protected boolean mWebViewClicked;
        /**
         * Uptime of the last touch or key press; a flag older than CLICK_TIMEOUT is no click.
         */
        protected long mClickTime;


        WebClient() {
            if (mAdView != null) {
                mAdView.setOnTouchListener(this);
            }
        }


        void clearBanner() {
            // Loading about:blank hides the web view through onPageFinished() instead of removing
            // it.
            loadBanner("about:blank");
        }


        void loadBanner(String url) {
            if (mAdView == null) {
                onAdError();
            } else {
                Log.d(TAG, "Loading banner: " + url);

                mWebViewClicked = false;
                mAdView.loadUrl(url);
            }
        }


        @SuppressLint("ClickableViewAccessibility")
        public synchronized boolean onTouch(View webView, MotionEvent event) {
            boolean touchHandled = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mWebViewClicked = true;
                    mClickTime = SystemClock.uptimeMillis();
                    break;

                case MotionEvent.ACTION_UP:
                    mClickTime = SystemClock.uptimeMillis();
                    break;

                default:
                    touchHandled = true;
                    break;
            }
            return touchHandled;
        }


        // The activated link event is generated from a key down (select key) before going to shouldOverrideUrlLoading
        public synchronized boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            boolean skipEvent = true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                mWebViewClicked = true;
                mClickTime = SystemClock.uptimeMillis();
                skipEvent = false;
            }
            return skipEvent;
        }


        /**
         * User-initiated navigation opens externally and is cancelled in the WebView. Other
         * navigation, such as redirects in the ad itself, stays in the banner.
         */
        public synchronized boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean touchHandled = false;
            if (isClicked()) {
                onBannerClicked(url);
                touchHandled = true;
            }
            return touchHandled;
        }


        public synchronized void onReceivedError(WebView webView, int errorCode, String description,
                                                 String failingUrl) {
            Log.w(TAG, "Banner error: " + failingUrl + " Description:" + description);

            // The view is hidden first so the failed page is not shown before about:blank finishes
            // loading.
            hideWebView();
            onAdError();
            clearBanner();
        }


        private int webViewToAdError(int webViewError) {
            int error;
            switch (webViewError) {
                case ERROR_HOST_LOOKUP:
                    error = ERROR_HTML_HOST_LOOKUP_ERROR;
                    break;

                case ERROR_TIMEOUT:
                    error = ERROR_HTML_DOWNLOAD_TIMEOUT;
                    break;

                default:
                    error = ERROR_HTML_LOADING_ERROR;
                    break;
            }

            return error;
        }


        public synchronized void onPageFinished(WebView webView, String url) {
            // about:blank is the cleared state, so it, or a null url, keeps the view hidden.
            if (url != null && !url.equals("about:blank")) {
                showWebView();
            } else {
                hideWebView();
            }
        }


        /**
         * Whether the user touched the banner or pressed a key on it just before; a touch that
         * opened nothing does not make a later redirect or request of the ad a click.
         */
        protected synchronized boolean isClicked() {
            return mWebViewClicked && SystemClock.uptimeMillis() - mClickTime <= CLICK_TIMEOUT;
        }


        protected synchronized void onBannerClicked(String externalUrl) {
            // The flag is reset first, so a single click opens at most one external URL.
            mWebViewClicked = false;
            launchBrowser(externalUrl);
        }


        private void launchBrowser(String externalUrl) {
            if (externalUrl != null) {
                Log.d(TAG, "Launching external ad: " + externalUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                // Started from the view's context. A non-activity context may require
                // FLAG_ACTIVITY_NEW_TASK.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No app opens the ad: " + externalUrl);
                }
            }
        }
    }


    /**
     * Web client for API 11 and above.
     * <p/>
     * Also uses shouldInterceptRequest() to catch requests following a user click.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class WebClientV11 extends WebClient {

        WebClientV11() {
            super();
        }


        // Opens the requested URL externally when it follows a user click on the banner.
        public synchronized WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            // On API 11+, any request made after a click, including subresources, is treated as
            // the click target. onBannerClicked() then resets the flag, so only the first request
            // is opened.
            if (isClicked()) {
                onBannerClicked(url);
            }

            // Return null to always let the web view handle the request
            return null;
        }
    }
}
