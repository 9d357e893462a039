package com.velnenor.smartconnect.accessorybatterymonitor.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "AccessoryBattery.db";

    /**
     * A constructor for doing SQLite3 queries.
     *
     * @param context Android context
     */
    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // address is the primary key, so each device has at most one row per table. Seventeen
        // characters fit a Bluetooth address in colon form.
        db.execSQL(
                "CREATE TABLE batteryEstimators (usage_at_level INTEGER, level INTEGER,"
                + " estimator_config TEXT, timestamp BIGINT, address CHARACTER(17) PRIMARY KEY)");
        db.execSQL(
                "CREATE TABLE batteryStatistics (address CHARACTER(17) PRIMARY KEY, usage_seconds "
                + "BIGINT, timestamp BIGINT, days_used INT, last_date_used DATE)");
    }

    /**
     *
     * Called when database upgrade is needed, removes all current battery estimators and
     * statistics.
     *
     * @param database SQLiteDatabase
     * @param oldVersion int
     * @param newVersion int
     */

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
                          final int newVersion) {
        // Upgrade keeps the schema and only empties both tables.
        database.delete("batteryEstimators", null, null);
        database.delete("batteryStatistics", null, null);
    }
}
