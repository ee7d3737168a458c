/*
 * A test screen that loads one ad from a URL and shows it in sixteen banner views at once, each
 * with its own fixed size. onCreateView inflates the layout with an AppCompat theme, sizes the
 * banners and collects them into a list, creates the AdLoader with this fragment as its listener,
 * and calls reset to fill in the default URL. A refresh, started by the button or by any editor
 * action, clears every banner and starts a load, and onAdLoaded hands the same ad Bundle to each
 * banner. Lifecycle calls are forwarded to the banners on resume and pause, and the banners are
 * released and the list emptied when the view is destroyed.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivalor.ads.AdLoader;
import com.brivalor.ads.BannerView;
import com.brivalor.tritonapp.R;

import java.util.ArrayList;

public class TapBannersTestFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener,
    AdLoader.AdLoaderListener {

    /**
     * The default request URL is restored by reset and loaded unchanged by refresh.
     */
    private static final String DEFAULT_URL = "http://cmod.live.streamtheworld.com/ondemand/creative?cat=cm-preroll&cid=Y206YWQ9MjE5NzE1MSZjcz0xNTQwMzgxJnR1PTA&fmt=vast-instream&stid=67153&lsid=gaid:0516ed77-eaa4-4e73-b217-f896d06fc1fb&cb=750252993";
    private AdLoader mAdLoader;
    /**
     * The list outlives the view: each onCreateView adds sixteen entries, and onDestroyView must
     * empty it so a recreated view does not keep stale banners.
     */
    private final ArrayList<BannerView> mBannerViews = new ArrayList<>();
    private TextView mStatusTextView;
    private EditText mUrlEditText;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate with an AppCompat theme
        Context localContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        // Cloning the inflater with the themed context makes every inflated widget use the
        // AppCompat theme, whatever theme the activity has.
        layoutInflater = layoutInflater.cloneInContext(localContext);

        final View rootView = layoutInflater.inflate(R.layout.tritonapp_tapbannerstest, container, false);

        mUrlEditText = (EditText) rootView.findViewById(R.id.tritonApp_test_editText_url);
        mUrlEditText.setOnEditorActionListener(this);

        mStatusTextView = (TextView) rootView.findViewById(R.id.tritonApp_test_textView_status);

        BannerView banner970x250 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner970x250);
        // Each banner gets its size in code. The order of the adds below fixes the order in which
        // showAd, clearBanner and the lifecycle calls reach the banners.
        banner970x250.setBannerSize(970, 250);
        mBannerViews.add(banner970x250);

        BannerView banner120x60 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner120x60);
        banner120x60.setBannerSize(120, 60);
        mBannerViews.add(banner120x60);

        BannerView banner300x600 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner300x600);
        banner300x600.setBannerSize(300, 600);
        mBannerViews.add(banner300x600);

        BannerView banner728x90 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner728x90);
        banner728x90.setBannerSize(728, 90);
        mBannerViews.add(banner728x90);

        BannerView banner970x100 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner970x100);
        banner970x100.setBannerSize(970, 100);
        mBannerViews.add(banner970x100);

        BannerView banner300x250 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner300x250);
        banner300x250.setBannerSize(300, 250);
        mBannerViews.add(banner300x250);

        BannerView banner88x31 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner88x31);
        banner88x31.setBannerSize(88, 31);
        mBannerViews.add(banner88x31);

        BannerView banner300x1050 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner300x1050);
        banner300x1050.setBannerSize(300, 1050);
        mBannerViews.add(banner300x1050);

        BannerView banner970x90 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner970x90);
        banner970x90.setBannerSize(970, 90);
        mBannerViews.add(banner970x90);

        BannerView banner180x150 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner180x150);
        banner180x150.setBannerSize(180, 150);
        mBannerViews.add(banner180x150);

        BannerView banner320x480 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner320x480);
        banner320x480.setBannerSize(320, 480);
        mBannerViews.add(banner320x480);

        BannerView banner300x50 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner300x50);
        banner300x50.setBannerSize(300, 50);
        mBannerViews.add(banner300x50);

        BannerView banner320x50 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner320x50);
        banner320x50.setBannerSize(320, 50);
        mBannerViews.add(banner320x50);

        BannerView banner300x300 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner300x300);
        banner300x300.setBannerSize(300, 300);
        mBannerViews.add(banner300x300);

        BannerView banner970x66 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner970x66);
        banner970x66.setBannerSize(970, 66);
        mBannerViews.add(banner970x66);

        BannerView banner160x600 = (BannerView) rootView.findViewById(R.id.tritonApp_test_banner160x600);
        banner160x600.setBannerSize(160, 600);
        mBannerViews.add(banner160x600);

        final View refreshButton = rootView.findViewById(R.id.tritonApp_test_button_refresh);
        refreshButton.setOnClickListener(this);

        final View resetButton = rootView.findViewById(R.id.tritonApp_test_button_reset);
        resetButton.setOnClickListener(this);

        // Ad loader
        mAdLoader = new AdLoader();
        // The listener is set before any load can start, so the first refresh already reports back
        // to this fragment.
        mAdLoader.setListener(this);

        // reset writes to the status text and URL field, so it can only run after the lookups
        // above.
        reset();

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        for (final BannerView bannerView : mBannerViews) {
            // Banners are resumed after the fragment and paused before it, which mirrors the order
            // of the lifecycle.
            bannerView.onResume();
        }
    }


    @Override
    public void onPause() {
        for (final BannerView bannerView : mBannerViews) {
            bannerView.onPause();
        }

        super.onPause();
    }


    @Override
    public void onDestroyView() {
        // The pending load is cancelled before the view fields are nulled, because onAdLoaded
        // writes to mStatusTextView without a null check.
        mAdLoader.cancel();

        mUrlEditText = null;
        mStatusTextView = null;

        for (final BannerView bannerView : mBannerViews) {
            bannerView.release();
        }
        // Emptying the list after releasing the banners lets the next onCreateView start from zero
        // entries.
        mBannerViews.clear();

        super.onDestroyView();
    }


    @Override
    public void onClick(View view) {
        // Clicks from any other view fall through and are ignored.
        switch (view.getId()) {
            case R.id.tritonApp_test_button_refresh:
                refresh();
                break;

            case R.id.tritonApp_test_button_reset:
                reset();
                break;
        }
    }


    @Override
    public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
        // Every editor action triggers a refresh, whatever its actionId or key event, and is
        // reported as handled.
        refresh();
        return true;
    }


    @Override
    public void onAdLoaded(final AdLoader adLoader, final Bundle ad) {
        // Set the ads
        for (final BannerView bannerView : mBannerViews) {
            mStatusTextView.setText("Ad loaded");
            // Every banner receives the same ad Bundle, and the status ends as "Ad loaded".
            bannerView.showAd(ad);
        }
    }


    @Override
    public void onAdLoadingError(final AdLoader adLoader, final int error) {
        // The error callback checks for a destroyed view before writing the status.
        if (mStatusTextView != null) {
            mStatusTextView.setText("Ad loading error: " + AdLoader.debugErrorToStr(error));
        }
    }


    private void refresh() {
        // The keyboard is hidden first, so it does not cover the banners while the ad loads.
        hideKeyboard();

        for (final BannerView bannerView : mBannerViews) {
            mStatusTextView.setText("Ad loaded");
            bannerView.clearBanner();
        }

        // This overwrites the text set inside the loop, so the user sees "Loading ad..." while the
        // request runs.
        mStatusTextView.setText("Loading ad...");
        // The URL is trimmed; an empty field sends an empty string to the loader.
        mAdLoader.load(getUrl());
    }


    protected void reset() {
        // With at least one banner the status ends as "Ad cleared"; with none it stays "Reset".
        mStatusTextView.setText("Reset");


        for (final BannerView bannerView : mBannerViews) {
            mStatusTextView.setText("Ad cleared");
            bannerView.clearBanner();
        }

        mUrlEditText.setText(DEFAULT_URL);
    }


    private String getUrl() {
        return mUrlEditText.getText().toString().trim();
    }


    private void hideKeyboard() {
        // getView is null before the view exists or after it is destroyed, and in that case
        // nothing is hidden.
        final View view = getView();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
