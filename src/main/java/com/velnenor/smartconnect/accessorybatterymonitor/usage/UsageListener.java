package com.velnenor.smartconnect.accessorybatterymonitor.usage;

/**
 * Minimal listener
 */
public interface UsageListener {

    /**
     * Called when battery powered time is taken.
     *
     * @param time The number of seconds taken from the battery
     * @param deviceModel The label of the device type the time was used from
     */
    void onElapsed(long time, String deviceModel);
}
