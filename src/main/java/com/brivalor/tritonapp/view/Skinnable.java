/*
 * Lets SkinnableViewDelegate and TritonApp.skin read and change a view's background and foreground
 * colors whatever its widget class.
 */
package com.brivalor.tritonapp.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;

public interface Skinnable {
    Drawable getBackground();

    int getBackgroundResource();

    ColorStateList getForegroundColors();

    void setBackground(Drawable background);

    void setBackgroundColor(@ColorInt int color);

    void setForegroundColor(ColorStateList colors);

    void setForegroundColor(@ColorInt int color);
}
