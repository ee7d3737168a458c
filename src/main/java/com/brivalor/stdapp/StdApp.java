/*
 * Builds a per-station skin. initStationSkinColors derives opaque, translucent and gradient
 * colours from the station bundle's primary and secondary colours and registers them with
 * putSkinColor. initStationSkinDrawables ignores its station argument and turns the shared colour
 * fields into colour, tinted, gradient and state-list drawables registered with putSkinDrawable,
 * so the drawables reflect the last colours computed. Within that step, the plain drawables are
 * registered before the selectors, which fetch them back with getSkinDrawable. onCreate also
 * initialises the analytics tracker.
 */
package com.brivalor.stdapp;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

import com.brivalor.tritonapp.app.TritonApp;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.util.AnalyticsTracker;

@SuppressLint("InlinedApi")
public class StdApp extends TritonApp
{
    /**
     * These are alpha bytes ORed onto a 24-bit RGB value: 0x2C out of 0xFF gives a faint disabled
     * colour, and 0xFF gives full opacity. ~ALPHA_FLAG_ENABLED, which is 0x00FFFFFF, strips the
     * alpha from an input colour.
     */
    private static final int ALPHA_FLAG_DISABLED = 0x2C000000;
    private static final int ALPHA_FLAG_ENABLED = 0xFF000000;
    /**
     * Alpha for the pressed overlay drawable, equal to the disabled alpha.
     */
    private static final int ALPHA_FLAG_OVERLAY = 0x2C000000;

    // State sets
    private static final int[] STATE_ENABLED = {android.R.attr.state_enabled};
    /**
     * A StateListDrawable uses the first entry whose states all match, so these more specific sets
     * are added before STATE_ENABLED.
     */
    private static final int[] STATE_ENABLED_ACTIVATED = {android.R.attr.state_enabled, android.R.attr.state_activated};
    private static final int[] STATE_ENABLED_CHECKED = {android.R.attr.state_enabled, android.R.attr.state_checked};
    private static final int[] STATE_ENABLED_PRESSED = {android.R.attr.state_enabled, android.R.attr.state_pressed};
    /**
     * An empty set matches any state, so it must be added last as the fallback; in the selectors
     * it covers disabled buttons.
     */
    private static final int[] STATE_DISABLED = {};

    // Colors
    private int mPrimaryColor;
    /**
     * Primary RGB at the disabled alpha, drawn for disabled station buttons.
     */
    private int mPrimaryColorDisabled;
    private int mSecondaryColor;
    // Others
    private int mSecondaryColorOverlay;
    // Gradients
    private final int[] mPrimaryColorGradient = new int[3];
    /**
     * Each gradient has three stops: index 1 is the opaque base colour, and indices 0 and 2 are
     * passed through ColorUtil.lighten with 0.1 and -0.1.
     */
    private final int[] mSecondaryColorGradient = new int[3];


    @Override
    public void onCreate()
    {
        // Base application setup runs before the analytics tracker is initialised.
        super.onCreate();

        // Init the analytics
        AnalyticsTracker.getTracker(this, true).initialize();
    }

    /**
     * Initialise the TritonApp skin colors using the station colors.
     */
    @Override
    protected void initStationSkinColors(Bundle station)
    {
        // A null station leaves every colour field, and the registered skin colours, as they were.
        if (station != null) {
            // Get basic colors
            Resources res = getResources();
            // Resource colours lose their alpha here and regain full alpha when combined below.
            int foregroundDarkRgb = res.getColor(R.color.stdapp_bright_foreground_dark) & ~ALPHA_FLAG_ENABLED;
            int foregroundLightRgb = res.getColor(R.color.stdapp_bright_foreground_light) & ~ALPHA_FLAG_ENABLED;

            // Get station colors
            int primaryRgb = station.getInt("PrimaryColor") & ~ALPHA_FLAG_ENABLED;
            // A value of -1 means the bundle has no foreground colour, so one is chosen by the
            // darkness of the primary colour; a stored 0xFFFFFFFF reads the same way. An explicit
            // colour just loses its alpha.
            int primaryRgbForeground = station.getInt("PrimaryForegroundColor", -1);
            if (primaryRgbForeground == -1)
                primaryRgbForeground = ColorUtil.isDark(primaryRgb) ? foregroundDarkRgb : foregroundLightRgb;
            else
                primaryRgbForeground &= ~ALPHA_FLAG_ENABLED;

            // A missing "SecondaryColor" reads as 0, which is black in RGB.
            int secondaryRgb = station.getInt("SecondaryColor") & ~ALPHA_FLAG_ENABLED;
            int secondaryRgbForeground = station.getInt("SecondaryForegroundColor", -1);
            if (secondaryRgbForeground == -1)
                secondaryRgbForeground = ColorUtil.isDark(secondaryRgb) ? foregroundDarkRgb : foregroundLightRgb;
            else
                secondaryRgbForeground &= ~ALPHA_FLAG_ENABLED;

            // Generate colors
            int primaryColorForeground = ALPHA_FLAG_ENABLED | primaryRgbForeground;
            int secondaryColorForeground = ALPHA_FLAG_ENABLED | secondaryRgbForeground;
            // Example: a PrimaryColor of 0x80123456 is masked to 0x00123456, giving an
            // mPrimaryColor of 0xFF123456 and an mPrimaryColorDisabled of 0x2C123456.
            mPrimaryColor = ALPHA_FLAG_ENABLED | primaryRgb;
            mPrimaryColorDisabled = ALPHA_FLAG_DISABLED | primaryRgb;
            // The middle stop is set first because the other two stops are derived from it.
            mPrimaryColorGradient[1] = mPrimaryColor;
            mPrimaryColorGradient[0] = ColorUtil.lighten(mPrimaryColorGradient[1], 0.1f);
            mPrimaryColorGradient[2] = ColorUtil.lighten(mPrimaryColorGradient[1], -0.1f);
            mSecondaryColor = ALPHA_FLAG_ENABLED | secondaryRgb;
            mSecondaryColorOverlay = ALPHA_FLAG_OVERLAY | secondaryRgb;
            mSecondaryColorGradient[1] = mSecondaryColor;
            mSecondaryColorGradient[0] = ColorUtil.lighten(mSecondaryColorGradient[1], 0.1f);
            mSecondaryColorGradient[2] = ColorUtil.lighten(mSecondaryColorGradient[1], -0.1f);

            // Register colors
            putSkinColor(res.getColor(R.color.stdapp_station_primary), mPrimaryColor);
            // Each colour is keyed by the value of a stdapp_station_* colour resource; only the
            // outer gradient stops are registered, not the middle one.
            putSkinColor(res.getColor(R.color.stdapp_station_primary_foreground), primaryColorForeground);
            putSkinColor(res.getColor(R.color.stdapp_station_primary_gradient_start), mPrimaryColorGradient[0]);
            putSkinColor(res.getColor(R.color.stdapp_station_primary_gradient_end), mPrimaryColorGradient[2]);
            putSkinColor(res.getColor(R.color.stdapp_station_secondary), mSecondaryColor);
            putSkinColor(res.getColor(R.color.stdapp_station_secondary_foreground), secondaryColorForeground);
            putSkinColor(res.getColor(R.color.stdapp_station_secondary_gradient_start), mSecondaryColorGradient[0]);
            putSkinColor(res.getColor(R.color.stdapp_station_secondary_gradient_end), mSecondaryColorGradient[2]);
        }
    }

    /**
     * Initialize the TritonApp skin drawables.
     */
    @Override
    protected void initStationSkinDrawables(Bundle station)
    {
        // Define drawables
        initSkin_stdapp_frame_station_secondary();
        // The drawables registered in this first group are fetched by the selectors below, so this
        // group must run first.
        initSkin_stdapp_btn_state_disabled_station();
        initSkin_stdapp_btn_state_normal_station();
        initSkin_stdapp_btn_state_pressed();
        initSkin_stdapp_btn_state_pressed_overlay();
        initSkin_stdapp_gradient_station_primary();

        // Define selectors
        initSkin_stdapp_btn_selector_checkable_station();
        initSkin_stdapp_btn_selector_checkable_station_overlay();
        initSkin_stdapp_btn_selector_checkable_station_transparent();
        initSkin_stdapp_btn_selector_station();
        initSkin_stdapp_btn_selector_station_transparent();
    }

    // =============================================================================================
    // Station skin drawables
    // =============================================================================================
    private void initSkin_stdapp_frame_station_secondary()
    {
        // The resource frame is tinted with SRC_ATOP, so the secondary colour fills only where the
        // frame has pixels, keeping its shape and transparency.
        Drawable d = getResources().getDrawable(R.drawable.stdapp_frame_station_secondary);
        d.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
        putSkinDrawable(R.drawable.stdapp_frame_station_secondary, d);
    }

    private void initSkin_stdapp_btn_state_disabled_station()
    {
        Drawable d = new ColorDrawable(mPrimaryColorDisabled);
        putSkinDrawable(R.drawable.stdapp_btn_state_disabled_station, d);
    }

    private void initSkin_stdapp_btn_state_normal_station()
    {
        Drawable d = new ColorDrawable(mPrimaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_normal_station, d);
    }

    private void initSkin_stdapp_btn_state_pressed()
    {
        Drawable d = new ColorDrawable(mSecondaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed, d);
    }

    private void initSkin_stdapp_btn_state_pressed_overlay()
    {
        // Pressed state for the overlay selectors: the secondary colour at alpha 0x2C, so the
        // content beneath shows through.
        Drawable d = new ColorDrawable(mSecondaryColorOverlay);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay, d);
    }

    private void initSkin_stdapp_gradient_station_primary()
    {
        // A top-to-bottom gradient from the stop lightened by 0.1, through the primary colour, to
        // the stop lightened by -0.1.
        Drawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mPrimaryColorGradient);
        putSkinDrawable(R.drawable.stdapp_gradient_station_primary, d);
    }

    private void initSkin_stdapp_btn_selector_checkable_station()
    {
        // Pressed, activated and checked buttons all show the secondary colour, other enabled
        // buttons show the primary colour, and the empty set catches disabled ones.
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        d.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station, d);
    }

    private void initSkin_stdapp_btn_selector_checkable_station_overlay()
    {
        // Only the three highlighted states are defined, so in any other state the selector draws
        // nothing and the view beneath stays visible.
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        d.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        d.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_overlay, d);
    }

    private void initSkin_stdapp_btn_selector_checkable_station_transparent()
    {
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_transparent, d);
    }

    private void initSkin_stdapp_btn_selector_station()
    {
        // Unlike the checkable selector, checked and activated states fall through to the normal
        // primary colour.
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        d.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));
        putSkinDrawable(R.drawable.stdapp_btn_selector_station, d);
    }

    private void initSkin_stdapp_btn_selector_station_transparent()
    {
        // Only the pressed state is styled; in every other state nothing is drawn.
        StateListDrawable d = new StateListDrawable();
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        putSkinDrawable(R.drawable.stdapp_btn_selector_station_transparent, d);
    }
    // =============================================================================================
}
