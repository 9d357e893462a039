/*
 * Decodes a battery report from vendor-specific headset event arguments into a percentage and a
 * charging flag, reading integer arguments by index through the HeadsetEvent helpers.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.usage;

import android.bluetooth.BluetoothDevice;

/**
 * Coded Battery Event.
 */
public final class BatteryEvent extends HeadsetEvent {
    static final int CHARGING_IX = 4;
    static final String EVENT_TYPE = "BATTERY";
    static final int EVENT_TYPE_IX = 0;

    private static final int BATTERY_LEVEL_IX = 1;
    private static final int BATTERY_SCALE_IX = 2;

    public int percent = Integer.MAX_VALUE;
    private boolean isCharging = false;

    BatteryEvent(BluetoothDevice device, Object[] eventParams) throws EventParseException {
        super(device);
        // Level 3 on scale 5 gives (3 + 1) steps of 20, so 80 percent; scale 3 truncates each step
        // to 33.
        final int levelSteps = (1 + getIntParam(eventParams, BATTERY_LEVEL_IX, "Battery Level"));
        final int percentStep = (int) (100f / getIntParam(eventParams, BATTERY_SCALE_IX, "Scale"));
        percent = levelSteps * percentStep;
        // A missing or non-integer charging argument reads as 0, so it means not charging.
        isCharging = 1 == getChargingParam(eventParams);
    }
}
