/*
 * Base fragment whose content is one bundle stored under ARG_BUNDLE, read from the arguments on
 * first creation and from saved state afterwards. Once the view exists, a subclass-made view
 * holder displays the bundle; it is refreshed after the activity is created and whenever setBundle
 * replaces the bundle, and it is released with the view. Share clicks go to onShareClick, which
 * does nothing unless overridden.
 */
package com.brivalor.tritonapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/*
 * Defines a fragment that use a single bundle as argument
 */
abstract public class BundleFragment extends Fragment implements Widget {

    public static final String ARG_BUNDLE = "Bundle";
    private Bundle mBundle;
    private ViewHolder mViewHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments, so a bundle given through setBundle
        // survives recreation, because onSaveInstanceState writes it under the same key.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (args != null) {
            mBundle = args.getBundle(ARG_BUNDLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mViewHolder = createViewHolder(view);

        // createViewHolder may return null; then no share listener is set and updateViewHolder
        // does nothing.
        if (mViewHolder !=  null) {
            mViewHolder.setOnShareClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShareClick();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        updateViewHolder();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {

        super.onSaveInstanceState(saveInstanceState);

        saveInstanceState.putBundle(ARG_BUNDLE, mBundle);
    }

    @Override
    public void onDestroyView() {

        // The holder is released and dropped with the view, so a later setBundle only stores the
        // bundle.
        if (mViewHolder != null) {
            mViewHolder.release();
            mViewHolder = null;
        }

        super.onDestroyView();
    }

    @Override
    public boolean shouldBeDisplayed(Bundle snippet, Bundle station, Bundle fragBundle) {
        // The fragment is shown only when its page bundle carries a nested bundle under
        // ARG_BUNDLE.
        return (fragBundle != null && fragBundle.getBundle(ARG_BUNDLE) != null);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
        // Before the view exists this only stores the bundle; onActivityCreated applies it later.
        updateViewHolder();
    }

    public ViewHolder getViewHolder() {
        return mViewHolder;
    }

    protected abstract ViewHolder createViewHolder(View view);

    protected void updateViewHolder() {
        if (mViewHolder != null) {
            mViewHolder.update(mBundle);
        }
    }

    protected void onShareClick() {
    }
}
