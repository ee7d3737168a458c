/*
 * Stores favorite stations in a one-table SQLite database and maps between station bundles and
 * rows. It also names the add and remove broadcast actions for the inherited favorite database
 * logic.
 */
package com.brivalor.tritonapp.station;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.brivalor.tritonapp.FavoriteDatabase;

/**
 * Favorite stations, stored by station "Id". The actions are the ones StationListWidget listens
 * for.
 */
public class FavoriteStationDatabase extends FavoriteDatabase
{
    public static final String ACTION_STATION_ADDED = "com.brivalor.FavoriteStationDatabase.action.STATION_ADDED";
    public static final String ACTION_STATION_REMOVED = "com.brivalor.FavoriteStationDatabase.action.STATION_REMOVED";

    private final static String TABLE_NAME = "Station";

    public FavoriteStationDatabase(Context context) {
        // "favoriteStations.db" at schema version 1, with the default cursor factory.
        super(context, "favoriteStations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is the primary key, so the table never holds two rows for the same station.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY_STR_ID + " TEXT PRIMARY KEY)");
    }

    /**
     * Version 1 is the only schema version, so there is no migration to run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getSelectAllQuery() {
        return "SELECT " + KEY_STR_ID + " FROM " + TABLE_NAME;
    }

    @Override
    protected ContentValues bundleToContentValues(Bundle bundle) {
        ContentValues values = new ContentValues();
        // The stored id is the bundle's StationBundle.STR_NAME value, and no other station field
        // is kept.
        values.put(KEY_STR_ID, bundle.getString(StationBundle.STR_NAME));
        return values;
    }

    @Override
    protected Bundle cursorToBundle(Cursor cursor) {
        Bundle bundle = new Bundle();
        // Column 0 is the only selected column, and it is written back under the same STR_NAME key
        // used when saving.
        putStringInBundle(cursor, 0, bundle, StationBundle.STR_NAME);
        return bundle;
    }

    @Override
    public String getActionItemAdded() {
        return ACTION_STATION_ADDED;
    }

    @Override
    public String getActionItemRemoved() {
        return ACTION_STATION_REMOVED;
    }
}
