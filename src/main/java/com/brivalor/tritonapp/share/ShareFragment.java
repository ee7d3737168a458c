/*
 * Lists the activities that accept a plain-text ACTION_SEND intent and, when one is tapped, sends
 * it a share message built for that target. requestItemsUpdate starts FetchAppListTask, which
 * queries the package manager off the main thread, sorts the results by display name, drops
 * ignored packages and hands one bundle per activity to setItems. A click takes the ResolveInfo
 * from the tapped bundle, and launchSharingApp uses the package name to choose a bare link, an
 * HTML mail or a length-limited text. It then reports the share to MainActivity and closes the
 * parent dialog. mShareType and mShareBundle are set once in onCreate and read by every message
 * builder, while the app name and store URL are cached on first use.
 */
package com.brivalor.tritonapp.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;
import com.brivalor.tritonapp.adapter.ResolveInfoAdapter;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.app.WidgetDialogFragment;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ShareFragment extends RecyclerFragment
{
    /**
     * Selects which string resources and which item keys getFormattedText and the launch methods
     * use.
     */
    public enum ShareType {ALBUM, APPLICATION, MEDIA_SONG, NEWS, PODCAST}

    /**
     * Matched as a prefix of the package name; a matching app receives only a URL through
     * launchShareLinkIntent.
     */
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    /**
     * Prefixes hidden by isIgnoredApp; because matching is by prefix, any package starting with
     * one of these strings is hidden too.
     */
    public static final String[] IGNORED_PACKAGES = new String[]{
            "com.dropbox.android",
            "com.google.android.googlequicksearchbox",
            "com.google.android.apps.translate"
    };

    /**
     * Prefixes for which getMaxMessageLength returns 140. Entries ending in a dot match any
     * package under that namespace; the entry without a trailing dot matches that name and
     * anything longer.
     */
    public static final String[] TWITTER_PACKAGES = new String[]{
            "com.twitter.",
            "com.handmark.tweetcaster.",
            "com.levelup.touiteur.",
            "com.seesmic.ui.Composer",
            "com.tweetdeck.",
            "com.twidroid.",
            "jp.r246.twicca."
    };

    /**
     * Also limited to 140 characters by getMaxMessageLength.
     */
    public static final String[] SMS_PACKAGES = new String[]{"com.android.mms"};
    /**
     * Checked first by isEmailPackage, before its generic ".email" name test.
     */
    public static final String[] EMAIL_PACKAGES = new String[]{"com.google.android.gm"};
    public static final String ARG_ENUM_SHARE_TYPE = "ShareType";
    public static final String ARG_BUNDLE_SHARED_ITEM = "SharedItem";

    /**
     * Switched on by every message builder; a switch on a null enum throws NullPointerException,
     * so this argument must be supplied whenever a shared-item bundle is passed.
     */
    private ShareType mShareType;
    /**
     * Filled lazily by getFormattedText and reused by later calls.
     */
    private String mAppName;
    private String mAppStoreUrl;
    /**
     * Item data whose keys (Title, LinkUrl, MediaUrl, Artist) are read according to the type; it
     * is null only when the type was forced to APPLICATION, a case that never reads it.
     */
    private Bundle mShareBundle;
    /**
     * Kept so onDestroyView can cancel a fetch still in flight.
     */
    private FetchAppListTask mFetchAppListTask;


    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get arguments
        final Bundle args = getArguments();
        mShareType = (ShareType) args.getSerializable(ARG_ENUM_SHARE_TYPE);
        mShareBundle = args.getBundle(ARG_BUNDLE_SHARED_ITEM);

        // Validate arguments
        if (mShareBundle == null) {
            // Without an item there is nothing to describe, so the fragment shares the app itself,
            // whose texts only use app-level placeholders.
            mShareType = ShareType.APPLICATION;
        }
    }


    @Override public void requestItemsUpdate()
    {
        // Show loading indicator
        setLoading(true);

        // Start async task
        mFetchAppListTask = new FetchAppListTask();
        // Each call replaces the field with a fresh task, so only the latest task can be cancelled
        // in onDestroyView.
        mFetchAppListTask.execute();
    }


    // TODO Move task management somewhere else
    @Override public void onDestroyView()
    {
        if (mFetchAppListTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no items are
            // delivered to a view that is being destroyed.
            mFetchAppListTask.cancel(true);
            mFetchAppListTask = null;
        }

        super.onDestroyView();
    }


    @Override protected RecyclerAdapter<?> createAdapter()
    {
        // The adapter reads the bundles built by FetchAppListTask, each holding "Id" and
        // "ResolveInfo".
        return new ResolveInfoAdapter(getItemLayout(), getItems());
    }


    /**
     * Share on the click item's application.
     */
    @Override public void onItemClick(ViewHolder viewHolder)
    {
        Bundle appItem = viewHolder.getBundle();
        // The key matches the one written in doInBackground, so every listed item carries its
        // ResolveInfo.
        ResolveInfo appInfo = appItem.getParcelable("ResolveInfo");

        launchSharingApp(appInfo);
        // Runs after the target activity has been started; dismissAllowingStateLoss tolerates the
        // state already having been saved as the other app comes forward.
        dismissDialog();
    }


    private void dismissDialog()
    {
        // Close the dialog containing this fragment
        Fragment parentFragment = getParentFragment();
        // Only a WidgetDialogFragment parent is closed; hosted anywhere else the fragment stays
        // visible.
        if (parentFragment != null && parentFragment instanceof WidgetDialogFragment) {
            WidgetDialogFragment dialogFragment = (WidgetDialogFragment) parentFragment;
            dialogFragment.dismissAllowingStateLoss();
        }
    }


    // ------------------------------------------------------------------------
    // Asynchronous task that load the application in background
    // ------------------------------------------------------------------------
    class FetchAppListTask extends AsyncTask<Void, Void, ArrayList<Bundle>>
    {
        @Override protected ArrayList<Bundle> doInBackground(Void... params)
        {
            Debug.renameThread("FetchAppListTask");

            // Uses the same action, type and category as createShareIntent, so each listed
            // activity can receive the intent built on click.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

            PackageManager pm = getActivity().getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which an
            // implicit startActivity requires.
            List<ResolveInfo> appList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Sort application
            Collections.sort(appList, new ResolveInfo.DisplayNameComparator(pm));

            // Build a list of bundle for the UI
            ArrayList<Bundle> appItems = new ArrayList<>();
            // Sorting happens before filtering, so the remaining items stay in display-name order.
            for (ResolveInfo appInfo : appList) {
                if (!isIgnoredApp(appInfo)) {
                    Bundle appItem = new Bundle();
                    // "Id" is the package name, so several activities of one app share the same
                    // Id.
                    appItem.putString("Id", appInfo.activityInfo.applicationInfo.packageName);
                    appItem.putParcelable("ResolveInfo", appInfo);

                    appItems.add(appItem);
                }
            }

            return appItems;
        }


        @Override protected void onPostExecute(ArrayList<Bundle> appItems)
        {
            // Runs on the main thread, where the list and adapter can be updated.
            setItems(appItems);
        }
    }


    private static String getPackageName(ResolveInfo appInfo)
    {
        return appInfo.activityInfo.applicationInfo.packageName;
    }


    /**
     * Launch the target app to share the content with an intent.
     *
     * @param appInfo The target app.
     */
    private void launchSharingApp(ResolveInfo appInfo)
    {
        // Launch the app "share link" if requested and if possible.
        final String packageName = appInfo.activityInfo.applicationInfo.packageName;
        // Order matters: a package matching the link prefix gets a bare URL even if its name also
        // looks like mail. For example "com.google.android.gm" gets the HTML intent,
        // "com.example.email.client" also gets HTML, and any other package gets text.
        if (packageName.startsWith(FACEBOOK_PACKAGE)) {
            launchShareLinkIntent(appInfo);
        }
        // Launch the app "share HTML" if requested and if possible.
        else if (isEmailPackage(packageName)) {
            launchShareHtmlIntent(appInfo);
        }
        // Launch the app "share text" if requested and if possible.
        else {
            launchShareTextIntent(appInfo);
        }

        // Send social share analytics
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // The analytics platform is the target app's package name.
            String platform = getPackageName(appInfo);
            String appName = ApplicationUtil.getName(mainActivity);
            mainActivity.sendSocialNetworkSharing(platform, appName);
        }
    }


    /**
     * Check if the given app is a convenient app that we need to ignore.
     *
     * @param appInfo The app information.
     * @return True if the app has to be ignored.
     */
    private static boolean isIgnoredApp(ResolveInfo appInfo)
    {
        String packageName = getPackageName(appInfo);

        for (String ignoredPackage : IGNORED_PACKAGES) {
            // Example: "com.dropbox.android.extra" starts with "com.dropbox.android" and is
            // hidden.
            if (packageName.startsWith(ignoredPackage)) {
                return true;
            }
        }

        return false;
    }


    private boolean isEmailPackage(String packageName)
    {
        for (String emailPackage : EMAIL_PACKAGES) {
            if (packageName.startsWith(emailPackage)) {
                return true;
            }
        }

        // Example: "com.android.email" ends with ".email" and "com.example.email.pro" contains
        // ".email.", so both are true; "com.myemail" is false because no dot precedes "email".
        return packageName.contains(".email.") || packageName.endsWith(".email");
    }


    /**
     * Return a formatted text for the given resource ID.
     * Replace the keywords.
     *
     * @param resId String resource for the text.
     * @return A formatted text.
     */
    private String getFormattedText(int resId)
    {
        if (mAppName == null) {
            mAppName = ApplicationUtil.getName(getActivity());
        }
        if (mAppStoreUrl == null) {
            mAppStoreUrl = ApplicationUtil.getGooglePlayUrl(getActivity());
        }

        Bundle stationConfig = ((MainActivity) getActivity()).getStation();
        String formattedText = this.getResources().getString(resId);
        // String.replace is literal, not a regex, and replaces every occurrence; a token absent
        // from the resource is simply left unmatched. For example "Get [APP_NAME] on [OS_NAME]"
        // with app name X becomes "Get X on Android".
        formattedText = formattedText.replace("[OS_NAME]", "Android");
        formattedText = formattedText.replace("[APP_NAME]", mAppName);
        formattedText = formattedText.replace("[APP_URL]", mAppStoreUrl);
        // The station bundle from MainActivity supplies the [STATION_NAME] value for every share
        // type.
        formattedText = formattedText.replace("[STATION_NAME]", stationConfig.getString("DisplayName"));

        switch (mShareType) {
            case ALBUM:
                String artistName = "";
                Bundle artist = mShareBundle.getBundle("Artist");
                // With no artist bundle, [ARTIST_NAME] is replaced by an empty string instead of
                // remaining in the text.
                if (artist != null) {
                    artistName = getBundleString(artist, "Name");
                    if (artistName == null) {
                        artistName = "";
                    }
                }

                // getBundleString turns a missing key into "", so a missing title erases the token
                // rather than passing null to replace.
                formattedText = formattedText.replace("[ALBUM_TITLE]", getBundleString(mShareBundle, "Title"));
                formattedText = formattedText.replace("[ARTIST_NAME]", artistName);
                break;

            case APPLICATION:
                // The app texts need only the common placeholders replaced above.
                break;

            case NEWS:
                formattedText = formattedText.replace("[NEWS_TITLE]", getBundleString(mShareBundle, "Title"));
                formattedText = formattedText.replace("[NEWS_URL]", getBundleString(mShareBundle, "LinkUrl"));
                break;

            case PODCAST:
                formattedText = formattedText.replace("[PODCAST_TITLE]", getBundleString(mShareBundle, "Title"));
                formattedText = formattedText.replace("[PODCAST_URL]", getBundleString(mShareBundle, "MediaUrl"));
                break;

            case MEDIA_SONG:
                String mediaArtistName = "";
                Bundle mediaArtist = mShareBundle.getBundle("Artist");
                if (mediaArtist != null) {
                    mediaArtistName = getBundleString(mediaArtist, "Name");
                    if (mediaArtistName == null) {
                        mediaArtistName = "";
                    }
                }

                formattedText = formattedText.replace("[MEDIA_TITLE]", getBundleString(mShareBundle, "Title"));
                formattedText = formattedText.replace("[ARTIST_NAME]", mediaArtistName);
                break;

            default:
                // Reached only for a ShareType constant not listed above.
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }

        return formattedText;
    }


    /**
     * Launch the specified application.
     *
     * @param p_appInfo Application's informations.
     */
    private void launchShareTextIntent(ResolveInfo p_appInfo)
    {
        // Get 'text' version
        String shareText = null;
        String shareTextShort = null;

        switch (mShareType) {
            case ALBUM:
                shareText = getFormattedText(R.string.tritonApp_share_album_message_text);
                shareTextShort = getFormattedText(R.string.tritonApp_share_album_message_text_short);
                break;

            case APPLICATION:
                shareText = getFormattedText(R.string.tritonApp_share_app_message_text);
                shareTextShort = getFormattedText(R.string.tritonApp_share_app_message_text_short);
                break;

            case NEWS:
                shareText = getFormattedText(R.string.tritonApp_share_news_message_text);
                shareTextShort = getFormattedText(R.string.tritonApp_share_news_message_text_short);
                break;

            case PODCAST:
                shareText = getFormattedText(R.string.tritonApp_share_podcast_message_text);
                shareTextShort = getFormattedText(R.string.tritonApp_share_podcast_message_text_short);
                break;

            case MEDIA_SONG:
                shareText = getFormattedText(R.string.tritonApp_share_media_song_message_text);
                shareTextShort = getFormattedText(R.string.tritonApp_share_media_song_message_text_short);
                break;

            default:
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }

        // Get the max length allowed by the app
        final String packageName = getPackageName(p_appInfo);
        // Integer.MAX_VALUE for apps without a known limit, so for them the full text is always
        // kept.
        int iMaxLength = getMaxMessageLength(packageName);

        // Keep the normal text if not to long
        if (shareText.length() > iMaxLength) {

            // Use the short form if possible
            shareText = shareTextShort;

            // Or, use the store link
            if (shareText.length() > iMaxLength) {
                shareText = ApplicationUtil.getGooglePlayUrl(getActivity());

                // Or, use the application name
                if (shareText.length() > iMaxLength) {
                    shareText = ApplicationUtil.getName(getActivity());
                }
            }
        }

        // Start the application with an intent
        Intent objShareIntent = createShareIntent(p_appInfo);
        objShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The intent names an explicit component, so the tapped activity receives it directly.
        getActivity().startActivity(objShareIntent);
    }


    /**
     * Launch the specified application with the HTML message.
     *
     * @param p_resolveInfo Application's informations.
     */
    private void launchShareHtmlIntent(ResolveInfo p_resolveInfo)
    {
        // Get 'HTML' version
        String shareSubject = null;
        String shareHtmlText = null;

        switch (mShareType) {
            case ALBUM:
                shareSubject = getFormattedText(R.string.tritonApp_share_album_subject);
                shareHtmlText = getFormattedText(R.string.tritonApp_share_album_message_html);
                break;

            case APPLICATION:
                shareSubject = getFormattedText(R.string.tritonApp_share_app_subject);
                shareHtmlText = getFormattedText(R.string.tritonApp_share_app_message_html);
                break;

            case NEWS:
                shareSubject = getFormattedText(R.string.tritonApp_share_news_subject);
                shareHtmlText = getFormattedText(R.string.tritonApp_share_news_message_html);
                break;

            case PODCAST:
                shareSubject = getFormattedText(R.string.tritonApp_share_podcast_subject);
                shareHtmlText = getFormattedText(R.string.tritonApp_share_podcast_message_html);
                break;

            case MEDIA_SONG:
                shareSubject = getFormattedText(R.string.tritonApp_share_media_song_subject);
                shareHtmlText = getFormattedText(R.string.tritonApp_share_media_song_message_html);
                break;

            default:
                Assert.failUnhandledValue(getTag(), mShareType);
                break;
        }

        // Start the application with an intent
        Intent objShareIntent = createShareIntent(p_resolveInfo);
        objShareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        // Html.fromHtml turns the markup into styled text so mail apps keep the formatting; the
        // subject stays plain.
        objShareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareHtmlText));
        // Overrides the "text/plain" set in createShareIntent; the component is already fixed, so
        // the type does not change which activity is started.
        objShareIntent.setType("message/rfc822");
        getActivity().startActivity(objShareIntent);
    }


    private void launchShareLinkIntent(ResolveInfo pResolveInfo)
    {
        Activity parentActivity = getActivity();
        String shareUrl = null;

        // Determine content url
        switch (mShareType) {
            case NEWS:
                // Only NEWS and PODCAST carry their own link; every other type falls through to
                // the store URL below.
                shareUrl = mShareBundle.getString("LinkUrl");
                break;

            case PODCAST:
                shareUrl = mShareBundle.getString("MediaUrl");
                break;

            default:
                // Other types rely on the app store url
                break;
        }

        // Rely on the app store url if the previous link is empty
        if (TextUtils.isEmpty(shareUrl)) {
            // Also covers a NEWS or PODCAST item whose link is missing or empty.
            shareUrl = ApplicationUtil.getGooglePlayUrl(parentActivity);
        }

        // Start the application using an intent
        Intent shareIntent = createShareIntent(pResolveInfo);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        parentActivity.startActivity(shareIntent);
    }


    private static Intent createShareIntent(ResolveInfo p_appInfo)
    {
        // The explicit component targets the exact activity the user tapped, so the system chooser
        // never appears.
        final ComponentName objComponentName = new ComponentName(p_appInfo.activityInfo.applicationInfo.packageName, p_appInfo.activityInfo.name);
        final Intent objShareIntent = new Intent(Intent.ACTION_SEND);

        objShareIntent.setType("text/plain");
        objShareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Marks the shared activity to be cleared when the task is reset from the launcher, so
        // returning to this app shows this app rather than the share screen.
        objShareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        objShareIntent.setComponent(objComponentName);

        return objShareIntent;
    }


    private static String getBundleString(Bundle bundle, String p_strKey)
    {
        // A missing key or a null value becomes "", so callers can pass the result straight to
        // String.replace.
        String strValue = bundle.getString(p_strKey);
        if (strValue == null) {
            strValue = "";
        }

        return strValue;
    }


    private static int getMaxMessageLength(String p_strPackageName)
    {
        // Example: a package starting with an entry of TWITTER_PACKAGES or SMS_PACKAGES, such as
        // "com.android.mms", returns 140, while "com.example.chat" matches neither and returns
        // Integer.MAX_VALUE.
        int iMaxLength = 140;

        for (String strTwitterPackage : TWITTER_PACKAGES) {
            if (p_strPackageName.startsWith(strTwitterPackage)) {
                return iMaxLength;
            }
        }

        for (String strSmsPackage : SMS_PACKAGES) {
            if (p_strPackageName.startsWith(strSmsPackage)) {
                return iMaxLength;
            }
        }

        // Assume the maximum value when there is no known limit.
        return Integer.MAX_VALUE;
    }
}
