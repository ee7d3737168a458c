/*
 * Shows a list of image bundles as swipeable pages in a ViewPager. onCreate reads the list and
 * starting index, onViewCreated finds the pager, and onActivityCreated attaches an
 * ImagePagerAdapter and jumps to the starting page. So the pager exists before the adapter is set.
 * onSaveInstanceState writes the current page and the list back under the argument keys, so a
 * recreated fragment reopens on the page last shown. onDestroyView drops the pager and adapter,
 * and the next onActivityCreated builds new ones.
 */
package com.brivalor.tritonapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.graphics.ImageViewHolder;

import java.util.ArrayList;

/**
 * Image viewer widget. Uses the special "Images" ArrayList&lt;Bundle&gt; argument to display images.
 * <p/>
 * Use the "SelectedItemIdx" argument (int) to show a specific item when the viewer is first displayed.
 */
public class ImageViewerWidget extends Fragment implements Widget {
    public static final String ARG_ARRAYLIST_IMAGEBUNDLE = "Images";
    public static final String ARG_INT_SELECTED_IDX = "SelectedItemIdx";
    /**
     * Means no starting page was given; the pager then stays on its default first page.
     */
    protected static final int INVALID_SELECTED_IDX = -1;

    private ArrayList<Bundle> mBundleList;
    private ImagePagerAdapter mBundleAdapter;
    private ViewPager mViewPager;
    private int mInitSelectedIdx = INVALID_SELECTED_IDX;

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Get the arguments
        final Bundle args = (savedInstance == null) ? this.getArguments() : savedInstance;
        // Saved state wins over the arguments, so after recreation the index is the page last
        // shown, not the one first asked for.
        if (args != null) {
            mBundleList = args.getParcelableArrayList(ARG_ARRAYLIST_IMAGEBUNDLE);
            mInitSelectedIdx = args.getInt(ARG_INT_SELECTED_IDX, INVALID_SELECTED_IDX);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstance) {
        return inflater.inflate(R.layout.tritonapp_imageviewer, container, false);
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // Retrieve the views
        mViewPager = (ViewPager) view.findViewById(R.id.tritonApp_imageViewer_pager);
    }


    @Override
    public void onActivityCreated(final Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // findViewById gives null when the inflated layout lacks the pager id; then no adapter is
        // set at all.
        if (mViewPager != null) {
            // An empty list gives the adapter a count of zero, so a missing argument shows an
            // empty pager.
            if (mBundleList == null)
                mBundleList = new ArrayList<>();

            mBundleAdapter = new ImagePagerAdapter(mBundleList);
            mViewPager.setAdapter(mBundleAdapter);

            // When we provide a selected index, make sure to show the index when the viewer is shown
            if (mBundleList != null && !mBundleList.isEmpty()) {
                // The starting page is set only when there are images and an index was actually
                // passed.
                if (mInitSelectedIdx != INVALID_SELECTED_IDX) {
                    mViewPager.setCurrentItem(mInitSelectedIdx);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember the current image index and the images.
        outState.putInt(ARG_INT_SELECTED_IDX, (mViewPager == null) ? INVALID_SELECTED_IDX : mViewPager.getCurrentItem());
        // Both values use the keys onCreate reads, which is what lets savedInstance stand in for
        // the arguments.
        outState.putSerializable(ARG_ARRAYLIST_IMAGEBUNDLE, mBundleList);
    }


    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            // The listener and view reference are cleared so the fragment keeps no view after its
            // view is destroyed.
            mViewPager.setOnPageChangeListener(null);
            mViewPager = null;
        }

        mBundleAdapter = null;
        super.onDestroyView();
    }


    @Override
    public boolean shouldBeDisplayed(final Bundle appConfig, final Bundle station, final Bundle widgetBundle) {
        // Shown only when there is at least one image
        boolean shouldBeDisplayed = false;

        if (widgetBundle != null) {
            final ArrayList<Bundle> imageArray = widgetBundle.getParcelableArrayList(ARG_ARRAYLIST_IMAGEBUNDLE);
            shouldBeDisplayed = (imageArray != null && !imageArray.isEmpty());
        }

        return shouldBeDisplayed;
    }


    /**
     * View pager adapter.
     */
    static class ImagePagerAdapter extends PagerAdapter {
        /**
         * The fragment's own list, not a copy, so changes to it show up here.
         */
        private final ArrayList<Bundle> mImageBundleList;

        // ------------------------------------------------------------------------------------------------------------
        //
        // Ctor
        //
        // ------------------------------------------------------------------------------------------------------------
        public ImagePagerAdapter(final ArrayList<Bundle> imageBundleList) {
            mImageBundleList = imageBundleList;
        }

        // ------------------------------------------------------------------------------------------------------------
        //
        // Methods
        //
        // ------------------------------------------------------------------------------------------------------------

        @Override
        public int getCount() {
            // A null list counts as zero pages, so the pager never calls instantiateItem.
            return (mImageBundleList == null) ? 0 : mImageBundleList.size();
        }


        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the page view itself as its key object, so identity is
            // enough to match them.
            return view == object;
        }


        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the view is attached by container.addView below.
            final View pageView = inflater.inflate(R.layout.tritonapp_imageviewer_item, null);
            final ImageViewHolder imageViewHolder = new ImageViewHolder(pageView, R.id.tritonApp_imageViewer_image, true);

            // Update the item
            final Bundle imageBundle = mImageBundleList.get(position);
            imageViewHolder.update(imageBundle);
            // The holder rides on the view's tag so destroyItem can find and release it for this
            // page.
            pageView.setTag(imageViewHolder);

            container.addView(pageView, 0);
            return pageView;
        }


        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Unbind the view
            final View pageView = (View) object;
            final ImageViewHolder imageViewHolder = (ImageViewHolder) pageView.getTag();
            // Each page made in instantiateItem carries a holder in its tag, so the cast holds for
            // views this adapter created.
            imageViewHolder.release();

            // Remove the view
            container.removeView(pageView);
        }
    }
}
