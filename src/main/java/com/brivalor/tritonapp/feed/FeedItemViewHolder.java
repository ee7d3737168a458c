/*
 * Binds a feed item bundle to its item view: a nested image holder shows the Image sub-bundle, and
 * updaters fill duration, description, date, title and link URL and wire the scroll, share and
 * select controls.
 */
package com.brivalor.tritonapp.feed;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * ViewHolder showing the properties of a single podcast feed item.
 * @hide
 */
public class FeedItemViewHolder extends ViewHolder {

    public FeedItemViewHolder(View rootView) {
        super(rootView);
    }

    @Override
    protected String makeTag() {
        return "FeedItemViewHolder";
    }

    @Override
    protected void addNestedWidgets(View rootView) {
        // Link image
        ImageViewHolder linkImageViewHolder = new ImageViewHolder(rootView, R.id.tritonApp_feedItemViewHolder_imageView, false);
        // The overlay button is registered as the image holder's select button.
        linkImageViewHolder.setSelectButtonId(R.id.tritonApp_feedItemViewHolder_button_imageOverlay);
        // The image holder receives the bundle stored under the Image key, not the whole item.
        addNestedViewHolder(linkImageViewHolder, FeedItemBundle.IMAGEBUNDLE);
    }

    @Override
    protected void addViewUpdaters() {
        addDurationTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_duration, FeedItemBundle.INT_DURATION);
        // This line and the next two use FeedBundle keys; their values equal the FeedItemBundle
        // ones (Description, Timestamp, RawTime, Title), so they read this item's fields.
        addHtmlTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_description, FeedBundle.STR_DESCRIPTION, FeedBundle.STR_DESCRIPTION_HTML);
        addFullDateTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_date, FeedBundle.LONG_TIMESTAMP, FeedBundle.STR_RAW_TIME, FeedBundle.STR_TIME_FORMAT);
        addTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_title, FeedBundle.STR_TITLE);
        addTextViewUpdater(R.id.tritonApp_feedItemViewHolder_textView_url, FeedItemBundle.STR_LINK_URL);
        addScrollViewUpdater(R.id.tritonApp_feedItemViewHolder_scrollView);

        addShareButtonViewUpdater(R.id.tritonApp_feedItemViewHolder_button_share);

        setSelectButtonId(R.id.tritonApp_feedItemViewHolder_compoundButton_select);
    }
}
