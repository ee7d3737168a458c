/*
 * Drives the app through MainActivity launches and checks what reaches the analytics and
 * audience-measurement logs, as well as the consent prompt, push notifications, the cast menu item
 * and the ad banners. Each test launches through AppTestBase helpers such as launchOn, then polls
 * with waitFor until an expected hit or log line appears, because the app reports from its
 * services rather than in line with the test. hasHit reads hits back from ShadowLog under the
 * GoogleAnalytics tag, and waitForLog reads the app's own lines. ShadowLog.clear comes before any
 * check that must see only later entries. The consent answer sits in shared preferences, which
 * some tests write before launching.
 */
package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivalor.ads.SyncBannerView;
import com.brivalor.tritonapp.ads.DfpBanner;
import com.brivalor.tritonapp.ads.WebViewBanner;
import com.brivalor.tritonapp.firebase.TdAppFirebaseMessagingService;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.tracking.GoogleAnalyticsOptOutDialog;
import com.brivalor.util.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app reports to analytics and audience measurement, and how it meets the other outside services: the
 * banners and the pre-roll that never fill, push messages and the cast button.
 */
public class TrackingTest extends AppTestBase
{
    @Test
    public void consentPromptFollowsTheLaunchAndDeclineStopsTheHits() {
        // Polled rather than checked once, because the prompt follows the launch and may appear
        // only after more main-looper work.
        final MainActivity activity = launchOn("1001");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findDialog(activity) instanceof GoogleAnalyticsOptOutDialog;
            }
        });
        // The opt-out dialog is a DialogFragment, and its AlertDialog gives the test the message
        // and the buttons.
        AlertDialog prompt = (AlertDialog) ((DialogFragment) findDialog(activity)).getDialog();
        assertEquals(activity.getString(R.string.tritonApp_main_google_analytics_optout_message), shadowOf(prompt).getMessage());
        // No Launch hit may go out before the user has answered.
        assertFalse(hasHit("Launch"));

        // Declining opts the app out. Idling the main looper runs the work the click posted before
        // the opt-out flag is read.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
        // Clearing the log here makes the last assertion cover only what is logged after the
        // decline.
        ShadowLog.clear();
        // The drawer opens only after its sync, so the alarm toggle is in place for the click.
        waitForDrawerSync();
        activity.openDrawer();
        activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm).performClick();
        final View alarmSettings = activity.findViewById(R.id.stdApp_mainMenu_frameLayout_alarm_settings_container);
        // Waiting for the alarm settings to show gives the app the time it would need to log the
        // Alarm Settings hit, which must not appear.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarmSettings.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());
    }

    @Test
    public void answeredConsentSendsTheLaunchHitWithoutAPrompt() {
        // A false TrackingPreference in this preference file stands for an answered prompt that
        // did not opt out. commit writes it synchronously, before the launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Log.makeTag("GoogleAnalyticsTracker"), Context.MODE_PRIVATE).edit()
                .putBoolean("TrackingPreference", false).commit();
        MainActivity activity = launchOn("1001");
        // The Launch hit arrives with no prompt, so the dialog lookup afterwards finds nothing.
        waitForHit("&ec=Application", "&ea=Launch");
        assertNull(findDialog(activity));
    }

    @Test
    public void declineOnAnEarlierLaunchStillStopsTheHits() {
        // true records a decline from an earlier run, so the launch neither prompts nor sends
        // hits.
        RuntimeEnvironment.getApplication().getSharedPreferences(Log.makeTag("GoogleAnalyticsTracker"), Context.MODE_PRIVATE).edit()
                .putBoolean("TrackingPreference", true).commit();
        launchOn("1001");
        // Audience measurement gets the playing station from the same broadcast as analytics.
        waitForLog("AppSdk", "play: {\"channelName\":\"1001\"}");
        // Once the play line is logged, the playing station has been broadcast, so any analytics
        // hit for it would already be in the log.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());
    }

    @Test
    public void trackersReportThePlayingStationAndTheAlarm() {
        // The Play hit carries the station id as its label. waitForHit matches each field only as
        // a whole value, so &el=1003 cannot match a longer id.
        MainActivity activity = launchOn("1003");
        waitForHit("&ec=Controls", "&el=1003", "&ea=Play");
        waitForLog("AppSdk", "play: {\"channelName\":\"1003\"}");
        waitForLog("AppSdk", "loadMetadata: {\"provider\":\"Example News Network\", \"assetid\":\"1003\", \"type\":\"radio\", \"dataSrc\":\"cms\", \"stationType\":\"1\"}");

        activity.openDrawer();
        activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm).performClick();
        waitForHit("&ec=MainMenu", "&el=Alarm", "&ea=Alarm Settings");

        // The pause action goes to PlayerService directly, without the screen, and must still
        // report Stop to both trackers.
        RuntimeEnvironment.getApplication().startService(new Intent(activity, PlayerService.class).setAction(PlayerService.ACTION_PAUSE));
        waitForHit("&ec=Controls", "&el=1003", "&ea=Stop");
        waitForLog("AppSdk", "stop");
    }

    @Test
    public void appStartedAgainWhileTheServicesRunReportsEachEventOnce() {
        launchOn("1003");
        waitForHit("&ec=Controls", "&el=1003", "&ea=Play");
        // The system closes the screen without finishing it; the services go on, and the app is started again.
        mController.pause().stop().destroy();
        MainActivity activity = launchOn("1003");
        waitForDrawerSync();
        // Cleared after the drawer sync, so only hits from the tap below are counted.
        ShadowLog.clear();
        activity.openDrawer();
        activity.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm).performClick();
        waitForHit("&ec=MainMenu", "&el=Alarm", "&ea=Alarm Settings");
        // Counted instead of checked with hasHit: a second copy of the hit would still pass
        // hasHit, but here it gives 2.
        int alarmHits = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            alarmHits += item.msg.contains("&ea=Alarm Settings") ? 1 : 0;
        }
        assertEquals(1, alarmHits);
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheApp() {
        // Robolectric builds and creates the service, and the test calls onMessageReceived
        // directly with each message.
        TdAppFirebaseMessagingService messaging = Robolectric.buildService(TdAppFirebaseMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A data-only message has nothing to show.
        messaging.onMessageReceived(new RemoteMessage(null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        messaging.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Concert tonight", "Win two tickets at 8")));
        // The notification is read back under id 0 with no tag.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Concert tonight", shadowOf(notification).getContentTitle());
        assertEquals("Win two tickets at 8", shadowOf(notification).getContentText());

        // The privacy policy is accepted first, so launching from the notification can reach the
        // main screen that isMainUiShown checks.
        acceptPrivacyPolicy();
        // The intent saved in the content PendingIntent is launched as if the notification were
        // tapped.
        MainActivity activity = launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(isMainUiShown(activity));
    }

    @Test
    public void castButtonIsInTheActionBarWhilePlaybackStaysOnTheLocalRoute() {
        MainActivity activity = launchOn("1001");
        // The options menu is read only once PlayerService reports state 203.
        waitForState(203);
        MenuItem cast = shadowOf(activity).getOptionsMenu().findItem(R.id.tritonApp_menuItem_mediaRoute);
        // The item carries the support library's media-route provider, looked up through
        // MenuItemCompat.
        assertTrue(MenuItemCompat.getActionProvider(cast) instanceof MediaRouteActionProvider);
        // The only route is the device's own, so the button stays hidden as it does with no cast device around.
        assertFalse(cast.isVisible());
    }

    @Test
    public void bannersWithoutFillLeaveTheScreenToTheStation() {
        MainActivity activity = launchOn("1002");
        waitForState(203);
        // The no-fill error is logged under the DfpBanner app tag. Once it is there, the DFP view
        // has no children.
        waitForLog("DfpBanner", "DFP error: ERROR_CODE_NO_FILL");
        DfpBanner dfp = (DfpBanner) activity.findViewById(R.id.stdApp_main_dfpBanner);
        assertEquals(0, dfp.getChildCount());

        WebViewBanner webBanner = (WebViewBanner) activity.findViewById(R.id.stdApp_main_webViewBanner);
        // The first child of the WebViewBanner is the WebView that loads this station's banner
        // page.
        WebView page = (WebView) webBanner.getChildAt(0);
        assertEquals("http://ads.example/banner/jazzfm.html", shadowOf(page).getLastLoadedUrl());
        // The banner page cannot be reached: the banner clears itself.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no fill", "http://ads.example/banner/jazzfm.html");
        // Loading about:blank and hiding the WebView is how the banner clears itself after the
        // error.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, page.getVisibility());

        SyncBannerView syncBanner = (SyncBannerView) activity.findViewById(R.id.stdApp_main_syncBanner);
        View widgets = activity.findViewById(R.id.stdApp_main_viewGroup_widgetContainer);
        // Idling lets layout run, so the heights below reflect the banners' state.
        shadowOf(Looper.getMainLooper()).idle();
        // Heights are never negative, so a sum of 0 means each of the three banners takes no
        // height.
        assertEquals(0, dfp.getHeight() + webBanner.getHeight() + syncBanner.getHeight());
        // The freed space goes to the widget container, and the main widget is the now-playing
        // one.
        assertTrue(widgets.getHeight() > 0);
        assertTrue(activity.getMainWidget() instanceof NowPlayingWidget);
    }

    @Test
    public void bannerOpensOnlyWhatTheUserTaps() {
        MainActivity activity = launchOn("1002");
        WebView page = (WebView) ((WebViewBanner) activity.findViewById(R.id.stdApp_main_webViewBanner)).getChildAt(0);
        WebViewClient banner = shadowOf(page).getWebViewClient();
        // Drains the activities the launch started, so later getNextStartedActivity calls see only
        // what the banner starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the app's own start
        }
        // A touch that opens nothing: the ad's own redirect a while later stays in the banner.
        tap(page);
        // Five seconds of main-looper time pass between the touch and the redirect, so the
        // redirect no longer counts as following a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // false keeps the redirect loading inside the WebView, and no activity is started.
        assertFalse(banner.shouldOverrideUrlLoading(page, "http://ads.example/banner/next.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(page);
        // Right after a tap the link is taken over: the call returns true and an activity starts
        // with the URL as its data.
        assertTrue(banner.shouldOverrideUrlLoading(page, "http://ads.example/offer"));
        assertEquals("http://ads.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        // A link that no installed app opens leaves the app as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(page);
        // The link is still taken over, and the failed start does not finish the screen.
        assertTrue(banner.shouldOverrideUrlLoading(page, "adapp://offer"));
        assertFalse(activity.isFinishing());
    }

    /**
     * A tap at (1, 1): down at the current uptime, up 50 ms later with the same down time, no meta
     * state, dispatched straight to the view.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Polls PlayerService, found through the base class's service lookup, until its player state
     * equals the given value.
     */
    private static void waitForState(final int state) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service(PlayerService.class).getPlayerState() == state;
            }
        });
    }

    /** Whether the analytics stand-in logged a hit holding every given field. */
    private static boolean hasHit(String... fields) {
        // Each logged hit is tested against every field. A field counts only when a comma or
        // closing brace follows it, so &el=100 does not match a hit holding &el=1003,.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            boolean all = true;
            for (String field : fields) {
                all &= item.msg.contains(field + ",") || item.msg.contains(field + "}");
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls hasHit with the same fields until one hit holds them all.
     */
    private static void waitForHit(final String... fields) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasHit(fields);
            }
        });
    }

    /** Waits for a log line that starts with the given text; app tags are made with Log.makeTag. */
    private static void waitForLog(String tag, final String start) {
        // AppSdk is the one tag taken literally; every other name is turned into the app's tag
        // first.
        final String fullTag = tag.equals("AppSdk") ? tag : Log.makeTag(tag);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(fullTag)) {
                    if (item.msg.startsWith(start)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
