/*
 * Application base that recolours views to a station's skin by mapping original colours and
 * drawable resource IDs to replacements. Subclasses fill the two maps in initStationSkinColors and
 * initStationSkinDrawables. setStationSkin runs both, then sends ACTION_SKIN_UPDATED through the
 * local broadcast manager so listeners can re-skin. skin applies the maps to a Skinnable's
 * background and foreground colours and changes only values that have a mapping.
 */
package com.brivalor.tritonapp.app;

import android.app.Application;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.tritonapp.view.Skinnable;

public abstract class TritonApp extends Application {

    public static final String ACTION_SKIN_UPDATED = "com.brivalor.TritonApp.action.SKIN_UPDATED";
    protected final SparseIntArray mSkinColorMap = new SparseIntArray(4);
    protected final SparseArray<Drawable> mSkinDrawableMap = new SparseArray<>();

    public void skin(Skinnable skinnable) {
        skinBackground(skinnable);
        skinForeground(skinnable);
    }

    /**
     * Only the RGB part is mapped and the original alpha is kept. Example: 0x80FF0000 with the
     * entry 0xFF0000 -> 0x00FF00 becomes 0x8000FF00; unmapped colours come back unchanged.
     */
    public int getSkinColor(@ColorInt int color) {
        // Do not skin transparent colors
        int alphaMask = color & 0xff000000;
        int result = color & 0x00ffffff;

        // Apply skin color
        result = mSkinColorMap.get(result, result);

        return alphaMask | result;
    }

    public Drawable getSkinDrawable(int resId) {
        Drawable result = mSkinDrawableMap.get(resId);

        // A state list is copied from its constant state, so each view gets its own drawable with
        // its own state instead of sharing one instance. Other drawables are returned as stored,
        // and a missing ID gives null.
        if (result instanceof StateListDrawable) {
            Drawable.ConstantState state = result.getConstantState();
            result = state.newDrawable();
        }

        return result;
    }

    /**
     * Both the key and the value lose their alpha, so colours that differ only in transparency
     * share one entry.
     */
    protected void putSkinColor(int originalColor, int skinColor) {
        // Remove transparency bits before adding the key
        mSkinColorMap.put((originalColor & 0x00ffffff), skinColor & 0x00ffffff);
    }

    protected void putSkinDrawable(int originalResId, Drawable skinDrawable) {
        mSkinDrawableMap.put(originalResId, skinDrawable);
    }

    public void skinBackground(Skinnable skinnableView) {
        // Skin the background
        if (skinnableView != null) {
            Drawable bkgDrawable = skinnableView.getBackground();

            // If the background is a color
            if (bkgDrawable instanceof ColorDrawable) {
                int color = ColorUtil.getColor((ColorDrawable) bkgDrawable);
                int modifiedColor = getSkinColor(color);
                // The background is set only when the colour differs, so unmapped backgrounds are
                // left untouched.
                if (color != modifiedColor)
                    skinnableView.setBackgroundColor(modifiedColor);
            }
            // Else, the background may be a StateListDrawable
            else {
                // Backgrounds that are not plain colours are skinned by resource ID; 0 means the
                // Skinnable reports no resource.
                int resId = skinnableView.getBackgroundResource();

                // If resource found
                if (resId != 0) {
                    // Get the new drawable
                    Drawable skinDrawable = getSkinDrawable(resId);

                    // Set the new drawable
                    if (skinDrawable != null)
                        skinnableView.setBackground(skinDrawable);
                }
            }
        }
    }

    public void skinForeground(Skinnable skinnableView) {
        if (skinnableView != null) {
            // Get the color states list
            ColorStateList colorStateList = skinnableView.getForegroundColors();
            if (colorStateList != null) {
                // Extract the original colors
                int[] originalColors = ColorUtil.getColors(colorStateList);

                // Replace the colors with the values in the color map
                int[] modifiedColors = new int[originalColors.length];
                boolean changedColor = false;
                // Each state's colour is mapped separately. The list is rebuilt only if at least
                // one colour changed, and it keeps the states and their order from
                // ColorUtil.getStates.
                for (int i = 0, len = originalColors.length; i < len; i++) {
                    modifiedColors[i] = getSkinColor(originalColors[i]);

                    if (modifiedColors[i] != originalColors[i])
                        changedColor = true;
                }

                // If at least one color must be modified
                if (changedColor) {
                    // Extract the states
                    int[][] states = ColorUtil.getStates(colorStateList);

                    // Create the new color states list
                    ColorStateList result = new ColorStateList(states, modifiedColors);
                    skinnableView.setForegroundColor(result);
                }
            }
        }
    }

    public void setStationSkin(Bundle station) {
        if (station != null) {
            initStationSkinColors(station);
            initStationSkinDrawables(station);
            broadcastSkinUpdated();
        }
    }

    private void broadcastSkinUpdated() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SKIN_UPDATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called before initStationSkinDrawables and before the broadcast, always with a non-null
     * station.
     */
    protected abstract void initStationSkinColors(Bundle station);

    protected abstract void initStationSkinDrawables(Bundle station);
}
