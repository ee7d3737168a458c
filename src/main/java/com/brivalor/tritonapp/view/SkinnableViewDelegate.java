/*
 * Keeps a Skinnable view in step with the current skin. The constructor records the view's
 * starting background resource, background color and foreground colors. While the view is
 * attached, it listens for the skin-updated local broadcast. On each broadcast it restores those
 * starting values, then asks TritonApp to apply the new skin. The host view must implement
 * Skinnable, create the delegate in its constructor before skinning itself, and forward attach and
 * detach calls in pairs.
 */
package com.brivalor.tritonapp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.util.Assert;

public class SkinnableViewDelegate extends BroadcastReceiver {
    private static final IntentFilter SKIN_UPDATED_INTENT_FILTER = new IntentFilter(TritonApp.ACTION_SKIN_UPDATED);
    /**
     * Sentinel meaning that no starting background color was recorded.
     */
    private static final int INVALID_COLOR = Integer.MIN_VALUE;

    private final LocalBroadcastManager mLocalBroadcastManager;
    private final int mInitialBackgroundRes;
    private final ColorStateList mInitialForegroundColors;
    private final View mSkinnableView;
    /**
     * Stays INVALID_COLOR when the background is not a ColorDrawable. In that case onReceive
     * leaves the background alone.
     */
    private int mInitialBackgroundColor = INVALID_COLOR;

    public SkinnableViewDelegate(View skinnableView, AttributeSet attrs, int defStyle) {
        // The view must already have run its super constructor, because its attributes, background
        // and text colors are read below.
        Assert.assertNotNull(skinnableView);

        // Validate that all Skinnable interface methods are implemented
        Assert.assertTrue(skinnableView instanceof Skinnable);

        // Save the skinnable view
        mSkinnableView = skinnableView;

        // Get the local broadcast manager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        // Save initial view values
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.TdView, defStyle, 0);

        // Yields 0 when the layout sets no background resource.
        mInitialBackgroundRes = attributes.getResourceId(R.styleable.TdView_android_background, 0);

        // The TypedArray is returned to the pool right after the single read, so it must not be
        // used afterwards.
        attributes.recycle();

        final Drawable bkgDrawable = mSkinnableView.getBackground();
        if (bkgDrawable instanceof ColorDrawable) {
            mInitialBackgroundColor = ColorUtil.getColor((ColorDrawable) bkgDrawable);
        }

        // Captured before the host view's first skin call, so these are the layout's own colors.
        // Re-skinning always starts from them.
        mInitialForegroundColors = ((Skinnable) skinnableView).getForegroundColors();
    }


    /**
     * A new skin has to be applied.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 1. Restore initial values to allow a re-skinning
        if (mInitialBackgroundColor != INVALID_COLOR)
            mSkinnableView.setBackgroundColor(mInitialBackgroundColor);

        // The cast is valid because the constructor asserted that the view implements Skinnable.
        final Skinnable skinnable = (Skinnable) mSkinnableView;

        // The foreground is always restored, but the background only when a starting color was
        // recorded. A new skin therefore starts from the layout values, not from the previous
        // skin.
        skinnable.setForegroundColor(mInitialForegroundColors);

        // 2. Apply new skin
        final TritonApp tritonApp = (TritonApp) context.getApplicationContext();
        // Skins only the view this delegate wraps.
        tritonApp.skin(skinnable);
    }


    public void onAttachedToWindow() {
        // Registers this delegate itself as the receiver. Each call must be matched by
        // onViewDetachedFromWindow, or the broadcast manager keeps a reference to the view.
        mLocalBroadcastManager.registerReceiver(this, SKIN_UPDATED_INTENT_FILTER);
    }


    public void onViewDetachedFromWindow() {
        mLocalBroadcastManager.unregisterReceiver(this);
    }


    /**
     * Returns the background resource id from the layout, not the one currently shown.
     */
    public int getBackgroundResource() {
        return mInitialBackgroundRes;
    }


    private Context getContext() {
        return mSkinnableView.getContext();
    }
}
