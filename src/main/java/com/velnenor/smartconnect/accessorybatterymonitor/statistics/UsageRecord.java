/*
 * Holds one device's usage statistics: total seconds, the number of distinct days used, and the
 * last date used. isDifferentDay compares calendars by year, month and day of month and ignores
 * the time of day.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.statistics;

import java.util.Calendar;
import java.util.Date;

public final class UsageRecord {
    public final String address;
    public Date lastDate;
    public long usageSeconds;
    public int daysUsed;

    public UsageRecord(String address) {
        this.address = address;
        // With the epoch date, the first recorded use always counts as a new day.
        this.lastDate = new Date(0);
    }

    public UsageRecord(String address, long usageSeconds, int daysUsed, Date lastDate) {
        this.address = address;
        this.usageSeconds = usageSeconds;
        this.daysUsed = daysUsed;
        this.lastDate = (Date) lastDate.clone();
    }

    static boolean isDifferentDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)
                || c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH)
                || c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH);
    }
}
