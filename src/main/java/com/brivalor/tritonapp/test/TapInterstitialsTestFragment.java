/*
 * A test screen that builds an on-demand ad request from form fields and plays the result as an
 * interstitial. Views are looked up in onCreateView, while the Interstitial is created in
 * onActivityCreated; reset also runs there on first creation, because it reads the host activity's
 * station and needs the root view. The show button feeds host, station id or name, ad type, asset
 * type and rendering format through AdRequestBuilder, displays the built request, and asks the
 * interstitial to show it. Listener callbacks report progress through the status view, and
 * onDestroyView releases the interstitial before dropping the view references.
 */
package com.brivalor.tritonapp.test;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivalor.ads.AdRequestBuilder;
import com.brivalor.ads.Interstitial;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.MainActivity;

public class TapInterstitialsTestFragment extends Fragment implements Interstitial.InterstitialListener, View.OnClickListener {

    private TextView mAdRequestTextView;
    private RadioGroup mAssetTypeRadioGroup;
    private EditText mHostEditText;
    private Interstitial mInterstitial;
    private RadioGroup mRenderingFormatRadioGroup;
    private EditText mStationIdEditText;
    private TextView mStatusView;
    private RadioGroup mTypeRadioGroup;
    /**
     * This host is used when the station's "OnDemandAdsUrl" is null or empty.
     */
    private static final String FALLBACK_DEFAULT_AD_HOST = "cmod209.live.streamtheworld.com";


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate with an AppCompat theme
        final ContextThemeWrapper localContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        layoutInflater = layoutInflater.cloneInContext(localContext);

        final View rootView = layoutInflater.inflate(R.layout.tritonapp_tapinterstitialstest, container, false);

        mAdRequestTextView = (TextView) rootView.findViewById(R.id.tritonApp_interstitialTest_textView_adRequest);
        mStatusView = (TextView) rootView.findViewById(R.id.tritonApp_test_textView_status);
        mAssetTypeRadioGroup = (RadioGroup) rootView.findViewById(R.id.tritonApp_interstitialTest_radioGroup_assetType);
        mRenderingFormatRadioGroup = (RadioGroup) rootView.findViewById(R.id.tritonApp_interstitialTest_radioGroup_renderingFormat);
        mTypeRadioGroup = (RadioGroup) rootView.findViewById(R.id.tritonApp_interstitialTest_radioGroup_type);
        mHostEditText = (EditText) rootView.findViewById(R.id.tritonApp_test_editText_url);
        mStationIdEditText = (EditText) rootView.findViewById(R.id.tritonApp_interstitialTest_textView_id);

        final View showAdButton = rootView.findViewById(R.id.tritonApp_interstitialTest_button_showAd);
        showAdButton.setOnClickListener(this);

        final View resetButton = rootView.findViewById(R.id.tritonApp_test_button_reset);
        resetButton.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh Interstitial is made every time the activity is created and is released in
        // onDestroyView.
        mInterstitial = new Interstitial(getActivity());
        mInterstitial.setListener(this);

        // When the fragment is restored from saved state the form is not reset, so the restored
        // widget values are kept.
        if (savedInstanceState == null) {
            reset();
        }
    }


    @Override
    public void onDestroyView() {
        // Releasing first, while mStatusView is still set, lets setStatus show "Interstitial
        // released."; doing it after the nulling would drop that message.
        releaseInterstitial();

        mAdRequestTextView = null;
        mHostEditText = null;
        mStationIdEditText = null;
        mAssetTypeRadioGroup = null;
        mRenderingFormatRadioGroup = null;
        mStatusView = null;
        mTypeRadioGroup = null;

        super.onDestroyView();
    }


    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.tritonApp_interstitialTest_button_showAd:
                showAd();
                break;

            case R.id.tritonApp_test_button_reset:
                reset();
                break;
        }
    }


    protected void reset() {
        // Both outputs are cleared before the inputs are reset to their defaults.
        mAdRequestTextView.setText(null);
        mStatusView.setText(null);

        // reset relies on getView being non-null, so it may only run while the view exists.
        final View rootView = getView();

        final RadioButton typeRadioButton = (RadioButton) rootView.findViewById(R.id.tritonApp_interstitialTest_radioButton_type_preroll);
        typeRadioButton.setChecked(true);

        final RadioButton assetTypeRadioButton = (RadioButton) rootView.findViewById(R.id.tritonApp_interstitialTest_radioButton_assetType_undefined);
        assetTypeRadioButton.setChecked(true);

        final RadioButton renderingFormatRadioButton = (RadioButton) rootView.findViewById(R.id.tritonApp_interstitialTest_radioButton_renderingFormat_undefined);
        renderingFormatRadioButton.setChecked(true);

        final String stationName = getDefaultStationName();
        mStationIdEditText.setText(stationName);

        final String host = getDefaultHost();
        mHostEditText.setText(host);
    }


    private String getDefaultStationName() {
        // The cast to MainActivity means this fragment works only when hosted by that activity.
        return ((MainActivity) getActivity()).getStation().getString("Id");
    }


    private String getDefaultHost() {
        String host = ((MainActivity) getActivity()).getStation().getString("OnDemandAdsUrl");
        // TextUtils.isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(host)) {
            host = FALLBACK_DEFAULT_AD_HOST;
        }

        return host;
    }


    private void showAd() {
        setStatus("Building an ad request");

        final AdRequestBuilder adRequestBuilder = new AdRequestBuilder(getActivity());

        // Initializing the host
        final String host = mHostEditText.getText().toString().trim();
        // The trimmed host is passed unchecked, so an empty field is possible.
        adRequestBuilder.setHost(host);

        // Initializing the station id (or name)
        final String stationId = mStationIdEditText.getText().toString().trim();
        String parameterKey = "stn";
        // A value made only of digits is sent as "stid", and anything else as "stn". For example,
        // "1234" gives stid=1234 and "abc" gives stn=abc. An empty field also counts as
        // digits-only, so it is sent as stid with an empty value.
        if (TextUtils.isDigitsOnly(stationId)) {
            parameterKey = "stid";
        }
        adRequestBuilder.addQueryParameter(parameterKey, stationId);

        // Initializing the type
        String type;

        // Any selection other than midroll, including no selection, gives "preroll".
        if (mTypeRadioGroup.getCheckedRadioButtonId() == R.id.tritonApp_interstitialTest_radioButton_type_midroll) {
            type = "midroll";
        }
        else {
            type = "preroll";
        }

        adRequestBuilder.addQueryParameter("type", type);

        // Initializing the asset type
        String assetType = null;
        // The undefined choice, or no choice, leaves assetType null, and that null is still passed
        // to addQueryParameter.
        final int assetButtonId = mAssetTypeRadioGroup.getCheckedRadioButtonId();
        if (assetButtonId == R.id.tritonApp_interstitialTest_radioButton_assetType_audio) {
            assetType = "audio";
        }
        else if (assetButtonId == R.id.tritonApp_interstitialTest_radioButton_assetType_video) {
            assetType = "video";
        }
        adRequestBuilder.addQueryParameter("at", assetType);

        // Initializing the rendering format
        String renderingFormat = null;
        // The same rule applies here: only daast or vast set a value, and otherwise null is
        // passed.
        final int renderingFormatButtonId = mRenderingFormatRadioGroup.getCheckedRadioButtonId();
        if (renderingFormatButtonId == R.id.tritonApp_interstitialTest_radioButton_renderingFormat_daast) {
            renderingFormat = "daast";
        }
        else if (renderingFormatButtonId == R.id.tritonApp_interstitialTest_radioButton_renderingFormat_vast) {
            renderingFormat = "vast";
        }
        adRequestBuilder.addQueryParameter("fmt", renderingFormat);

        // Show the built ad request
        final String adRequest = adRequestBuilder.build();
        // The exact request string is shown before loading, so it can be compared with the ad that
        // plays.
        mAdRequestTextView.setText(adRequest);

        // Load and show the ad
        setStatus("Showing the ad from a request");
        mInterstitial.showAd(adRequest);
    }


    private void releaseInterstitial() {
        // The null check makes release run at most once per Interstitial.
        if (mInterstitial != null) {
            mInterstitial.release();
            mInterstitial = null;

            setStatus("Interstitial released.");
        }
    }


    @Override
    public void onInterstitialClosed(final Interstitial interstitial) {
        setStatus("Interstitial closed");
    }


    @Override
    public void onInterstitialError(final Interstitial interstitial, final int error) {
        setStatus("Interstitial error: " + Interstitial.debugErrorToStr(error));
    }


    @Override
    public void onInterstitialStarted(final Interstitial interstitial) {
        setStatus("Interstitial started");
    }


    private void setStatus(String status) {
        // The null check lets callbacks that arrive after onDestroyView be ignored.
        if (mStatusView != null) {
            mStatusView.setText(status);
        }
    }
}
