package com.velnenor.smartconnect.accessorybatterymonitor.estimator;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a battery usage estimator using simple regression to a set of points added from the
 * users behaviour.
 */
public class LinearEstimator implements Estimator {

    /**
     * The params used in the equation y=ax+b.
     */
    private final double[] mParams = new double[2];
    /**
     * Helper variable for the line estimation. This keeps track of all values added to this
     * estimator.
     */
    private int mNumberOfPoints = 0;

    /**
     * Running least squares sums with level as x and usage as y.
     */
    private double mSumX = 0;

    private double mSumXsq = 0;

    private double mSumXY = 0;

    private double mSumY = 0;

    /**
     * True while mParams is up to date with the points; addPoint sets it to false, so the next
     * estimate recomputes mParams.
     */
    private boolean mParamsCurrent = false;

    public LinearEstimator() {
    }

    public LinearEstimator(final JSONObject json) throws JSONException {
        String type = json.getString("Type");
        if (!type.equals(getClass().getSimpleName())) {
            throw new RuntimeException("Bad configuration for "
                    + LinearEstimator.class.getSimpleName());
        }
        JSONObject data = json.getJSONObject("Data");
        if (data.has("Map")) {
            // A profile gives either a Map of level to usage points or saved sums, never both.
            if (data.has("sumx") || data.has("sumy") || data.has("sumx2") || data.has("sumxy")) {
                throw new RuntimeException("Bad configuration for DeltaEstimator");
            }
            data = data.getJSONObject("Map");
            Iterator<?> i = data.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                // Keys are level strings, e.g. "50" becomes 50.0.
                double level = Double.valueOf(key);
                double usage = data.getDouble(key);
                addPoint(new BatteryLevelEvent(level, usage));
            }

        } else {
            // Saved sums restore the fit exactly without replaying the points.
            mSumX = data.getDouble("sumx");
            mSumXsq = data.getDouble("sumx2");
            mSumY = data.getDouble("sumy");
            mSumXY = data.getDouble("sumxy");
            mNumberOfPoints = data.getInt("numberOfPoints");
        }
    }

    @Override
    public final double estimate(final double x) {
        //This is relatively costly operation. In order to not trash the
        //system we cache the results and try to reuse them if
        //no new points are added.
        if (!mParamsCurrent) {
            //y = ax + b
            final int index0 = 0;
            final int index1 = 1;
            //y = mParams[index1]*x + mParams[0]
            if (mNumberOfPoints < 2) { //must be first, otherwise, NaN will be returned
                throw new ArithmeticException("You need more points to estimate");
            }
            // Set only past the check, so too few points throw on every call.
            mParamsCurrent = true;
            // Slope = (nΣxy − ΣxΣy)/(nΣx² − (Σx)²). Example: points (0,0) and (10,5) give n=2,
            // Σx=10, Σy=5, Σxy=50, Σx²=100, so slope = (100−50)/(200−100) = 0.5 and intercept =
            // (5−0.5·10)/2 = 0. If every point has the same level, the denominator is zero.
            mParams[index1] = (mNumberOfPoints * mSumXY - mSumX * mSumY)
                    / (mNumberOfPoints * mSumXsq - mSumX * mSumX);
            mParams[index0] = (mSumY - mParams[index1] * mSumX) / mNumberOfPoints;
        }

        return mParams[1] * x + mParams[0];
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
            JSONObject estimator = new JSONObject();
            estimator.put("sumx", mSumX);
            estimator.put("sumx2", mSumXsq);
            estimator.put("sumy", mSumY);
            estimator.put("sumxy", mSumXY);
            estimator.put("numberOfPoints", mNumberOfPoints);
            json.put("Data", estimator);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    /**
     * Adds an battery event point.
     *
     * @param point the point
     */
    public final void addPoint(final BatteryLevelEvent point) {
        // Only the sums are kept, so points cannot be listed or removed later.
        mSumX += point.mLevel;
        mSumXsq += point.mLevel * point.mLevel;
        mSumY += point.mUsage;
        mSumXY += point.mLevel * point.mUsage;
        mNumberOfPoints++;
        mParamsCurrent = false;
    }
}
