/*
 * Tests the rules UsageRegistry and UsageTracker apply to the battery monitor's trackers. drop()
 * places a tracker in the registry and passes a new level through updateLevel. It then reads the
 * estimator's sums to see whether the drop was learned as a point. The clock test steps
 * updateActive and flushElapsed by hand. It checks startTime, accumulated and the seconds reported
 * to the listener at each step.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.velnenor.smartconnect.accessorybatterymonitor.estimator.EstimatorFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the battery monitor's trackers follow: what they learn, and when their clock runs. */
@RunWith(RobolectricTestRunner.class)
public class UsageRulesTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Built with a null argument; the tests fill its trackers map directly.
     */
    private final UsageRegistry registry = new UsageRegistry(null);

    /**
     * Drops a tracker at 50 %, which has seen a level change and used the given seconds since, to
     * the given level, on a reference line of 100 s a percent; returns its estimator's sums.
     */
    private JSONObject drop(long used, int level, boolean history) throws Exception {
        // The estimator starts with two points, 0→0 and 100→10000, so a learned drop makes three.
        UsageTracker tracker = new UsageTracker(50, used, new DeviceType("SBH70", ADDRESS),
                new ReferenceData().profiles.get("SBH70"), EstimatorFactory.create(
                        new JSONObject("{Type:LinearEstimator,Data:{Map:{'0':0,'100':10000}}}")));
        tracker.hasHistory = history;
        // lastChange counts whole seconds of System.nanoTime, so that exactly used seconds appear
        // to have passed since the last change.
        tracker.lastChange = System.nanoTime() / 1000000000L - used;
        registry.trackers.put(ADDRESS, tracker);
        registry.updateLevel(level, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        assertEquals(level, tracker.level);
        assertTrue(tracker.hasHistory);
        return tracker.curve.toJson().getJSONObject("Data");
    }

    private boolean learns(long used, int level) throws Exception {
        return drop(used, level, true).getInt("numberOfPoints") == 3;
    }

    @Test
    public void learnsADropOnlyWithinAQuarterOfTheReference() throws Exception {
        // 50 % to 40 % is 1000 s on the reference.
        assertFalse(learns(700, 40));
        // Worked: a quarter of 1000 s is 250 s. So 800 and 1200 lie within range while 700 and
        // 1300 do not.
        assertTrue(learns(800, 40));
        assertTrue(learns(1200, 40));
        assertFalse(learns(1300, 40));
        // Short drops are learned when both times are short.
        assertTrue(learns(400, 48));
        // A rise, from 50 to 60, is not learned.
        assertFalse(learns(1000, 60));
        // Without history nothing is learned, yet updateLevel still sets hasHistory, as drop
        // asserts.
        assertEquals(2, drop(1000, 40, false).getInt("numberOfPoints"));
        // The point learned: at 50 %, the time used plus the reference's time left at 40 %.
        JSONObject sums = drop(900, 40, true);
        // Worked: the learned point adds 50 to the two starting x values. It adds 900 + 4000 to
        // their y values, with 4000 being 40 % at 100 s a percent.
        assertEquals(0 + 100 + 50, sums.getDouble("sumx"), 0);
        assertEquals(0 + 10000 + (900 + 4000), sums.getDouble("sumy"), 0);
    }

    @Test
    public void clockRunsWhileMusicPlaysOrCallAudioIsUp() {
        List<Long> reported = new ArrayList<>();
        UsageTracker tracker = new UsageTracker(new DeviceType("SBH70", ADDRESS), null, null);
        tracker.listener = (seconds, address) -> {
            assertEquals(ADDRESS, address);
            reported.add(seconds);
        };
        // With no music and no call audio, updateActive leaves startTime at 0, so the clock is
        // stopped.
        tracker.updateActive();
        assertEquals(0, tracker.startTime);
        tracker.isPlaying = true;             // music plays
        tracker.updateActive();
        long started = tracker.startTime - 100;
        tracker.startTime = started;          // as if it had played for 100 s
        tracker.isPlaying = false;
        tracker.isAudioConnected = true;      // call audio goes on: the clock too
        tracker.updateActive();
        // Moving from music to call audio keeps the clock running from the same start.
        assertEquals(started, tracker.startTime);
        tracker.flushElapsed();               // reports the time so far, the clock runs on
        assertEquals(100, reported.get(0), 1);
        assertEquals(100, tracker.accumulated, 1);
        // flushElapsed moves startTime forward by the seconds it reported, so no second is
        // reported twice.
        assertEquals(started + tracker.accumulated, tracker.startTime);
        tracker.flushElapsed();               // each second is reported once
        tracker.isAudioConnected = false;     // stops: the rest is added up and reported
        tracker.updateActive();
        // Stopping adds and reports the remaining time and resets startTime to 0. The reports then
        // sum to accumulated.
        assertEquals(0, tracker.startTime);
        assertEquals(100, tracker.accumulated, 1);
        assertEquals(tracker.accumulated, reported.stream().mapToLong(Long::longValue).sum());
        assertEquals(tracker.accumulated, tracker.getElapsed());
    }
}
