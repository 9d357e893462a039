package com.velnenor.smartconnect.accessorybatterymonitor.estimator;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements parabolic estimator for battery usage stats over battery level.
 */

public class ParabolicEstimator implements Estimator {

    /**
     * The params used in the equation y=ax^2+bx+c.
     */
    private final double[] mParams = new double[3];
    /**
     * Helper sums for the estimation. mS00 keeps track of the number of points added to this
     * estimator.
     */
    private double mS00 = 0d;

    /**
     * mSij is the sum of level^i · usage^j over all points, and mS00 is the point count.
     */
    private double mS10 = 0d;

    private double mS01 = 0d;

    private double mS11 = 0d;

    private double mS20 = 0d;

    private double mS21 = 0d;

    private double mS30 = 0d;

    private double mS40 = 0d;

    /**
     * True while mParams is up to date with the points; addPoint sets it to false, so the next
     * estimate recomputes mParams.
     */
    private boolean mParamsCurrent = false;

    public ParabolicEstimator() {
    }

    public ParabolicEstimator(final JSONObject json) throws JSONException {
        String type = json.getString("Type");
        if (!type.equals(getClass().getSimpleName())) {
            throw new RuntimeException("Bad configuration for "
                    + ParabolicEstimator.class.getSimpleName());
        }
        JSONObject data = json.getJSONObject("Data");
        if (data.has("Map")) {
            // A profile gives either a Map of level to usage points or saved sums, never both.
            if (data.has("s40") || data.has("s30") || data.has("s21") || data.has("s20")
                    || data.has("s11") || data.has("s10") || data.has("s01") || data.has("s00")) {
                throw new RuntimeException("Bad configuration for DeltaEstimator");
            }
            data = data.getJSONObject("Map");
            Iterator<?> i = data.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                double level = Double.valueOf(key);
                double usage = data.getDouble(key);
                addPoint(new BatteryLevelEvent(level, usage));
            }

        } else {
            mS40 = data.getDouble("s40");
            mS30 = data.getDouble("s30");
            mS20 = data.getDouble("s20");
            mS10 = data.getDouble("s10");
            mS00 = data.getDouble("s00");
            mS21 = data.getDouble("s21");
            mS11 = data.getDouble("s11");
            mS01 = data.getDouble("s01");
        }
    }

    /**
     * Returns level^x · usage^y. For example, monomial(2, 1) of level 3 and usage 2 is 18.
     */
    private static double monomial(int x, int y, final BatteryLevelEvent event) {
        double result = 1d;
        for (int i = 0; i < x; i++) {
            result *= event.mLevel;
        }
        for (int i = 0; i < y; i++) {
            result *= event.mUsage;
        }
        return result;
    }

    @Override
    public final double estimate(final double l) {
        //This is relatively costly operation. In order to not trash the
        //system we cache the results and try to reuse them if
        //no new points are added.
        if (!mParamsCurrent) {
            int index0 = 0;
            int index1 = 1;
            final int index2 = 2;
            // A quadratic needs at least three points.
            if (mS00 < 3) { //should be first
                throw new ArithmeticException("Insufficient number of points");
            }
            // Set only past the check, so too few points throw on every call.
            mParamsCurrent = true;
            //y = mParams[index2]*x^2 + mParams[index1]*x + mParams[index0]
            double deter = mS40 * (mS20 * mS00 - mS10 * mS10)
                    - mS30 * (mS30 * mS00 - mS10 * mS20)
                    + mS20 * (mS30 * mS10 - mS20 * mS20);

            // Cramer's rule on the normal equations [S40 S30 S20; S30 S20 S10; S20 S10 S00]·[a b
            // c] = [S21 S11 S01], with deter as that matrix's determinant. With fewer than three
            // distinct levels, deter is zero.
            mParams[index2] = (mS21 * (mS20 * mS00 - mS10 * mS10)
                    - mS11 * (mS30 * mS00 - mS10 * mS20)
                    + mS01 * (mS30 * mS10 - mS20 * mS20)) / deter;

            // Same rule with the middle column replaced by the right-hand side.
            mParams[index1] = (mS40 * (mS11 * mS00 - mS01 * mS10)
                    - mS30 * (mS21 * mS00 - mS01 * mS20)
                    + mS20 * (mS21 * mS10 - mS11 * mS20)) / deter;

            // Same rule with the last column replaced by the right-hand side.
            mParams[index0] = (mS40 * (mS20 * mS01 - mS10 * mS11)
                    - mS30 * (mS30 * mS01 - mS10 * mS21)
                    + mS20 * (mS30 * mS11 - mS20 * mS21)) / deter;
        }

        // y = a·l² + b·l + c.
        return mParams[2] * l * l + mParams[1] * l + mParams[0];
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
            estimator.put("s40", mS40);
            estimator.put("s30", mS30);
            estimator.put("s20", mS20);
            estimator.put("s10", mS10);
            estimator.put("s00", mS00);
            estimator.put("s21", mS21);
            estimator.put("s11", mS11);
            estimator.put("s01", mS01);

            json.put("Data", estimator);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    @Override
    public final void addPoint(final BatteryLevelEvent point) {
        mS40 += monomial(4, 0, point);
        mS30 += monomial(3, 0, point);
        mS20 += monomial(2, 0, point);
        mS10 += monomial(1, 0, point);
        // mS00 counts points.
        mS00++;
        mS21 += monomial(2, 1, point);
        mS11 += monomial(1, 1, point);
        mS01 += monomial(0, 1, point);
        mParamsCurrent = false;
    }
}
