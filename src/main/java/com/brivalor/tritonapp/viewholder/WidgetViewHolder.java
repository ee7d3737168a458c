/*
 * Binds a widget row with three parts: a label read through the resource text updater under
 * "Label", a scroll view registered with its own updater, and a compound button used as the select
 * control.
 */
package com.brivalor.tritonapp.viewholder;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Log;

public class WidgetViewHolder extends ViewHolder {

    public WidgetViewHolder(final View rootView) {
        super(rootView);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("WidgetViewHolder");
    }

    @Override
    protected void addNestedWidgets(final View rootView) {
    }

    @Override
    protected void addViewUpdaters() {
        addResourceTextViewUpdater(R.id.tritonApp_widgetViewHolder_textView_label, "Label");
        addScrollViewUpdater(R.id.tritonApp_widgetViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_widgetViewHolder_compoundButton_select);
    }
}
