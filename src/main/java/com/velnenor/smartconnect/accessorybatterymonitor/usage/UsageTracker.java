package com.velnenor.smartconnect.accessorybatterymonitor.usage;

import java.util.Iterator;

import com.velnenor.smartconnect.accessorybatterymonitor.estimator.Estimator;

/**
 * Keeps track of usage for one specific accessory device.
 */
public final class UsageTracker {

    /** The type of this tracker. */
    public final DeviceType type;

    /** The profile which this tracker is using. A set of parameters. */
    final ReferenceProfile profile;

    /** The current curve defining where in the reference curve the device is. */
    public final Estimator curve;

    /** Last known percent */
    public int level;

    /** true once a level change has been seen for this device */
    boolean hasHistory = false;

    /** true while call audio is up on the device */
    public boolean isAudioConnected;

    /** true while the device plays music */
    public boolean isPlaying;

    /** Tracked usage starts here */
    long startTime;

    /** Accumulated elapsed time in seconds */
    long accumulated;

    /** Time of the last level change, in seconds */
    long lastChange;

    /** Notified when tracked time is taken */
    UsageListener listener;

    /**
     * A new tracker starts at 100 percent with no elapsed time.
     */
    public UsageTracker(DeviceType type, ReferenceProfile profile, Estimator curve) {
        this(100, 0, type, profile, curve);
    }

    public UsageTracker(int percent, long elapsed, DeviceType type, ReferenceProfile profile, Estimator curve) {
        this.type = type;
        this.profile = profile;
        this.level = percent;
        this.accumulated = elapsed;
        this.curve = curve;
    }

    /** Flush accumulated seconds to the listener. */
    public final void flushElapsed() {
        // A startTime of 0 or less means the clock is stopped. Times are whole seconds from
        // System.nanoTime, not wall-clock time.
        if (startTime > 0) {
            // The running interval is reported once: it moves into accumulated and the clock runs
            // on from now.
            long now = System.nanoTime() / 1000000000L;
            notifyElapsed(now - startTime);
            accumulated += now - startTime;
            startTime = now;
        }
    }

    final void notifyElapsed(long elapsed) {
        if (listener != null) {
            listener.onElapsed(elapsed, type.address);
        }
    }

    /** Get the number of seconds elapsed */
    public final long getElapsed() {
        return accumulated + (startTime > 0 ? System.nanoTime() / 1000000000L - startTime : 0);
    }

    /**
     * Get the estimated remaining range.
     * @return Range in seconds
     */
    public final TimeRange computeRange() {
        double elapsed = getElapsed();

        double lower = 0.0;
        double upper = 0.0;
        // curveMap is sorted, so keys come in ascending order. With level 50 the loop stops at
        // upper 50.71 with lower 49.88, so lowerLevel is 49. With level 0 the loop never runs and
        // lowerLevel is 0.
        Iterator<Double> i = profile.curveMap.keySet().iterator();
        // lower ends as the key read before the first key not below the level
        //noinspection WhileLoopReplaceableByForEach
        while (upper < level && i.hasNext()) {
            double next = i.next();
            lower = upper;
            upper = next;
        }
        int lowerLevel = (int)lower;
        // Remaining time at the current level, less the time already used at it.
        long low = (long)(curve.estimate(level) - elapsed);
        long high = (long)curve.estimate(lowerLevel);
        // Afterwards low is never below high, and once a level change has been seen the two are
        // equal.
        if (low < high) {
            low = high;
        } else if (hasHistory) {
            high = low;
        }
        return new TimeRange(low, high);
    }

    /**
     * Get an estimation of state of charge.
     *
     * @return The estimated percent.
     */
    public final double percent() {
        // The division is done in double, relative to the estimate at a full charge.
        return computeRange().low / curve.estimate(100.0) * 100.0;
    }

    /**
     * Get the estimated remaining charge, the low range scaled by the profile factor.
     *
     * @return The remaining charge
     */
    public final long remainingCharge() {
        // The low value is multiplied by the profile's lifetimeHours, which is 72.
        return computeRange().low * profile.lifetimeHours;
    }

    /**
     * Update internal clock.
     *
     * Checks if the tracker considered active, and if not it saves the accumulated
     * usage.
     */
    public final void updateActive() {
        // The clock runs while music plays or call audio is up.
        boolean active = isPlaying || isAudioConnected;
        if (active && startTime <= 0) {
            // The clock starts only if it is stopped, so repeated calls don't move startTime.
            startTime = System.nanoTime() / 1000000000L;
        } else if (!active && startTime > 0) {
            // On stop, the interval goes into accumulated, the clock is cleared and listeners are
            // told.
            long elapsed = System.nanoTime() / 1000000000L - startTime;
            accumulated += elapsed;
            startTime = 0;
            notifyElapsed(elapsed);
        }
    }
}
