package com.velnenor.smartconnect.accessorybatterymonitor.usage;

/**
 * A time interval in seconds
 */
public final class TimeRange {
    /** lower value */
    public final long low;

    /** upper value */
    public final long high;

    /**
     * Create an instance
     *
     * @param lowValue The low value
     * @param highValue The high value
     */
    public TimeRange(long lowValue, long highValue) {
        // The values are stored as given; nothing here requires low to be at most high.
        low = lowValue;
        high = highValue;
    }
}
