/*
 * Callbacks that a per-device listener receives when its battery level changes or its device is
 * removed.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.service;

public abstract class DeviceListener {
    public abstract void onLevelChanged(int levelPercent, long talkTimeSeconds, long standbyTimeSeconds);

    public abstract void onDeviceRemoved();
}
