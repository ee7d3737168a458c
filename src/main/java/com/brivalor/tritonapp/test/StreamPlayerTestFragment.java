/*
 * Configures the generic player test screen to play any stream URL. The URL field and profile
 * spinner are captured when the view is created. createSettings reads the spinner to pick a mime
 * type and a transport, and then lets the URL override the transport: a URL that looks like HLS
 * forces "hls" and moves the spinner back to its first entry. For URLs on matching hosts it also
 * derives an SBM URL by rewriting a suffix, and it packs all four values into the Bundle used to
 * build the StreamPlayer.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivalor.player.StreamPlayer;
import com.brivalor.tritonapp.R;

public class StreamPlayerTestFragment extends PlayerTestFragment<StreamPlayer> {

    private static final String DEFAULT_URL = "http://storage.googleapis.com/automotive-media/Jazz_In_Paris.mp3";
    private Spinner mProfileSpinner;
    private EditText mUrlEditText;


    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = super.onCreateView(layoutInflater, container, savedInstanceState);

        final View streamPlayerTestView = rootView.findViewById(R.id.tritonApp_playerTest_view_streamPlayer);
        streamPlayerTestView.setVisibility(View.VISIBLE);

        mUrlEditText = (EditText) rootView.findViewById(R.id.tritonApp_test_editText_url);
        mProfileSpinner = (Spinner) rootView.findViewById(R.id.tritonApp_playerTest_spinner_playerProfile);

        return rootView;
    }


    @Override
    public void onDestroy() {
        mUrlEditText = null;
        mProfileSpinner = null;

        super.onDestroy();
    }


    @Override
    protected void reset() {
        super.reset();

        // Reset restores the built-in sample URL and the first profile, which yields a null mime
        // type and a null transport.
        mUrlEditText.setText(DEFAULT_URL);
        mProfileSpinner.setSelection(0);
    }


    @Override
    protected StreamPlayer createPlayer(final Context context, final Bundle settings) {
        return new StreamPlayer(context, settings);
    }


    @Override
    protected Bundle createSettings() {
        String url = getUrl();
        // The mime type is read before the HLS override below resets the spinner, so the Bundle
        // keeps the profile's original mime type. For example, "x.m3u8" with profile 2 still
        // stores "audio/mpeg".
        final String mimeType = getMimeType();
        String transport = getTransport();
        String sbmUrl = null;

        // Both suffix checks use the trimmed URL and lead to the same result: transport "hls",
        // with the spinner moved to position 0 so the next read of the profile gives null values.
        if (url.endsWith(".m3u8")) {
            mProfileSpinner.setSelection(0);
            transport = "hls";
        }
        else if (url.endsWith("_HLS")) {
            mProfileSpinner.setSelection(0);
            transport = "hls";
        }

        // The SBM URL is derived only for matching hosts whose transport is not "flv". For
        // example, a streamtheworld URL ending "ABC_SC" with profile 0 (transport null) gets
        // sbm_url "ABC_SBM", while profile 1 ("flv") gets none. String.replace rewrites every
        // occurrence of the suffix, not just the last one.
        if (isTritonUrl(url) && isTransportWithSbm(transport)) {
            if (url.endsWith("_HLS") || url.contains("_HLS?")) {
                sbmUrl = url.replace("_HLS", "_SBM");
            }
            else if (url.endsWith("_SC") || url.contains("_SC?")) {
                sbmUrl = url.replace("_SC", "_SBM");
            }
        }

        final Bundle settings = new Bundle();
        settings.putString("stream_url", url);
        // sbm_url stays null when no rewrite rule matched.
        settings.putString("sbm_url", sbmUrl);
        settings.putString("mime_type", mimeType);
        settings.putString("transport", transport);

        return settings;
    }


    /**
     * True when SBM is optional or supported.
     */
    private boolean isTransportWithSbm(final String transport) {
        // A null transport, which profile 0 produces, counts as allowing SBM; only "flv" rules it
        // out.
        return transport == null || !transport.equals("flv");
    }


    private static boolean isTritonUrl(String url) {
        // This is a plain substring match anywhere in the URL, so a path or query containing
        // either text also counts.
        return url.contains("streamtheworld.") || url.contains("brivalor.");
    }


    private String getUrl() {
        return mUrlEditText.getText().toString().trim();
    }


    private String getMimeType() {
        final String mimeType;

        // Position 0 and any unexpected position give a null mime type.
        switch (mProfileSpinner.getSelectedItemPosition()) {
            case 1:
                mimeType = "audio/aac";
                break;

            case 2:
                mimeType = "audio/mpeg";
                break;

            default:
                mimeType = null;
                break;
        }

        return mimeType;
    }


    private String getTransport() {
        final String transport;

        // Both explicit codec profiles go with "flv"; the default profile leaves the transport
        // null.
        switch (mProfileSpinner.getSelectedItemPosition()) {
            case 1:
            case 2:
                transport = "flv";
                break;

            default:
                transport = null;
                break;
        }

        return transport;
    }
}
