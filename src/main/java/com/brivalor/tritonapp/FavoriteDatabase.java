package com.brivalor.tritonapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Class who will handle the data manipulation of the Local database.
 */
public abstract class FavoriteDatabase extends SQLiteOpenHelper {
    protected static final String TAG = Log.makeTag("FavoriteDatabase");
    public static final String EXTRA_BOOL_FAVORITED = "com.brivalor.extra.boolean.favorited";
    public static final String EXTRA_BUNDLE = "com.brivalor.extra.Bundle";
    private static final String[] ISFAVORITE_COLUMNS = {FavoriteDatabase.KEY_STR_ID};
    /**
     * The context passed to the constructor, kept per instance until release() sets it to null.
     */
    protected Context mContext;
    protected final static String KEY_STR_ID = "Id";
    /**
     * Built in a field initializer, so getTableName() runs during construction, before subclass
     * fields are set; a subclass must return a value that does not depend on its own instance
     * fields.
     */
    private final String QUERY_SELECT_ALL_IDS = "SELECT " + KEY_STR_ID + " FROM " + getTableName();
    private final static String SELECTION_KEY_EQUALS = " " + KEY_STR_ID + "=?";
    /**
     * Reused buffer for the single selection argument of isFavorite(String), so concurrent calls
     * on one instance would overwrite each other's key.
     */
    private final String[] mIsFavoriteSelectionArgs = new String[1];

    public FavoriteDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    /**
     * Closes the helper and drops its context; broadcasts sent after this would get a null context.
     */
    public void release() {
        close();
        mContext = null;
    }

    /**
     * @return the name of the table that will be used to store the information
     */
    protected abstract String getTableName();

    /**
     * @return the string that is used to query all the data from the database
     */
    protected abstract String getSelectAllQuery();

    /**
     * @return the data from the Bundle passed as parameter who should be
     * inserted or removed from the database
     */
    protected abstract ContentValues bundleToContentValues(final Bundle bundle);

    /**
     * @param cursor used to get all the data in the database
     * @return a bundle with all the information
     */
    protected abstract Bundle cursorToBundle(final Cursor cursor);

    /**
     * @return The action who should be set when an item is added in DB
     */
    public abstract String getActionItemAdded();

    /**
     * @return The action who should be set when an item is removed from DB
     */
    public abstract String getActionItemRemoved();

    /**
     * Insert an item in the database
     *
     * @param bundle item to insert
     */
    public void addFavorite(final Bundle bundle) {
        // A null bundle does nothing and sends no broadcast.
        if (bundle != null) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = bundleToContentValues(bundle);
            try {
                // CONFLICT_IGNORE makes insertion of an existing row return -1 instead of
                // throwing, so re-adding a favorite broadcasts nothing.
                boolean success = db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
                if (success) {
                    Intent intent = new Intent();
                    intent.setAction(getActionItemAdded());
                    intent.putExtra(EXTRA_BOOL_FAVORITED, true);
                    intent.putExtra(EXTRA_BUNDLE, bundle);
                    // The added broadcast carries the original bundle plus EXTRA_BOOL_FAVORITED
                    // set to true.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            } catch (SQLiteException e) {
                Assert.fail(e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Remove an item from the favorite database
     *
     * @param bundle item to remove
     * @return true if the item is removed
     */
    public boolean removeFavorite(final Bundle bundle) {
        boolean success = false;
        if (bundle != null) {
            // Only the "Id" string of the bundle selects the row; a missing or empty id removes
            // nothing and returns false.
            String key = bundle.getString(KEY_STR_ID);
            if (!TextUtils.isEmpty(key)) {
                SQLiteDatabase db = getWritableDatabase();
                try {
                    int result = db.delete(getTableName(), SELECTION_KEY_EQUALS, new String[]{key});
                    // Closed before broadcasting so listeners that query the table reopen it; the
                    // finally block closes it again.
                    db.close();
                    success = result > 0;
                    if (success) {
                        Intent intent = new Intent();
                        intent.setAction(getActionItemRemoved());
                        intent.putExtra(EXTRA_BOOL_FAVORITED, false);
                        intent.putExtra(EXTRA_BUNDLE, bundle);
                        // The removed broadcast carries EXTRA_BOOL_FAVORITED set to false and the
                        // bundle as passed in.
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                } catch (SQLiteException e) {
                    Assert.fail(e);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }

        // False also when a SQLiteException was reported through Assert.fail and execution
        // continued.
        return success;
    }

    /**
     * @return all the Bundles in the database to retrieve all the information
     * of the table.
     */
    public ArrayList<Bundle> getAllFavorites() {
        // Returned empty rather than null when the table has no rows or the query fails.
        ArrayList<Bundle> list = new ArrayList<Bundle>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectAllQuery = getSelectAllQuery();
            cursor = database.rawQuery(selectAllQuery, null);
            // moveToFirst() returns false on an empty result, so the do-while body never runs
            // without a row.
            if (cursor.moveToFirst()) {
                do {
                    Bundle bundle = cursorToBundle(cursor);
                    list.add(bundle);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Assert.fail(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return list;
    }

    /**
     * Returns the set of every stored id; the set drops duplicates and may hold null if a row has
     * a null id.
     */
    public HashSet<String> getAllFavoriteIds() {
        HashSet<String> set = new HashSet<String>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(QUERY_SELECT_ALL_IDS, null);

            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Column 0 is the only column selected by QUERY_SELECT_ALL_IDS.
                        String itemId = cursor.getString(0);
                        set.add(itemId);
                    } catch (Exception e) {
                        // A row whose id cannot be read is logged and skipped so the remaining ids
                        // are still collected.
                        Log.w(TAG, e);
                    }

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Assert.fail(e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return set;
    }

    /**
     * Override this method to provide an implementation that returns whether
     * the item is a favorite or not.
     *
     * @return whether the item is a favorite or not
     */
    public boolean isFavorite(final Bundle bundle) {
        if (bundle == null) {
            return false;
        }

        String key = bundle.getString(KEY_STR_ID);
        // Lookup uses only the bundle's "Id" string; a bundle without it yields false.
        return isFavorite(key);
    }

    /**
     * Override this method to provide an implementation that returns whether
     * the item is a favorite or not.
     *
     * @return whether the item is a favorite or not
     */
    public boolean isFavorite(final String key) {
        boolean favorite = false;

        // Null or empty keys are never queried and count as not favorite.
        if (!TextUtils.isEmpty(key)) {

            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = getReadableDatabase();

                mIsFavoriteSelectionArgs[0] = key;
                // Limit "1" is enough because only whether a match exists matters.
                cursor = db.query(getTableName(), ISFAVORITE_COLUMNS, SELECTION_KEY_EQUALS, mIsFavoriteSelectionArgs, null, null, null, "1");

                favorite = (cursor.getCount() > 0);

            } catch (SQLiteException e) {
                Assert.fail(e);

            } finally {

                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    db.close();
                }
            }
        }

        return favorite;
    }

    protected Context getContext() {
        return mContext;
    }


    /**
     * Empty or null column values are left out of the bundle instead of stored, and read failures
     * are logged, not thrown.
     */
    protected static void putStringInBundle(Cursor cursor, int colIdx, Bundle bundle, String key) {
        try {
            String value = cursor.getString(colIdx);
            if (!TextUtils.isEmpty(value)) {
                bundle.putString(key, value);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }


    /**
     * Stores whatever getInt() returns for the column; read failures are logged and the key is
     * left unset.
     */
    protected static void putIntInBundle(Cursor cursor, int colIdx, Bundle bundle, String key) {
        try {
            int value = cursor.getInt(colIdx);
            bundle.putInt(key, value);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

}
