/*
 * Binds a list section row with two text lines, a select button and a nested image holder that has
 * its own select button over the image.
 */
package com.brivalor.tritonapp.viewholder;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.util.Log;

public class ListSectionViewHolder extends ViewHolder {

    public ListSectionViewHolder(final View rootView) {
        super(rootView);
    }

    @Override
    protected String makeTag() {
        return Log.makeTag("ListSectionViewHolder");
    }

    @Override
    protected void addNestedWidgets(final View rootView) {
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, R.id.tritonApp_listSectionViewHolder_imageView, false);
        // The overlay button is set on the nested holder before it is registered under "Image", so
        // the image area gets a select target separate from the row's own button.
        imageViewHolder.setSelectButtonId(R.id.tritonApp_listSectionViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "Image");
    }

    @Override
    protected void addViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_listSectionViewHolder_textView_text1, "Text1");
        addTextViewUpdater(R.id.tritonApp_listSectionViewHolder_textView_text2, "Text2");
        setSelectButtonId(R.id.tritonApp_listSectionViewHolder_button_select);
    }
}
