/*
 * Names the keys of the application config bundle and fills in fallbacks after parsing. normalize
 * writes a default image and default values for the support email, analytics ID, privacy policy
 * URL and privacy policy version wherever the parsed config lacks them. Code that reads these keys
 * after normalization finds a value in each.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.tritonapp.graphics.ImageBundle;

/**
 * Abstract class that defines a Bundle keys and constants for an application.
 */
public abstract class AppConfigBundle extends TdBundle {
    public static final String ARRAYLIST_STATIONBUNDLE = "Stations";
    // Applications
    public static final String BOOL_DISABLE_EXOPLAYER = "DisableExoPlayer";
    public static final String BOOL_SHOW_PLAYER_CTRL_COVER_ART = "ShowCoverArtInPlayerCtrl";
    public static final String BOOL_UNINSTALL_APP = "ForceAppUninstall";
    private static final String DEFAULT_GOOGLE_ANALYTICS_ID = "UA-00000000-0";
    private static final String DEFAULT_IMAGE_URL = "http://config.example/android/config/Company/StdApp/res/ic_launcher.png";
    private static final String DEFAULT_PRIVACY_POLICY_URL = "http://privacy.example/privacy_policy/privacy_policy_%s.html";
    /**
     * Value that normalize stores when no privacy policy version was configured.
     */
    public static final String DEFAULT_PRIVACY_POLICY_VERSION = "unknown";
    private static final String DEFAULT_SUPPORT_EMAIL = "support@company.example";
    public static final String IMAGEBUNDLE = "Image";
    public static final String INT_MIN_VERSION_CODE = "MinVersionCode";
    public static final String NIELSENBUNDLE = "Nielsen";
    public static final String STATIONBUNDLE_DEFAULT = "DefaultStation";
    public static final String STR_APP_REPLACED = "AppReplaced";
    public static final String STR_DEFAULT_STATIONS_SORTING = "DefaultStationsSorting";
    public static final String STR_GOOGLE_ANALYTICS_ID = "GoogleAnalyticsID";
    public static final String STR_PRIVACY_POLICY_URL = "PrivacyPolicyUrl";
    public static final String STR_PRIVACY_POLICY_VERSION = "PrivacyPolicyVersion";
    public static final String STR_SUPPORT_EMAIL = "SupportEmail";


    /**
     * Changes appConfig in place and needs a non-null bundle; AppConfigParser calls it as the last
     * step of parseApplication.
     */
    public static void normalize(Bundle appConfig) {
        // Image
        if (!appConfig.containsKey(IMAGEBUNDLE)) {
            final Bundle defaultAppImage = new Bundle();

            final Bundle hdpi = new Bundle();
            hdpi.putString("Url", DEFAULT_IMAGE_URL);
            // The fallback image holds a single variant that has only the default URL.
            ImageBundle.addImageVariant(defaultAppImage, hdpi);

            // Save it
            appConfig.putBundle(IMAGEBUNDLE, defaultAppImage);
        }

        // Default SupportEmail
        final String supportEmail = appConfig.getString(STR_SUPPORT_EMAIL);
        // TextUtils.isEmpty treats null and "" alike, so an empty string from the JSON is replaced
        // as well.
        if (TextUtils.isEmpty(supportEmail)) {
            appConfig.putString(STR_SUPPORT_EMAIL, DEFAULT_SUPPORT_EMAIL);
        }

        // Google Analytics ID
        final String googleAnalyticsId = appConfig.getString(STR_GOOGLE_ANALYTICS_ID);
        if (TextUtils.isEmpty(googleAnalyticsId)) {
            appConfig.putString(STR_GOOGLE_ANALYTICS_ID, DEFAULT_GOOGLE_ANALYTICS_ID);
        }

        // Privacy Policy URL
        if (!appConfig.containsKey(STR_PRIVACY_POLICY_URL)) {
            // Reached only when the key is absent: unlike the other strings, a privacy policy URL
            // that is present but empty or null is kept as it is.
            appConfig.putString(STR_PRIVACY_POLICY_URL, DEFAULT_PRIVACY_POLICY_URL);
        }

        final String privacyPolicyVersion = appConfig.getString(STR_PRIVACY_POLICY_VERSION);
        if (TextUtils.isEmpty(privacyPolicyVersion)) {
            appConfig.putString(STR_PRIVACY_POLICY_VERSION, DEFAULT_PRIVACY_POLICY_VERSION);
        }
    }
}
