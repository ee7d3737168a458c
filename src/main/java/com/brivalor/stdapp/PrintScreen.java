/*
 * Steps the main activity through its displayable widgets on a handler timer and saves a
 * screenshot of each, plus one of the app menu. Twelve seconds after construction, the widget
 * bundles that pass the display filter are collected. nextScreenshot then shows the item at
 * mCurrentWidgetIdx, where -1 means the app menu, and posts mPrintRunnable after a load delay.
 * That runnable saves the decor view and calls screenshotTaken, which advances the cursor and
 * loops back. The run ends by selecting the Now Playing widget and releasing the handler.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.brivalor.stdapp.feed.NewsPagerFragment;
import com.brivalor.stdapp.feed.PodcastPagerFragment;
import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.FragmentUtil;
import com.brivalor.tritonapp.app.WidgetManager;
import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Prints a screenshot of each widget.
 */
public class PrintScreen
{
    private final static String SCREENSHOTS_FOLDER_NAME = "Screenshots";

    private int mCurrentWidgetIdx;
    private final MainActivity mMainActivity;
    private final ArrayList<Bundle> mWidgetBundles = new ArrayList<>();

    protected PrintScreen(MainActivity mainActivity)
    {
        mMainActivity = mainActivity;

        // Field initialisers have already run at this point, so mHandler exists here.
        mHandler.postDelayed(mStartRunnable, 12000);
    }


    /**
     * Cancels any pending start and print steps and nulls the handler and both runnables; the null
     * check makes a repeat call do nothing.
     */
    @SuppressWarnings("NullableProblems")
    private void release()
    {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartRunnable);
            mHandler.removeCallbacks(mPrintRunnable);
            mHandler = null;
            mStartRunnable = null;
            mPrintRunnable = null;
        }
    }

    private void printWidgetScreens()
    {
        // Add the widgets to be displayed
        addActiveWidgets();

        // Next screenshot
        nextScreenshot();
    }


    // ===============================================================================================
    //  GOTO NEXT SCREENSHOT SEQUENCE
    // ===============================================================================================
    private Handler mHandler = new Handler();
    private Runnable mStartRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            printWidgetScreens();
        }
    };

    /**
     * Any exception goes to Assert.fail and skips screenshotTaken, so no further step is
     * scheduled.
     */
    private Runnable mPrintRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try {
                // The position -1 is the app menu
                final boolean isAppMenu = (mCurrentWidgetIdx < 0);

                // Compute screenshot file name
                String screenshotName;
                if (isAppMenu)
                    screenshotName = "AppMenu";
                else {
                    int widgetLabelResId = mWidgetBundles.get(mCurrentWidgetIdx).getInt("Label");
                    screenshotName = mMainActivity.getResources().getString(widgetLabelResId);
                }
                // Slashes become underscores and spaces are dropped, so a label "News / Sports"
                // gives "News_Sports".
                screenshotName = screenshotName.replace('/', '_').replaceAll(" ", "");

                // Set a dark background
                View screenView = mMainActivity.getWindow().getDecorView();
                // Without a decor view nothing is saved and the chain stops, because
                // screenshotTaken is not reached.
                if (screenView != null) {
                    screenView.setBackgroundResource(R.color.stdapp_background_dark);

                    // Take screenshots
                    ApplicationUtil.takeScreenShots(screenView, SCREENSHOTS_FOLDER_NAME, screenshotName);

                    if (isAppMenu)
                        mMainActivity.closeDrawer();

                    screenshotTaken();
                }
            }
            catch (Exception e) {
                Assert.fail(e);
            }
        }
    };

    // To be invoked when a screenshot is taken
    private void screenshotTaken()
    {
        // Shots are taken in the order widget 0, the app menu, then widgets 1 to n-1. With three
        // widgets the cursor runs 0, -1, 1, 2, and then the run ends.
        boolean isBeforeFirstWidget = (mCurrentWidgetIdx == 0);

        if (isBeforeFirstWidget) {
            mCurrentWidgetIdx = -1; // -1=The main menu
            nextScreenshot();
        }
        else {
            if (mCurrentWidgetIdx == -1) { // After the main menu...
                // Resetting to 0 and then incrementing below resumes at widget 1, so widget 0 is
                // not shot twice; with a single widget, 0 is already the last one.
                mCurrentWidgetIdx = 0;
            }

            boolean isLastWidget = (mCurrentWidgetIdx == mWidgetBundles.size() - 1);

            if (isLastWidget) {
                // Select the 'Now Playing' screen.
                mMainActivity.getWidgetManager().selectWidgetByClassName("com.brivalor.stdapp.NowPlayingWidget");
                // The title is set here because updateActionBarTitle is not called for this final
                // selection.
                mMainActivity.getSupportActionBar().setTitle(R.string.tritonApp_nowPlaying_label);

                release();
            }
            else {
                mCurrentWidgetIdx++;
                nextScreenshot();
            }
        }
    }

    /**
     * Schedules mPrintRunnable after the item's load delay; that step calls screenshotTaken, which
     * moves the cursor and calls back here.
     */
    private void nextScreenshot()
    {
        final boolean isAppMenu = (mCurrentWidgetIdx < 0);

        // Milliseconds between showing an item and saving it; the four widget classes listed below
        // get 12000 instead.
        long delay = 1500;

        if (isAppMenu) {
            mMainActivity.openDrawer();
        }
        else {
            int count = mWidgetBundles.size();
            // An index out of range, such as an empty list on the first call, returns before
            // anything is posted, so the run stops with the handler still set.
            if ((mCurrentWidgetIdx < 0) || (mCurrentWidgetIdx >= count))
                return;

            Bundle widgetBundle = mWidgetBundles.get(mCurrentWidgetIdx);
            String className = widgetBundle.getString("Class");
            if (className != null) {

                // These widgets need more time to load their content
                if (className.equals("com.brivalor.stdapp.MediaHistoryWidget") ||
                        className.equals("com.brivalor.stdapp.StationBrowserWidget") ||
                        className.equals(PodcastPagerFragment.class.getName()) ||
                        className.equals(NewsPagerFragment.class.getName()))
                    delay = 12000;
            }

            setActiveWidget(widgetBundle);
        }

        // Next screenshot will be taken after the delay.
        mHandler.postDelayed(mPrintRunnable, delay);

        updateActionBarTitle(isAppMenu);
    }
    // ===============================================================================================


    // ===============================================================================================
    //  WIDGET HELPERS
    // ===============================================================================================
    private void setActiveWidget(Bundle widgetBundle)
    {
        // A non-empty "Id" selects the widget by id, otherwise its "Class" name is used; with a
        // null manager nothing is selected, but the drawer still closes.
        WidgetManager widgetManager = mMainActivity.getWidgetManager();
        if (widgetManager != null) {
            String id = widgetBundle.getString("Id");
            if (!TextUtils.isEmpty(id))
                widgetManager.selectWidgetById(id);
            else {
                String className = widgetBundle.getString("Class");
                widgetManager.selectWidgetByClassName(className);
            }
        }

        // Close the drawer to display the widget
        mMainActivity.closeDrawer();
    }

    /**
     * Each listed bundle is instantiated only so that FragmentUtil.shouldBeDisplayed can judge it
     * against the app config and station; passing bundles keep their list order. A null list
     * leaves mWidgetBundles empty.
     */
    private void addActiveWidgets()
    {
        final ArrayList<Bundle> widgetList = mMainActivity.getWidgetManager().getWidgetList();
        if (widgetList != null) {
            final Bundle appConfig = mMainActivity.getAppConfig();
            final Bundle station = mMainActivity.getStation();

            // Add the widgets that pass the filter
            Fragment frag;
            for (Bundle widgetBundle : widgetList) {
                frag = FragmentUtil.instantiateFromBundle(mMainActivity, widgetBundle);
                if (FragmentUtil.shouldBeDisplayed(frag, appConfig, station, widgetBundle))
                    mWidgetBundles.add(widgetBundle);
            }
        }
    }
    // ===============================================================================================


    private void updateActionBarTitle(boolean isAppMenu)
    {
        // A widget label of 0 or less, which is what getInt returns for a missing "Label", leaves
        // the previous title in place.
        if (isAppMenu)
            mMainActivity.getSupportActionBar().setTitle(mMainActivity.getApplicationInfo().labelRes);
        else {
            int widgetLabelResId = mWidgetBundles.get(mCurrentWidgetIdx).getInt("Label");
            if (widgetLabelResId > 0)
                mMainActivity.getSupportActionBar().setTitle(widgetLabelResId);
        }
    }
}
