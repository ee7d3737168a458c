/*
 * Static helpers that read this app's own package data through Context and PackageManager: label,
 * icon, theme, version, launcher activity, installer and store URLs, plus a locale clamp and a
 * view screenshot writer. Most lookups start from a default result, overwrite it inside a try
 * block and report failures through Assert.fail. If Assert.fail returns, callers get null, 0 or
 * "unknown" instead of an exception. createLauncherActivityIntent builds on
 * getLauncherActivityInfo, and the Context overloads of the store URL helpers pass getPackageName
 * into the String overloads.
 */
package com.brivalor.tritonapp.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Abstract with only static members, so it works as a namespace and cannot be instantiated
 * directly.
 */
public abstract class ApplicationUtil {

    public static final int APP_STORE_UNKNOWN = 0;
    public static final int APP_STORE_GOOGLE_PLAY = 1;
    /**
     * Language codes accepted by getAppLocale; any other device language falls back to English.
     */
    public static final String[] SUPPORTED_LANGS = {"en", "es", "fr", "pt"};
    private static final String TAG = Log.makeTag("ApplicationUtil");
    /**
     * Shared by all calls; getLauncherActivityInfo adds CATEGORY_LAUNCHER to it before each query.
     */
    private static final Intent LAUNCHER_INTENT = new Intent(Intent.ACTION_MAIN);

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns null when there is no ApplicationInfo or when the label lookup throws.
     */
    public static String getName(Context context) {
        String result = null;

        try {
            // Lookup application name
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null)
                result = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            Assert.fail(e);
        }

        return result;
    }

    /**
     * Only the language part is compared. Example: a device set to fr_CA keeps fr_CA, while de_DE
     * becomes plain en.
     */
    public static Locale getAppLocale(Context context) {
        Locale result = context.getResources().getConfiguration().locale;

        // If there is no app locale
        if (result == null)
            result = new Locale("en");

            // Else, if the locale is not supported
        else {
            // Look for a supported locale
            String currentLang = result.getLanguage();
            boolean isSupportedLang = false;

            for (String supportedLang : SUPPORTED_LANGS) {
                if (supportedLang.equals(currentLang)) {
                    isSupportedLang = true;
                    break;
                }
            }

            // There is no supported app language
            if (!isSupportedLang)
                result = new Locale("en");
        }

        return result;
    }

    /**
     * Reads the application-level theme resource from the manifest; 0 means none is set or the
     * lookup failed.
     */
    public static int getTheme(Context context) {
        int result = 0;

        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            result = packageInfo.applicationInfo.theme;
        } catch (Exception e) {
            Assert.fail(e);
        }

        return result;
    }

    public static Drawable getIconDrawable(Context context) {
        Drawable result = null;

        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null)
                result = context.getPackageManager().getApplicationIcon(applicationInfo);
        } catch (Exception e) {
            Assert.fail(e);
        }

        return result;
    }

    public static Bitmap getIconBitmap(Context context) {
        // An icon that is not a BitmapDrawable (for example an adaptive or vector icon) is drawn
        // into a bitmap of its size. Throws NullPointerException when the lookup returned null.
        Drawable icon = getIconDrawable(context);
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // An icon with no intrinsic size reports -1, and createBitmap throws
        // IllegalArgumentException for sizes of 0 or less.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String getVersionName(Context context) {
        String result = "unknown";

        // Lookup version name
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (Exception e) {
            Assert.fail(e);
        }

        // The suffix is added to whatever result holds, including the "unknown" default. Example:
        // "1.2" becomes "1.2.debug" and a failed lookup gives "unknown.debug".
        if (Debug.isDebugMode())
            result += ".debug";

        return result;
    }

    /**
     * Only NameNotFoundException is caught here, unlike the other lookups; 0 is returned when it
     * occurs.
     */
    @SuppressWarnings("unused")
    public static int getVersionCode(Context context) {
        int result = 0;

        // Lookup version code
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Assert.fail(e);
        }

        return result;
    }

    /**
     * Takes the first launcher-resolvable activity whose package equals this app's, so with
     * several launcher activities the order from queryIntentActivities decides. When none matches,
     * Assert.fail is called and null is returned.
     */
    public static ActivityInfo getLauncherActivityInfo(Context context) {
        ActivityInfo result = null;
        String currentPackage = context.getPackageName();

        // Lookup application activities
        LAUNCHER_INTENT.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(LAUNCHER_INTENT, 0);

        // Look for the activity of this application
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo.packageName.equals(currentPackage)) {
                result = resolveInfo.activityInfo;
                break;
            }
        }

        if (result == null)
            Assert.fail();

        return result;
    }

    /**
     * Resolves the launcher activity through the application context and targets it by explicit
     * class name. When no launcher activity is found, reading its name throws inside the try, so
     * the result stays null after Assert.fail.
     */
    public static Intent createLauncherActivityIntent(Context context) {
        Intent intent = null;

        try {
            Context appContext = context.getApplicationContext();

            ActivityInfo launcherActivityInfo = ApplicationUtil.getLauncherActivityInfo(appContext);
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(appContext, launcherActivityInfo.name);

        } catch (Exception e) {
            Assert.fail(TAG + " - " + "createLauncherActivityIntent()", e);
        }
        return intent;
    }

    public static void takeScreenShots(View currentView, String folderName, String screenshotName) {
        try {
            if (currentView != null) {
                Bitmap bitmap;
                currentView.setDrawingCacheEnabled(true);
                // The drawing cache is copied into a new bitmap before the cache is disabled,
                // because disabling it may release the cached bitmap.
                bitmap = Bitmap.createBitmap(currentView.getDrawingCache());
                currentView.setDrawingCacheEnabled(false);
                String externalStr = currentView.getContext().getExternalCacheDir().getAbsolutePath();
                // The output is <external cache>/<folderName>/<screenshotName>.png, and mkdir
                // creates only the last folder level.
                String folderPath = externalStr + File.separator + folderName;

                File folder = new File(folderPath);
                if (!folder.exists()) {
                    folder.mkdir();
                }

                String imagePath = folderPath + File.separator + screenshotName + ".png";
                File imageFile = new File(imagePath);

                // The stream is closed even when writing throws.
                try (FileOutputStream fout = new FileOutputStream(imageFile)) {
                    // PNG is lossless, so the quality value 90 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                    fout.flush();
                }

            }
        } catch (Exception e) {
            Assert.fail(e);
        }
    }

    public static int getAppStore(Context context) {
        int result = APP_STORE_UNKNOWN;

        // If there is a context object
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            String installerPackageName = packageManager.getInstallerPackageName(packageName);

            // If the installer package name starts with "com.android"
            if (installerPackageName != null && installerPackageName.startsWith("com.android"))
                result = APP_STORE_GOOGLE_PLAY;
        }

        if (result == APP_STORE_UNKNOWN)
            Log.w(TAG, "Unknown app store.");

        return result;
    }

    public static String getGooglePlayAppUrl(String appPackage) {
        return "market://details?id=" + appPackage;
    }

    public static String getGooglePlayAppUrl(Context context) {
        return getGooglePlayAppUrl(getPackageName(context));
    }

    public static String getGooglePlayUrl(String packageName) {
        return "http://play.google.com/store/apps/details?id=" + packageName;
    }

    public static String getGooglePlayUrl(Context context) {
        return getGooglePlayUrl(getPackageName(context));
    }
}
