package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.util.Log;

import java.util.ArrayList;

/**
 * Notify observers when the current widget changes.
 */
public class WidgetManager {

    /**
     * The lookups return this when nothing matches, and it is also the initial selection.
     */
    public static final int INVALID_WIDGET_IDX = -1;

    private static final String SAVE_ARRAYLIST_WIDGETBUNDLE = "WidgetBundleArrayList";
    private static final String SAVE_INT_SELECTED_WIDGET_IDX = "SelectedWidgetIdx";
    private static final String TAG = Log.makeTag("WidgetManager");
    private Context mContext;
    private ArrayList<OnWidgetListChangedListener> mOnWidgetListChangedListeners;
    private ArrayList<OnWidgetSelectedListener> mOnWidgetSelectedListeners;
    private int mSelectedWidgetIdx = INVALID_WIDGET_IDX;
    private ArrayList<Bundle> mWidgetList = new ArrayList<Bundle>();


    /**
     * CONSTRUCTOR
     */
    public WidgetManager(Context context, Bundle savedInstanceState) {

        mContext = context;

        // On restore, the list and selection come from the keys written by onSaveInstanceState.
        // Listeners are not saved, so they must be added again.
        if (savedInstanceState != null) {
            mWidgetList = savedInstanceState.getParcelableArrayList(SAVE_ARRAYLIST_WIDGETBUNDLE);
            mSelectedWidgetIdx = savedInstanceState.getInt(SAVE_INT_SELECTED_WIDGET_IDX);
        }
    }

    /**
     * Save the instance state. Should be called by the container.
     */
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in the constructor.
        outState.putParcelableArrayList(SAVE_ARRAYLIST_WIDGETBUNDLE, mWidgetList);
        outState.putInt(SAVE_INT_SELECTED_WIDGET_IDX, mSelectedWidgetIdx);
    }

    /**
     * Release resources.
     */
    protected void release() {

        // Listener lists are nulled. Later add calls re-create them, and notifications skip null
        // lists.
        if (mOnWidgetSelectedListeners != null) {
            mOnWidgetSelectedListeners.clear();
            mOnWidgetSelectedListeners = null;
        }

        if (mOnWidgetListChangedListeners != null) {
            mOnWidgetListChangedListeners.clear();
            mOnWidgetListChangedListeners = null;
        }

        mContext = null;
    }

    /**
     * Get the WidgetBundleList object.
     */
    public ArrayList<Bundle> getWidgetList() {
        return mWidgetList;
    }

    /**
     * Set the widgetList and retain the selected instance if it still exist in the new list (matched by ID)
     */
    public void setWidgetList(ArrayList<Bundle> widgetBundleList) {

        // Keep the id of the selected widget
        String prevSelectedWidgetId = null;
        // The selection is remembered by "Id" rather than by index, because the new list may order
        // entries differently.
        Bundle prevSelectedWidgetBundle = getSelectedWidget();
        if (prevSelectedWidgetBundle != null) {
            prevSelectedWidgetId = prevSelectedWidgetBundle.getString("Id");
        }

        // Reset the widget list: a new list, since the caller may pass the one getWidgetList gave
        mWidgetList = new ArrayList<Bundle>();

        // Normalize and convert the provided widgetList
        if (widgetBundleList != null) {
            // Each bundle is normalized in place, and the caller's bundle objects are stored
            // directly. A null list leaves the manager empty.
            for (Bundle widgetBundle : widgetBundleList) {
                FragmentUtil.normalize(mContext, widgetBundle);
                mWidgetList.add(widgetBundle);
            }
        }

        // Notify the listeners
        notifyWidgetListChanged();

        // Try to restore the previous selected widget
        int newSelectedWidgetIdx = getWidgetIdxWithId(prevSelectedWidgetId);
        // If no widget with the previous id remains, the index is left as it was. Listeners are
        // told only when the restored index differs. For example, a selected id that moves from 2
        // to 0 notifies, but one staying at 2 does not.
        if(newSelectedWidgetIdx >= 0 && newSelectedWidgetIdx < getWidgetCount()) {
            selectWidgetByIdx(newSelectedWidgetIdx);
        }
    }

    /**
     * Notify that the widget list has changed.
     */
    private void notifyWidgetListChanged() {
        if (mOnWidgetListChangedListeners != null && !mOnWidgetListChangedListeners.isEmpty()) {
            // Iterating a copy lets a listener add or remove listeners during its callback without
            // a ConcurrentModificationException.
            ArrayList<OnWidgetListChangedListener> listenersCopy = (ArrayList<OnWidgetListChangedListener>) mOnWidgetListChangedListeners.clone();

            final int COUNT = listenersCopy.size();
            for (int i = 0; i < COUNT; i++) {
                listenersCopy.get(i).onWidgetListChanged(this, mWidgetList);
            }
        }
    }

    /**
     * Add a "widget selected" listener (the listener will be reset by the instance state).
     */
    public void addOnWidgetSelectedListener(OnWidgetSelectedListener listener) {
        // The list is created lazily, and duplicates are ignored, so each listener is called once
        // per event.
        if (mOnWidgetSelectedListeners == null) {
            mOnWidgetSelectedListeners = new ArrayList<OnWidgetSelectedListener>();
        }

        if (!mOnWidgetSelectedListeners.contains(listener)) {
            mOnWidgetSelectedListeners.add(listener);
        }
    }

    /**
     * Remove a widget "selected" listener
     */
    public void removeOnWidgetSelectedListener(OnWidgetSelectedListener listener) {
        if (mOnWidgetSelectedListeners != null) {
            mOnWidgetSelectedListeners.remove(listener);
        }
    }

    /**
     * Notify that a widget has been selected
     */
    private void notifyWidgetSelected() {
        if (mOnWidgetSelectedListeners != null && !mOnWidgetSelectedListeners.isEmpty()) {
            ArrayList<OnWidgetSelectedListener> listenersCopy = (ArrayList<OnWidgetSelectedListener>) mOnWidgetSelectedListeners.clone();
            // This is read once for all listeners. It is null when the index lies outside the
            // list.
            Bundle selectedWidgetBundle = getSelectedWidget();

            final int COUNT = listenersCopy.size();
            for (int i = 0; i < COUNT; i++) {
                listenersCopy.get(i).onWidgetSelected(this, selectedWidgetBundle, mSelectedWidgetIdx);
            }
        }
    }

    /**
     * Add a "widget list changed" listener (the listener will be reset by the instance state).
     */
    public void addOnWidgetListChangedListener(OnWidgetListChangedListener listener) {
        if (mOnWidgetListChangedListeners == null) {
            mOnWidgetListChangedListeners = new ArrayList<OnWidgetListChangedListener>();
        }

        if (!mOnWidgetListChangedListeners.contains(listener)) {
            mOnWidgetListChangedListeners.add(listener);
        }
    }

    /**
     * Remove a "widget list changed" listener
     */
    public void removeOnWidgetListChangedListener(OnWidgetListChangedListener listener) {
        if (mOnWidgetListChangedListeners != null) {
            mOnWidgetListChangedListeners.remove(listener);
        }
    }

    /**
     * Get the number of widgets.
     */
    public int getWidgetCount() {
        return mWidgetList.size();
    }

    /**
     * Get the current widget (the instance won't change).
     */
    public Bundle getSelectedWidget() {
        // Gives null for INVALID_WIDGET_IDX or for any index past the end of the current list.
        return (mSelectedWidgetIdx >= 0 && mSelectedWidgetIdx < mWidgetList.size()) ? mWidgetList.get(mSelectedWidgetIdx) : null;
    }

    /**
     * Get the idx of the selected widget
     */
    public int getWidgetIdx() {
        return mSelectedWidgetIdx;
    }

    /**
     * Select a widget by its id
     */
    public void selectWidgetById(String widgetId) {
        int widgetIdx = getWidgetIdxWithId(widgetId);
        if (widgetIdx >= 0) {
            selectWidgetByIdx(widgetIdx);
        } else {
            Log.w(TAG, "No widget found with ID: " + widgetId);
        }
    }

    /**
     * Select a widget by its index
     */
    public void selectWidgetByIdx(int widgetIdx) {
        // Only a change of index notifies. The index is stored as given, without a range check.
        if (mSelectedWidgetIdx != widgetIdx) {
            mSelectedWidgetIdx = widgetIdx;
            notifyWidgetSelected();
        }
    }

    /**
     * Select a widget by its Class Name
     */
    public void selectWidgetByClassName(String widgetClassName) {
        int widgetIdx = getFirstWidgetIdxWithClassName(widgetClassName);
        if (widgetIdx >= 0) {
            selectWidgetByIdx(widgetIdx);
        } else {
            Log.w(TAG, "No widget found with classname: " + widgetClassName);
        }
    }

    /**
     * Return the widgetBundle at the specified position
     */
    public Bundle getWidgetAtIdx(int pos) {
        return (pos >= 0 && pos < mWidgetList.size()) ? mWidgetList.get(pos) : null;
    }

    /**
     * Return the idx of the widget matching the specified id
     */
    public int getWidgetIdxWithId(String widgetId) {
        // A null or empty id matches nothing. If ids repeat, the first match wins.
        if (!TextUtils.isEmpty(widgetId)) {
            final int COUNT = mWidgetList.size();
            for (int i = 0; i < COUNT; i++) {
                String currentId = mWidgetList.get(i).getString("Id");
                if (widgetId.equals(currentId)) {
                    return i;
                }
            }
        }

        return INVALID_WIDGET_IDX;
    }

    /**
     * Return the idx of the first widget matching the specified class name
     */
    public int getFirstWidgetIdxWithClassName(String widgetClassName) {
        // A null or empty name matches nothing. Only the first widget of a class is found.
        if (!TextUtils.isEmpty(widgetClassName)) {
            final int COUNT = mWidgetList.size();
            for (int i = 0; i < COUNT; i++) {
                String currentWidgetClassName = mWidgetList.get(i).getString("Class");
                if (widgetClassName.equals(currentWidgetClassName)) {
                    return i;
                }
            }
        }

        return INVALID_WIDGET_IDX;
    }

    /**
     * OnWidgetListChangedListener interface definition
     */
    public interface OnWidgetListChangedListener {
        void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetBundleList);
    }

    /**
     * Interface definition for a callback to be invoked when a widget is selected.
     */
    public interface OnWidgetSelectedListener {
        void onWidgetSelected(WidgetManager widgetManager, Bundle widgetBundle, int widgetIdx);
    }
}
