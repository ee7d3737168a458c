/*
 * Item view holder for licence rows: it gives a fixed tag, has no nested widgets, and registers
 * updaters for a text view keyed "Libraries", one keyed "RawResId" and a scroll view.
 */
package com.brivalor.tritonapp.about;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public class LicenseViewHolder extends ViewHolder {
    public LicenseViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected String makeTag() {
        return "LicenseViewHolder";
    }

    @Override
    protected void addNestedWidgets(View parentView) {
        // No nested widget
    }

    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_licenseViewHolder_textView_libs, "Libraries");
        addRawTextViewUpdater(R.id.tritonApp_licenseViewHolder_textView_description, "RawResId");
        addScrollViewUpdater(R.id.tritonApp_licenseViewHolder_scrollView);
    }
}
