/*
 * Builds the built-in reference profiles when constructed; one profile is keyed "SBH70". populate
 * fills a sorted map from battery percent to a reference value. It copies that map into a JSON
 * estimator configuration that names TableEstimator, holds the points under "Data"/"Map" and holds
 * inertia settings under "Options". Both the configuration and the map are then wrapped in a
 * ReferenceProfile.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.usage;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import com.velnenor.smartconnect.accessorybatterymonitor.estimator.TableEstimator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a map of reference profiles.
 */
public final class ReferenceData {

    /** Map containing known reference devices. */
    public final Map<String, ReferenceProfile> profiles;

    /**
     * JSON errors are rethrown unchecked, so a constructed instance always holds the full profile
     * map.
     */
    public ReferenceData() {
        profiles = new HashMap<String, ReferenceProfile>();
        try {
            populate();
        } catch (JSONException e) {
            throw new RuntimeException("Could not initiate reference data, json error", e);
        }
    }

    private void populate() throws JSONException {
        // TreeMap keeps the keys in ascending order. UsageTracker.computeRange depends on this
        // when it walks the keys to find the entry below the current level. The values rise with
        // the percent, from 0 at 0.0 to 33003 at 100.0.
        final SortedMap<Double, Double> map = new TreeMap<Double, Double>();
        map.put(100.0, 33003.00);
        map.put(91.25, 32715.00);
        map.put(89.48, 32400.00);
        map.put(88.89, 32115.00);
        map.put(87.23, 31741.00);
        map.put(84.63, 31039.00);
        map.put(82.98, 30600.00);
        map.put(81.56, 30095.00);
        map.put(80.26, 29252.00);
        map.put(79.20, 28955.00);
        map.put(78.37, 28516.00);
        map.put(76.71, 28071.00);
        map.put(74.94, 27451.00);
        map.put(73.76, 27000.00);
        map.put(72.34, 26280.00);
        map.put(70.80, 25653.00);
        map.put(69.98, 25200.00);
        map.put(68.56, 24300.00);
        map.put(68.09, 24000.00);
        map.put(66.08, 23400.00);
        map.put(64.78, 23096.00);
        map.put(63.36, 22215.00);
        map.put(62.17, 21780.00);
        map.put(60.87, 21156.00);
        map.put(60.17, 20700.00);
        map.put(58.98, 20233.00);
        map.put(58.51, 19948.00);
        map.put(57.21, 19513.00);
        map.put(56.03, 19093.00);
        map.put(54.85, 18433.00);
        map.put(53.66, 17555.00);
        map.put(52.72, 17100.00);
        map.put(51.77, 16516.00);
        map.put(50.71, 15795.00);
        map.put(49.88, 14940.00);
        map.put(48.82, 13955.00);
        map.put(47.87, 13215.00);
        map.put(47.04, 12615.00);
        map.put(45.98, 11868.00);
        map.put(45.27, 11415.00);
        map.put(44.97, 10800.00);
        map.put(44.68, 10355.00);
        map.put(43.74, 9915.00);
        map.put(43.14, 9555.00);
        map.put(41.73, 8700.00);
        map.put(41.25, 8415.00);
        map.put(40.43, 7481.00);
        map.put(38.89, 6015.00);
        map.put(38.30, 5400.00);
        map.put(37.47, 4657.00);
        map.put(36.05, 4006.00);
        map.put(35.70, 3916.00);
        map.put(34.52, 3151.00);
        map.put(33.33, 2325.00);
        map.put(32.74, 2011.00);
        map.put(31.32, 1800.00);
        map.put(27.54, 1351.00);
        map.put(24.70, 1125.00);
        map.put(21.04, 915.00);
        map.put(15.13, 555.00);
        map.put(14.18, 515.00);
        map.put(5.91, 195.00);
        map.put(0.0, 0.0);
        final JSONObject bshMap = new JSONObject();
        for (Map.Entry<Double, Double> entry : map.entrySet()) {
            // Keys become strings through Double.toString, so 100.0 is stored as "100.0" and 5.91
            // as "5.91". Entries are written in ascending key order.
            bshMap.put(Double.toString(entry.getKey()), entry.getValue());
        }
        final JSONObject dataObject = new JSONObject();
        dataObject.put("Map", bshMap);
        final JSONObject options = new JSONObject();
        options.put("Inertia", 2.0);
        options.put("InertiaLocal", 0.5);
        final JSONObject estimatorConfig = new JSONObject();
        estimatorConfig.put("Type", TableEstimator.class.getSimpleName());
        estimatorConfig.put("Data", dataObject);
        estimatorConfig.put("Options", options);
        // The same map instance is passed on as the profile's curveMap alongside the JSON built
        // from it.
        final ReferenceProfile profile = new ReferenceProfile(estimatorConfig, map);
        // Lookups must use the exact string "SBH70", because the HashMap compares keys by equals.
        profiles.put("SBH70", profile);
    }
}
