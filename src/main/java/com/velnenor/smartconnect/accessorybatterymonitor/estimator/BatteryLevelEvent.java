/*
 * Holds one learned level and the usage that remained at it, as two final public doubles.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.estimator;

/**
 * One learned point: the usage time, in seconds, that remained at a battery level in percent.
 */
public final class BatteryLevelEvent {
    public final double mLevel;
    public final double mUsage;

    public BatteryLevelEvent(double level, double usage) {
        mLevel = level;
        mUsage = usage;
    }
}
