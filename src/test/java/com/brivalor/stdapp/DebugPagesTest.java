/*
 * Drives each debug page of the drawer under Robolectric, with the debug system property set
 * before each test and cleared after it, and checks the player, cue-point history, token, ad and
 * console pages through their views. Each test opens its page with openPage. That helper finds the
 * drawer row whose Label resource resolves to the wanted text, clicks it, and polls until the
 * fragment named by that row's Class entry is shown and the drawer has closed. Results that arrive
 * later are polled for through waitFor, whose view-aware overload puts the watched view's text
 * into the failure message on time-out. listTexts flattens the list rows into one string, and the
 * tests match against that string by substring.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivalor.tritonapp.test.PlayerConsoleFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug pages of the drawer, each opened as a user does with debug mode on.
 */
public class DebugPagesTest extends AppTestBase
{
    /**
     * Runs before each test, so the app launched in that test reads debug mode as on and lists the
     * debug pages in its drawer.
     */
    @Before
    public void debugOn() {
        System.setProperty("com.brivalor.debug", "true");
    }

    /**
     * System properties are shared by the whole JVM, so clearing the property keeps debug mode
     * from reaching later tests.
     */
    @After
    public void debugOff() {
        System.clearProperty("com.brivalor.debug");
    }

    @Test
    public void stationPlayerTestPlaysPausesAndStopsTheMountAndListsItsCuePoints() {
        View page = openPage(launchOn("1001"), R.string.tritonApp_stationPlayerTest_label);
        assertEquals("ROCKFM", text(page, R.id.tritonApp_test_editText_mount));
        assertEquals("FLV", ((Spinner) page.findViewById(R.id.tritonApp_playerTest_spinner_transport)).getSelectedItem());

        click(page, R.id.tritonApp_test_button_play);
        waitForText(page, R.id.tritonApp_test_textView_status, "PLAYING");
        // The row is matched as Arrays.toString of its String[] item, so this text means a row
        // whose two strings are exactly these.
        waitForRow(page, "[cue_title, Midnight Drive]");
        // A live mount cannot pause: pausing stops it.
        click(page, R.id.tritonApp_test_button_pause);
        waitForText(page, R.id.tritonApp_test_textView_status, "STOPPED");
        click(page, R.id.tritonApp_test_button_play);
        waitForText(page, R.id.tritonApp_test_textView_status, "PLAYING");
        click(page, R.id.tritonApp_test_button_stop);
        waitForText(page, R.id.tritonApp_test_textView_status, "STOPPED");

        // Another mount makes a new player for it; reset releases it and restores the station's mount.
        ((EditText) page.findViewById(R.id.tritonApp_test_editText_mount)).setText(" JAZZFM ");
        click(page, R.id.tritonApp_test_button_play);
        waitForRow(page, "[cue_title, Blue Quarter]");
        click(page, R.id.tritonApp_test_button_reset);
        // An empty status shows that reset cleared the player as well as the mount field.
        assertEquals("", text(page, R.id.tritonApp_test_textView_status));
        assertEquals("ROCKFM", text(page, R.id.tritonApp_test_editText_mount));
    }

    @Test
    public void cuePointHistoryTestListsTheStationsHistory() {
        View page = openPage(launchOn("1001"), R.string.tritonApp_cuePointsHistoryTest_label);
        // Only the start of the row is matched, because its second string is not checked here.
        waitForRow(page, "[Received, ");
        String rows = listTexts(page);
        // The request row must come first, with the received row straight after it.
        assertTrue(rows, rows.startsWith("[[Request, ROCKFM], [Received, "));
        assertTrue(rows, rows.contains("[Midnight Drive, "));
    }

    @Test
    public void cuePointHistoryTestReportsAFailedRequest() {
        // The app's default station, shown before one is chosen, has no mount: its history is not found.
        View page = openPage(launchMainUi(), R.string.tritonApp_cuePointsHistoryTest_label);
        waitForRow(page, "[Failed, Error 404]");
    }

    @Test
    public void streamPlayerTestPlaysAStreamUrlAndSeeksIt() {
        final View page = openPage(launchOn("1001"), R.string.tritonApp_streamPlayerTest_label);
        // The page's default URL is not one the stand-in streams: the error is shown with its detail.
        click(page, R.id.tritonApp_test_button_play);
        // This is asserted right after the click, without waiting, so the error status has to be
        // set by the time performClick returns.
        assertTrue(text(page, R.id.tritonApp_test_textView_status).startsWith("ERROR "));

        ((EditText) page.findViewById(R.id.tritonApp_test_editText_url)).setText("http://stream.example/podcast/episode-1.mp3");
        click(page, R.id.tritonApp_test_button_play);
        waitForText(page, R.id.tritonApp_test_textView_status, "PLAYING");
        assertEquals(View.VISIBLE, page.findViewById(R.id.tritonApp_playerTest_view_seek).getVisibility());
        // The duration is shown as mm:ss, so "10:00" is ten minutes.
        waitForText(page, R.id.tritonApp_playerTest_editText_mediaDuration, "10:00");

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.tritonApp_playerTest_seekBar);
        // The listener is called directly with fromUser true, which is what a user's drag does.
        // The progress 300000 is in milliseconds, i.e. 300 s or 05:00, and the "05:0" prefix
        // accepts positions up to 05:09 as playback goes on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300000, true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(page, R.id.tritonApp_playerTest_editText_mediaPosition).startsWith("05:0");
            }
        }, page, R.id.tritonApp_playerTest_editText_mediaPosition);
    }

    @Test
    public void tokenTestBuildsAnHs256TokenThatVerifiesWithItsKey() throws Exception {
        View page = openPage(launchOn("1001"), R.string.tritonApp_tokenTest_label);
        click(page, android.R.id.button1);
        // With the key field empty, the button shows this message in place of a token.
        assertEquals("The secret key must be set", text(page, R.id.tritonApp_tokenTest_textView_token));

        ((EditText) page.findViewById(R.id.tritonApp_tokenTest_editText_key)).setText(" s3cret ");
        ((EditText) page.findViewById(R.id.tritonApp_tokenTest_editText_keyId)).setText("key-1");
        ((EditText) page.findViewById(R.id.tritonApp_tokenTest_editText_userid)).setText("listener-7");
        ((CheckBox) page.findViewById(R.id.tritonApp_tokenTest_checkBox_registered)).setChecked(true);
        // The key was typed with spaces around it, but the HMAC below is computed on the trimmed
        // text, so the page must trim the key before signing.
        click(page, android.R.id.button1);

        // The dot is escaped because split takes a regex. A signed token has the three parts
        // header, claims and signature.
        String[] parts = text(page, R.id.tritonApp_tokenTest_textView_token).split("\\.");
        assertEquals(3, parts.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signature is recomputed over the still-encoded header and claims joined by a dot,
        // and compared byte for byte with the decoded third part.
        assertArrayEquals(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)), decode(parts[2]));
        JSONObject header = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
        assertEquals("HS256", header.getString("alg"));
        assertEquals("key-1", header.getString("kid"));
        JSONObject claims = new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
        assertEquals("listener-7", claims.getString("sub"));
        assertTrue(claims.getBoolean("registered"));
    }

    @Test
    public void interstitialTestShowsTheBuiltRequestAndTheAdError() {
        View page = openPage(launchOn("1002"), R.string.tritonApp_tapInterstitialsTestFragment_label);
        assertEquals("ads.example", text(page, R.id.tritonApp_test_editText_url));
        assertEquals("1002", text(page, R.id.tritonApp_interstitialTest_textView_id));
        assertEquals(R.id.tritonApp_interstitialTest_radioButton_type_preroll,
                ((RadioGroup) page.findViewById(R.id.tritonApp_interstitialTest_radioGroup_type)).getCheckedRadioButtonId());

        click(page, R.id.tritonApp_interstitialTest_radioButton_type_midroll);
        click(page, R.id.tritonApp_interstitialTest_radioButton_assetType_audio);
        click(page, R.id.tritonApp_interstitialTest_button_showAd);
        // A numeric id is sent as stid, and the chosen break type and asset type are sent as type
        // and at, on the host taken from the URL field.
        assertEquals("http://ads.example/ondemand/creative?stid=1002&type=midroll&at=audio",
                text(page, R.id.tritonApp_interstitialTest_textView_adRequest));
        waitForText(page, R.id.tritonApp_test_textView_status, "Interstitial error: No fill");

        // Reset restores the default choices; a station name rather than an id goes as stn.
        click(page, R.id.tritonApp_test_button_reset);
        assertEquals("", text(page, R.id.tritonApp_interstitialTest_textView_adRequest));
        ((EditText) page.findViewById(R.id.tritonApp_interstitialTest_textView_id)).setText("JAZZFM");
        click(page, R.id.tritonApp_interstitialTest_button_showAd);
        // The preroll type and the absent at parameter show the defaults that reset restored.
        assertEquals("http://ads.example/ondemand/creative?stn=JAZZFM&type=preroll",
                text(page, R.id.tritonApp_interstitialTest_textView_adRequest));
    }

    @Test
    public void bannerTestReportsNoFill() {
        View page = openPage(launchOn("1001"), R.string.tritonApp_tapBannersTestFragment_label);
        // This is the status before any refresh.
        assertEquals("Ad cleared", text(page, R.id.tritonApp_test_textView_status));
        click(page, R.id.tritonApp_test_button_refresh);
        // This is checked synchronously, before the ad's answer arrives, so the loading text must
        // be set on the click itself.
        assertEquals("Loading ad...", text(page, R.id.tritonApp_test_textView_status));
        waitForText(page, R.id.tritonApp_test_textView_status, "Ad loading error: No fill");
    }

    @Test
    public void playerConsoleListsTheServicesStateAndBroadcasts() {
        MainActivity activity = launchOn("1001");
        View page = openPage(activity, R.string.stdApp_playerConsole_label);
        waitForRow(page, "Initial data");
        String snapshot = listTexts(page);
        assertTrue(snapshot, snapshot.contains("On Source Changed") && snapshot.contains("Mount=ROCKFM"));
        // Before anything is stopped, the log holds no stop broadcast.
        assertFalse(snapshot, snapshot.contains("STOPPED"));

        // The playback button stops the station: the service's broadcast is logged.
        click(activity.findViewById(R.id.stdApp_main_playerControls), R.id.tritonApp_playerViewHolder_button_playback);
        waitForRow(page, "On State Changed, STOPPED");

        // Reset clears the log and lists a new snapshot of the service.
        click(page, R.id.tritonApp_test_button_reset);
        waitForRow(page, "Initial data");
        String rows = listTexts(page);
        // Splitting on "], [" counts rows: "[[a, b], [c, d]]" gives 2 pieces, so 4 pieces mean
        // exactly four rows.
        assertEquals(rows, 4, rows.split("\\], \\[").length);
        assertTrue(rows, rows.contains("On State Changed, STOPPED"));

        // Reset, and the screen is rebuilt before the service answers: the console lets its binding go.
        click(page, R.id.tritonApp_test_button_reset);
        // The activity is rebuilt while the reset's request to the service is still pending.
        mController.recreate();
        // Idling runs every task already queued on the main looper, including the teardown of the
        // old fragments.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, boundConnections(PlayerConsoleFragment.class));
    }

    @Test
    public void uiTestPageShowsTheStyledViews() {
        View page = openPage(launchOn("1001"), R.string.stdApp_uiTest_label);
        assertTrue(page.isShown());
        assertFalse(findText(page, "Disabled button").isEnabled());
        assertNotNull(findText(page, "Transparent button"));
    }

    @Test
    public void debugPagesAreNotInTheDrawerOutsideDebugMode() {
        // Called directly, so the property is cleared before launch even though the @Before set
        // it.
        debugOff();
        MainActivity activity = launchOn("1001");
        String labels = drawerLabels(activity);
        // Labels sit between bars, so "|About|" matches a whole label and not part of a longer
        // one.
        assertTrue(labels, labels.contains("|About|"));
        assertFalse(labels, labels.contains(activity.getString(R.string.tritonApp_stationPlayerTest_label)));
        assertFalse(labels, labels.contains(activity.getString(R.string.stdApp_uiTest_label)));
    }

    /** Opens the drawer, clicks the item with the label and returns the page it shows. */
    private static View openPage(final MainActivity activity, int labelRes) {
        final String label = activity.getString(labelRes);
        activity.openDrawer();
        // Idling lets the drawer finish opening and fill its list before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = drawerList(activity);
        ListAdapter adapter = menu.getAdapter();
        int position = -1;
        // There is no break, so when two rows share the label, the last one is clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            Bundle item = (Bundle) adapter.getItem(i);
            // Rows whose Label is 0 are skipped, since getString(0) would throw for the invalid
            // resource id.
            if (item.getInt("Label") != 0 && label.equals(activity.getString(item.getInt("Label")))) {
                position = i;
            }
        }
        assertTrue(label + " not in " + drawerLabels(activity), position >= 0);
        // A fresh row view is built from the adapter, because performItemClick needs a view even
        // when the row is scrolled out of sight.
        menu.performItemClick(adapter.getView(position, null, menu), position, adapter.getItemId(position));
        final String className = ((Bundle) adapter.getItem(position)).getString("Class");
        // A one-element array lets the anonymous Callable store the fragment it finds, since
        // captured locals must be effectively final.
        final Fragment[] page = new Fragment[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                page[0] = findFragment(activity.getSupportFragmentManager(), className);
                // The page counts as open only once its view is shown and the drawer has closed,
                // so the caller never sees a half-finished transition.
                return page[0] != null && page[0].getView() != null && page[0].getView().isShown() && !activity.isDrawerOpened();
            }
        });
        return page[0].getView();
    }

    /** The fragment of the class, among the manager's and their nested ones. */
    private static Fragment findFragment(FragmentManager manager, String className) {
        // The support FragmentManager can return null here when it holds no fragments, so null
        // means no match.
        if (manager.getFragments() == null) {
            return null;
        }
        for (Fragment fragment : manager.getFragments()) {
            // The list can hold null slots where fragments were removed.
            if (fragment == null) {
                continue;
            }
            if (fragment.getClass().getName().equals(className)) {
                return fragment;
            }
            // The search is depth-first, so a match in an earlier fragment's children wins over
            // later siblings.
            Fragment nested = findFragment(fragment.getChildFragmentManager(), className);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    private static ListView drawerList(MainActivity activity) {
        // The ListView is looked up inside the drawer menu view, because other lists may use the
        // same id.
        return (ListView) activity.findViewById(R.id.stdApp_main_drawer_menu).findViewById(R.id.tritonApp_listWidget_listView);
    }

    private static String drawerLabels(MainActivity activity) {
        ListAdapter adapter = drawerList(activity).getAdapter();
        StringBuilder labels = new StringBuilder("|");
        for (int i = 0; i < adapter.getCount(); i++) {
            int label = ((Bundle) adapter.getItem(i)).getInt("Label");
            // Separator rows with Label 0 are written as "-" and keep their place in the string.
            labels.append(label == 0 ? "-" : activity.getString(label)).append('|');
        }
        return labels.toString();
    }

    /** The two lines of each row of the page's list, as "[[text1, text2], ...]". */
    private static String listTexts(View page) {
        // A list without an adapter yields "[]", so polling on it keeps waiting rather than
        // throwing.
        ListAdapter adapter = ((ListView) page.findViewById(android.R.id.list)).getAdapter();
        StringBuilder texts = new StringBuilder("[");
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each item is cast to String[], so this only works for lists whose rows hold two
            // strings.
            texts.append(i == 0 ? "" : ", ").append(Arrays.toString((String[]) adapter.getItem(i)));
        }
        return texts.append(']').toString();
    }

    private static void waitForRow(final View page, final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The match is on a substring of the whole flattened list, so a partial row text
                // is enough.
                return listTexts(page).contains(text);
            }
        }, page, android.R.id.list);
    }

    private static void click(View root, int id) {
        // The click is not followed by idling, so work the click posts runs only when a later wait
        // or idle drives the looper.
        root.findViewById(id).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitForText(final View root, final int id, final String expected) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This is an exact match on the whole text, unlike waitForRow.
                return expected.equals(text(root, id));
            }
        }, root, id);
    }

    /** Waits for the condition; on time-out, fails with what the view shows. */
    private static void waitFor(Callable<Boolean> condition, View root, int id) {
        try {
            // On time-out the inner waitFor throws AssertionError, which is caught so the message
            // can be replaced.
            waitFor(condition);
        } catch (AssertionError e) {
            View view = root.findViewById(id);
            // A ListView is reported through listTexts, and any other view is cast to TextView.
            // The original error is kept as the cause.
            throw new AssertionError(view instanceof ListView ? listTexts(root) : ((TextView) view).getText().toString(), e);
        }
    }

    private static byte[] decode(String part) {
        // Token parts use URL-safe Base64 without padding or line breaks, so all three flags are
        // needed to decode them.
        return Base64.decode(part, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
