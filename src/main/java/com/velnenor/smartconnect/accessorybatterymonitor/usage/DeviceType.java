package com.velnenor.smartconnect.accessorybatterymonitor.usage;

/**
 * The device type in the ABM system.
 */
public final class DeviceType {
    /** Device name, e.g. SBH70 */
    public final String name;

    /** Bluetooth address */
    public final String address;

    /** Create instance given name and address */
    public DeviceType(String newName, String newAddress) {
        // Both values are stored as given, with no null check.
        name = newName;
        address = newAddress;
    }
}
