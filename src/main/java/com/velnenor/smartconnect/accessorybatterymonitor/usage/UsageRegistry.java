/*
 * Holds one UsageTracker per Bluetooth address and feeds battery level reports into it. On the
 * first report for a device, updateLevel creates its tracker from the store. On each later level
 * change it may add a point to the tracker's estimator curve, then resets the tracker's counters
 * and reports the tracked time. The registry acts as every tracker's listener and passes onElapsed
 * on to its own listeners. clearAll flushes and saves each tracker before dropping them all, and
 * notifyChanged signals the content provider's info URI.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.usage;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.velnenor.smartconnect.accessorybatterymonitor.estimator.BatteryLevelEvent;
import com.velnenor.smartconnect.accessorybatterymonitor.estimator.EstimatorConfigException;
import com.velnenor.smartconnect.accessorybatterymonitor.provider.ABMContentProvider;
import com.velnenor.smartconnect.accessorybatterymonitor.storage.EstimatorStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track on usage per device.
 */
public final class UsageRegistry implements UsageListener {

    /** The list of devices to track. */
    public final Map<String, UsageTracker> trackers;

    /**
     * Loads a tracker's saved state when the tracker is created, and saves it again in clearAll.
     */
    public final EstimatorStore store;

    public final List<UsageListener> listeners;

    /**
     * May stay null, in which case notifyChanged does nothing.
     */
    public ABMContentProvider provider;

    public UsageRegistry(EstimatorStore estimatorStore) {
        trackers = new HashMap<String, UsageTracker>();
        store = estimatorStore;
        listeners = new ArrayList<UsageListener>();
    }

    /**
     * Returns null and registers nothing when the store throws EstimatorConfigException. If the
     * stored level differs from the reported percent, the accumulated time is cleared.
     */
    private UsageTracker createTracker(int percent, BluetoothDevice device) {
        UsageTracker tracker = null;
        try {
            tracker = store.loadState(device);
            tracker.listener = this;
            tracker.lastChange = System.nanoTime() / 1000000000L;
            if (tracker.level != percent) {
                tracker.level = percent;
                tracker.accumulated = 0;
            }
            trackers.put(device.getAddress(), tracker);
            notifyChanged();
        } catch (EstimatorConfigException ignore) {
            // no tracker for this device; just return null
        }
        return tracker;
    }

    public final Collection<UsageTracker> getTrackers() {
        return trackers.values();
    }

    /**
     * A report that matches the tracker's level changes nothing. A new tracker already takes the
     * reported level, so the first report for a device only creates the tracker.
     */
    public final void updateLevel(int level, BluetoothDevice device) {
        String address = device.getAddress();
        UsageTracker tracker = trackers.get(address);
        if (tracker == null) {
            tracker = createTracker(level, device);
        }
        if (tracker != null && tracker.level != level) {
            double elapsed = tracker.getElapsed();
            // The bracketed part uses long division. With elapsed 600, 3000 s since lastChange and
            // lifetime 72, this gives (3000 - 600) / 72 = 33, so calculatedDelta is 633.
            double calculatedDelta = elapsed + ((System.nanoTime() / 1000000000L) - tracker.lastChange - (int)elapsed) / tracker.profile.lifetimeHours;
            // Only a drop after an earlier change updates the curve. Rises and the first change
            // skip it.
            if (tracker.hasHistory && level < tracker.level) {
                final double delta = tracker.curve.estimate(tracker.level) - tracker.curve.estimate(level);
                // If the estimates are 10000 and 9000, delta is 1000. A calculatedDelta of 1100
                // passes because 100 < 250, while 1300 fails.
                if (((delta < 300 && calculatedDelta < 420) || Math.abs(calculatedDelta - delta) < 0.25 * delta)) {
                    // The point is recorded at the old level, and its value is shifted by the
                    // estimate at the new level.
                    calculatedDelta += tracker.curve.estimate(level);
                    final BatteryLevelEvent event = new BatteryLevelEvent(tracker.level, calculatedDelta);
                    tracker.curve.addPoint(event);
                }
            }
            tracker.hasHistory = true;
            tracker.accumulated = 0;
            tracker.lastChange = System.nanoTime() / 1000000000L;
            tracker.level = level;
            // Reports the running interval and restarts it from now, so the next report does not
            // count those seconds again.
            if (tracker.startTime > 0) {
                tracker.notifyElapsed(tracker.lastChange - tracker.startTime);
                tracker.startTime = tracker.lastChange;
            }
        }
    }

    /**
     * Forwards each tracker's report to every registered listener, in list order.
     */
    @Override
    public final void onElapsed(long time, String deviceAddress) {
        for (UsageListener listener : listeners) {
            listener.onElapsed(time, deviceAddress);
        }
    }

    /** Flush and save all trackers, then remove them. */
    public final void clearAll() {
        for (UsageTracker t : trackers.values()) {
            // Flushing first reports the running interval and moves it into the accumulated time
            // before the state is saved.
            t.flushElapsed();
            store.saveState(t);
        }
        trackers.clear();
        notifyChanged();
    }

    /**
     * Does nothing when there is no provider or its context is null.
     */
    public final void notifyChanged() {
        if (provider != null) {
            Context context = provider.getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(ABMContentProvider.infoContentUri, null);
            }
        }
    }
}
