/*
 * Reads a device's long-term usage statistics from the batteryStatistics table, keyed by address.
 * loadStatistics queries for the row and either parses it through readStatistics or returns a
 * fresh record when none exists. No method here writes to the table.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.storage;

import android.database.Cursor;

import com.velnenor.smartconnect.accessorybatterymonitor.statistics.UsageRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StatisticsStore {

    public StatisticsStore(final DatabaseHelper helper) {
        this.helper = helper;
    }

    public final DatabaseHelper helper;

    private static UsageRecord readStatistics(final Cursor result, final String address) {
        // A new cursor sits before the first row. Only that row is read, and address is the
        // table's primary key.
        result.moveToFirst();
        long usageSeconds = result.getLong(result.getColumnIndex("usage_seconds"));
        int daysUsed = result.getInt(result.getColumnIndex("days_used"));
        Date lastDateUsed;
        try {
            String lastUsage = result.getString(result.getColumnIndex("last_date_used"));
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
            lastDateUsed = f.parse(lastUsage);
        } catch (Exception e) {
            lastDateUsed = new Date(0);
        }

        return new UsageRecord(address, usageSeconds, daysUsed, lastDateUsed);
    }

    /**
     * Retrieves long term system-usage statistics of the device from SQLite database.
     *
     * @param address device MAC address
     *
     * @return a statistics object if a statistic exists for the device,
     *     otherwise a new empty statistic object.
     *
     */
    public UsageRecord loadStatistics(
            final String address) {
        // try-with-resources closes the cursor on both return paths.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM batteryStatistics WHERE address = ?",
                new String[]{address})) {

            // Zero rows means no statistics are stored yet for this address.
            if (cursor.getCount() > 0) {
                return readStatistics(cursor, address);
            } else {
                return new UsageRecord(address);
            }
        }
    }
}
