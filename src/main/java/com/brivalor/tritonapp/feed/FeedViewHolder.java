/*
 * Binds one feed bundle to its row views, using the same keys that FeedParser writes. The image is
 * handed to a nested ImageViewHolder. The enhancer is a FeedParser that loads the feed itself to
 * fill in details such as the title.
 */
package com.brivalor.tritonapp.feed;

import android.content.Context;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.ViewHolder;

/**
 * ViewHolder that can display an entry of a FeedBundle.
 */
public class FeedViewHolder extends ViewHolder {

    public FeedViewHolder(View rootView, boolean enhancerEnabled) {
        super(rootView, enhancerEnabled);
    }


    @Override
    protected String makeTag() {
        return "FeedViewHolder";
    }


    @Override
    protected void addNestedWidgets(View rootView) {

        // Image
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, R.id.tritonApp_feedViewHolder_imageView, false);
        // The nested holder reads the "Image" sub-bundle, which FeedParser builds with
        // createImageBundle as a one-entry "ImageVariants" list.
        addNestedViewHolder(imageViewHolder, "Image");
    }


    @Override
    protected void addViewUpdaters() {
        // FeedParser stores the date as "RawTime" together with its pattern under "TimeFormat"
        // (Atom or RSS), so the updater receives both keys, plus "Timestamp".
        addFullDateTextViewUpdater(R.id.tritonApp_feedViewHolder_textView_date, "Timestamp", "RawTime", "TimeFormat");

        // FeedParser writes plain text under "Description" and HTML under "DescriptionHtml", so
        // the updater is given both.
        addHtmlTextViewUpdater(R.id.tritonApp_feedViewHolder_textView_description, "Description", "DescriptionHtml");
        addTextViewUpdater(R.id.tritonApp_feedViewHolder_textView_url, "Url");
        addTextViewUpdater(R.id.tritonApp_feedViewHolder_textView_title, "Title");

        // Scroll view
        addScrollViewUpdater(R.id.tritonApp_feedViewHolder_scrollView);

        // Share button
        addShareButtonViewUpdater(R.id.tritonApp_feedViewHolder_button_share);

        // Select button
        setSelectButtonId(R.id.tritonApp_feedViewHolder_compoundButton_select);
    }


    @Override
    protected Parser createEnhancer(Context context) {
        FeedParser feedParser = new FeedParser(context);
        // FeedParser passes this mode to its task as header-only, so parsing stops at the first
        // entry or item and only the header fields are read.
        feedParser.setEnhancerMode(isEnhancerEnabled());

        return feedParser;
    }
}
