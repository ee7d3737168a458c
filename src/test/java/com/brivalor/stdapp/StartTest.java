/*
 * Tests app start-up through AppTestBase's launch helpers, with mController driving the activity's
 * lifecycle so that a destroy followed by a second launch acts like a restart that keeps shared
 * preferences. Before launch, StubServer.REPLACED swaps the config file the app fetches, and
 * saveStation seeds the saved station. Gate tests use gateShownAlone to check that exactly one
 * DialogFragment is up, the main UI is absent and no station is set. They then press a dialog
 * button with click, which runs pending main-looper work before the outcome is read. Playback is
 * checked by polling PlayerService for state 203 and the expected mount, and skins are checked by
 * reading view colours.
 */
package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.brivalor.stubs.StubServer;
import com.brivalor.tritonapp.about.PrivacyPolicyDialog;
import com.brivalor.tritonapp.app.AppLoadingErrorDialog;
import com.brivalor.tritonapp.app.AppReplacedDialog;
import com.brivalor.tritonapp.app.UninstallAppDialog;
import com.brivalor.tritonapp.app.UpdateAppDialog;
import com.brivalor.tritonapp.player.AppWidgetProvider;
import com.brivalor.tritonapp.player.PlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start-up: config, gates, first station, skin and deep link.
 */
public class StartTest extends AppTestBase
{
    /**
     * Prefix of the config paths; StubServer.REPLACED keys and values are built from it, so its
     * "config.json" is the file that launch fetches.
     */
    private static final String CONFIG = "config.example/android/config/Company/StdApp/";

    @Test
    public void intentExtraChoosesTheStationOverTheSavedOneAndPlaysIt() {
        // Station 1003 is saved first so that the extra 1002 has to override it; the check is that
        // JAZZFM plays, not NEWSFM.
        saveStation("1003");
        MainActivity activity = launchOn("1002");
        waitForPlaying("JAZZFM");
        assertEquals("1002", activity.getStation().getString("Id"));
        assertTrue(mainWidget(activity) instanceof NowPlayingWidget);
    }

    @Test
    public void chosenStationIsSavedAndAnUnknownExtraFallsBackToIt() {
        launchOn("1003");
        // Destroys the first activity so the next launch starts fresh while the saved station from
        // the first one survives.
        mController.pause().stop().destroy();
        // No station has id 9999, so the app keeps 1003, saved by the previous launch.
        MainActivity activity = launchOn("9999");
        assertEquals("1003", activity.getStation().getString("Id"));
        waitForPlaying("NEWSFM");
    }

    @Test
    public void aSingleStationIsChosenWhateverTheExtra() {
        // The single-station config holds only 1003, so it is chosen even though the extra asks
        // for 1001.
        StubServer.REPLACED.put(CONFIG + "config.json", CONFIG + "config-single.json");
        MainActivity activity = launchOn("1001");
        assertEquals("1003", activity.getStation().getString("Id"));
        waitForPlaying("NEWSFM");
    }

    @Test
    public void withoutExtraOrSavedStationTheDefaultOpensTheStationBrowser() {
        MainActivity activity = launchMainUi();
        // Without an extra or a saved station, the activity holds a placeholder station with no Id
        // named "All stations" rather than null.
        assertNull(activity.getStation().getString("Id"));
        assertEquals("All stations", activity.getStation().getString("DisplayName"));
        assertTrue(mainWidget(activity) instanceof StationBrowserWidget);
        assertEquals(activity.getString(R.string.tritonApp_stationList_label), activity.getSupportActionBar().getTitle());
        // The player service has no station, so nothing starts playing.
        assertNull(service(PlayerService.class).getStation());
    }

    @Test
    public void configThatFailsToLoadShowsTheLoadingErrorDialogWhoseButtonExits() {
        MainActivity activity = launchWithConfig("config-no-stations.json");
        // config-no-stations.json counts as a load failure; pressing the positive button finishes
        // the activity.
        assertTrue(gateShownAlone(activity) instanceof AppLoadingErrorDialog);
        click(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void replacedAppShowsOnlyTheAppMovedDialogWhichOpensTheNewApp() {
        MainActivity activity = launchWithConfig("config-replaced.json");
        assertTrue(gateShownAlone(activity) instanceof AppReplacedDialog);
        click(activity, AlertDialog.BUTTON_POSITIVE);
        // Robolectric's shadow records started activities; the store link carries the package
        // named by the replaced-app config.
        assertEquals("market://details?id=com.example.newradio", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void forcedUninstallShowsOnlyTheUninstallDialogWhichUninstallsAndExits() {
        MainActivity activity = launchWithConfig("config-uninstall.json");
        // Uninstalling targets the app's own package and also finishes the activity.
        assertTrue(gateShownAlone(activity) instanceof UninstallAppDialog);
        click(activity, AlertDialog.BUTTON_POSITIVE);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.brivalor.stdapp", uninstall.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void higherMinVersionFromTheStoreShowsOnlyTheUpdateDialog() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager records the installer.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // With the store recorded as installer, the higher minimum version in config-update.json
        // raises the update gate.
        MainActivity activity = launchWithConfig("config-update.json");
        assertTrue(gateShownAlone(activity) instanceof UpdateAppDialog);
        click(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.brivalor.stdapp", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void higherMinVersionWithoutAStoreInstallerIsNotGated() {
        // Same config without the store as installer: no update gate, so the privacy policy is the
        // dialog that shows.
        MainActivity activity = launchWithConfig("config-update.json");
        assertTrue(gateShownAlone(activity) instanceof PrivacyPolicyDialog);
    }

    @Test
    public void acceptingThePrivacyPolicyOpensTheMainUiAndIsRemembered() {
        // The policy has not been accepted in this test, so the privacy dialog is the only thing
        // shown.
        MainActivity activity = launch(null);
        assertTrue(gateShownAlone(activity) instanceof PrivacyPolicyDialog);
        click(activity, AlertDialog.BUTTON_POSITIVE);
        waitForMainUi(activity);
        mController.pause().stop().destroy();
        // The second launch opens the main UI directly with no dialog, which proves the acceptance
        // was stored.
        activity = launch(null);
        assertTrue(isMainUiShown(activity));
        assertNull(findDialog(activity));
    }

    @Test
    public void decliningThePrivacyPolicyFinishes() {
        MainActivity activity = launch(null);
        // Clicks the privacy dialog's negative button right away, without checking for it first.
        click(activity, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(isMainUiShown(activity));
    }

    @Test
    public void selectedStationSkinsTheTdViewsWithItsColours() {
        MainActivity activity = launchOn("1001");
        // Station 1001's configured colours reach both the player controls and the widget pager
        // header.
        assertEquals(0xFFB71C1C, background(activity, R.id.stdApp_main_playerControls));
        assertEquals(0xFFFFF8E1, textColor(activity, R.id.tritonApp_playerViewHolder_text0));
        assertEquals(0xFFFFC107, background(activity, R.id.stdApp_widgetPager_header));
        assertEquals(0xFF212121, textColor(activity, R.id.tritonApp_widgetViewHolder_textView_label));
    }

    @Test
    public void viewIntentWithAnotherStationsIdSelectsAndReskinsIt() {
        MainActivity activity = launchOn("1001");
        waitForPlaying("ROCKFM");
        // A VIEW deep link carries the station id as a query parameter named after
        // EXTRA_STATION_ID; newIntent delivers it to the running activity.
        mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stdapp://station?" + MainActivity.EXTRA_STATION_ID + "=1002")));
        waitForPlaying("JAZZFM");
        assertEquals("1002", activity.getStation().getString("Id"));
        // "0x1A237E" is read as a colour; without a foreground colour, a dark one gets a light foreground.
        assertEquals(0xFF1A237E, background(activity, R.id.stdApp_main_playerControls));
        // The dark 0x1A237E background gets white text because that station sets no foreground
        // colour.
        assertEquals(0xFFFFFFFF, textColor(activity, R.id.tritonApp_playerViewHolder_text0));
    }

    @Test
    public void intentWithoutActionIsIgnored() {
        MainActivity activity = launchOn("1001");
        // An intent with no action must leave the current station, 1001, unchanged.
        mController.newIntent(new Intent());
        assertEquals("1001", activity.getStation().getString("Id"));
    }

    @Test
    public void activityRecreatedBeforeTheConfigLoadedStillLoadsIt() {
        acceptPrivacyPolicy();
        // Builds the controller by hand and only creates the activity, so recreate runs before
        // start and before the config has loaded.
        mController = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).create();
        mController.recreate();
        mController.start().resume().visible();
        waitForMainUi(mController.get());
    }

    @Test
    public void launcherIconThatIsNoBitmapStillShowsOnTheWidgetAndLetsTheStationPlay() {
        // Android gives an app without its own launcher picture an adaptive icon.
        Context app = RuntimeEnvironment.getApplication();
        // Sets the default activity icon as the app's icon; per the comment above, that is not a
        // bitmap.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getPackageManager().getDefaultActivityIcon());
        // Registers a home-screen widget of the app's provider, so playback also has to update it
        // with the icon.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(AppWidgetProvider.class, R.layout.tritonapp_appwidget);
        launchOn("1001");
        waitForPlaying("ROCKFM");
    }

    private static void saveStation(String id) {
        // The file "MainActivity" and key "LastStationId" are where the saved station is read
        // from; commit writes synchronously, before launch runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("LastStationId", id).commit();
    }


    /** Starts the app while the stand-in server answers the app's config URL with another config file. */
    private MainActivity launchWithConfig(String name) {
        // REPLACED maps the requested path to the path served in its place; the name is a file
        // under CONFIG.
        StubServer.REPLACED.put(CONFIG + "config.json", CONFIG + name);
        return launch(null);
    }

    /** The dialog shown, checking that it is the only one and that the app went no further. */
    private static Fragment gateShownAlone(MainActivity activity) {
        Fragment dialog = findDialog(activity);
        int dialogs = 0;
        // getFragments can also hold fragments that are not dialogs, so only DialogFragments are
        // counted, and there must be exactly 1.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            dialogs += (fragment instanceof DialogFragment) ? 1 : 0;
        }
        assertEquals(1, dialogs);
        assertFalse(isMainUiShown(activity));
        // Gated starts leave the station null, unlike the "All stations" placeholder used when no
        // station is chosen.
        assertNull(activity.getStation());
        return dialog;
    }

    private static void click(MainActivity activity, int button) {
        ((AlertDialog) ((DialogFragment) findDialog(activity)).getDialog()).getButton(button).performClick();
        // Idling the main looper runs work the click posted, such as dismissing or finishing,
        // before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Fragment mainWidget(MainActivity activity) {
        // The widget container holds the main page, either the now-playing widget or the station
        // browser.
        return activity.getSupportFragmentManager().findFragmentById(R.id.stdApp_main_viewGroup_widgetContainer);
    }

    private static int background(MainActivity activity, int id) {
        // Throws ClassCastException if the background is not a plain colour, which fails the test.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static int textColor(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static void waitForMainUi(final MainActivity activity) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isMainUiShown(activity);
            }
        });
    }

    private static void waitForPlaying(final String mount) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PlayerService player = service(PlayerService.class);
                // Polls until the player reports state 203 and its station's Mount equals the
                // expected one, so playing a different station does not satisfy it.
                return player.getPlayerState() == 203 && mount.equals(player.getStation().getString("Mount"));
            }
        });
    }
}
