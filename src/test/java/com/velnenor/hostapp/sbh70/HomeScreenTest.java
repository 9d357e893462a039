/*
 * Checks the home activity's two tabs and its status page. It tests which fragment each tab shows
 * and how the page fills from BatteryNotification.SHARED_STATE and from a live link. It also tests
 * how StatusViewHolder turns a StatusDispatcher's level, charging flag and times into icons and
 * text. The first two tests go through launchHome. The last two inflate the status layout alone
 * and call onDispatch directly, with no activity or link.
 */
package com.velnenor.hostapp.sbh70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.hostapp.sbh70.view.StatusDispatcher;

import host.AndroidHost;
import host.HeadsetRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's tabs and status page, and the status page's rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends HomeTestBase {

    @Test
    public void tabsShowTheirPagesAndTheStatusPageFollowsTheSharedState() {
        new AndroidHost();
        ViewGroup tabs = launchHome();
        assertEquals("Status", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Settings", ((TextView) tabs.getChildAt(1)).getText().toString());
        // The status page shows first, before any tab is clicked.
        assertTrue(shown() instanceof HomeStatusFragment);

        tabs.getChildAt(1).performClick();
        idle();
        assertTrue(shown() instanceof HeadsetSettingsFragment && tabs.getChildAt(1).isSelected());
        // The settings page gets the address given to home as its address argument.
        assertEquals(ADDRESS, shown().getArguments().getCharSequence("address"));

        tabs.getChildAt(0).performClick();
        idle();
        assertTrue(shown() instanceof HomeStatusFragment && tabs.getChildAt(0).isSelected());
        View page = shown().getView();
        TextView conn = page.findViewById(R.id.txt_status_conn);
        TextView battery = page.findViewById(R.id.txt_status_battery);
        TextView standby = page.findViewById(R.id.txt_status_idle);

        // Message 1 on the shared state's handler is shown on the page as Connecting….
        BatteryNotification.SHARED_STATE.getHandler().sendEmptyMessage(1);
        idle();
        assertEquals("Connecting…", conn.getText().toString());
        // 7 * 3600 seconds shows as 7 h of talk time, 20 * 86400 as 20 d of standby, and level 50
        // falls in 44 to 57, so it uses the 57 icon.
        new BatteryNotification(app, ADDRESS).onLevelChanged(50, 7 * 3600, 20 * 86400);
        idle();
        assertEquals("Battery 50%, about 7 h of talk time left", battery.getText().toString());
        assertEquals(R.drawable.battery_status_57, icon(battery));
        assertEquals("Standby: 20 d", standby.getText().toString());
    }

    @Test
    public void statusPageShowsTheOpenLinkAndBatteryWheneverItShows() throws Exception {
        rig = new HeadsetRig("SBH70");
        openLink();
        ViewGroup tabs = launchHome();
        // Switching tabs rebuilds the status view, so the loop checks the link and battery text is
        // filled again on every return.
        for (int shownAgain = 0; shownAgain < 2; shownAgain++) {
            View page = shown().getView();
            assertEquals("Connected", ((TextView) page.findViewById(R.id.txt_status_conn)).getText().toString());
            String battery = ((TextView) page.findViewById(R.id.txt_status_battery)).getText().toString();
            assertTrue(battery, battery.startsWith("Battery 67%"));
            tabs.getChildAt(1).performClick();
            idle();
            tabs.getChildAt(0).performClick();
            idle();
        }
    }

    @Test
    public void batteryIconAndTextFollowLevelChargingAndMissingReadings() {
        new AndroidHost();
        View page = LayoutInflater.from(app).inflate(R.layout.home_status, null);
        StatusViewHolder holder = new StatusViewHolder(page);
        TextView battery = page.findViewById(R.id.txt_status_battery);
        StatusDispatcher state = new StatusDispatcher();
        holder.onDispatch(state);
        // Before any level arrives the plain icon shows at alpha 127; a known level raises it to
        // 255.
        assertEquals(R.drawable.icon_status_battery, icon(battery));
        assertEquals(127, battery.getCompoundDrawables()[1].getAlpha());
        assertEquals("Battery level not known yet", battery.getText().toString());

        // Level to icon: each icon covers the levels down to the next lower icon's, plus one.
        int[][] icons = {{100, 100}, {86, 100}, {85, 85}, {72, 85}, {71, 71}, {58, 71}, {57, 57},
            {44, 57}, {43, 43}, {29, 43}, {28, 28}, {16, 28}, {15, 15}, {6, 15}, {5, 0}, {0, 0}};
        // 2 days and 3 hours is 51 hours, so every level's text reads 51 h; talk time is shown in
        // whole hours.
        state.primaryValue = 2 * 86400 + 3 * 3600;
        for (int charging = 0; charging < 2; charging++) {
            state.charging = charging == 1;
            for (int[] level : icons) {
                state.status = level[0];
                holder.onDispatch(state);
                // Level 86 while not charging must use battery_status_100, and level 5 must use
                // battery_status_0.
                String name = (state.charging ? "battery_charging_status_" : "battery_status_") + level[1];
                assertEquals(name, app.getResources().getResourceEntryName(icon(battery)));
                assertEquals(255, battery.getCompoundDrawables()[1].getAlpha());
                assertEquals("Battery " + level[0] + "%, about 51 h of talk time left",
                        battery.getText().toString());
            }
        }
    }

    @Test
    public void standbyTimeShowsDaysAndHoursInItsThreeFormats() {
        new AndroidHost();
        View page = LayoutInflater.from(app).inflate(R.layout.home_status, null);
        StatusViewHolder holder = new StatusViewHolder(page);
        TextView standby = page.findViewById(R.id.txt_status_idle);
        StatusDispatcher state = new StatusDispatcher();
        // Whole days drop the hours, under a day shows hours only with 5 h 1801 s rounded up to 6
        // h, zero shows 0 h, and Integer.MIN_VALUE empties the text.
        long[] seconds = {86400 + 5 * 3600, 3 * 86400, 5 * 3600 + 1801, 0, Integer.MIN_VALUE};
        String[] texts = {"Standby: 1 d 5 h", "Standby: 3 d", "Standby: 6 h", "Standby: 0 h", ""};
        for (int i = 0; i < seconds.length; i++) {
            state.secondaryValue = seconds[i];
            holder.onDispatch(state);
            assertEquals(texts[i], standby.getText().toString());
        }
    }

    private Fragment shown() {
        return home.get().getFragmentManager().findFragmentById(R.id.pager);
    }

    private static int icon(TextView view) {
        // Index 1 of the compound drawables is the top one; Robolectric's shadow reports the
        // resource it was built from.
        return shadowOf(view.getCompoundDrawables()[1]).getCreatedFromResId();
    }
}
