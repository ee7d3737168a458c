/*
 * Shows the user's favorite media as a list sorted by title and keeps it in step with the favorite
 * database. The list is loaded from the database in refreshListData. After that it changes only
 * through local broadcasts: an added favorite inserts a row, and a removed one drops its row and
 * opens a dialog. The dialog lives in this widget's child fragment manager and can put the removed
 * favorite back through the database the widget keeps open, so that database stays open until
 * onDestroyView. Subclasses supply the dialog's layout.
 */
package com.brivalor.tritonapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class FavoriteMediaListWidget extends MediaListWidget {
    /**
     * Opened by refreshListData and released in onDestroyView. The undo dialog reads it through
     * its parent fragment, and a null value means nothing can be restored.
     */
    private FavoriteMediaDatabase mMediaDatabase;
    private BroadcastReceiver mFavoriteReceiver;


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observe favorite db change (Favorite clicks)
        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra may be missing; showRemoveFavoriteDialog asserts on a null bundle
                // instead of showing a dialog.
                Bundle bundle = intent.getBundleExtra(FavoriteDatabase.EXTRA_BUNDLE);

                switch (intent.getAction()) {
                    case FavoriteMediaDatabase.ACTION_MEDIA_ADDED:
                        addItem(bundle);
                        break;

                    case FavoriteMediaDatabase.ACTION_MEDIA_REMOVED:
                        removeItem(bundle);
                        // The row is removed before the dialog opens, so confirming with OK leaves
                        // the list already in its final state.
                        showRemoveFavoriteDialog(bundle);
                        break;

                    default:
                        // Reached only if the filter below gains an action without a matching case
                        // here.
                        Assert.failUnhandledValue(getTag(), intent.getAction());
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FavoriteMediaDatabase.ACTION_MEDIA_ADDED);
        intentFilter.addAction(FavoriteMediaDatabase.ACTION_MEDIA_REMOVED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, intentFilter);

        // Sort by title
        Bundle args = new Bundle();
        // Sorting right after registration orders the rows with MediaBundle.Comparator, which
        // compares the title field.
        args.putString("Id", MediaBundle.SORT_ID_TITLE);
        sortList(args);
    }


    @Override
    public void onDestroyView() {
        if (mFavoriteReceiver != null) {
            // Unregistering before the database is released keeps a late broadcast from reaching
            // the list once the view is gone.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            mFavoriteReceiver = null;
        }

        // Release database
        if (mMediaDatabase != null) {
            mMediaDatabase.release();
            // Clearing the field makes a still-open dialog's undo do nothing instead of using a
            // released database.
            mMediaDatabase = null;
        }

        super.onDestroyView();
    }


    @Override
    protected void refreshListData() {
        // The database is kept open so a removed favorite can be restored from the dialog
        mMediaDatabase = new FavoriteMediaDatabase(getActivity());
        ArrayList<Bundle> mediaList = mMediaDatabase.getAllFavorites();
        // Calls the parent's setItems directly because this class's own override only asserts; the
        // parent still carries over enhancement data from the previous list.
        super.setItems(mediaList);
    }


    @Override
    public void setItems(ArrayList<Bundle> bundleList) {
        // The favorite's list is only modified through the favorite database broadcasts
        Assert.fail(getTag(), "Should never be called.");
    }


    private void showRemoveFavoriteDialog(final Bundle media) {
        if (media == null) {
            Assert.fail();

        } else {
            // Message
            String msg = getActivity().getString(R.string.tritonApp_favorites_remove_item_message);
            String title = media.getString(MediaBundle.STR_TITLE);
            if (title == null) title = "";
            // Null title and artist become empty strings because String.replace throws on a null
            // replacement; a placeholder absent from the message is left unchanged.
            msg = msg.replace("[MEDIA_TITLE]", title);

            String artistName = MediaBundle.getArtistName(media);
            if (artistName == null) artistName = "";
            msg = msg.replace("[ARTIST_NAME]", artistName);

            FragmentManager fm = getChildFragmentManager();
            // A dialog already shown under this widget's tag blocks a second one, so in a quick
            // series of removals only the first offers undo.
            Fragment fragment = fm.findFragmentByTag(getTag());
            if (fragment == null) {
                TdAlertDialog dialog = new TdAlertDialog(getDialogDefaultLayoutId(), msg, media);
                dialog.show(fm, getTag());
            }
        }
    }


    public abstract int getDialogDefaultLayoutId();


    /**
     * Public and static, as the fragment manager requires of a fragment class; the undo action
     * re-adds the media through the widget that shows the dialog (its parent fragment).
     */
    public static class TdAlertDialog extends TdDialogFragment {
        final int mLayoutId;
        final String mMessage;
        final Bundle mMedia;


        protected TdAlertDialog(int layoutId, String msg, Bundle media) {
            mLayoutId = layoutId;
            mMessage = msg;
            mMedia = media;
        }


        @Override
        public int getTitleResourceId() {
            return R.string.tritonApp_common_favorites;
        }


        @Override
        public View onCreateContentView(LayoutInflater inflater) {
            View v = inflater.inflate(mLayoutId, null);
            if (v != null) {
                // Message
                TextView tv = (TextView) v.findViewById(android.R.id.message);
                if (tv != null) {
                    tv.setText(mMessage);
                }

                // Negative button
                Button b = (Button) v.findViewById(android.R.id.button1);
                if (b != null) {
                    b.setText(R.string.tritonApp_common_cancel);
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Cancel means undo: the media is written back as a favorite before
                            // closing. dismiss does not go through onCancel, so the restore runs
                            // once.
                            onCancelDialog();
                            dismiss();
                        }
                    });
                }

                // Positive button
                b = (Button) v.findViewById(android.R.id.button2);
                if (b != null) {
                    b.setText(R.string.tritonApp_common_ok);
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // OK only closes the dialog and keeps the removal.
                            dismiss();
                        }
                    });
                }
            }
            return v;
        }


        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling the dialog by back press or an outside touch also restores the favorite.
            onCancelDialog();
        }


        protected void onCancelDialog() {
            // The cast holds because the dialog is shown through the widget's child fragment
            // manager, which makes the widget its parent fragment.
            FavoriteMediaDatabase database = ((FavoriteMediaListWidget) getParentFragment()).mMediaDatabase;
            if (database != null) {
                database.addFavorite(mMedia);
            }
        }
    }
}
