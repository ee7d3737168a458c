/*
 * Binds a sort option row. Its label goes through the resource text updater under the "Label" key,
 * and selection uses a compound button, so the row can show a checked state.
 */
package com.brivalor.tritonapp.viewholder;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Log;

public class SortViewHolder extends ViewHolder {

    public SortViewHolder(final View rootView) {
        super(rootView);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("SortViewHolder");
    }

    @Override
    protected void addNestedWidgets(final View rootView) {
    }

    @Override
    protected void addViewUpdaters() {
        addResourceTextViewUpdater(R.id.tritonApp_sortViewHolder_textView_label, "Label");
        setSelectButtonId(R.id.tritonApp_sortViewHolder_compoundButton_select);
    }
}
