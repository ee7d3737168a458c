package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;
import com.brivalor.tritonapp.graphics.BitmapCache;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.net.BitmapDownloader;
import com.brivalor.util.Assert;

import java.lang.reflect.Field;

/**
 * TdImageView class offers advanced image management:
 * <ul>
 * <li>Asynchronous image loading</li>
 * <li>Default image, shown while no main image is available</li>
 * <li>Bitmap caching.</li>
 * <li>Skinning (foreground only)</li>
 * </ul>
 */
public class TdImageView extends ImageView implements Skinnable {

    // Upper bound for the requested bitmap dimensions
    private static final int MAX_TEXTURE_SIZE = 2048;

    /**
     * Assigned only after the style attributes are read and applied, so setDefaultImageResource and
     * setForegroundColor, which the constructor calls first, must not touch it.
     */
    private final SkinnableViewDelegate mSkinnableViewDelegate;
    private BitmapCache mBitmapCache;

    // Maximum requested dimensions, computed once from the display size.
    private final int MAX_REQ_WIDTH;
    /**
     * Both bounds are fixed at construction; rotating the display does not update them.
     */
    private final int MAX_REQ_HEIGHT;

    // Main image
    private int mMainResource;
    private Drawable mMainDrawable;
    private String mMainUrl;
    private long mMainHttpCacheMaxAge;
    private BitmapDownloader.OnDownloadListener mMainDownloadListener;
    /**
     * At most one main download is in flight; every new request cancels the previous one first.
     */
    private BitmapDownloader mMainDownloader;

    // Default image
    private int mDefaultResource;
    private Drawable mDefaultDrawable;
    private String mDefaultUrl;
    private long mDefaultHttpCacheMaxAge;
    /**
     * At most one default download is in flight, cancelled before a new one starts or on detach.
     */
    private BitmapDownloader mDefaultDownloader;
    private BitmapDownloader.OnDownloadListener mDefaultDownloadListener;


    private ColorStateList mForegroundColor;


    public TdImageView(Context context) {
        this(context, null);
    }

    public TdImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TdImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Limit the requested size to the display size and MAX_TEXTURE_SIZE
        MAX_REQ_WIDTH = Math.min(displayMetrics.widthPixels, MAX_TEXTURE_SIZE);
        MAX_REQ_HEIGHT = Math.min(displayMetrics.heightPixels, MAX_TEXTURE_SIZE);

        // Init variables with the value defined by style and theme
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TdImageView, defStyle, 0);
        // 0 means no android:src was given, so no default resource is set.
        int defaultResource = typedArray.getResourceId(R.styleable.TdImageView_android_src, 0);
        ColorStateList foregroundColor = typedArray.getColorStateList(com.brivalor.tritonapp.R.styleable.TdImageView_android_colorForeground);
        typedArray.recycle();

        // Default Bitmap
        if (defaultResource != 0)
            setDefaultImageResource(defaultResource);

        // Foreground color
        if (foregroundColor != null)
            setForegroundColor(foregroundColor);

        // Skinnable helper
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Register to skin manager
        if (!isInEditMode()) {
            // Outside edit mode the application context must be a TritonApp, or this cast throws.
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
        // Downloads cancelled by a detach start again, as a rebind with the same URL does nothing.
        if (mMainDrawable == null && mMainDownloader == null) {
            startMainBitmapDownload();
        }
        if (mDefaultDrawable == null && mDefaultDownloader == null) {
            startDefaultBitmapDownload();
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        // Pending downloads are cancelled on detach so their listeners do not update a view no
        // longer on screen; onAttachedToWindow starts them again.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        cancelMainDownload();
        cancelDefaultDownload();
        super.onDetachedFromWindow();
    }


    @Override
    public int getMaxWidth() {
        // Before API16, read the private ImageView maximum width by reflection
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                int maxWidth = Integer.MAX_VALUE;
                Field field = ImageView.class.getDeclaredField("mMaxWidth");
                field.setAccessible(true);
                // Reading the private field by name can throw on builds that rename it; the
                // failure is reported and Integer.MAX_VALUE is returned as "no limit".
                maxWidth = (Integer) field.get(TdImageView.this);
                field.setAccessible(false);
                return maxWidth;

            } catch (Exception e) {
                Assert.fail(e);
            }
            return Integer.MAX_VALUE;
        }

        // ImageView.getMaxWidth() from API16
        return super.getMaxWidth();
    }


    @Override
    public int getMaxHeight() {
        // Before API16, read the private ImageView maximum height by reflection
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                int maxHeight = Integer.MAX_VALUE;
                Field field = ImageView.class.getDeclaredField("mMaxHeight");
                field.setAccessible(true);
                // Unlike getMaxWidth, accessibility is left enabled on the field after reading.
                maxHeight = (Integer) field.get(TdImageView.this);

                return maxHeight;

            } catch (Exception e) {
                Assert.fail(e);
            }
            return Integer.MAX_VALUE;
        }

        // ImageView.getMaxHeight() from API16
        return super.getMaxHeight();
    }


    /**
     *  Get the effective TdImageView width.
     */
    public int getReqWidth() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Only an explicit pixel size counts; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not
        // positive and fall back to the maximum.
        if (layoutParams != null && layoutParams.width > 0) {
            return layoutParams.width;
        } else {
            return getMaxReqWidth();
        }
    }


    /**
     *  Get the requested view height in pixels.
     */
    public int getReqHeight() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams != null && layoutParams.height > 0) {
            return layoutParams.height;

        } else {
            // Same value as getMaxReqHeight.
            return Math.min(getMaxHeight(), MAX_REQ_HEIGHT);
        }

    }


    public int getMaxReqWidth() {
        // Example: on a 1080 px wide display with no maxWidth set, this gives min(MAX_VALUE,
        // min(1080, 2048)) = 1080.
        return Math.min(getMaxWidth(), MAX_REQ_WIDTH);
    }


    public int getMaxReqHeight() {
        return Math.min(getMaxHeight(), MAX_REQ_HEIGHT);
    }


    /**
     * Private refresh image (main or default)
     */
    private void refreshUi() {
        // Priority order: main drawable, main resource, default drawable, default resource, then
        // empty.
        if (mMainDrawable != null) {
            setImageDrawable(mMainDrawable);
        }
        else if (mMainResource != 0) {
            setImageResource(mMainResource);
        }
        else if (mDefaultDrawable != null) {
            setImageDrawable(mDefaultDrawable);
        }
        else if (mDefaultResource != 0) {
            setImageResource(mDefaultResource);
        }
        else {
            setImageDrawable(null);
        }
    }


    private String getBestImageVariantUrl(Bundle bitmapBundle) {
        int reqWidth = getReqWidth();
        int reqHeight = getReqHeight();
        int maxReqWidth = getMaxReqWidth();
        int maxReqHeight = getMaxReqHeight();

        // Get the variant best matching the requested size.
        Bundle imageVariant;
        // A smaller explicit width wins, then a smaller explicit height; otherwise the larger
        // bounding dimension picks the variant. Example: 1080x1920 bounds with no explicit size
        // match by height 1920.
        if (reqWidth < maxReqWidth) {
            imageVariant = ImageBundle.getImageVariantFromWidth(bitmapBundle, reqWidth);
        } else if (reqHeight < maxReqHeight) {
            imageVariant = ImageBundle.getImageVariantFromHeight(bitmapBundle, reqHeight);
        } else if (maxReqWidth > maxReqHeight) {
            imageVariant = ImageBundle.getImageVariantFromWidth(bitmapBundle, maxReqWidth);
        } else {
            imageVariant = ImageBundle.getImageVariantFromHeight(bitmapBundle, maxReqHeight);
        }

        // Null when no variant matches, which the setters treat as clearing the URL.
        return (imageVariant == null) ? null : imageVariant.getString("Url");
    }


    // ==================== Set image functions ==================== //

    /**
     * Set the main image resource and load his value into the image view.
     *
     * @param resId Resource identifier
     */
    public void setMainImageResource(@DrawableRes int resId) {
        // Unchanged ids are ignored so the image is not reset needlessly.
        if (mMainResource != resId) {
            mMainResource = resId;
            refreshUi();
        }
    }


    /**
     * Set the main image URL and load his value into the image view.
     *
     * @param imageUrl The URL of an image, or null to clear the content.
     * @param httpCacheMaxAge For how much time in milliseconds the bitmap is keep in cache.
     */
    public void setMainImageUrl(String imageUrl, long httpCacheMaxAge) {
        // A repeated URL is a no-op; a download already running for it is left alone.
        if (!TextUtils.equals(mMainUrl, imageUrl)) {

            // The old bitmap is dropped before the URL changes so refreshUi cannot show an image
            // for the previous URL.
            mMainDrawable = null;
            cancelMainDownload();

            mMainUrl = imageUrl;
            mMainHttpCacheMaxAge = httpCacheMaxAge;

            if (imageUrl == null) {
                refreshUi();
            } else if (mBitmapCache != null) {
                // A cache hit is shown at once and skips the download.
                Bitmap cachedBitmap = mBitmapCache.get(imageUrl, getReqWidth(), getReqHeight());
                if (cachedBitmap != null) {
                    mMainDrawable = new BitmapDrawable(getResources(), cachedBitmap);
                    refreshUi();
                } else {
                    // Refreshing first shows the main resource or default image while the download
                    // runs.
                    refreshUi();
                    startMainBitmapDownload();
                }
            } else {
                refreshUi();
                startMainBitmapDownload();
            }
        }
    }


    /**
     * Start a background downloader and set the response into the image when the job is done.
     */
    private void startMainBitmapDownload() {
        cancelMainDownload();
        if (!TextUtils.isEmpty(mMainUrl)) {

            if (mMainDownloadListener == null) {
                mMainDownloadListener = new BitmapDownloader.OnDownloadListener() {
                    @Override
                    public void onDownloadCompleted(String imageUrl, Bitmap downloadedBitmap) {
                        // Results for any URL other than the current one are ignored, so a late
                        // completion cannot overwrite a newer image.
                        if (downloadedBitmap != null && imageUrl != null && imageUrl.equals(mMainUrl)) {
                            mMainDrawable = new BitmapDrawable(getContext().getResources(), downloadedBitmap);
                            refreshUi(); // Will set main or default
                        }
                    }
                    // On failure or cancel the current main resource or default image stays shown.
                    @Override public void onDownloadFailed(String imageUrl) {}
                    @Override public void onDownloadCancelled(String imageUrl) {}
                };
            }

            mMainDownloader = new BitmapDownloader(mMainDownloadListener, mMainHttpCacheMaxAge);
            mMainDownloader.setBitmapCache(mBitmapCache);
            // The bitmap is sampled to the requested size so large images are not decoded at full
            // resolution.
            mMainDownloader.setSampledSize(getReqWidth(), getReqHeight());
            BitmapDownloader.execute(mMainDownloader, mMainUrl);
        }
    }


    /**
     * Set the main image bundle (resource id + at least one image variant) and load the resource into the image view.
     *
     * @param imageBundle Image bundle, or null to clear the main image
     */
    public void setMainImageBundle(Bundle imageBundle) {
        int resourceId = 0;
        String url = null;
        long imageHttpCacheMaxAge = ImageBundle.DEFAULT_HTTP_CACHE_MAX_AGE;

        if (imageBundle != null) {
            // A missing ResId reads as 0, which clears the main resource.
            resourceId = imageBundle.getInt("ResId");
            imageHttpCacheMaxAge = imageBundle.getLong("HttpCacheMaxAge", ImageBundle.DEFAULT_HTTP_CACHE_MAX_AGE);
            url = getBestImageVariantUrl(imageBundle);
        }

        // The resource is set before the URL so a cleared URL still shows the new resource.
        setMainImageResource(resourceId);
        setMainImageUrl(url, imageHttpCacheMaxAge);
    }


    /**
     * Cancel the effective async image download, if any.
     */
    private void cancelMainDownload() {
        if (mMainDownloader != null) {
            mMainDownloader.cancel(true);
            mMainDownloader = null;
        }
    }


    /**
     * Set the default image resource and load his value into the image view.
     *
     * @param resId Resource identifier
     */
    public void setDefaultImageResource(@DrawableRes int resId) {
        if (mDefaultResource != resId) {
            mDefaultResource = resId;
            refreshUi();
        }
    }


    /**
     * Set the default image URL and load his value into the image view.
     *
     * @param imageUrl The URL of an image, or null to clear the content.
     * @param httpCacheMaxAge For how much time in milliseconds the bitmap is keep in cache.
     */
    public void setDefaultImageUrl(String imageUrl, long httpCacheMaxAge) {

        if (!TextUtils.equals(mDefaultUrl, imageUrl)) {

            mDefaultDrawable = null;
            cancelDefaultDownload();

            mDefaultUrl = imageUrl;
            mDefaultHttpCacheMaxAge = httpCacheMaxAge;

            if (imageUrl == null) {
                refreshUi();
            } else if (mBitmapCache != null) {
                Bitmap cachedBitmap = mBitmapCache.get(imageUrl, getReqWidth(), getReqHeight());
                if (cachedBitmap != null) {
                    mDefaultDrawable = new BitmapDrawable(getResources(), cachedBitmap);
                    refreshUi();
                } else {
                    refreshUi();
                    startDefaultBitmapDownload();
                }
            } else {
                refreshUi();
                startDefaultBitmapDownload();
            }
        }
    }



    /**
     * Set the default image bundle (resource id + at least one image variant) and load the resource into the image view.
     *
     * @param imageBundle Image bundle, ignored if null
     */
    public void setDefaultImageBundle(Bundle imageBundle) {

        if (imageBundle != null) {

            // Set resource
            int resourceId = imageBundle.getInt("ResId", -1);
            if (resourceId != -1)
                setDefaultImageResource(resourceId);

            // Set URL
            String url = getBestImageVariantUrl(imageBundle);
            long imageHttpCacheMaxAge = imageBundle.getLong("HttpCacheMaxAge", ImageBundle.DEFAULT_HTTP_CACHE_MAX_AGE);
            setDefaultImageUrl(url, imageHttpCacheMaxAge);
        }
    }


    /**
     * Start a background downloader and set the response into the image when the job is done.
     */
    private void startDefaultBitmapDownload() {
        cancelDefaultDownload();
        if (!TextUtils.isEmpty(mDefaultUrl)) {

            if (mDefaultDownloadListener == null) {
                mDefaultDownloadListener = new BitmapDownloader.OnDownloadListener() {
                    @Override
                    public void onDownloadCompleted(String imageUrl, Bitmap downloadedBitmap) {
                        // Only a result for the current default URL is applied; stale downloads
                        // are ignored.
                        if (downloadedBitmap != null && imageUrl != null && imageUrl.equals(mDefaultUrl)) {
                            mDefaultDrawable = new BitmapDrawable(getContext().getResources(), downloadedBitmap);
                            refreshUi(); // Will set main or default
                        }
                    }
                    @Override public void onDownloadFailed(String imageUrl) {}
                    @Override public void onDownloadCancelled(String imageUrl) {}
                };
            }

            mDefaultDownloader = new BitmapDownloader(mDefaultDownloadListener, mDefaultHttpCacheMaxAge);
            mDefaultDownloader.setBitmapCache(mBitmapCache);
            mDefaultDownloader.setSampledSize(getReqWidth(), getReqHeight());
            BitmapDownloader.execute(mDefaultDownloader, mDefaultUrl);
        }
    }


    /**
     * Cancel the effective async image download, if any.
     */
    private void cancelDefaultDownload() {
        if (mDefaultDownloader != null) {
            mDefaultDownloader.cancel(true);
            mDefaultDownloader = null;
        }
    }


    // ==================== Background and foreground color related methods ==================== //

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }


    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
    }


    @Override
    public ColorStateList getForegroundColors() {
        return mForegroundColor;
    }


    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
        mForegroundColor = foregroundColor;

        if (foregroundColor == null) {
            clearColorFilter();
        } else {
            updateStateColorFilter();
        }
    }


    @Override
    public void setForegroundColor(@ColorInt int color) {
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        setForegroundColor(colorStateList);
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A single-color list cannot change with state, so the filter is not recomputed.
        if (mForegroundColor != null && mForegroundColor.isStateful()) {
            updateStateColorFilter();
        }
    }


    private void updateStateColorFilter() {
        int[] state = getDrawableState();
        // Colors with no entry for the current state fall back to 0, and MULTIPLY with 0 draws the
        // image fully transparent.
        int foregroundColor = mForegroundColor.getColorForState(state, 0);
        setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
    }


    // ==================== Misc. ==================== //

    public void setBitmapCache(BitmapCache bitmapCache) {
        mBitmapCache = bitmapCache;
    }
}
