/*
 * Binds a list row with one text label and a select button: the label text view is tied to the
 * "Label" key, and the button id is handed to the base holder.
 */
package com.brivalor.tritonapp.viewholder;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Log;

public class LinkViewHolder extends ViewHolder {

    public LinkViewHolder(final View rootView) {
        super(rootView);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("LinkViewHolder");
    }

    @Override
    protected void addNestedWidgets(final View rootView) {
    }

    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_linkViewHolder_textView_label, "Label");
        setSelectButtonId(R.id.tritonApp_linkViewHolder_button_select);
    }
}
