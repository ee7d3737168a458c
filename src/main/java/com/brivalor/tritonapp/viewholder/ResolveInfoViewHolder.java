/*
 * Shows an installed app entry as an icon, a name and a select button. The icon and name both come
 * from one ResolveInfo parcelable, stored in the row's bundle under a single key. addViewUpdaters
 * registers two custom updaters. Each holds that key and a package manager taken from its view's
 * context. On each update they read the parcelable, load the icon or label, and set the view only
 * when the value changed.
 */
package com.brivalor.tritonapp.viewholder;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Log;

public class ResolveInfoViewHolder extends ViewHolder {
    public static final String BUNDLE_KEY_PARCELABLE_RESOLVE_INFO = "ResolveInfo";

    public ResolveInfoViewHolder(final View rootView) {
        super(rootView);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("ResolveInfoViewHolder");
    }

    @Override
    protected void addNestedWidgets(final View rootView) {
    }

    @Override
    protected void addViewUpdaters() {
        addAppIconImageViewUpdater(R.id.tritonApp_resolveInfoViewHolder_imageView_image, BUNDLE_KEY_PARCELABLE_RESOLVE_INFO);
        addAppNameTextViewUpdater(R.id.tritonApp_resolveInfoViewHolder_textView_label, BUNDLE_KEY_PARCELABLE_RESOLVE_INFO);
        setSelectButtonId(R.id.tritonApp_resolveInfoViewHolder_button_select);
    }

    /**
     * Looks up the view in the root view. When the id is absent from the layout, no updater is
     * added and null is returned, so callers must allow for a missing view.
     */
    public ImageView addAppIconImageViewUpdater(final int viewId, final String resolveInfoBundleKey) {
        ImageView view = (ImageView) mRootView.findViewById(viewId);
        if (view != null) {
            AppIconImageViewUpdater viewUpdater = new AppIconImageViewUpdater(view, resolveInfoBundleKey);
            addViewUpdater(viewUpdater);
        }
        return view;
    }

    public TextView addAppNameTextViewUpdater(final int viewId, final String resolveInfoBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            AppNameTextViewUpdater viewUpdater = new AppNameTextViewUpdater(view, resolveInfoBundleKey);
            addViewUpdater(viewUpdater);
        }
        return view;
    }

    protected static class AppIconImageViewUpdater extends ViewHolder.ViewUpdater<ImageView> {
        final String mBundleKey;
        final PackageManager mPackageManager;

        AppIconImageViewUpdater(final ImageView view, final String bundleKey) {
            super(view);
            mBundleKey = bundleKey;
            mPackageManager = view.getContext().getPackageManager();
        }

        @Override
        public void update(final Bundle bundle) {
            Drawable drawable = null;
            if (bundle != null) {
                ResolveInfo resolveInfo = bundle.getParcelable(mBundleKey);
                drawable = resolveInfo.loadIcon(mPackageManager);
            }

            if (mView.getDrawable() != drawable) {
                mView.setImageDrawable(drawable);
            }
        }
    }

    protected static class AppNameTextViewUpdater extends ViewHolder.TextViewUpdater {
        final PackageManager mPackageManager;

        AppNameTextViewUpdater(final TextView view, final String bundleKey) {
            super(view, bundleKey);
            mPackageManager = view.getContext().getPackageManager();
        }

        @Override
        public void update(final Bundle bundle) {
            CharSequence valueStr = null;
            if (bundle != null) {
                ResolveInfo resolveInfo = bundle.getParcelable(mBundleKey);
                valueStr = resolveInfo.loadLabel(mPackageManager);
            }

            if (!TextUtils.equals(mView.getText(), valueStr)) {
                mView.setText(valueStr);
            }
        }
    }
}
