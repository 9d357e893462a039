/*
 * Exercises ABMService as the app drives it. Each test sends it intents, either battery status
 * reports or headset and adapter broadcasts. The results are then read through
 * ABMContentProvider's info and settings URIs, the notification manager and, after a restart, the
 * stored statistics. setUp builds a HeadsetRig and registers one content observer on the
 * provider's authority. That observer collects every change URI, so tests can check that the
 * provider notified. Checks poll with host.await for up to 10000 ms before asserting.
 */
package com.velnenor.smartconnect.accessorybatterymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.smartconnect.accessorybatterymonitor.provider.ABMContentProvider;
import com.velnenor.smartconnect.accessorybatterymonitor.service.ABMService;
import com.velnenor.smartconnect.accessorybatterymonitor.service.DeviceManager;
import com.velnenor.smartconnect.accessorybatterymonitor.storage.DatabaseHelper;
import com.velnenor.smartconnect.accessorybatterymonitor.storage.StatisticsStore;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.UsageTracker;

import host.AndroidHost;
import host.HeadsetRig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The battery monitor as the app runs it: ABMService fed with intents, read through its provider. */
@RunWith(RobolectricTestRunner.class)
public class ABMServiceTest {
    /**
     * The rig's headset address, the one device the tests expect to see tracked.
     */
    private static final String ADDRESS = HeadsetRig.ADDRESS;
    private HeadsetRig rig;
    private AndroidHost host;
    private Application app;
    private NotificationManager notifications;
    /**
     * A copy-on-write list lets the observer add URIs while the test reads or clears the list.
     */
    private final List<Uri> changes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        rig = new HeadsetRig("SBH70");
        host = rig.host;
        app = host.app;
        notifications = app.getSystemService(NotificationManager.class);
        // notifyForDescendants is true, so changes to infoUri and to every settings path under the
        // authority all land in changes.
        app.getContentResolver().registerContentObserver(ABMContentProvider.authorityUri, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
    }

    /** What BatteryMonitor sends. */
    private Intent status(String address, int level, int max) {
        // Level and Max are sent separately. For example, level 3 of max 5 is read as 60 %, as the
        // first test checks.
        return new Intent(app, ABMService.class).setAction("com.velnenor.smartconnect.DEVICE_BATTERY_STATUS")
                .putExtra("Address", address).putExtra("Level", level).putExtra("Max", max)
                .putExtra("Charging", false);
    }

    /** A system broadcast about the headset, passed on as HostReceiver does. */
    private void broadcast(String action, Intent extras) {
        // Every broadcast carries the rig's device in EXTRA_DEVICE and is handed to
        // startWithAction with the given action.
        ABMService.startWithAction(app, extras.putExtra(BluetoothDevice.EXTRA_DEVICE, rig.device), action);
    }

    private List<ContentValues> info() {
        List<ContentValues> rows = new ArrayList<>();
        // Reads every row of infoUri into ContentValues, so an empty table gives an empty list.
        // The cursor is closed by try-with-resources.
        try (Cursor cursor = app.getContentResolver().query(ABMContentProvider.infoUri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void tracksSupportedHeadsetUntilItDisconnects() throws Exception {
        String speaker = "00:11:22:33:44:66";
        // The speaker's name is outside the supported models, so only the headset's report may
        // create a row.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(speaker)).setName("Speaker");
        app.startService(status(speaker, 50, 100));
        app.startService(status(ADDRESS, 3, 5));
        // Waiting for exactly one row also shows that the speaker's report added nothing.
        assertTrue(host.await(() -> info().size() == 1, 10000));
        ContentValues row = info().get(0);
        assertEquals("SBH70", row.getAsString("deviceName"));
        assertEquals(ADDRESS, row.getAsString("address"));
        assertEquals(60, (int) row.getAsInteger("reportedLevel"));
        // The reference profile: 20700 s at 60 %, at least 19948 s (the row below), 33003 s when full.
        assertEquals(20700, (long) row.getAsLong("timeLeftSecs"));
        assertEquals(19948, (long) row.getAsLong("atLeastTimeLeftSecs"));
        // Worked: 20700 × 72 = 1490400 s.
        assertEquals(20700 * 72, (long) row.getAsLong("idleTime"));
        assertEquals(62.72, row.getAsDouble("batteryLevel"), 0.01);
        assertTrue(changes.contains(ABMContentProvider.infoUri));
        assertNotNull(shadowOf(notifications).getNotification(BatteryNotification.NOTIFICATION_ID));

        // The headset's own report: level index 4 of scale 10.
        broadcast(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT, new Intent().putExtra(
                BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] {"BATTERY", 4, 10}));
        // After the event, the row's reportedLevel must move from 60 to 50.
        assertTrue(host.await(() -> info().get(0).getAsInteger("reportedLevel") == 50, 10000));

        // Cleared so that the check below shows the disconnect itself notified infoUri.
        changes.clear();
        // A disconnect must remove the row and every notification.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, new Intent());
        assertTrue(host.await(() -> info().isEmpty()
                && shadowOf(notifications).getAllNotifications().isEmpty(), 10000));
        assertTrue(changes.contains(ABMContentProvider.infoUri));
    }

    @Test
    public void modelsWithoutAProfileStayUntrackedAndTheServiceGoesOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String sbh80 = "00:11:22:33:44:80";
        // Neither name may add a row: not the status report for one, nor the vendor battery event
        // for the other. The service must keep handling intents afterwards.
        BluetoothDevice swr10 = adapter.getRemoteDevice("00:11:22:33:44:10");
        shadowOf(adapter.getRemoteDevice(sbh80)).setName("SBH80");
        shadowOf(swr10).setName("SWR10");
        app.startService(status(sbh80, 6, 10));
        ABMService.startWithAction(app, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, swr10).putExtra(
                BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] {"BATTERY", 4, 10}),
                BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        // The headset's report still gets tracked after those two, so the service kept going.
        app.startService(status(ADDRESS, 3, 5));
        assertTrue(host.await(() -> info().size() == 1
                && shadowOf(notifications).getNotification(BatteryNotification.NOTIFICATION_ID) != null, 10000));
        assertEquals(ADDRESS, info().get(0).getAsString("address"));
        assertEquals(60, (int) info().get(0).getAsInteger("reportedLevel"));
    }

    @Test
    public void adapterOffSavesUsageThatARestartLoads() throws Exception {
        // A report of 80 of 100 creates the row, which the comment below puts at 29252 s left.
        app.startService(status(ADDRESS, 80, 100));
        assertTrue(host.await(() -> info().size() == 1, 10000));
        // While music plays the clock runs, so the 29252 s left at 80 % go down.
        broadcast(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED,
                new Intent().putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING));
        // Only a drop below 29252 is checked, so any amount of counted play time passes.
        assertTrue(host.await(() -> info().get(0).getAsLong("timeLeftSecs") < 29252, 10000));
        // Turning the adapter off must drop every row and notification. Its saved usage is what
        // the restart below loads.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED,
                new Intent().putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(host.await(() -> info().isEmpty()
                && shadowOf(notifications).getAllNotifications().isEmpty(), 10000));

        // A fresh service is created and started through its controller, so that its deviceManager
        // field can be read.
        ServiceController<ABMService> restarted = Robolectric.buildService(ABMService.class).create();
        restarted.withIntent(status(ADDRESS, 80, 100)).startCommand(0, 1);
        DeviceManager devices = restarted.get().deviceManager;
        // The tracker must exist before its elapsed time is compared with the stored statistics.
        assertTrue(host.await(() -> !devices.getDeviceList().isEmpty(), 10000));
        UsageTracker tracker = devices.getDeviceList().iterator().next();
        try (DatabaseHelper database = new DatabaseHelper(app)) {
            long usedSeconds = new StatisticsStore(database).loadStatistics(ADDRESS).usageSeconds;
            // The stored usage and the tracker's elapsed time must each be at least 1 s and agree
            // within 1 s. This shows the restart loaded what adapter-off saved.
            assertTrue(usedSeconds >= 1 && tracker.getElapsed() >= 1);
            assertEquals(usedSeconds, tracker.getElapsed(), 1);
            // stringForQuery returns the first row's estimator_config, which must equal the
            // tracker's curve written back as JSON.
            assertEquals(DatabaseUtils.stringForQuery(database.getReadableDatabase(),
                    "SELECT estimator_config FROM batteryEstimators", null), tracker.curve.toJson().toString());
        }
        // A start that ends before any intent reached it ends cleanly.
        Robolectric.buildService(ABMService.class).create().destroy();
    }

    @Test
    public void notificationAfterBluetoothOffAndOnShowsTheBatteryIconAgain() throws Exception {
        // The adapter goes off and a report comes in again. The notification must come back with
        // the icon view shown and the second text view gone.
        app.startService(status(ADDRESS, 80, 100));
        assertTrue(host.await(() -> shadowOf(notifications).getNotification(BatteryNotification.NOTIFICATION_ID) != null, 10000));
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED,
                new Intent().putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(host.await(() -> shadowOf(notifications).getAllNotifications().isEmpty(), 10000));
        app.startService(status(ADDRESS, 80, 100));
        assertTrue(host.await(() -> shadowOf(notifications).getNotification(BatteryNotification.NOTIFICATION_ID) != null, 10000));
        View shown = shadowOf(notifications).getNotification(BatteryNotification.NOTIFICATION_ID)
                .contentView.apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, shown.findViewById(android.R.id.icon1).getVisibility());
        assertEquals(View.GONE, shown.findViewById(android.R.id.text2).getVisibility());
    }

    @Test
    public void providerKeepsSettingsAndRefusesUnknownPaths() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // The observed setting holds an address and reads as null until it is written.
        Uri observed = Uri.withAppendedPath(ABMContentProvider.authorityUri, "observed");
        assertNull(read(observed, "observed"));
        ContentValues values = new ContentValues();
        values.put("observed", ADDRESS);
        // The update counts one row and notifies on the same URI.
        assertEquals(1, resolver.update(observed, values, null, null));
        assertEquals(ADDRESS, read(observed, "observed"));
        assertTrue(changes.contains(observed));
        // Each switch reads as on until it is written, whatever the others hold.
        for (String path : new String[] {"notification", "icon", "suggestCharge"}) {
            Uri uri = Uri.withAppendedPath(ABMContentProvider.authorityUri, path);
            // Values are read back as strings: the default reads as "true" and a written false as
            // "false".
            assertEquals("true", read(uri, "enabled"));
            values = new ContentValues();
            values.put("enabled", false);
            assertEquals(1, resolver.update(uri, values, null, null));
            assertEquals("false", read(uri, "enabled"));
            assertTrue(changes.contains(uri));
        }
        // Without a value nothing changes and no one is told.
        changes.clear();
        // An empty ContentValues updates 0 rows.
        assertEquals(0, resolver.update(Uri.withAppendedPath(ABMContentProvider.authorityUri, "icon"),
                new ContentValues(), null, null));
        assertTrue(changes.isEmpty());

        // battery is not a provider path, so both query and update throw IllegalArgumentException.
        Uri unknown = Uri.withAppendedPath(ABMContentProvider.authorityUri, "battery");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
    }

    /**
     * Returns the first row's column as a string, and fails the test if the cursor is empty.
     */
    private String read(Uri uri, String column) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }
}
