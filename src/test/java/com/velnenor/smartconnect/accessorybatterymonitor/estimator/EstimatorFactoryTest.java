/*
 * Checks EstimatorFactory, which builds LinearEstimator, ParabolicEstimator or TableEstimator from
 * a JSON config. In that config, Type names the class, Data holds the points and Options the
 * settings. The tests estimate from each kind, write each back with toJson and rebuild it from
 * that. They check the errors for bad configs and for too few points, and they trace by worked
 * numbers how TableEstimator adjusts its rows as points arrive.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.estimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The estimators as the battery monitor's store builds, saves and reloads them. */
@RunWith(RobolectricTestRunner.class)
public class EstimatorFactoryTest {

    /**
     * JSONObject's lenient parser accepts the unquoted keys and single-quoted names used in the
     * configs below.
     */
    private static Estimator create(String json) throws Exception {
        return EstimatorFactory.create(new JSONObject(json));
    }

    @Test
    public void buildsEachEstimatorAndRoundTripsIt() throws Exception {
        Estimator linear = create("{Type:LinearEstimator,Data:{Map:{'0':100,'100':300}}}");
        Estimator parabolic = create("{Type:ParabolicEstimator,Data:{Map:{'0':0,'50':2500,'100':10000}}}");
        // Options is optional; here Inertia is set to 4 and must come back in toJson.
        Estimator table = create("{Type:TableEstimator,Data:{Map:{'20':5,'50':9}},Options:{Inertia:4}}");
        assertTrue(linear instanceof LinearEstimator);
        assertTrue(parabolic instanceof ParabolicEstimator);
        assertTrue(table instanceof TableEstimator);
        assertEquals(200, linear.estimate(50), 1e-9);      // y = 2x + 100
        assertEquals(400, parabolic.estimate(20), 1e-6);   // y = x²
        assertEquals(9, table.estimate(30), 0);            // the first row at or above the level
        // No row is at or above 60, so the estimate is NaN. JUnit's double assertEquals counts NaN
        // as equal to NaN.
        assertEquals(Double.NaN, table.estimate(60), 0);
        assertEquals(4, table.toJson().getJSONObject("Options").getDouble("Inertia"), 0);

        // Rebuilding from toJson must give the same class, the same JSON and the same estimate at
        // 42.
        for (Estimator estimator : new Estimator[] {linear, parabolic, table}) {
            Estimator copy = EstimatorFactory.create(estimator.toJson());
            assertEquals(estimator.getClass(), copy.getClass());
            assertEquals(estimator.toJson().toString(), copy.toJson().toString());
            assertEquals(estimator.estimate(42), copy.estimate(42), 1e-6);
        }
    }

    @Test
    public void failsOnUnknownTypesBadDataAndTooFewPoints() throws Exception {
        assertEquals("Could not find an estimator for config", assertThrows(EstimatorConfigException.class,
                () -> create("{Type:CubicEstimator,Data:{}}")).getMessage());
        // A config without Type fails as an EstimatorConfigException whose cause is the
        // JSONException.
        assertTrue(assertThrows(EstimatorConfigException.class,
                () -> create("{Data:{Map:{}}}")).getCause() instanceof JSONException);
        // Points and saved sums together are refused.
        assertTrue(assertThrows(EstimatorConfigException.class,
                () -> create("{Type:LinearEstimator,Data:{Map:{},sumx:1}}")).getCause() instanceof RuntimeException);

        // Each call fails while the points are too few, not only the first.
        Estimator line = create("{Type:LinearEstimator,Data:{Map:{'50':10}}}");
        // Looping twice shows the second call throws the same message as the first.
        for (int call = 0; call < 2; call++) {
            assertEquals("You need more points to estimate",
                    assertThrows(ArithmeticException.class, () -> line.estimate(50)).getMessage());
        }
        // Two points are too few for the parabola, which throws its own message.
        Estimator curve = create("{Type:ParabolicEstimator,Data:{Map:{'0':0,'50':10}}}");
        for (int call = 0; call < 2; call++) {
            assertEquals("Insufficient number of points",
                    assertThrows(ArithmeticException.class, () -> curve.estimate(50)).getMessage());
        }
    }

    @Test
    public void tableLearnsFromSuccessivePointsAtItsLevels() throws Exception {
        // No Options are given, so the defaults traced below apply: Inertia 2, InertiaLocal 0.5
        // and LimitChange 0.25.
        Estimator table = create("{Type:TableEstimator,Data:{Map:{'0':0,'50':20,'100':40}}}");
        table.addPoint(new BatteryLevelEvent(75, 1));      // not a row: ignored
        table.addPoint(new BatteryLevelEvent(100, 40));    // the first only sets the start
        assertEquals(20, table.estimate(50), 0);
        // Used 16 where the table says 20: (16 - 20) / Inertia 2 = -2; every row grows by
        // 2/40 × (1 - InertiaLocal 0.5) and the new point's row by half of 2 more.
        table.addPoint(new BatteryLevelEvent(50, 24));
        // Worked: each row scales by 1 + 2/40 × 0.5 = 1.025. So 0 stays 0 and 40 becomes 41, while
        // 20 becomes 20.5 plus 1 = 21.5.
        assertEquals(0, table.estimate(0), 1e-9);
        assertEquals(21.5, table.estimate(50), 1e-9);
        assertEquals(41, table.estimate(100), 1e-9);
        // Used -76 where the table says -19.5: the change is held to LimitChange 0.25 of the top row.
        table.addPoint(new BatteryLevelEvent(100, 100));
        // Worked: the limit is 0.25 × 41 = 10.25. Every row scales by 1 + 0.25 × 0.5 = 1.125, and
        // the 100 row also gains 0.25 × 41 × 0.5 = 5.125.
        assertEquals(21.5 * 1.125, table.estimate(50), 1e-9);
        assertEquals(41 * 1.125 + 0.25 * 41 * 0.5, table.estimate(100), 1e-9);
    }
}
