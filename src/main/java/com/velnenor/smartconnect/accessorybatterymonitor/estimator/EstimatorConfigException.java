/*
 * Checked exception for estimator configuration failures, carrying either a message or a wrapped
 * cause such as a JSON error.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.estimator;

public final class EstimatorConfigException extends Exception {

    public EstimatorConfigException(String message) {
        super(message);
    }

    public EstimatorConfigException(Throwable throwable) {
        super(throwable);
    }
}
