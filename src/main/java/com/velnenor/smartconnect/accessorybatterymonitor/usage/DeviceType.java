package com.velnenor.smartconnect.accessorybatterymonitor.usage;

/**
 * The device type in the ABM system.
 */
public final class DeviceType {
    /** Unique device code */
    public final String code;

    /** Displayed label in some GUI */
    public final String label;

    /** Create instance given code and label */
    public DeviceType(String newCode, String newLabel) {
        // Both values are stored as given, with no null check.
        code = newCode;
        label = newLabel;
    }
}
