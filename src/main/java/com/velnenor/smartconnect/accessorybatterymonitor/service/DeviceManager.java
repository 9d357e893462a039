/*
 * Pairs the UsageRegistry's trackers with a map of DeviceListeners keyed by the same device
 * address. It pushes tracker estimates to the listeners and removes a tracker and its listener
 * together.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.service;

import com.velnenor.smartconnect.accessorybatterymonitor.usage.TimeRange;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.UsageRegistry;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.UsageTracker;
import com.velnenor.smartconnect.accessorybatterymonitor.provider.ABMContentProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class DeviceManager {

    final UsageRegistry deviceRegistry;
    /**
     * Entries are added only by ABMService.addDevice.
     */
    final HashMap<String, DeviceListener> listeners = new HashMap<>();

    public DeviceManager(UsageRegistry registry) {
        deviceRegistry = registry;
    }

    /**
     * Truncates each percent to an int before pushing it, and returns a copy of the tracker
     * collection.
     */
    public final Collection<UsageTracker> getDeviceList() {
        // Push to listeners all states currently managed
        for (UsageTracker info : deviceRegistry.getTrackers()) {
            int percent = (int) info.percent();
            updateDeviceLevel(info.type.address, percent);
        }
        return new ArrayList<>(deviceRegistry.getTrackers());
    }

    public final void setProvider(ABMContentProvider provider) {
        deviceRegistry.provider = provider;
    }

    /**
     * Assumes a tracker exists whenever a listener does. Talk time is the low end of the range and
     * standby time is remainingCharge.
     */
    final void updateDeviceLevel(final String deviceAddress, int batteryPercent) {
        DeviceListener listener = listeners.get(deviceAddress);

        if (listener != null) {
            UsageTracker tracker = deviceRegistry.trackers.get(deviceAddress);
            TimeRange remainingTimeRange = tracker.computeRange();
            listener.onLevelChanged(batteryPercent,
                    remainingTimeRange.low, tracker.remainingCharge());
        }
    }

    public final boolean removeDevice(String deviceAddress) {
        UsageRegistry registry = deviceRegistry;
        // Order: drop the tracker from the map, notify the registry's listeners, flush pending
        // elapsed time, then persist.
        UsageTracker tracker = registry.trackers.remove(deviceAddress);
        if (tracker != null) {
            registry.notifyChanged();
            tracker.flushElapsed();
            registry.store.saveState(tracker);
        }

        DeviceListener listener = listeners.get(deviceAddress);
        final boolean isDeviceRegistered = listener != null;
        if (isDeviceRegistered) {
            listeners.remove(deviceAddress);
            listener.onDeviceRemoved();
        }

        // True when no listener was registered for the address.
        return !isDeviceRegistered;
    }
}
