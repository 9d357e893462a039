/*
 * Runs the headset link end to end under Robolectric against a HeadsetRig. It opens the link with
 * a HeadsetService intent and waits until the readings reach the GaiaStatus and the shared
 * StatusDispatcher. It then checks what was read from and written to the headset. After that it
 * checks the ongoing battery notification, a second reading fired through the scheduled alarm, and
 * the charger flag. Finally it checks that the close intent closes the client and clears every
 * alarm. Each wait polls through host.await for up to 30000 ms.
 */
package com.velnenor.hostapp.sbh70.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.gaia.GaiaStatus;
import com.velnenor.hostapp.sbh70.R;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.hostapp.sbh70.view.StatusDispatcher;

import host.HeadsetRig;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The link: HeadsetService opens the headset's link, BatteryMonitor reads it and reports the battery. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetLinkTest {

    @Test
    public void openReadsTheHeadsetReportsTheBatteryAndCloseEndsIt() throws Exception {
        HeadsetRig rig = new HeadsetRig("SBH70");
        Application app = rig.host.app;
        // BatteryNotification.SHARED_STATE is static; the test reads its status percentage and its
        // charging flag.
        StatusDispatcher shared = BatteryNotification.SHARED_STATE;
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Taken before the open intent is sent; the waits below poll these objects.
        GaiaClient client = GaiaClient.getInstance(HeadsetRig.ADDRESS);
        GaiaStatus status = client.getStatus();
        app.startService(HeadsetService.createOpenIntent(app, HeadsetRig.ADDRESS));
        // The stand-in's 3900 mV on batt_voltage_thresholds (3300..4200) is 67 %; the ring tone
        // (255) is the last setting read, the high thresholds the last command sent.
        assertTrue(rig.host.await(() -> shared.status == 67 && status.getToneEvent((short) 255) == 12
                && rig.headset.thresholds(4) != null, 30000));
        // Once the wait passes, the earlier reads are checked against fixed values: versions, an
        // LED pattern, a tone event, the subscribed event ids and both threshold pairs.
        assertEquals(0x010100, status.getApiVersion());
        assertEquals("01.02.03", status.getApplicationVersion());
        assertEquals(2, status.getLedPattern(155770).colour);
        assertEquals(81, status.getToneEvent((short) 24698));
        assertEquals(Set.of(3, 4, 8, 9, 11), rig.headset.subscribedEvents());
        // Slot 3 holds the lower pair of millivolt values and slot 4 the higher pair.
        assertArrayEquals(new int[] {3570, 3390}, rig.headset.thresholds(3));
        assertArrayEquals(new int[] {3840, 4020}, rig.headset.thresholds(4));

        // ABMService's BatteryNotification: ongoing, the standby text and the 61-90 % icon.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(BatteryNotification.NOTIFICATION_ID);
        // The ongoing flag keeps the notification from being swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Applying the RemoteViews to a throwaway FrameLayout lets the test read the text and icon
        // views that the notification sets.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        String text = ((TextView) shown.findViewById(android.R.id.text1)).getText().toString();
        // The pattern accepts a talk time in hours, with an optional day part, and a standby time
        // in whole days. The text itself is the failure message.
        assertTrue(text, text.matches("Talk time \\d+ (d \\d+ )?h, standby \\d+ d"));
        ImageView icon = shown.findViewById(android.R.id.icon1);
        assertEquals(R.drawable.ic_stat_batt_7, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The battery alarm reads again: 3700 mV (no threshold crossed) is 44 %.
        rig.headset.setBatteryMillivolts(3700);
        // Firing the next scheduled alarm triggers the repeat reading without waiting for its due
        // time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(rig.host.await(() -> shared.status == 44, 30000));

        // The charger events set and clear the shared charging flag.
        assertTrue(rig.headset.setCharger(true));
        assertTrue(rig.host.await(() -> shared.charging, 30000));
        rig.headset.setCharger(false);
        assertTrue(rig.host.await(() -> !shared.charging, 30000));

        app.startService(HeadsetService.createCloseIntent(app, HeadsetRig.ADDRESS));
        // Closing must both close the client and cancel every scheduled alarm, so no reading is
        // triggered afterwards.
        assertTrue(rig.host.await(() -> !client.isOpened() && alarms.getScheduledAlarms().isEmpty(), 30000));
    }
}
