/*
 * Contract shared by the estimators: feed points, estimate usage per level, save as JSON.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.estimator;

import org.json.JSONObject;

public interface Estimator {

    double estimate(double level);

    void addPoint(BatteryLevelEvent point);

    JSONObject toJson();
}
