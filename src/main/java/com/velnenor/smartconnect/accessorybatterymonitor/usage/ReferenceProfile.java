package com.velnenor.smartconnect.accessorybatterymonitor.usage;

import java.util.SortedMap;

import org.json.JSONObject;

/**
 * A device profile with reference values.
 */
public final class ReferenceProfile {

    /** Scale factor between tracked time and estimator values. */
    final long lifetimeHours;

    /** A map from battery level percent to reference values. */
    final SortedMap<Double, Double> curveMap;

    /** The profile data as JSON. */
    public final JSONObject json;

    /**
     * The map is kept as given, so later changes by the caller show through.
     */
    public ReferenceProfile(JSONObject jsonObject, SortedMap<Double, Double> curve) {
        json = jsonObject;
        curveMap = curve;
        // The value is fixed at 72 whatever the JSON holds. updateLevel divides by it and
        // remainingCharge multiplies by it.
        lifetimeHours = 72;
    }
}
