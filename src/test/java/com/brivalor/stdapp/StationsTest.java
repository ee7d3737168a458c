/*
 * Tests the station browser, favourites, station picking, drawer links and contacts on a tall
 * screen so that every row is laid out. stations flattens the list into one string, with section
 * headers in brackets and station names plain; sorts, stars and recreation are checked against
 * such strings. list idles the main looper, then finds the shared list view inside a container,
 * and row and stationRow find on-screen rows by their text. Drawer items are matched by Label,
 * which may be a string resource id or a string. Links and contacts come from the web admin
 * asynchronously, so tests poll with waitForDrawerItem or waitFor before using them.
 */
package com.brivalor.stdapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalor.stubs.StubServer;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.view.TdCompoundImageButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station browser, favourite stations, station selection and the player web admin's links and contacts.
 */
@Config(qualifiers = "w360dp-h1280dp")
public class StationsTest extends AppTestBase
{
    private static final String CONFIG = "config.example/android/config/Company/StdApp/";
    /**
     * Name sort: one section per first letter, stations in name order.
     */
    private static final String BY_NAME = "[J] Jazz 98.5 [N] News 880 [R] Rock 101.1";

    @Test
    public void browserListsTheStationsInSectionsForEachSort() {
        // The device is in New Orleans: the distance sort starts there, its sections are cities.
        inNewOrleans();
        // The location must be set before launch so that the distance sort sees it.
        MainActivity activity = launchMainUi();

        // The config's DefaultStationsSorting is the display name.
        assertEquals(BY_NAME, stations(activity));
        sortBy(activity, "Genre");
        assertEquals("[Jazz] Jazz 98.5 [News] News 880 [Rock] Rock 101.1", stations(activity));
        sortBy(activity, "City");
        assertEquals("[London] News 880 [Montreal] Rock 101.1 [New Orleans] Jazz 98.5", stations(activity));
        sortBy(activity, "Distance");
        // From New Orleans, Montreal is nearer than London, so the sections run New Orleans,
        // Montreal, London.
        assertEquals("[New Orleans] Jazz 98.5 [Montreal] Rock 101.1 [London] News 880", stations(activity));
        sortBy(activity, "Name");
        assertEquals(BY_NAME, stations(activity));
    }

    @Test
    public void starredStationMovesToFavoritesAndStaysThereAfterTheListReloads() {
        MainActivity activity = launchMainUi();
        View star = stationRow(activity, "News 880").findViewById(R.id.tritonApp_stationViewHolder_compoundButton_favorite);
        // The click toggles the star; idle lets the list rebuild before it is read.
        star.performClick();
        idle();
        // News 880 moves into a "Favorites" section at the top, and its "N" section disappears
        // because it was the only station there.
        assertEquals("[Favorites] News 880 [J] Jazz 98.5 [R] Rock 101.1", stations(activity));

        mController.pause().stop().destroy();
        activity = launchMainUi();
        // After a full destroy and relaunch the favourite is still listed first, so it was stored.
        assertEquals("[Favorites] News 880 [J] Jazz 98.5 [R] Rock 101.1", stations(activity));
        assertTrue(((TdCompoundImageButton) stationRow(activity, "News 880")
                .findViewById(R.id.tritonApp_stationViewHolder_compoundButton_favorite)).isChecked());
    }

    @Test
    public void favoritesStayOnTopWhateverTheSortAndLeaveWhenUnstarred() {
        MainActivity activity = launchMainUi();
        sortBy(activity, "City");
        View star = stationRow(activity, "Rock 101.1").findViewById(R.id.tritonApp_stationViewHolder_compoundButton_favorite);
        star.performClick();
        idle();
        // Montreal's section disappears because its only station moved to Favorites; the city sort
        // is kept below.
        assertEquals("[Favorites] Rock 101.1 [London] News 880 [New Orleans] Jazz 98.5", stations(activity));

        // The row is looked up again after the reorder instead of reusing the earlier view.
        star = stationRow(activity, "Rock 101.1").findViewById(R.id.tritonApp_stationViewHolder_compoundButton_favorite);
        star.performClick();
        idle();
        // Unstarring returns Rock 101.1 to its Montreal section and removes the empty Favorites
        // section.
        assertEquals("[London] News 880 [Montreal] Rock 101.1 [New Orleans] Jazz 98.5", stations(activity));
        assertFalse(((TdCompoundImageButton) star).isChecked());
    }

    @Test
    public void configChoosesTheFirstSortAndOddNamesGetTheirOwnSections() {
        StubServer.REPLACED.put(CONFIG + "config.json", CONFIG + "config-stations.json");
        MainActivity activity = launchMainUi();
        // DefaultStationsSorting is the genre; a station without one goes under "Other".
        assertEquals("[Jazz] 98.5 Jazz [Rock] Rock 101.1 [Other] News 880", stations(activity));
        ListView sorts = list(activity, R.id.tritonApp_stationBrowser_viewGroup_sortList);
        // The sort list starts checked at position 1, the sort the config names, not the first
        // row.
        assertEquals(1, sorts.getCheckedItemPosition());
        sortBy(activity, "Name");
        // A name that starts with a digit goes under "#", before the letter sections.
        assertEquals("[#] 98.5 Jazz [N] News 880 [R] Rock 101.1", stations(activity));
    }

    @Test
    public void stationsThatLackTheSortedFieldAreOrderedByName() {
        // None of these stations has a city or coordinates.
        inNewOrleans();
        StubServer.REPLACED.put(CONFIG + "config.json", CONFIG + "config-stations.json");
        MainActivity activity = launchMainUi();
        sortBy(activity, "City");
        // Without a city, every station falls under "Other" and is ordered by name.
        assertEquals("[Other] 98.5 Jazz News 880 Rock 101.1", stations(activity));
        sortBy(activity, "Genre");
        // Going through Genre first makes Distance a change of sort; stations without coordinates
        // are again ordered by name under "Other".
        sortBy(activity, "Distance");
        assertEquals("[Other] 98.5 Jazz News 880 Rock 101.1", stations(activity));
    }

    @Test
    public void browserFromTheDrawerMarksTheCurrentStationEvenWhenFavoritesReorderIt() {
        MainActivity activity = launchOn("1002");
        clickDrawerItem(activity, activity.getString(R.string.tritonApp_stationList_label));
        // The browser opened from the drawer checks the current station, 1002 (Jazz 98.5).
        assertEquals("Jazz 98.5", checkedStation(activity));
        stationRow(activity, "News 880").findViewById(R.id.tritonApp_stationViewHolder_compoundButton_favorite).performClick();
        idle();
        assertEquals("[Favorites] News 880 [J] Jazz 98.5 [R] Rock 101.1", stations(activity));
        // Starring News 880 moves rows around, but the check stays on Jazz 98.5 instead of on a
        // fixed position.
        assertEquals("Jazz 98.5", checkedStation(activity));
    }

    @Test
    public void pickingAStationSelectsAndPlaysIt() {
        final MainActivity activity = launchMainUi();
        // performClick returns true only when the row has a click listener.
        assertTrue(stationRow(activity, "Jazz 98.5").performClick());
        // Jazz 98.5 has a pre-roll: the ad does not fill and the station plays after it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PlayerService player = service(PlayerService.class);
                return player.getPlayerState() == 203 && "JAZZFM".equals(player.getStation().getString("Mount"));
            }
        });
        assertEquals("1002", activity.getStation().getString("Id"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.stdApp_main_viewGroup_widgetContainer)
                instanceof NowPlayingWidget);
    }

    @Test
    public void drawerShowsTheStationsWebLinks() {
        MainActivity activity = launchOn("1001");
        // The drawer links arrive from the web admin after launch, so the test waits until the
        // item exists.
        waitForDrawerItem(activity, "Rock 101.1 website");
        clickDrawerItem(activity, "Rock 101.1 website");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://rockfm.example/", intent.getDataString());
    }

    @Test
    public void anotherStationBringsItsOwnLinks() {
        MainActivity activity = launchOn("1001");
        waitForDrawerItem(activity, "Rock 101.1 website");
        clickDrawerItem(activity, activity.getString(R.string.tritonApp_stationList_label));
        stationRow(activity, "News 880").performClick();
        waitForDrawerItem(activity, "News 880 website");
        // -1 means the label is absent: the old station's link was removed once the other station
        // was picked.
        assertEquals(-1, drawerItem(activity, "Rock 101.1 website"));
    }

    @Test
    public void contactsListsTheStationsContactsAndTheSupportEmail() {
        MainActivity activity = launchOn("1001");
        // The contacts come from the web admin; wait for them before opening the page.
        waitForDrawerItem(activity, "Rock 101.1 website");
        clickDrawerItem(activity, activity.getString(R.string.tritonApp_contacts_label));

        final Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.stdApp_main_viewGroup_widgetContainer);
        assertTrue(page instanceof ContactRecyclerFragment);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Labels are joined with "|" including a trailing one, in the order the laid-out
                // rows appear.
                return recyclerTexts(page).equals("Write to Rock 101.1|Call Rock 101.1|Email support|");
            }
        });

        // Row 1 is "Call Rock 101.1", which opens a tel: URI with ACTION_VIEW.
        assertTrue(recyclerRow(page, 1).performClick());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:+15551001", intent.getDataString());

        // Row 2, "Email support", uses ACTION_SENDTO with a mailto: URI and a subject.
        assertTrue(recyclerRow(page, 2).performClick());
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:support@stations.example", intent.getDataString());
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must be "Std Radio", then one or more characters with no "[", then "support
        // request".
        assertTrue(subject, subject.matches("Std Radio [^\\[]+ support request"));
    }

    @Test
    public void browserKeepsItsSortAndStillPicksAfterTheActivityIsRecreated() {
        sortBy(launchMainUi(), "City");
        // recreate rebuilds the activity; the new one must keep the city sort and still pick a
        // station from it.
        mController.recreate();
        final MainActivity activity = mController.get();
        assertEquals("[London] News 880 [Montreal] Rock 101.1 [New Orleans] Jazz 98.5", stations(activity));
        stationRow(activity, "Jazz 98.5").performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the recreated activity, since the old instance from before recreate no
                // longer reflects the choice.
                return "1002".equals(activity.getStation().getString("Id"));
            }
        });
    }


    private static String checkedStation(MainActivity activity) {
        ListView list = list(activity, R.id.tritonApp_stationBrowser_viewGroup_stationList);
        // Adapter items are Bundles; the checked position's DisplayName is the marked station.
        return ((Bundle) list.getAdapter().getItem(list.getCheckedItemPosition())).getString("DisplayName");
    }

    private static void clickDrawerItem(MainActivity activity, String label) {
        int position = drawerItem(activity, label);
        assertTrue(label, position >= 0);
        ListView menu = drawerList(activity);
        // Builds the item's view from the adapter and passes the position as both position and id,
        // as the list's own click would.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }


    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ListView list(MainActivity activity, int containerId) {
        // Idles first so that pending updates and layout are applied before the list is found and
        // read.
        idle();
        return (ListView) activity.findViewById(containerId).findViewById(R.id.tritonApp_listWidget_listView);
    }

    /** The station list as shown: "[section] station ...". */
    private static String stations(MainActivity activity) {
        ListView list = list(activity, R.id.tritonApp_stationBrowser_viewGroup_stationList);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view per adapter position covers rows that are off screen too; a row without
            // a display-name view is a section header and is itself a TextView.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.tritonApp_stationViewHolder_textView_displayName);
            texts.append(i == 0 ? "" : " ").append(name == null ? "[" + ((TextView) row).getText() + "]" : name.getText());
        }
        return texts.toString();
    }

    /** The on-screen row of the list that shows the text. */
    private static View row(ListView list, String text) {
        // Only children that are laid out are searched, so the text must be on screen; the tall
        // screen config keeps every row there.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not on screen");
    }

    private static View stationRow(MainActivity activity, String name) {
        return row(list(activity, R.id.tritonApp_stationBrowser_viewGroup_stationList), name);
    }

    private static void sortBy(MainActivity activity, String label) {
        assertTrue(row(list(activity, R.id.tritonApp_stationBrowser_viewGroup_sortList), label).performClick());
        idle();
    }

    private static ListView drawerList(MainActivity activity) {
        return list(activity, R.id.stdApp_main_drawer_menu);
    }

    /** The position of the drawer item with the label, or -1. */
    private static int drawerItem(MainActivity activity, String label) {
        ListAdapter adapter = drawerList(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Bundle item = (Bundle) adapter.getItem(i);
            // Label holds either a string resource id, resolved through getString, or the text
            // itself.
            String itemLabel = item.get("Label") instanceof Integer ? activity.getString(item.getInt("Label")) : item.getString("Label");
            if (label.equals(itemLabel)) {
                return i;
            }
        }
        return -1;
    }

    private static int waitForDrawerItem(final MainActivity activity, final String label) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawerItem(activity, label) != -1;
            }
        });
        // Looks the item up once more after the wait to return its position.
        return drawerItem(activity, label);
    }

    private static View recyclerRow(Fragment page, int position) {
        RecyclerView recycler = (RecyclerView) page.getView().findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which then
        // fails the test with a NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String recyclerTexts(Fragment page) {
        RecyclerView recycler = (RecyclerView) page.getView().findViewById(R.id.tritonApp_recyclerFragment_recyclerView);
        StringBuilder texts = new StringBuilder();
        // Reads only the attached children, so rows that are not laid out are left out of the
        // string.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.append(((TextView) recycler.getChildAt(i).findViewById(R.id.tritonApp_linkViewHolder_textView_label)).getText()).append('|');
        }
        return texts.toString();
    }

    /** The device's last known place is New Orleans. */
    private static void inNewOrleans() {
        // Coordinates 29.95, -90.07 are New Orleans; the location is served as the network
        // provider's last known location.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(29.95);
        location.setLongitude(-90.07);
        // Coarse location permission is granted so that the app is allowed to read that location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }
}
