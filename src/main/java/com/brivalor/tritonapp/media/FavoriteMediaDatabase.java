/*
 * Persists favourite media items in a single SQLite table, Media, keyed by Id, and gives
 * FavoriteDatabase the table name, select query, broadcast action names and row conversions.
 * Saving flattens a media bundle into columns, taking the title from its nested Album bundle and
 * the artist name through MediaBundle. Loading rebuilds those nested values and then runs
 * MediaBundle.normalize. Schema changes are applied by onUpgrade step by step up to
 * DATABASE_VERSION.
 */
package com.brivalor.tritonapp.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.util.Log;

public class FavoriteMediaDatabase extends FavoriteDatabase {
    public static final String ACTION_MEDIA_ADDED = "com.brivalor.FavoriteMediaDatabase.action.MEDIA_ADDED";
    public static final String ACTION_MEDIA_REMOVED = "com.brivalor.FavoriteMediaDatabase.action.MEDIA_REMOVED";

    // Column names
    private static final String KEY_INT_DURATION = "Duration";
    private static final String KEY_STR_ALBUM_TITLE = "AlbumTitle";
    private static final String KEY_STR_ARTIST_NAME = "ArtistName";
    private static final String KEY_STR_TITLE = "Title";
    private static final String KEY_STR_URL = "Url";
    private static final String KEY_STR_NPE_STATIC_URL = "NpeStaticUrl";

    // Database settings
    private final static String DATABASE_NAME = "favoriteMedias.db";
    /**
     * Raising this needs a matching step in onUpgrade. The steps are cumulative, so a version-1
     * database runs both blocks and a version-2 one only the second.
     */
    private final static int DATABASE_VERSION = 3;
    private final static String TABLE_NAME = "Media";
    private final static String QUERY_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + "Id" + " TEXT PRIMARY KEY, "
            + KEY_INT_DURATION + " INTEGER, "
            + KEY_STR_ALBUM_TITLE + " TEXT, "
            + KEY_STR_ARTIST_NAME + " TEXT, "
            + KEY_STR_TITLE + " TEXT, "
            + KEY_STR_URL + " TEXT, "
            + KEY_STR_NPE_STATIC_URL + " TEXT) ";

    // Other queries
    private final static String QUERY_SELECT_ALL = "SELECT " + "Id" + ", "
            + KEY_INT_DURATION + ", "
            + KEY_STR_ALBUM_TITLE + ", "
            + KEY_STR_ARTIST_NAME + ", "
            + KEY_STR_TITLE + ", "
            + KEY_STR_URL + ", "
            + KEY_STR_NPE_STATIC_URL + " "
            + "FROM " + TABLE_NAME;


    public FavoriteMediaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(QUERY_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // DB_VERSION 1 => DB_VERSION 2
        if (oldVersion < 2) {
            // Drops the Songs table if present and creates the Media table with all its current
            // columns.
            db.execSQL("DROP TABLE IF EXISTS Songs");
            onCreate(db);
        }

        // DB_VERSION 2 => DB_VERSION 3
        if (oldVersion < 3) {
            // Each ALTER has its own try block, so if one fails, for instance because the column
            // already exists after the version-1 step, the failure is logged and the other is
            // still attempted.
            try {
                final String query = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_STR_URL + " TEXT";
                db.execSQL(query);
            } catch (SQLException e) {
                Log.w(TAG, "Database upgrade exception: " + e);
            }
            try {
                final String query = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_STR_NPE_STATIC_URL + " TEXT";
                db.execSQL(query);
            } catch (SQLException e) {
                Log.w(TAG, "Database upgrade exception: " + e);
            }
        }
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getActionItemAdded() {
        return ACTION_MEDIA_ADDED;
    }

    @Override
    public String getActionItemRemoved() {
        return ACTION_MEDIA_REMOVED;
    }


    @Override
    protected String getSelectAllQuery() {
        return QUERY_SELECT_ALL;
    }

    @Override
    protected ContentValues bundleToContentValues(Bundle bundle) {
        // Extract the album title.
        Bundle albumBundle = bundle.getBundle("Album");
        // This is null when the bundle has no Album sub-bundle, which leaves the column NULL.
        String albumTitle = (albumBundle == null) ? null : albumBundle.getString(AlbumBundle.STR_TITLE);
        String npeStaticUrl = bundle.getString("NpeStaticUrl");


        ContentValues values = new ContentValues();
        // The "Id" key is the primary key. FavoriteDatabase.addFavorite ignores a second add of
        // the same ID.
        values.put("Id", bundle.getString("Id"));
        // Bundle.getInt yields 0 when no Duration is present.
        values.put(KEY_INT_DURATION, bundle.getInt("Duration"));
        values.put(KEY_STR_ALBUM_TITLE, albumTitle);
        values.put(KEY_STR_ARTIST_NAME, MediaBundle.getArtistName(bundle));
        values.put(KEY_STR_TITLE, bundle.getString("Title"));
        values.put(KEY_STR_URL, (String) null);
        values.put(KEY_STR_NPE_STATIC_URL, npeStaticUrl);
        return values;
    }

    @Override
    protected Bundle cursorToBundle(Cursor cursor) {
        Bundle bundle = new Bundle();
        // The indexes follow the column order of QUERY_SELECT_ALL (Id, Duration, AlbumTitle,
        // ArtistName, Title, Url, NpeStaticUrl), so reordering the query means changing them here.
        putStringInBundle(cursor, 0, bundle, "Id");
        putIntInBundle(cursor, 1, bundle, "Duration");
        putAlbumTitle(cursor, 2, bundle);
        putArtistName(cursor, 3, bundle);
        putStringInBundle(cursor, 4, bundle, "Title");
        // The Url column is read into the "MediaUrl" key.
        putStringInBundle(cursor, 5, bundle, "MediaUrl");
        putStringInBundle(cursor, 6, bundle, "NpeStaticUrl");

        // This runs after every column has been copied, so normalization sees the rebuilt Album
        // and artist data.
        MediaBundle.normalize(bundle);

        return bundle;
    }

    /**
     * Puts a non-empty title under Title in an Album sub-bundle, creating that sub-bundle if
     * needed; for "Blue" the result is bundle["Album"]["Title"] = "Blue". A null or empty value,
     * or any exception while reading the column, leaves the bundle unchanged.
     */
    private static void putAlbumTitle(Cursor cursor, int columnIdx, Bundle outputBundle) {
        try {
            String albumTitle = cursor.getString(columnIdx);

            if (!TextUtils.isEmpty(albumTitle)) {
                // Create a sub-bundle for the album title.
                Bundle albumBundle = outputBundle.getBundle("Album");
                if (albumBundle == null) {
                    albumBundle = new Bundle();
                    outputBundle.putBundle("Album", albumBundle);
                }
                albumBundle.putString(AlbumBundle.STR_TITLE, albumTitle);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * The artist name follows the same pattern: a non-empty name is stored through
     * MediaBundle.putMainArtistName, while null, empty or unreadable values are skipped silently.
     */
    private static void putArtistName(Cursor cursor, int columnIdx, Bundle outputBundle) {
        try {
            String artistName = cursor.getString(columnIdx);

            if (!TextUtils.isEmpty(artistName)) {
                MediaBundle.putMainArtistName(outputBundle, artistName);
            }
        } catch (Exception e) {
            // Ignore
        }
    }
}
