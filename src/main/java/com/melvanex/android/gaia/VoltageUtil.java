/*
 * Converts a battery voltage to a percentage using six calibration points, and rescales points 1
 * to 4 whenever the top point changes.
 */
package com.melvanex.android.gaia;

import android.content.SharedPreferences;
import android.content.res.Resources;

public final class VoltageUtil {
    public static final byte FULL = 5;
    public static final byte HIGH = 4;
    public static final byte LOW = 2;
    public static final byte MEDIUM = 3;
    public static final byte STOP = 0;
    public static final byte WEAK = 1;

    public static int convertToPercentage(int[] voltages, short value) {
        float range = (float)(voltages[5] - voltages[0]);
        // Linear between points 0 and 5, clamped to 0–100: with points 3300 and 4200, a value of
        // 3750 gives 450 * 100 / 900 = 50.
        int percentage = Math.round((value - voltages[0]) * 100 / range);
        return percentage <= 100 ? (percentage < 0 ? 0 : percentage) : 100;
    }

    public static int[] getPoints(Resources res, SharedPreferences preferences, int arrayId) {
        String key = String.valueOf(arrayId);
        int[] voltages = res.getIntArray(arrayId);
        // With no stored value the default is the resource's own top point, so setPoints leaves
        // the array as loaded.
        int value = preferences.getInt(key, voltages[5]);
        return setPoints(preferences, arrayId, value, voltages);
    }

    public static int[] setPoints(SharedPreferences preferences, int arrayId, int value, int[] voltages) {
        String key = String.valueOf(arrayId);
        // Changes the given array in place: point 5 becomes value, and points 4 to 1 sit at 80,
        // 60, 30 and 10 percent of the span from point 0; value is saved under the array id.
        if (value != voltages[5]) {
            int base = voltages[0];
            int diff = value - base;
            voltages[5] = value;
            voltages[4] = Math.round((float)base + (float)diff * 0.8F);
            voltages[3] = Math.round((float)base + (float)diff * 0.6F);
            voltages[2] = Math.round((float)base + (float)diff * 0.3F);
            voltages[1] = Math.round((float)base + (float)diff * 0.1F);
            preferences.edit().putInt(key, value).apply();
        }

        return voltages;
    }
}
