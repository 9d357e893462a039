package com.velnenor.smartconnect.accessorybatterymonitor.estimator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements table estimator for battery usage stats over battery level.
 */

public class TableEstimator implements Estimator {

    /**
     * Field initializers run before this body, so absent options keep their defaults.
     */
    public TableEstimator(final JSONObject json) throws JSONException {
        String type = json.getString("Type");
        if (!type.equals(getClass().getSimpleName())) {
            throw new RuntimeException("Bad configuration for "
                    + TableEstimator.class.getSimpleName());
        }
        if (json.has("Options")) {
            JSONObject options = json.getJSONObject("Options");
            if (options.has("Inertia")) {
                mInertia = options.getDouble("Inertia");
            }
            if (options.has("InertiaLocal")) {
                mInertiaLocal = options.getDouble("InertiaLocal");
            }
            if (options.has("LimitChange")) {
                mLimitChange = options.getDouble("LimitChange");
            }
        }

        // Data.Map is required, and its keys are level strings.
        JSONObject data = json.getJSONObject("Data").getJSONObject("Map");
        Map<Double, Double> table = new HashMap<Double, Double>();
        Iterator<?> i = data.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            table.put(Double.valueOf(key), data.getDouble(key));
        }

        fillTable(table);
    }

    /**
     * A TreeMap iterates rows in ascending level order, which estimate relies on.
     */
    private void fillTable(final Map<Double, Double> table) {
        mTable = new TreeMap<Double, Double>();
        for (Map.Entry<Double, Double> row : table.entrySet()) {
            mTable.put(row.getKey(), row.getValue());
        }
    }

    @Override
    public final double estimate(final double l) {
        // Returns the value of the first table row whose level is at least l.
        for (Map.Entry<Double, Double> row : mTable.entrySet()) {
            // Example: with rows {20: 5, 50: 9}, estimate(30) returns 9, and any level above 50
            // gives NaN.
            if (row.getKey() >= l) {
                return row.getValue();
            }
        }
        return Double.NaN;
    }

    /**
     * Returns the estimator as a JSON object.
     *
     * @return the estimator as a JSON object
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Type", this.getClass().getSimpleName());

            JSONObject data = new JSONObject();
            JSONObject table = new JSONObject();
            for (Map.Entry<Double, Double> entry : mTable.entrySet()) {
                // Values are written as strings, and getDouble on load accepts numeric strings.
                table.put(entry.getKey().toString(), entry.getValue().toString());
            }
            data.put("Map", table);
            json.put("Data", data);

            JSONObject options = new JSONObject();
            options.put("Inertia", mInertia);
            options.put("InertiaLocal", mInertiaLocal);
            options.put("LimitChange", mLimitChange);
            json.put("Options", options);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    /**
     * Battery Level Event which has been added last time.
     */
    private BatteryLevelEvent mLastPoint = null;

    /**
     * Inertia hard prune ratio sets upper bound on how large percentage of a level to user battery
     * % can change on battery event addition.
     */
    private double mLimitChange = 0.25;

    /**
     * Inertia.
     */
    private double mInertia = 2.0d;

    /**
     * Inertia over one level.
     */
    private double mInertiaLocal = 0.5d;

    /**
     * The map that holds the state.
     */
    private NavigableMap<Double, Double> mTable;

    @Override
    public final void addPoint(final BatteryLevelEvent point) {
        // We will update battery level which is already in the table.
        // Update takes the difference (estimation - reality) between the
        // previous point and the given point and divides it with inertia
        // to give a bit smoother estimation. If mLimitChange is set, the
        // change is limited to mLimitChange of the current max-value.
        // Additionally it has local inertia: every other level is
        // multiplied with a constant and the given level is multiplied
        // with the same constant and reduced by the local share.
        if (mTable.containsKey(point.mLevel)) {
            //Multiplier to other than the affected level
            double mul = 1d;

            // Points whose level is not a table key are ignored and leave mLastPoint unchanged.
            // The first matching point only records mLastPoint, so the table changes from the
            // second one on.
            if (mLastPoint != null) {
                //The multiplier is modified by previous value to normalize missing data.
                double undershoot = (mLastPoint.mUsage - point.mUsage)
                        - (estimate(mLastPoint.mLevel) - estimate(point.mLevel));
                // undershoot is the measured usage change minus the estimated change between the
                // last and current levels, damped by mInertia.
                undershoot /= mInertia;
                // max scales both the clamp and the multiplier.
                double max = Collections.max(mTable.values());
                if (mLimitChange != 0) {
                    // Clamps the magnitude to mLimitChange·max and keeps the sign. Example: max
                    // 40, limit 0.25 and undershoot 15 give 10. A limit of 0 disables the clamp.
                    undershoot = Math.signum(undershoot)
                            * Math.min(
                                    Math.abs(undershoot),
                            Math.abs(mLimitChange * max));
                }

                // Example: undershoot 4, max 40 and mInertiaLocal 0.5 give mul = 1 − 0.1·0.5 =
                // 0.95 for every row.
                mul = 1 - (undershoot / max) * (1 - mInertiaLocal);

                // The current level also loses mInertiaLocal of undershoot, e.g. 2 when undershoot
                // is 4.
                undershoot *= mInertiaLocal;

                Map<Double, Double> temp = new HashMap<Double, Double>();
                for (Map.Entry<Double, Double> row : mTable.entrySet()) {
                    // The Double key unboxes here, so this compares values.
                    if (row.getKey() != point.mLevel) {
                        temp.put(row.getKey(), row.getValue() * mul);
                    } else {
                        temp.put(row.getKey(), row.getValue() * mul - undershoot);
                    }
                }
                // The table is rebuilt from temp rather than changed while it is being iterated.
                fillTable(temp);
            }
            mLastPoint = point;
        }
    }
}
