/*
 * Adds each elapsed usage interval to a device's statistics and writes them back. It loads the
 * record and counts how many new calendar days the interval touched since the last recorded date.
 * It then updates the row, or inserts one and prunes old rows.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.statistics;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.format.DateUtils;

import com.velnenor.smartconnect.accessorybatterymonitor.usage.UsageListener;
import com.velnenor.smartconnect.accessorybatterymonitor.storage.StatisticsStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The {@link UsageListener} that writes updates to the {@link StatisticsStore}.
 */
public final class UsageRecorder implements UsageListener {

    private final StatisticsStore store;

    public UsageRecorder(final StatisticsStore store) {
        this.store = store;
    }

    @Override
    public void onElapsed(long elapsedSeconds, String deviceAddress) {
        UsageRecord usageRecord = store.loadStatistics(deviceAddress);

        int newDays = 0;

        Calendar nowDate = Calendar.getInstance();
        Calendar lastDate = Calendar.getInstance();
        lastDate.setTime(usageRecord.lastDate);

        // Today counts as a new day whenever the last recorded date is a different day.
        if (UsageRecord.isDifferentDay(nowDate, lastDate)) {
            newDays++;
            
            // These are the seconds since local midnight. For example, at 01:00 (3600 s), an
            // interval of 90000 s leaves 86400 s that fell on earlier days.
            long elapsedToday = nowDate.get(Calendar.HOUR_OF_DAY) * 3600
                    + nowDate.get(Calendar.MINUTE) * 60
                    + nowDate.get(Calendar.SECOND);

            if (elapsedSeconds > elapsedToday) {
                long elapsedYesterday = elapsedSeconds - elapsedToday;
                nowDate.setTimeInMillis(nowDate.getTimeInMillis()
                        - DateUtils.DAY_IN_MILLIS);
                
                // Each pass counts one more earlier day and subtracts a full day of seconds. It
                // stops when the remainder is used up or it reaches lastDate's day, which was
                // already counted. In the 90000 s example this gives newDays = 2.
                while (elapsedYesterday > 0
                        && UsageRecord.isDifferentDay(nowDate, lastDate)) {
                    nowDate.setTimeInMillis(nowDate.getTimeInMillis()
                            - DateUtils.DAY_IN_MILLIS);
                    elapsedYesterday -= 86400L;
                    newDays++;
                }
            }
        }

        // lastDate is set to the time of this call, not to the start of the interval.
        usageRecord.lastDate = new Date();
        usageRecord.usageSeconds += elapsedSeconds;
        usageRecord.daysUsed += newDays;

        try {
            SQLiteDatabase db = store.helper.getWritableDatabase();
            Date lastUsed = (Date) usageRecord.lastDate.clone();
            // last_date_used keeps only the date, while timestamp keeps the full write time in
            // milliseconds.
            String lastUsedString = new SimpleDateFormat("yyyy-MM-dd").format(lastUsed);
            ContentValues values = new ContentValues(5);
            values.put("address", usageRecord.address);
            values.put("days_used", usageRecord.daysUsed);
            values.put("last_date_used", lastUsedString);
            values.put("usage_seconds", usageRecord.usageSeconds);
            values.put("timestamp", System.currentTimeMillis());
            // An update that matches no row for the address means the device is new, so the row is
            // inserted, and old rows are pruned only on this path.
            if (db.update("batteryStatistics", values, "address = ?",
                    new String[]{usageRecord.address}) <= 0) {
                db.insert("batteryStatistics", null, values);
                // Drop records older than 150 days
                db.delete("batteryStatistics", "timestamp < ?",
                        new String[]{Long.toString(System.currentTimeMillis() - 12960000000L)});
            }
        } catch (SQLiteException e) {
            // Database errors are only printed, and the method returns normally.
            e.printStackTrace();
        }
    }
}
