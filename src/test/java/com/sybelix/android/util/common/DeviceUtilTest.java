/*
 * Checks a set of independent device helpers against the application of a fresh AndroidHost. It
 * covers showing and replacing the pairing dialog fragment, choosing icons and percentages from
 * battery readings, and deciding the region from network, time zone and locale. It also covers
 * package manager queries, time rounding and resource lookups. The tests share nothing but the
 * application from setUp, and the region test restores the JVM-wide default time zone and locale
 * it changes.
 */
package com.sybelix.android.util.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.telephony.TelephonyManager;

import com.melvanex.android.gaia.VoltageUtil;
import com.velnenor.hostapp.sbh70.R;
import com.velnenor.hostapp.sbh70.view.PairingDialog;

import host.AndroidHost;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = new AndroidHost().app;
    }

    private static PairingDialog shown(AppCompatActivity activity) {
        // Idling the main looper lets the pending commit run before the fragment is looked up by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (PairingDialog) activity.getFragmentManager().findFragmentByTag("PairingDialog");
    }

    @Test
    public void commitFragmentShowsTheDialogFragment() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PairingDialog.showPairingDialog(activity.getSupportFragmentManager());
        PairingDialog dialog = shown(activity);
        assertTrue(dialog.mDialog.isShowing());
        assertEquals(app.getString(R.string.setup_pairing_title), shadowOf(dialog.mDialog).getTitle());
    }

    @Test
    public void aLaterFragmentReplacesTheOneUnderItsTag() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        PairingDialog.showPairingDialog(manager);
        PairingDialog first = shown(activity);
        // Showing again under the same tag removes the first fragment and dismisses its dialog,
        // the first one ShadowDialog saw shown.
        PairingDialog.showPairingDialog(manager);
        PairingDialog second = shown(activity);
        assertFalse(first.isAdded());
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertTrue(second.mDialog.isShowing());
        PairingDialog untagged = new PairingDialog();
        // With a null tag, commitFragment leaves the fragment unadded.
        DeviceUtil.commitFragment(manager, untagged, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(untagged.isAdded());
    }

    @Test
    public void batteryIconsChangeAboveEachThreshold() {
        int[] icons = new int[8];
        int i = 0;
        // The levels come in pairs astride each threshold, so an icon changes only above 90, 60,
        // 30 and 10: 91 is full but 90 is high.
        for (int level : new int[] {91, 90, 61, 60, 31, 30, 11, 10}) {
            icons[i++] = DeviceUtil.batteryIconForLevel(level);
        }
        int full = R.drawable.ic_stat_batt_9, high = R.drawable.ic_stat_batt_7, mid = R.drawable.ic_stat_batt_4,
                low = R.drawable.ic_stat_batt_2, empty = R.drawable.ic_stat_batt_0;
        assertArrayEquals(new int[] {full, high, high, mid, mid, low, low, empty}, icons);
    }

    @Test
    public void chinaByNetworkElseTimeZoneElseLocale() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            // A known network country decides first, so "de" means false even in a Shanghai zone.
            shadowOf(telephony).setNetworkCountryIso("de");
            assertFalse(DeviceUtil.isInChina(app));
            shadowOf(telephony).setNetworkCountryIso("cn");
            assertTrue(DeviceUtil.isInChina(app));
            // With an empty network country the time zone decides, then, outside China's zone, the
            // locale.
            shadowOf(telephony).setNetworkCountryIso("");
            assertTrue(DeviceUtil.isInChina(app));
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            assertFalse(DeviceUtil.isInChina(app));
            Locale.setDefault(Locale.CHINA);
            assertTrue(DeviceUtil.isInChina(app));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void packageAndIntentQueries() {
        assertTrue(DeviceUtil.isPackageInstalled(app, app.getPackageName()));
        assertFalse(DeviceUtil.isPackageInstalled(app, "com.example.absent"));
        Intent effects = new Intent("com.example.EFFECTS");
        assertFalse(DeviceUtil.canHandleIntent(app, effects));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.effects";
        info.activityInfo.name = "Effects";
        // Until a ResolveInfo is registered for the action, nothing resolves it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(effects, info);
        assertTrue(DeviceUtil.canHandleIntent(app, effects));
    }

    @Test
    public void timeRoundsPastHalfAnHour() {
        // 84600 s is half an hour short of a day and gives 0, one second more gives 1, so rounding
        // goes up only past the half.
        assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(TimeUtil.roundToDays(84600),
                TimeUtil.roundToDays(84601), TimeUtil.roundToDays(86400)));
        // Hours are rounded and then taken within the day: 86399 s rounds to 24 h, which gives 0,
        // and 90000 s is 25 h, which gives 1.
        assertEquals(Arrays.asList(1, 2, 0, 1), Arrays.asList(TimeUtil.roundToHour(5400),
                TimeUtil.roundToHour(5401), TimeUtil.roundToHour(86399), TimeUtil.roundToHour(90000)));
    }

    @Test
    public void voltagePercentageIsClamped() {
        int[] points = {3300, 3390, 3570, 3840, 4020, 4200};
        assertEquals(50, VoltageUtil.convertToPercentage(points, (short) 3750));
        // A voltage below the first point gives 0, and one above the last gives 100.
        assertEquals(0, VoltageUtil.convertToPercentage(points, (short) 3000));
        assertEquals(100, VoltageUtil.convertToPercentage(points, (short) 4500));
    }

    @Test
    public void voltagePointsFollowTheStoredTop() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int id = R.array.batt_voltage_thresholds;
        assertArrayEquals(new int[] {3300, 3390, 3570, 3840, 4020, 4200},
                VoltageUtil.getPoints(app.getResources(), prefs, id));
        // Nothing is stored until setPoints: the defaults come from the resource array, and the
        // key is the array id as a string.
        assertFalse(prefs.contains(String.valueOf(id)));
        // The first point stays at 3300 and the rest are scaled by (4100 − 3300) / (4200 − 3300):
        // 3390 becomes 3300 + 90 × 8/9 = 3380.
        VoltageUtil.setPoints(prefs, id, 4100, app.getResources().getIntArray(id));
        assertArrayEquals(new int[] {3300, 3380, 3540, 3780, 3940, 4100},
                VoltageUtil.getPoints(app.getResources(), prefs, id));
    }

    @Test
    public void colourListAndDrawableById() {
        ColorStateList text = AppCompatResources.getColorStateList(app, android.R.color.primary_text_dark);
        // Default and enabled states resolve to different colours, which shows a real state list
        // was loaded.
        assertNotEquals(text.getColorForState(new int[0], 0),
                text.getColorForState(new int[] {android.R.attr.state_enabled}, 0));
        assertTrue(AppCompatResources.getDrawable(app, R.drawable.ic_stat_batt_9) instanceof BitmapDrawable);
    }
}
