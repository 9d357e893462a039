/*
 * Builds an estimator from a JSON profile by matching its "Type" string against the simple class
 * names of the three estimator classes and passing the whole profile to the matching constructor.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.estimator;

import org.json.JSONObject;

public final class EstimatorFactory {

    /**
     * Creates estimator from a JSON profile.
     *
     * @param json the JSON profile
     * @return the estimator
     * @throws EstimatorConfigException
     *             on JSON/configuration error
     */

    public static Estimator create(JSONObject json) throws EstimatorConfigException {
        try {
            String type = json.getString("Type");
            if (TableEstimator.class.getSimpleName().equals(type)) {
                return new TableEstimator(json);
            } else if (LinearEstimator.class.getSimpleName().equals(type)) {
                return new LinearEstimator(json);
            } else if (ParabolicEstimator.class.getSimpleName().equals(type)) {
                return new ParabolicEstimator(json);
            }
        } catch (Throwable e) {
            throw new EstimatorConfigException(e);
        }
        // Reached only when Type names none of the three classes, for example an unknown or
        // misspelled type string.
        throw new EstimatorConfigException("Could not find an estimator for config");
    }
}
