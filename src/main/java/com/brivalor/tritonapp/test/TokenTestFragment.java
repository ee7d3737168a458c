/*
 * A test screen that builds a JWT from typed inputs and displays it. onCreateView inflates the
 * layout with an AppCompat theme, keeps the key, key id, user id, registered checkbox and token
 * output views, and wires the framework button1 id to updateToken. updateToken rejects an empty
 * secret key with a message. Otherwise it passes the trimmed field values and the checkbox state
 * to AuthUtil.createJwtToken, with null as the last argument, and shows the returned token.
 */
package com.brivalor.tritonapp.test;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivalor.tritonapp.R;
import com.brivalor.util.AuthUtil;

@SuppressWarnings("FieldCanBeLocal")
public class TokenTestFragment extends Fragment {

    private CheckBox mRegisteredView;
    private EditText mSecretKeyIdView;
    private EditText mSecretKeyView;
    private TextView mTokenView;
    private EditText mUserIdView;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate with an AppCompat theme
        final Context localContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
        layoutInflater = layoutInflater.cloneInContext(localContext);

        final View rootView = layoutInflater.inflate(R.layout.tritonapp_tokentest, container, false);

        mSecretKeyView = (EditText) rootView.findViewById(R.id.tritonApp_tokenTest_editText_key);
        mSecretKeyIdView = (EditText) rootView.findViewById(R.id.tritonApp_tokenTest_editText_keyId);
        mUserIdView = (EditText) rootView.findViewById(R.id.tritonApp_tokenTest_editText_userid);
        mTokenView = (TextView) rootView.findViewById(R.id.tritonApp_tokenTest_textView_token);
        mRegisteredView = (CheckBox) rootView.findViewById(R.id.tritonApp_tokenTest_checkBox_registered);

        // The layout must give its button the framework id android.R.id.button1, or this lookup
        // finds nothing.
        final View button = rootView.findViewById(android.R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateToken();
            }
        });

        return rootView;
    }


    @Override
    public void onDestroyView() {
        // The references are dropped with the view, so updateToken can only run while the view
        // exists.
        mSecretKeyView = null;
        mSecretKeyIdView = null;
        mUserIdView = null;
        mTokenView = null;
        mRegisteredView = null;

        super.onDestroyView();
    }


    private void updateToken() {
        final String secretKey = getSecretKey();
        // The check runs on the trimmed text, so a key made only of spaces counts as empty and no
        // token is built.
        if (TextUtils.isEmpty(secretKey)) {
            mTokenView.setText("The secret key must be set");
        }
        else {
            // The key id and user id are not checked and may be passed as empty strings.
            final String token = AuthUtil.createJwtToken(secretKey, getSecretKeyId(), isRegistered(), getUserId(), null);
            mTokenView.setText(token);
        }
    }


    private String getSecretKey() {
        return mSecretKeyView.getText().toString().trim();
    }


    private String getSecretKeyId() {
        return mSecretKeyIdView.getText().toString().trim();
    }


    private String getUserId() {
        return mUserIdView.getText().toString().trim();
    }


    private boolean isRegistered() {
        return mRegisteredView.isChecked();
    }
}
