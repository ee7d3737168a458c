package com.brivalor.tritonapp.graphics;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.lang.reflect.Field;

public abstract class ColorUtil {
    private static final String TAG = Log.makeTag(ColorUtil.class.getSimpleName());


    /** Parses a Hexadecimal color string (0xRRGGBB) */
    public static int parseColor(String colorString) throws IllegalArgumentException {
        // Replace Hexadecimal prefix from 0x to #
        if (colorString.charAt(0) == '0') {
            char secondChar = colorString.charAt(1);
            if ((secondChar == 'x') || (secondChar == 'X'))
                colorString = '#' + colorString.substring(2);
        }

        return Color.parseColor(colorString);
    }




    /**
     * Returns the luminance of a color as an int between 0 and 255
     *
     * Computes the luminance using the specified RGB weighting.
     *
     * @param color A color
     * @return The luminance of the color between 0 (black) and 255 (white)
     */
    public static int getLuminance(final @ColorInt int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Weights 0.3, 0.59, 0.11 sum to 1, so white yields 255 and black 0.
        return (int) ((red * 0.3f) + (green * 0.59f) + (blue * 0.11f));
    }




    public static boolean isDark(final @ColorInt int color) {
        return !isLight(color);
    }




    public static boolean isLight(final @ColorInt int color) {
        // Colors with luminance 187 or more count as light; isDark is its exact complement.
        return getLuminance(color) > 186;
    }




    /**
     * Moves lightness away from the color's own brightness: dark colors get lighter and light ones
     * darker, whatever the sign of fraction.
     */
    public static int lightenDarkDarkenLight(final @ColorInt int color, final float fraction) {
        float signedFraction = Math.abs(fraction);

        if (!isDark(color))
            signedFraction = -signedFraction;

        return lighten(color, signedFraction);
    }




    /**
     * fraction is added to HSL lightness (range 0..1) and clamped, so 0.1 means ten percentage
     * points; alpha is kept.
     */
    public static int lighten(final @ColorInt int color, final float fraction) {
        float hsl[] = new float[3];
        argbToHsl(color, hsl);

        // Lighten
        hsl[2] += fraction;

        // Clamp
        if (hsl[2] < 0f)
            hsl[2] = 0f;
        else if (hsl[2] > 1f)
            hsl[2] = 1f;

        // Convert back to ARGB
        return hslToArgb(hsl, Color.alpha(color));
    }




    /**
     * Converts a RGB triple into an HSL (hue-saturation-lightness) triple. The hue value (h) will be
     * in the range [0..360) and hsl values are returned in the float array 'hsl'.
     */
    public static void argbToHsl(final int rgb, float[] hsl) {
        // Alpha bits are ignored; only the RGB channels are read.
        float r = ((rgb & 0xFF0000) >> 16) / 255f;
        float g = ((rgb & 0x00FF00) >> 8) / 255f;
        float b = (rgb & 0x0000FF) / 255f;

        float max = Math.max(Math.max(r, g), b);
        float min = Math.min(Math.min(r, g), b);
        float c = max - min;
        float h;


        if (c == 0f)
            h = 0f;
        else if (max == r) {
            h = (g - b) / c;
            // Wraps negative red-sector hues so h stays in [0, 6) before scaling to degrees.
            if (h < 0f)
                h += 6f;
        }
        else if (max == g)
            h = 2f + (b - r) / c;
        else if (max == b)
            h = 4f + (r - g) / c;
        else
            h = 0f;

        h *= 60f;

        float l = (max + min) * 0.5f;

        float s;
        if (c == 0f)
            s = 0f;
        else
            s = c / (1f - Math.abs(2f * l - 1f));

        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;
    }




    /**
     * Converts an HSL (hue-saturation-lightness) triple into a RGB triple.
     */
    public static int hslToArgb(float[] hsl, final int alpha) {
        final float h = hsl[0];
        final float s = hsl[1];
        final float l = hsl[2];

        float r, g, b;

        float c = (1f - Math.abs(2f * l - 1f)) * s;

        float h_ = h / 60f;
        float h_mod2 = h_;
        float x = 0f;
        // Reduces h/60 to [0, 2) for the formula below; valid only for hues below 360.
        if (h_mod2 >= 4f)
            h_mod2 -= 4f;
        else if (h_mod2 >= 2f)
            h_mod2 -= 2f;

        x = c * (1f - Math.abs(h_mod2 - 1f));

        if (h_ < 1f) {r = c; g = x; b = 0f;}
        else if (h_ < 2f) {r = x; g = c; b = 0f;}
        else if (h_ < 3f) {r = 0f; g = c; b = x;}
        else if (h_ < 4f) {r = 0f; g = x; b = c;}
        else if (h_ < 5f) {r = x; g = 0f; b = c;}
        else {r = c; g = 0f; b = x;}

        float m = l - (0.5f * c);

        int red = (int) (((r + m) * 255.0f) + 0.5f);
        int green = (int) (((g + m) * 255.0f) + 0.5f);
        int blue = (int) (((b + m) * 255.0f) + 0.5f);

        // Alpha is shifted in unmasked, so it must lie in 0..255.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }




    /**
     * Returns the state array associated with this ColorStateList.
     *
     * The mStateSpecs field of the class is read by reflection.
     *
     * @param colorStateList Object that contain the states
     * @return States or null if an error occurred.
     */
    public static int[][] getStates(ColorStateList colorStateList) {
        // Reads a non-public field by reflection; on failure Assert.fail is called and null is
        // returned.
        int[][] states = null;

        try {
            // Get the field object
            Field field = ColorStateList.class.getDeclaredField("mStateSpecs");

            // Make it accessible
            field.setAccessible(true);

            // Read the field
            states = (int[][]) field.get(colorStateList);

            // Restore accessible
            field.setAccessible(false);
        }
        catch (Exception e) {
            Assert.fail(TAG, e);
        }

        return states;
    }




    /**
     * Returns the color values associated with this ColorStateList.
     *
     * The mColors field of the class is read by reflection.
     *
     * @param colorStateList Object that contain the colors
     * @return Colors or null if an error occurred.
     */
    public static int[] getColors(ColorStateList colorStateList) {
        int[] colors = null;

        try {
            // Get the field object
            Field field = ColorStateList.class.getDeclaredField("mColors");

            // Make it accessible
            field.setAccessible(true);

            // Read the field
            colors = (int[]) field.get(colorStateList);

            // Restore accessible
            field.setAccessible(false);
        }
        catch (Exception e) {
            Assert.fail(e);
        }

        return colors;
    }


    /********************************* Android 3.0 Specific *********************************/

    /**
     * Returns the color of a ColorDrawable.
     *
     * Before Android 3.0, the color is read by reflection through the nested mState field
     * of the class.
     *
     * @param colorDrawable Drawable containing the color
     * @return Color
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getColor(ColorDrawable colorDrawable) {
        Assert.assertNotNull(colorDrawable);
        int color;

        // From API 11 ColorDrawable exposes getColor; earlier versions read mState.mUseColor by
        // reflection, returning 0 if that fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            color = colorDrawable.getColor();
        else {
            // Get and modifier access to colorDrawable.mState field.
            Field stateField = null;
            Field colorField = null;
            try {
                stateField = ColorDrawable.class.getDeclaredField("mState");
                stateField.setAccessible(true);
                Object state = stateField.get(colorDrawable);

                colorField = state.getClass().getDeclaredField("mUseColor");
                colorField.setAccessible(true);
                color = (Integer) colorField.get(state);
                colorField.setAccessible(false);

                stateField.setAccessible(false);
            }
            catch (Exception e) {
                Assert.fail(e);
                color = 0;
            }
        }

        return color;
    }
}
