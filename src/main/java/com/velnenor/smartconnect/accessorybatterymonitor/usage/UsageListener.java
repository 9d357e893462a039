package com.velnenor.smartconnect.accessorybatterymonitor.usage;

/**
 * Minimal listener
 */
public interface UsageListener {

    /**
     * Called when battery powered time is taken.
     *
     * @param time The number of seconds taken from the battery
     * @param deviceAddress The Bluetooth address of the device the time was used from
     */
    void onElapsed(long time, String deviceAddress);
}
