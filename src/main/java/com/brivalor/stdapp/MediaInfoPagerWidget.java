/*
 * Pager of pages about one chosen song: a list page supplied by the subclass, the song itself, and
 * the artist's biography, images and albums. Selecting a list item stores the media, fills each
 * page bundle from it and keeps only the pages whose fragment agrees to be shown. It then jumps to
 * the second page and starts an artist enhancement, and a successful enhancement rebuilds the
 * pages again. mSelectedMedia is the shared state that every page bundle is filled from. A header
 * bar with previous and next buttons and the page label slides in on each page change and slides
 * out three seconds later.
 */
package com.brivalor.stdapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.tritonapp.BundleListWidget;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.Widget;
import com.brivalor.tritonapp.app.WidgetPagerWidget;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.media.npe.ArtistEnhancer;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.viewholder.WidgetViewHolder;

import java.util.ArrayList;

public abstract class MediaInfoPagerWidget extends WidgetPagerWidget implements BundleListWidget.OnListItemSelectedListener {
    /**
     * Delay in milliseconds between the latest header update and the header sliding out.
     */
    private static final long VIEWPAGER_HEADER_VISIBILITY_TIMEOUT_MS = 3000;

    /**
     * All five page bundles in page order, kept even when some pages are hidden;
     * updateNestedWidgets filters them on each rebuild.
     */
    private ArrayList<Bundle> mNestedWidgetBundles;
    private ArtistEnhancer mArtistEnhancer;
    /**
     * Null until a list item is selected; until then, page changes leave the header bar untouched.
     */
    protected Bundle mSelectedMedia;
    /**
     * Created without a looper argument in onCreate, so it posts to the thread running the
     * fragment lifecycle.
     */
    private Handler mHandler;

    private View mViewPagerHeader;
    private WidgetViewHolder mViewPagerHeaderWidgetViewHolder;
    private ImageView mViewPagerHeaderPreviousButton;
    private ImageView mViewPagerHeaderNextButton;
    /**
     * Created once on the first header update and reused, so removeCallbacks can always cancel the
     * pending hide.
     */
    private Runnable mViewPagerHeaderHideRunnable;


    /**
     * Page classes are matched against this by name in updateWidget and updateViewPagerHeader, and
     * by exact runtime class in updateExistingWidget, so an override must return the class
     * actually placed in the pager.
     */
    protected Class<? extends MediaFragment> getMediaWidgetClass() {
        return MediaFragment.class;
    }


    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Must run before any updateNestedWidgets call, which iterates mNestedWidgetBundles.
        initNestedWidgets();
    }
    
    
    private void initNestedWidgets() {
        Activity activity = getActivity();

        // The add order below is the page order: the list first, then the media widget, biography,
        // images and discography.
        mNestedWidgetBundles = new ArrayList<>();

        // Media list
        Bundle mediaListWidgetBundle = new Bundle();
        mediaListWidgetBundle.putString("Class", getMediaListWidgetClass().getName());
        mediaListWidgetBundle.putInt("Label", R.string.tritonApp_media_label);
        mNestedWidgetBundles.add(mediaListWidgetBundle);

        // Media widget
        Bundle mediaWidgetBundle = new Bundle();
        mediaWidgetBundle.putString("Class", getMediaWidgetClass().getName());
        // The media page reuses the list's label, and updateViewPagerHeader replaces it with the
        // title and artist once media is selected.
        mediaWidgetBundle.putInt("Label", R.string.tritonApp_media_label);
        mNestedWidgetBundles.add(mediaWidgetBundle);

        // Biography
        Bundle biographyWidgetBundle = new Bundle();
        biographyWidgetBundle.putString("Class", BiographyFragment.class.getName());
        biographyWidgetBundle.putInt("Label", R.string.tritonApp_biography_label);
        mNestedWidgetBundles.add(biographyWidgetBundle);

        // Image recycler
        Bundle imageRecyclerFragmentBundle = new Bundle();
        imageRecyclerFragmentBundle.putString("Class", ImageRecyclerFragment.class.getName());
        imageRecyclerFragmentBundle.putInt("Label", R.string.tritonApp_imageRecycler_label);
        mNestedWidgetBundles.add(imageRecyclerFragmentBundle);

        // Discography recycler
        Bundle discographyWidgetBundle = new Bundle();
        discographyWidgetBundle.putString("Class", AlbumRecyclerFragment.class.getName());
        discographyWidgetBundle.putInt("Label", R.string.tritonApp_discography_label);
        mNestedWidgetBundles.add(discographyWidgetBundle);

        for (Bundle widgetBundle : mNestedWidgetBundles) {
            FragmentUtil.normalize(activity, widgetBundle);
        }
    }


    protected abstract Class<? extends BundleListWidget> getMediaListWidgetClass();


    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Injects the header bar items that are common to all media list widgets
        mViewPagerHeader = view.findViewById(R.id.stdApp_widgetPager_header);
        if (mViewPagerHeader != null) {
            // Built on the whole pager view; updateViewPagerHeader uses it to fill the header
            // label from the selected page's bundle.
            mViewPagerHeaderWidgetViewHolder = new WidgetViewHolder(view);

            mViewPagerHeaderPreviousButton = (mViewPagerHeader != null) ? (ImageView) mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous) : null;
            if (mViewPagerHeaderPreviousButton != null) {
                mViewPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreviousPage();
                    }
                });
            }

            mViewPagerHeaderNextButton = (mViewPagerHeader != null) ? (ImageView) mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next) : null;
            if (mViewPagerHeaderNextButton != null) {
                mViewPagerHeaderNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToNextPage();
                    }
                });
            }
        }

        return view;
    }


    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mArtistEnhancer = new ArtistEnhancer(getActivity());
        // Successful enhancement refreshes the pages so biography, images and albums appear, and
        // the page shown stays; failure and cancel leave pages as they were.
        mArtistEnhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                // The index is saved before the rebuild so that goToPage can return to it. It
                // keeps the same page when the enhancement only adds pages after it, such as the
                // biography appearing behind the media page.
                int pageIdx = getSelectedPageIdx();
                updateNestedWidgets();
                goToPage(pageIdx);
            }


            @Override
            public void onParseFailed(Parser parser, int errorCode) {
            }


            @Override
            public void onParseCancelled(Parser parser) {
            }
        });

        // On a restore the pages are not rebuilt here. Otherwise, this first build keeps only the
        // pages that agree to be shown before any media is selected.
        if (savedInstanceState == null) {
            updateNestedWidgets();
        }
    }

    @Override
    public void onDestroyView() {
        if (mArtistEnhancer != null) {
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }
        // A pending header hide would animate the destroyed header.
        if (mViewPagerHeaderHideRunnable != null) {
            mHandler.removeCallbacks(mViewPagerHeaderHideRunnable);
        }
        super.onDestroyView();
    }



    @Override
    public void onListItemSelected(BundleListWidget listWidget, /*nullable*/Bundle media, int idx) {
        // Cancels the enhancement (if any)
        mArtistEnhancer.cancel();

        // Stored before the rebuild because updateNestedWidgets fills every page bundle from this
        // field.
        mSelectedMedia = media;
        updateNestedWidgets();
        // This is index 1 of the filtered list, so when the list and media pages are both shown it
        // is the media page.
        goToPage(1);
        // Started after the rebuild so the pages show the plain media at once; a later success
        // rebuilds them with the artist details.
        enhanceArtist();
    }



    /**
     * Refreshes the header for the selected page and restarts its hide timer; within this class it
     * is reached only once media is selected.
     */
    protected void updateViewPagerHeader() {
        // Previous/Next buttons
        final int pageIdx = getSelectedPageIdx();
        if (mViewPagerHeaderPreviousButton != null) {
            // INVISIBLE rather than GONE keeps each button's space so the label does not shift.
            // For example, with three pages at index 2, previous shows and next hides.
            mViewPagerHeaderPreviousButton.setVisibility(pageIdx > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (mViewPagerHeaderNextButton != null) {
            mViewPagerHeaderNextButton.setVisibility(pageIdx < getPageCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        }

        // Label
        if (mViewPagerHeaderWidgetViewHolder != null) {

            Bundle widgetBundle = getSelectedPageWidgetBundle();
            // The page's own label is set first; on the media page, the title and artist then
            // replace it on two lines.
            mViewPagerHeaderWidgetViewHolder.update(widgetBundle);

            if (widgetBundle != null) {
                String className = widgetBundle.getString("Class");

                if (getMediaWidgetClass().getName().equals(className) && mSelectedMedia != null) {

                    if (mViewPagerHeader != null) {
                        TextView labelTextView = (TextView) mViewPagerHeader.findViewById(R.id.tritonApp_widgetViewHolder_textView_label);
                        if (labelTextView != null) {
                            String title = mSelectedMedia.getString("Title");
                            String artist = MediaBundle.getArtistName(mSelectedMedia);
                            labelTextView.setText(title + "\n" + artist);
                        }
                    }
                }
            }
        }

        // Pager header
        if (mViewPagerHeader != null) {
            if (mViewPagerHeaderHideRunnable == null) {
                mViewPagerHeaderHideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mViewPagerHeader != null && mViewPagerHeader.getVisibility() != View.GONE) {
                            mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_out_bottom));
                            mViewPagerHeader.setVisibility(View.GONE);
                        }
                    }
                };
            }

            // Shows the header bar
            mHandler.removeCallbacks(mViewPagerHeaderHideRunnable);
            // The pending hide was just cancelled, so the bar stays up until three seconds after
            // the latest update. The slide-in animation plays only when the bar is not already
            // visible.
            if (mViewPagerHeader.getVisibility() != View.VISIBLE) {
                mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_in_top));
                mViewPagerHeader.setVisibility(View.VISIBLE);
            }

            // Close the header bar a few seconds later
            mHandler.postDelayed(mViewPagerHeaderHideRunnable, VIEWPAGER_HEADER_VISIBILITY_TIMEOUT_MS);
        }
    }



    @Override
    protected void onNestedWidgetListChanged() {
        if (mSelectedMedia != null) {
            updateViewPagerHeader();
        }
    }



    @Override
    protected void onNestedWidgetSelected(int idx) {
        if (mSelectedMedia != null) {
            updateViewPagerHeader();
        }
    }



    private void enhanceArtist() {
        Bundle artist = MediaBundle.getArtist(mSelectedMedia);
        if (artist != null) {
            mArtistEnhancer.setArtist(artist);
            // Parses only when the enhancer has a URL for this artist and has not enhanced it yet,
            // so reselecting an already enhanced artist sends no new request.
            if (mArtistEnhancer.getUrl() != null && !mArtistEnhancer.isAlreadyEnhanced()) {
                mArtistEnhancer.parseAsync();
            }
        }
    }



    /**
     * Update the widget's content.
     */
    private void updateWidget(Bundle widgetBundle) {
        if (widgetBundle != null) {
            // Updates the extra bundle
            Bundle artist = MediaBundle.getArtist(mSelectedMedia);
            // The media page gets the whole media bundle and the biography gets the artist bundle.
            // The image and album pages get the artist's "Images" or "Albums" list under "items",
            // which is null when there is no artist.
            String className = widgetBundle.getString("Class");

            // Bundles matching none of these four classes, such as the list page, keep their data
            // unchanged.
            if (getMediaWidgetClass() != null && className.equals(getMediaWidgetClass().getName())) {
                widgetBundle.putBundle("Bundle", mSelectedMedia);
            } else if (className.equals(BiographyFragment.class.getName())) {
                widgetBundle.putBundle("Bundle", artist);
            } else if (className.equals(AlbumRecyclerFragment.class.getName())) {
                ArrayList<Bundle> albumList = null;
                if (artist != null) {
                    albumList = artist.getParcelableArrayList("Albums");
                }
                widgetBundle.putParcelableArrayList("items", albumList);
            } else if (className.equals(ImageRecyclerFragment.class.getName())) {
                ArrayList<Bundle> imageBundleList = null;
                if (artist != null) {
                    imageBundleList = artist.getParcelableArrayList("Images");
                }
                widgetBundle.putParcelableArrayList("items", imageBundleList);
            }
        }
    }



    /**
     * Update the existing (if any) widget's content.
     */
    private void updateExistingWidget(Bundle widgetBundle) {
        if (widgetBundle != null) {
            // Only pages that already exist as fragments in the pager get the new data here; the
            // others keep it only in their bundle.
            Widget widget = findNestedWidget(widgetBundle);
            if (widget != null) {
                if (widget.getClass() == getMediaWidgetClass()) {
                    ((MediaFragment)widget).setMediaBundle(mSelectedMedia);
                }
                else if (widget instanceof BiographyFragment) {
                    // Reads the value that updateWidget just stored, so updateWidget must run
                    // first for the same bundle.
                    Bundle artist = widgetBundle.getBundle("Bundle");
                    ((BiographyFragment)widget).setArtistBundle(artist);
                }
                else if (widget instanceof ImageRecyclerFragment) {
                    ArrayList<Bundle> images = widgetBundle.getParcelableArrayList("items");
                    ((ImageRecyclerFragment)widget).setItems(images);
                }
                else if (widget instanceof AlbumRecyclerFragment) {
                    ArrayList<Bundle> albums = widgetBundle.getParcelableArrayList("items");
                    ((AlbumRecyclerFragment)widget).setItems(albums);
                }
            }
        }
    }



    /**
     * Creates a list of nested widgets that are used as pages for the pager.
     */
    protected void updateNestedWidgets() {
        ArrayList<Bundle> activeWidgetList = new ArrayList<>();
        // getActivity is cast without a null check, so this must run while the fragment is
        // attached, including when called from the parser success listener.
        Bundle station = ((com.brivalor.tritonapp.app.MainActivity) getActivity()).getStation();
        Bundle appConfig = ((com.brivalor.tritonapp.app.MainActivity) getActivity()).getAppConfig();

        for (Bundle widgetBundle : mNestedWidgetBundles) {
            updateWidget(widgetBundle);

            // The fragment built here is used only to ask whether the page should be shown.
            Fragment frag = FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle);
            if (FragmentUtil.shouldBeDisplayed(frag, appConfig, station, widgetBundle)) {
                activeWidgetList.add(widgetBundle);
                updateExistingWidget(widgetBundle);
            }
        }

        // Replaces the pager's pages with the shown ones, in their original order.
        setNestedWidgetBundleList(activeWidgetList);
    }
}
