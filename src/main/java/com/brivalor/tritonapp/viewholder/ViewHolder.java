package com.brivalor.tritonapp.viewholder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.content.ResourcesUtil;
import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.util.LocaleUtil;
import com.brivalor.tritonapp.view.OnCheckedChangeListener;
import com.brivalor.tritonapp.view.TdCheckable;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helper base class to update a view, usually a recycler view cell.<br>
 *
 * To instantiate and update a subclass:
 * 
 * <pre>
SubViewHolder viewHolder = new SubViewHolder(itemView);
viewHolder.update(bundle);
 * </pre>
 * 
 * Warning : nested view holders IDs must be unique in the view hierarchy.<br>
 * But views IDs must be unique in the cell.  Don't use duplicates IDs in any case.
 * 
 */
public abstract class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Nested holders keyed by the bundle key whose sub-bundle feeds them. Null until the first
     * addNestedViewHolder, and set back to null by release().
     */
    private HashMap<String, ViewHolder> mNestedViewHolders;
    /**
     * Updaters run in insertion order on each update. Null until the first addViewUpdater, and set
     * back to null by release().
     */
    private ArrayList<ViewUpdater<?>> mViewUpdaterList;
    private BitmapCache mBitmapCache;
    private EnhancerListener mEnhancerListener;
    private int mSelectButtonId;
    private int mShareButtonId;
    private Parser mEnhancer;
    protected Bundle mBundle;

    protected View mRootView;


    public interface EnhancerListener {
        void onEnhancerSuccess(ViewHolder viewHolder);
        void onEnhancerFailed(ViewHolder viewHolder, int assetState);
        void onEnhancerCancelled(ViewHolder viewHolder);
    }


    public ViewHolder(View rootView) {
        this(rootView, false);
    }


    public ViewHolder(View rootView, boolean isEnhancerEnabled) {
        super(rootView);
        Assert.assertNotNull(rootView);

        mRootView = rootView;

        // initEnhancer runs before addNestedWidgets and addViewUpdaters. createEnhancer therefore
        // sees only mRootView, and subclass fields that are set later in the subclass constructor
        // are still unset.
        if (isEnhancerEnabled) {
            initEnhancer();
        }

        // Order matters here. Widgets are set up first, then updaters are bound, then update(null)
        // resets every bound view to its empty state.
        addNestedWidgets(rootView);
        addViewUpdaters();
        // update(null) does not start the enhancer, because startEnhancer ignores a null bundle.
        update(null);
    }


    /**
     * Release resources and avoid leaking issues.
     */
    public void release() {
        // The enhancer is released first, so a parse that finishes late cannot call update() on a
        // holder whose lists are being torn down.
        releaseEnhancer();

        if (mNestedViewHolders != null) {
            for (String bundleKey : mNestedViewHolders.keySet()) {
                final ViewHolder nestedViewHolder = mNestedViewHolders.get(bundleKey);
                nestedViewHolder.release();
            }
            mNestedViewHolders.clear();
            mNestedViewHolders = null;
        }

        if (mViewUpdaterList != null) {
            for (ViewUpdater viewUpdater : mViewUpdaterList) {
                viewUpdater.release();
            }
            mViewUpdaterList.clear();
            mViewUpdaterList = null;
        }

        // After release the holder must not be updated again. mRootView is null, so
        // addButtonViewUpdater and setSelected would throw.
        mBitmapCache = null;
        mBundle = null;
        mRootView = null;
    }


    /**
     * Get the bitmap cache currently used by this viewHolder and its children.
     * @return The bitmap cache. Can be null.
     */
    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }


    /**
     * Install a bitmap cache used by this viewHolder and its children.
     * @param b The bitmap cache to use. Can be null.
     */
    public void setBitmapCache(BitmapCache b) {
        // The cache is pushed down to every nested holder that already exists. Holders added later
        // do not receive it unless this is called again.
        mBitmapCache = b;

        if (mNestedViewHolders != null) {
            for (String bundleKey : mNestedViewHolders.keySet()) {
                final ViewHolder nestedViewHolder = mNestedViewHolders.get(bundleKey);
                nestedViewHolder.setBitmapCache(b);
            }
        }
    }


    /**
     * Get the bundle currently used to update the viewHolder.
     * @return The bundle object use when calling the "update" method. Can be null.
     */
    public Bundle getBundle() {
        return mBundle;
    }


    public Context getContext() {
        return mRootView == null ? null : mRootView.getContext();
    }


    /**
     * Update the nested view holders and its views using the bundle provided.
     * @param bundle A bundle object with key/value pairs to update the view holder.  Can be null, which have the effect to reset data.
     */
    public void update(Bundle bundle) {
        // Any running enhancement is cancelled first, so a result for the previous bundle cannot
        // overwrite this one.
        cancelEnhancer();

        mBundle = bundle;

        // Nested view holders
        if (mNestedViewHolders != null) {
            for (String bundleKey : mNestedViewHolders.keySet()) {
                final ViewHolder nestedViewHolder = mNestedViewHolders.get(bundleKey);
                // Each nested holder gets only the sub-bundle stored under its key. A missing key
                // or a null bundle resets that child.
                nestedViewHolder.update(bundle == null ? null : bundle.getBundle(bundleKey));
            }
        }

        // View updaters
        if (mViewUpdaterList != null) {
            for (ViewUpdater viewUpdater : mViewUpdaterList) {
                viewUpdater.update(bundle);
            }
        }

        // Enhancement starts only after all views show the plain bundle. On success
        // update(mBundle) runs again with the enriched data.
        startEnhancer(bundle);
    }

    
    /**
     * Base methods normally used to setup the view hierarchy.
     * Called automatically from the constructor.
     * 
     * Use "findViewById(…)" and assign properties to the view (image, text, listener, etc.).
     */
    protected abstract void addNestedWidgets(View itemView);

    
    /**
     * Base methods normally used to bind the views with bundle keys (e.g: use "addViewUpdater", etc.).
     * Called automatically from the constructor, after "addNestedWidgets".
     */
    protected abstract void addViewUpdaters();

    
    /**
     * Look for a view with the specified id.<br>
     * This will scan the whole item hierarchy, starting at the view holder level.
     * @param viewId The id of the view to find.
     * @return The view, if it is found. Otherwise, it is null.
     */
    public View findViewById(int viewId) {
        // Check in the view updaters
        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList) {
                // The first match wins. This relies on the class rule that IDs are unique across
                // the cell.
                if (viewUpdater.mView.getId() == viewId) {
                    return viewUpdater.mView;
                }
            }
        }

        // Check in the children
        if (mNestedViewHolders != null) {
            final Set<String> keySet = mNestedViewHolders.keySet();
            for (String bundleKey : keySet) {
                ViewHolder nestedViewHolder = mNestedViewHolders.get(bundleKey);
                View view = nestedViewHolder.findViewById(viewId);
                if (view != null) {
                    return view;
                }
            }
        }

        return null;
    }


    /**
     * Attach a click listener to the specified target view.
     * rootView.findViewById(targetViewid).setOnClickListener(listener)
     * @param viewId The view where to attach the click listener.
     * @param listener The click listener object.
     */
    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        // Ids of 0 or below are skipped. This covers a select or share button id that was never
        // set, since the fields default to 0.
        if (viewId > 0) {
            View view = findViewById(viewId);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }


    /**
     * Use this view as the select button.
     * It will be check-able using the viewHolder "setSelected" method and click-able using "setOnSelectClickListener" method.
     * @param viewId The view id to use as the select button.
     */
    public View setSelectButtonId(int viewId) {
        mSelectButtonId = viewId;
        return addButtonViewUpdater(viewId);
    }


    /**
     * Set a click listener to the select button.
     * @param listener Listener exactly like a view.setOnClickListener(listener) call.
     */
    public void setOnSelectClickListener(View.OnClickListener listener) {
        setOnClickListener(mSelectButtonId, listener);
    }


    /**
     * Set the select button with the specified value.<br>
     * Assume that you set an existing button id with setSelectButtonId before using this method.<br>
     * Make sure to use a button which extend TdCheckable.
     * @param checked True to check it; False otherwise.
     */
    public void setSelected(boolean checked) {
        // Unlike setOnSelectClickListener, this searches the real view tree under mRootView, so it
        // works even if the button updater was not added.
        View view = mRootView.findViewById(mSelectButtonId);
        if (view instanceof TdCheckable) {
            ((TdCheckable)view).setChecked(checked);
        }
    }
    
    
    /**
     * Use this view as the share button.
     * It will be clickable using the viewHolder "setOnShareClickListener" method.
     * @param viewId The view id to use as the share button.
     */
    protected View addShareButtonViewUpdater(int viewId){
        mShareButtonId=viewId;
        return addButtonViewUpdater(viewId);
    }
    
    
    /**
     * Set a click listener to the share button.
     * @param listener Listener exactly like a view.setOnClickListener(listener) call.
     */
    public void setOnShareClickListener(View.OnClickListener listener){
        setOnClickListener(mShareButtonId,listener);
    }


    /**
     * A view holder can be assigned with a default image bundle.<br>
     * This view holder should be an image view holder. Assume that you add a nested view holder using "addNestedViewHolder" first; if none is found, this method does nothing.
     * @param nestedViewHolderKey The nested view holder key used when adding the nested view holder.
     * @param defaultImageBundle The bundle object defining the default image and size.
     */
    protected void setDefaultImage(String nestedViewHolderKey, Bundle defaultImageBundle) {
        // The cast throws ClassCastException if the nested holder under this key is not an
        // ImageViewHolder.
        ImageViewHolder imageViewHolder = (ImageViewHolder) getNestedViewHolder(nestedViewHolderKey);
        if (imageViewHolder != null) {
            imageViewHolder.setDefaultImageBundle(defaultImageBundle);
        }
    }


    /**
     * Count the view updaters.
     * @return The total view updaters counter. The counter includes the view updaters of the child view holders.
     */
    public int getViewCount() {
        // Only updaters are counted. Nested holders add their own count recursively, so a holder
        // with no updaters anywhere returns 0.
        int viewCount = (mViewUpdaterList == null) ? 0 : mViewUpdaterList.size();

        // Scan all the children
        if (mNestedViewHolders != null) {
            final Set<String> keySet = mNestedViewHolders.keySet();
            for (String bundleKey : keySet) {
                final ViewHolder nestedViewHolder = mNestedViewHolders.get(bundleKey);
                viewCount += nestedViewHolder.getViewCount();
            }
        }

        return viewCount;
    }


    /**
     * Create an object able to enhance the bundle object (e.g.: providing more details).
     * @param context The current context.
     * @return An parser object or null.
     */
    protected Parser createEnhancer(Context context) {
        return null;
    }
    
    
    /**
     * Activate the enhancer.<br>
     * Once activated, the bundle given to the 'update' method is provided to the enhancer (if available).<br>
     * The cell is updated again with the extra data when the enhancer succeed.<br>
     */
    private void initEnhancer() {
        // getContext() comes from mRootView, which is already assigned at this point in the
        // constructor.
        mEnhancer = createEnhancer(getContext());
        if (mEnhancer != null) {
            mEnhancer.setParserListener(new Parser.ParserListener() {
                @Override
                public void onParseSuccess(Parser parser) {
                    // Update the cell with the new data
                    update(mBundle);

                    // Notify
                    if (mEnhancerListener != null) {
                        mEnhancerListener.onEnhancerSuccess(ViewHolder.this) ;
                    }
                }


                @Override
                public void onParseFailed(Parser parser, int assetState) {
                    if (mEnhancerListener != null) {
                        mEnhancerListener.onEnhancerFailed(ViewHolder.this, assetState);
                    }
                }


                @Override
                public void onParseCancelled(Parser parser) {
                    if (mEnhancerListener != null) {
                        mEnhancerListener.onEnhancerCancelled(ViewHolder.this);
                    }
                }
            });
        }
    }


    private void releaseEnhancer() {
        if (mEnhancer != null) {
            mEnhancer.release();
        }
        mEnhancer = null;
        mEnhancerListener = null;
    }


    public boolean isEnhancerEnabled() {
        return (mEnhancer != null);
    }


    public void setEnhancerListener(EnhancerListener listener) {
        mEnhancerListener = listener;
    }


    /**
     * Cancel the currently running enhancer - if present.
     */
    private void cancelEnhancer() {
        if (mEnhancer != null) {
            mEnhancer.cancel();
        }
    }


    /**
     * Start the enhancer - if present.
     */
    private void startEnhancer(Bundle b) {
        if (mEnhancer != null) {
            // Bundles flagged "NpeDone" have already been enhanced and are not parsed again.
            if ((b != null) && !b.getBoolean("NpeDone")) {
                mEnhancer.setDataBundle(b);
                // Without a URL derived from the bundle there is nothing to fetch, so no parse is
                // started.
                if (mEnhancer.getUrl() != null) {
                    mEnhancer.parseAsync();
                }
            }
        }
    }


    /**
     * Add a nested view holder.<br>
     * Keep a trace of the view holder, so that when the current view holder is updated, its children are also updated with the specified bundle.<br>
     * Releasing a view holder automatically release its children.<br>
     * A view holder is released instead of added if it doesn't have any view updater.
     * @param nestedViewHolder A valid view holder
     * @param bundleKey The key to get the sub-view holder data in the bundle provided to "update".
     */
    protected void addNestedViewHolder(ViewHolder nestedViewHolder, String bundleKey) {
        // A null key fails the assertion. If assertions do not stop execution, the null check
        // below also drops it.
        Assert.assertNotNull(bundleKey);

        // Don't add an invalid view holder or if it doesn't have a valid bundle key
        if ((nestedViewHolder == null) || TextUtils.isEmpty(bundleKey)) {
            return;
        }

        // Don't add the view holder if it doesn't have at least 1 child
        if (nestedViewHolder.getViewCount() == 0) {
            nestedViewHolder.release();
        } else {
            if (mNestedViewHolders == null) {
                mNestedViewHolders = new HashMap<>();
            }

            // A second holder under the same key replaces the first without releasing it.
            mNestedViewHolders.put(bundleKey, nestedViewHolder);
        }
    }


    protected ViewHolder getNestedViewHolder(String bundleKey) {
        return (mNestedViewHolders == null) ? null : mNestedViewHolders.get(bundleKey);
    }


    /**
     * Add a ViewUpdater object, which is used to bind a view with a bundle value.
     * @param viewUpdater A ViewUpdater object.
     */
    protected void addViewUpdater(ViewUpdater<?> viewUpdater) {
        if (viewUpdater != null) {
            if (mViewUpdaterList == null) {
                mViewUpdaterList = new ArrayList<>();
            }

            mViewUpdaterList.add(viewUpdater);
        }
    }


    /**
     * Add a view updater responsible of tagging the view with "this" - the viewHolder.<br>
     * Useful when the activity is using a onClick which needs to know which viewHolder is clicked.
     */
    protected View addButtonViewUpdater(int viewId){
        // Lookup uses the layout tree. A null result means nothing is tagged or registered, and
        // null is returned to the caller.
        final View view = mRootView.findViewById(viewId);

        if (view != null) {
            // Tagging with this holder lets a shared click handler find, through view.getTag(),
            // which cell was clicked.
            view.setTag(this);
            ViewUpdater<?> viewUpdater = new ButtonViewUpdater(view);
            addViewUpdater(viewUpdater);
        }
        return view;
    }


    protected TextView addCityTextViewUpdater(int viewId, String doubleArrayBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new CityTextViewUpdater(view, doubleArrayBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addCountryTextViewUpdater(int viewId, String countryCodeBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new CountryTextViewUpdater(view, countryCodeBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addDayOfWeekTextViewUpdater(int viewId, String timestampBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new DayOfWeekTextViewUpdater(view, timestampBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    /**
     * Bind the specified text view with an integer (milliseconds) value from a bundle.
     * @param viewId A text view id
     * @param intBundleKey The integer (milliseconds) bundle key
     * @return The text view created.  Null if the view couldn't be found.
     */
    protected TextView addDurationTextViewUpdater(int viewId, String intBundleKey){
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new DurationTextViewUpdater(view, intBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addIntPercentTextViewUpdater(int viewId, String intBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new IntPercentTextViewUpdater(view, intBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    /**
     * Bind the specified text view with a float value from a bundle.
     * @param viewId A text view id
     * @param floatBundleKey The float bundle key
     * @return The text view created.  Null if the view couldn't be found.
     */
    protected TextView addFloatTextViewUpdater(int viewId, String floatBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new FloatTextViewUpdater(view, floatBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addHourOfDayTextViewUpdater(int viewId, String timestampBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new HourOfDayTextViewUpdater(view, timestampBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addHourOfDayMinutesTextViewUpdater(int viewId, String timestampBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new HourOfDayMinutesTextViewUpdater(view, timestampBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addFullDateTextViewUpdater(int viewId, String timestampKey, String rawTimeKey, String timeFormatKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new RawDateTextViewUpdater(view, timestampKey, rawTimeKey, timeFormatKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    /**
     * Bind the specified image view with the Bitmap bundle entry.
     * @param imageViewId A image view id
     * @param bitmapBundleKey A bundle key containing a Bitmap object
     * @return The image view. Null if the view couldn't be found.
     */
    protected ImageView addImageViewBitmapUpdater(int imageViewId, String bitmapBundleKey) {
        final ImageView imageView = (ImageView) mRootView.findViewById(imageViewId);

        if (imageView != null) {
            ViewUpdater<?> viewUpdater = new ImageViewBitmapUpdater(imageView, bitmapBundleKey);
            addViewUpdater(viewUpdater);
        }

        return imageView;
    }


    /**
     * Bind the specified image view with the resID bundle entry.
     * @param viewId A image view id
     * @param bitmapBundleKey The bundle key containing the raw image resID (int)
     * @return The image view. Null if the view couldn't be found.
     */
    protected ImageView addImageViewResUpdater(int viewId, String bitmapBundleKey) {
        final ImageView imageView = (ImageView) mRootView.findViewById(viewId);

        if (imageView != null) {
            ViewUpdater<?> viewUpdater = new ImageViewResUpdater(imageView, bitmapBundleKey);
            addViewUpdater(viewUpdater);
        }

        return imageView;
    }


    protected TextView addIntegerTextViewUpdater(int viewId, String intBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new IntegerTextViewUpdater(view, intBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addLanguageTextViewUpdater(int viewId, String languageCodeBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new LanguageTextViewUpdater(view, languageCodeBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected ScrollView addScrollViewUpdater(int viewId) {
        ScrollView scrollView = (ScrollView) mRootView.findViewById(viewId);

        if (scrollView != null) {
            ViewUpdater<?> viewUpdater = new ScrollViewUpdater(scrollView);
            addViewUpdater(viewUpdater);
        }

        return scrollView;
    }


    protected TextView addStringArrayTextViewUpdater(int viewId, String stringArrayBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new StringArrayTextViewUpdater(view, stringArrayBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addTextViewUpdater(int viewId, String stringBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new TextViewUpdater(view, stringBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addRawTextViewUpdater(int viewId, String intBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new RawTextViewUpdater(view, intBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addResourceTextViewUpdater(int viewId, String intBundleKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new ResourceTextViewUpdater(view, intBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    protected TextView addHtmlTextViewUpdater(int viewId, String stringKey, String htmlKey) {
        final TextView view = (TextView) mRootView.findViewById(viewId);

        if (view != null) {
            ViewUpdater<?> viewUpdater = new HtmlTextViewUpdater(view, stringKey, htmlKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    // Meta data tag
    protected abstract String makeTag();


    /**
     * Generic part of a view updater.
     */
    public abstract static class ViewUpdater<V extends View> {
        protected V mView;

        public ViewUpdater(V view) {
            mView = view;
        }

        public void release() {
            mView = null;
        }

        protected Context getContext() {
            return (mView == null) ? null : mView.getContext();
        }

        public abstract void update(Bundle item);
    }


    /**
     * ImageView updated using the bundle entry with the specified key.
     */
    protected static class ImageViewBitmapUpdater extends ViewUpdater<ImageView> {
        protected final String mBitmapBundleKey;

        public ImageViewBitmapUpdater(ImageView view, String bundleKey) {
            super(view);
            mBitmapBundleKey = bundleKey;
        }

        @Override
        public void update(Bundle b) {
            Bitmap bitmap = null;
            if (b != null) {
                bitmap = (Bitmap)b.getParcelable(mBitmapBundleKey);
            }

            Bitmap currentBitmap = null;
            // The cast throws if the ImageView currently holds a drawable that is not a
            // BitmapDrawable.
            final BitmapDrawable currentDrawable = (BitmapDrawable)mView.getDrawable();
            if (currentDrawable != null) {
                currentBitmap = currentDrawable.getBitmap();
            }

            // Make sure that setImageBitmap isn't called unless the new bitmap isn't already set in the ImageView
            if (currentBitmap != bitmap) {
                mView.setImageBitmap(bitmap);
            }
        }
    }

    
    /**
     * Update the specified image view with the bundle entry value with the specified key.
     */
    protected static class ImageViewResUpdater extends ViewUpdater<ImageView> {
        protected final String mResIdKey;

        public ImageViewResUpdater(ImageView view, String resIdKey) {
            super(view);
            mResIdKey = resIdKey;
        }

        @Override
        public void update(Bundle b) {
            // A resource id of 0 clears the image.
            int resId = (b == null) ? 0 : b.getInt(mResIdKey);
            mView.setImageResource(resId);
        }
    }

    
    /**
     * Update the specified text view with the bundle entry value with the specified key.
     */
    public static class TextViewUpdater extends ViewUpdater<TextView> {
        protected final String mBundleKey;

        public TextViewUpdater(TextView view, String bundleKey) {
            super(view);
            mBundleKey = bundleKey;
        }

        @Override
        public void update(Bundle b) {
            String text = null;
            if (b != null) {
                text = b.getString(mBundleKey);
            }

            mView.setText(text);
        }
    }


    /**
     * Update the specified text view with the content of the raw resource whose id is the bundle entry with the specified key.
     */
    protected static class RawTextViewUpdater extends ViewUpdater<TextView> {
        protected final String mBundleKey;
        protected int mRawResId;


        public RawTextViewUpdater(TextView view, String bundleKey) {
            super(view);
            mBundleKey = bundleKey;
        }

        @Override
        public void update(Bundle b) {
            int rawResId = (b == null) ? 0 : b.getInt(mBundleKey);
            // The raw resource is read again only when the id changes. The field starts at 0, so a
            // missing key on the first update leaves the text untouched.
            if (mRawResId != rawResId) {
                mRawResId = rawResId;
                String text = ResourcesUtil.readRawResourceContent(mView.getContext(), mRawResId);
                mView.setText(text);
            }
        }
    }


    /**
     * Update the specified text view with the bundle entry value with the specified key.
     */
    protected static class HtmlTextViewUpdater extends TextViewUpdater {
        private final String mHtmlKey;

        HtmlTextViewUpdater(TextView view, String bundleKey, String htmlKey) {
            super(view, bundleKey);
            mHtmlKey = htmlKey;
        }


        /**
         * @param b The bundle where to extract the string value *and* where to put a new value.
         */
        @Override
        public void update(Bundle b) {
            String text = null;
            if (b != null) {
                text = b.getString(mBundleKey);
                // A plain string under the main key takes priority over HTML. HTML is converted
                // only when no plain string is present.
                if (text == null) {
                    final String html = b.getString(mHtmlKey);
                    if (html != null) {
                        text = Html.fromHtml(html).toString();
                        // This writes into the caller's bundle. Later updates with the same bundle
                        // skip the HTML conversion, and other readers of that bundle see the added
                        // key.
                        b.putString(mBundleKey, text);   // We put a value into the bundle to save the conversion effort
                    }
                }
            }

            mView.setText(text);
        }
    }


    /**
     * Each non-empty value of the string list is shown, separated by a comma.
     */
    protected static class StringArrayTextViewUpdater extends TextViewUpdater {
        StringArrayTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle b) {
            ArrayList<String> valueList = (b == null) ? null : b.getStringArrayList(mBundleKey);
            String text = null;
            // A list holding only empty strings gives "", not null.
            if ((valueList != null) && !valueList.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                boolean hasValue = false;
                for (String s : valueList) {
                    if (!TextUtils.isEmpty(s)) {
                        if (hasValue) {
                            // Separator example: ["a", "", "b"] gives "a, b".
                            sb.append(", ");
                        }
                        sb.append(s);

                        hasValue = true;
                    }
                }
                text = sb.toString();
            }

            mView.setText(text);
        }
    }


    /**
     * This TextViewUpdater expect to find an int corresponding to a string resource.<br>
     * The int is retrieved from the bundle and then a translated string is fetch using getResources().getString().
     */
    protected static class ResourceTextViewUpdater extends TextViewUpdater{
        ResourceTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle b) {
            String text = null;

            if (b != null) {
                final int resId = b.getInt(mBundleKey);
                // 0 means a missing key or no resource, and leaves the text empty.
                if (resId != 0) {
                    try {
                        text = mView.getResources().getString(resId);
                    } catch (Resources.NotFoundException ex) {
                        Log.w("ViewHolder", ex, "ResourceTextViewUpdater issue");
                    }
                }
            }

            mView.setText(text);
        }
    }


    /**
     * Update the specified text view with the bundle entry value with the specified key.
     */
    protected static class IntegerTextViewUpdater extends TextViewUpdater {
        IntegerTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle b) {
            String text = null;
            if (b != null) {
                // Integer.MIN_VALUE is the "absent" sentinel, so a stored MIN_VALUE also shows
                // nothing.
                int value = b.getInt(mBundleKey, Integer.MIN_VALUE);
                if (value != Integer.MIN_VALUE) {
                    text = String.valueOf(value);
                }
            }

            mView.setText(text);
        }
    }


    /**
     * Update the specified text view with the bundle entry value with the specified key along with a sub-key defining the date format.
     */
    protected static class RawDateTextViewUpdater extends DateTextViewUpdater {
        private final String mRawTimeKey;
        private final String mTimeFormatKey;

        private final DateFormat OUTPUT_DATE_FORMAT;

        private String mTimeFormatTemplate;
        private DateFormat mParseDateFormat;


        RawDateTextViewUpdater(TextView view, String timestampKey, String rawTimeKey, String timeFormatKey) {
            super(view, timestampKey);
            mRawTimeKey = rawTimeKey;
            mTimeFormatKey = timeFormatKey;

            // The output format is fixed to the app locale at construction time. getContext()
            // works here because the view was already set by super().
            OUTPUT_DATE_FORMAT = SimpleDateFormat.getDateInstance(java.text.DateFormat.FULL, ApplicationUtil.getAppLocale(getContext()));
        }


        @Override
        protected String getFormattedTime() {
            return OUTPUT_DATE_FORMAT.format(mDate);
        }


        @Override
        public void update(Bundle b) {
            // Raw text is parsed only when no timestamp is stored. A timestamp of exactly 0 counts
            // as absent.
            if ((b != null) && (b.getLong(mBundleKey) == 0L)) {
                String rawTime = b.getString(mRawTimeKey);
                if (rawTime != null) {
                    // Setup / update the dateFormat, which is done only if the timestamp format change
                    final String timeFormatTemplate = b.getString(mTimeFormatKey);
                    // The parser is rebuilt only when the template changes, which avoids a new
                    // SimpleDateFormat per row. Without a template there is no parser.
                    if (!TextUtils.equals(mTimeFormatTemplate, timeFormatTemplate)) {
                        mTimeFormatTemplate = timeFormatTemplate;
                        mParseDateFormat = (timeFormatTemplate == null) ? null : new SimpleDateFormat(timeFormatTemplate, Locale.ENGLISH);
                    }

                    if (mParseDateFormat != null) {
                        try {
                            long timestamp = mParseDateFormat.parse(rawTime).getTime();
                            // The parsed value is cached back into the caller's bundle, so the
                            // next update with this bundle skips parsing. super.update then reads
                            // it.
                            b.putLong(mBundleKey, timestamp);
                        } catch (ParseException e) {
                            Assert.fail("RawDateTextViewUpdater", e);
                        }
                    }
                }
            }

            super.update(b);
        }
    }


    protected static class HourOfDayTextViewUpdater extends DateTextViewUpdater {
        /**
         * These formats are static, shared and not thread-safe. They are only safe while every
         * update runs on one thread. Their locale is fixed at class load.
         */
        static final SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        static final SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h a", Locale.getDefault());


        HourOfDayTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        protected String getFormattedTime() {
            // The 24h/12h choice follows the device setting at each update. For example, 14:05
            // shows as "14:05" or as "2 PM".
            return android.text.format.DateFormat.is24HourFormat(getContext()) ? FORMAT_24H.format(mDate) : FORMAT_12H.format(mDate);
        }
    }


    protected static class HourOfDayMinutesTextViewUpdater extends DateTextViewUpdater {
        final static SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        final static SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h:mm a", Locale.getDefault());


        HourOfDayMinutesTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        protected String getFormattedTime() {
            // For example, 14:05 shows as "14:05" or as "2:05 PM".
            return android.text.format.DateFormat.is24HourFormat(getContext()) ? FORMAT_24H.format(mDate) : FORMAT_12H.format(mDate);
        }
    }


    protected static class DayOfWeekTextViewUpdater extends TextViewUpdater {
        /**
         * This field is static but reassigned by every constructor. All instances use the locale
         * of the most recently built one.
         */
        static SimpleDateFormat FORMAT;
        final Date mDate;


        DayOfWeekTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);

            // Setup the date format using the application locale
            FORMAT = new SimpleDateFormat("EEEE", ApplicationUtil.getAppLocale(getContext()));

            // Date allocated at once
            mDate = new Date();
        }


        @Override
        public void update(Bundle b) {
            String text = null;

            if (b != null) {
                // Long.MIN_VALUE marks absent. The key must hold a long, not an int.
                long timestamp = b.getLong(mBundleKey, Long.MIN_VALUE);
                if (timestamp != Long.MIN_VALUE) {
                    mDate.setTime(timestamp);
                    text = FORMAT.format(mDate);
                }
            }

            mView.setText(text);
        }
    }


    /**
     * Show a duration in milliseconds as elapsed time (e.g. "2:45:24").
     */
    protected static class DurationTextViewUpdater extends TextViewUpdater {
        private final StringBuilder mStringBuffer = new StringBuilder();

        DurationTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle b) {
            String text = null;

            if (b != null) {
                int durationMs = b.getInt(mBundleKey, Integer.MIN_VALUE);
                if (durationMs != Integer.MIN_VALUE) {
                    // Milliseconds are truncated to whole seconds. For example, 9924000 ms becomes
                    // 9924 s, shown as "2:45:24".
                    text = DateUtils.formatElapsedTime(mStringBuffer, (durationMs / 1000));
                }
            }

            mView.setText(text);
        }
    }


    protected static class IntPercentTextViewUpdater extends TextViewUpdater {
        IntPercentTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle b) {
            String text = null;

            if (b != null) {
                int value = b.getInt(mBundleKey, Integer.MIN_VALUE);
                if (value != Integer.MIN_VALUE) {
                    text = String.valueOf(value);
                    // String.valueOf never returns empty, so this always appends. For example, 42
                    // becomes "42%".
                    if (!TextUtils.isEmpty(text)) {
                        text += '%';
                    }
                }
            }

            mView.setText(text);
        }
    }


    /**
     * Update the specified text view with the bundle entry value with the specified key.
     */
    protected static class FloatTextViewUpdater extends TextViewUpdater {
        FloatTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle b) {
            String text = null;

            if (b != null) {
                // Float.MIN_VALUE is the smallest positive float, not the most negative, and
                // serves only as the absent sentinel here.
                float value = b.getFloat(mBundleKey, Float.MIN_VALUE);
                if (value != Float.MIN_VALUE) {
                    text = String.valueOf(value);
                }
            }

            mView.setText(text);
        }
    }


    /**
     * Update the specified TextView with the timestamp entry with the specified key.<br>
     * The formatting is done by the subclass.
     */
    protected abstract static class DateTextViewUpdater extends TextViewUpdater {
        /**
         * One Date is reused across updates, so formatting does not allocate a Date each time.
         */
        final Date mDate;


        DateTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);

            // Date allocated at once
            mDate = new Date();
        }


        /**
         * @return The date, which will be applied to the text view.
         */
        protected abstract String getFormattedTime();


        @Override
        public void update(Bundle b) {
            String text = null;

            if (b != null) {
                long timestamp = b.getLong(mBundleKey, Long.MIN_VALUE);
                if (timestamp != Long.MIN_VALUE) {
                    mDate.setTime(timestamp);
                    text = getFormattedTime();
                }
            }

            mView.setText(text);
        }
    }


    /**
     * Show the localized language name of the language code bundle entry.
     */
    protected static class LanguageTextViewUpdater extends TextViewUpdater {
        LanguageTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle b) {
            String text = null;

            if (b != null) {
                final String languageCode = b.getString(mBundleKey);
                text = LocaleUtil.getLocalizedLanguage(languageCode);
            }

            mView.setText(text);
        }
    }


    /**
     * Show the localized country name of the country code bundle entry.
     */
    protected static class CountryTextViewUpdater extends TextViewUpdater {
        CountryTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle b) {
            String text = null;

            if (b != null) {
                final String countryCode = b.getString(mBundleKey);
                text = LocaleUtil.getLocalizedCountry(countryCode);
            }

            mView.setText(text);
        }
    }


    protected static class CityTextViewUpdater extends TextViewUpdater {
        // The lookup of the last update; only its result is shown.
        private GetCityTask mGetCityTask;

        CityTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public void update(Bundle b) {
            // With a null bundle the previous city text is kept.
            if (b != null) {
                // Spawn an AsyncTask to look for the city
                final double[] coord = b.getDoubleArray(mBundleKey);
                if (coord == null) {
                    mGetCityTask = null;
                    mView.setText(null);
                } else {
                    mGetCityTask = new GetCityTask(getContext());
                    // coord must hold at least two values, read as latitude then longitude. Each
                    // update starts a new task; the result of an earlier one is dropped.
                    mGetCityTask.execute(coord[0], coord[1]);
                }
            }
        }


        private class GetCityTask extends AsyncTask<Double, Void, String> {
            final Context mContext;


            public GetCityTask(Context context) {
                mContext = context;
            }


            @Override
            protected String doInBackground(Double... params) {
                Debug.renameThread("GetCityTask");

                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                try {
                    // Up to 5 results are examined. The first one with a non-empty locality is
                    // used.
                    List<Address> addressList = geocoder.getFromLocation(params[0], params[1], 5);
                    if (addressList != null) {
                        for (Address a : addressList) {
                            String city = a.getLocality();
                            if (!TextUtils.isEmpty(city)) {
                                return city;
                            }
                        }
                    }
                } catch (IOException ioe) {
                    Log.w("Geocoder", "Geocoder exception: " + ioe);
                } catch (Exception e) {
                    Assert.fail(e);
                }
                return null;
            }


            protected void onPostExecute(String cityName) {
                // mView is null after release(), so a late result is dropped instead of touching a
                // released view, as is the result of a lookup that a later update replaced.
                if (mView != null && mGetCityTask == this) {
                    mView.setText(cityName);
                }
            }
        }
    }


    protected static class ScrollViewUpdater extends ViewUpdater<ScrollView> {
        private Bundle mBundle;

        ScrollViewUpdater(ScrollView scrollView) {
            super(scrollView);
        }


        @Override
        public void update(Bundle b) {
            // Scrolling to the top happens only when the content bundle changes, so rebinding the
            // same data keeps the user's scroll position.
            if (!TdBundle.equals(mBundle, b)) {
                mBundle = b;
                mView.scrollTo(0, 0);
            }
        }
    }


    /**
     * Compound button bound to a favorite database, to mark an item as favorite or not.
     */
    public abstract static class FavoriteButtonViewUpdater extends ViewUpdater<TdCompoundImageButton> {
        private FavoriteDatabase mDatabase;
        private Bundle mItem;
        private BroadcastReceiver mFavoriteReceiver;

        /**
         * Use this helper class is used to handle the favorite button to mark an element has favorite or not.
         * @param favoriteButton A "Compound button" directly associated to a ViewUpdater
         */
        public FavoriteButtonViewUpdater(TdCompoundImageButton favoriteButton) {
            super(favoriteButton);
            mDatabase = createFavoriteDatabase();

            // Listen to the user star button (for favorite mode only).
            mView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean isChecked,boolean isFromUser) {
                    // Only user clicks write to the database. Programmatic setChecked calls from
                    // update or the receiver must report isFromUser as false, or they would write
                    // back to the database.
                    if (isFromUser && (mDatabase != null)) {
                        if (isChecked) {
                            mDatabase.addFavorite(mItem);
                        } else {
                            mDatabase.removeFavorite(mItem);
                        }
                    }
                }
            });

            // Listen to the favorite item added or removed
            mFavoriteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Get the favorite item data
                    final Bundle item = intent.getBundleExtra(FavoriteDatabase.EXTRA_BUNDLE);

                    // Broadcasts for other items are ignored. This keeps every visible button for
                    // the same item in sync.
                    if (TdBundle.equals(mItem, item) && (mView != null)) {
                        final boolean favorited = intent.getBooleanExtra(FavoriteDatabase.EXTRA_BOOL_FAVORITED, false);
                        mView.setChecked(favorited);
                    }

                }
            };
            IntentFilter intentFilter = new IntentFilter();
            // This dereferences mDatabase, so createFavoriteDatabase must not return null. It is
            // called from the superclass constructor, before subclass fields are set.
            intentFilter.addAction(mDatabase.getActionItemAdded());
            intentFilter.addAction(mDatabase.getActionItemRemoved());
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mFavoriteReceiver, intentFilter);
        }


        @Override
        public void release() {
            // Unregistering uses getContext() from mView, so it must run before super.release()
            // clears the view.
            if (mFavoriteReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mFavoriteReceiver);
                mFavoriteReceiver = null;
            }

            if (mDatabase != null) {
                mDatabase.release();
                mDatabase = null;
            }

            super.release();
        }


        @Override
        public void update(Bundle item) {
            // Enable the view only if the item is valid
            boolean isItemValid = (item != null) && !TextUtils.isEmpty(item.getString("Id"));
            if (mView.isEnabled() != isItemValid) {
                mView.setEnabled(isItemValid);
            }

            // The database is queried only when the item changes, which keeps the query off
            // repeated rebinds. A null item is passed through to isFavorite.
            if (!MediaBundle.equals(mItem, item)) {
                mItem = item;

                // Check if the item is favorite
                final boolean isFavorite = mDatabase.isFavorite(item);
                if (mView.isChecked() != isFavorite) {
                    mView.setChecked(isFavorite);
                }
            }
        }


        protected abstract FavoriteDatabase createFavoriteDatabase();
    }


    protected static class ButtonViewUpdater extends ViewUpdater<View> {
        ButtonViewUpdater(View buttonView) {
            super(buttonView);
        }


        public void release() {
            // Clearing the listener drops the reference the listener holds.
            mView.setOnClickListener(null);
            super.release();
        }


        @Override
        public void update(Bundle item) {
            // Bundle has no use here
        }
    }
}
