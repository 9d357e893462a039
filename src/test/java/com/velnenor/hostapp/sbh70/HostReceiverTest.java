/*
 * Sends the system's Bluetooth and audio broadcasts to the app and checks what the manifest
 * receiver does with them. On A2DP changes it opens and closes the headset link, and on the
 * battery alarm it reads the battery. It forwards other broadcasts to ABMService and ScoService,
 * and it passes link states to the status only while home shows. Every StatusListener event
 * reaching BatteryNotification.SHARED_STATE is recorded in events. listen must run after the host
 * is created, and stopListening removes the recorder after each test.
 */
package com.velnenor.hostapp.sbh70;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.service.ScoService;
import com.velnenor.hostapp.sbh70.internal.HeadsetService;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.hostapp.sbh70.view.StatusDispatcher;
import com.velnenor.hostapp.sbh70.view.StatusListener;
import com.velnenor.smartconnect.accessorybatterymonitor.service.ABMService;

import host.AndroidHost;
import host.HeadsetRig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manifest receiver, fed through the system's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class HostReceiverTest extends HomeTestBase {
    /** The events that reach BatteryNotification.SHARED_STATE. */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    /**
     * Only events are recorded; dispatches are ignored.
     */
    private final StatusListener recorder = new StatusListener() {
        @Override
        public void onEvent(int event) {
            events.add(event);
        }

        @Override
        public void onDispatch(StatusDispatcher dispatcher) {
        }
    };

    /** Called once the host has started the test's fresh process. */
    private void listen() {
        BatteryNotification.SHARED_STATE.addListener(recorder);
    }

    @After
    public void stopListening() {
        // SHARED_STATE is static, so the recorder is removed to keep it from feeding a finished
        // test's list.
        BatteryNotification.SHARED_STATE.removeListener(recorder);
    }

    @Test
    public void a2dpChangesOpenAndCloseTheLinkAndTheAlarmReadsTheBattery() throws Exception {
        rig = new HeadsetRig("SBH70");
        listen();
        // A2DP connected for the rig's device opens the link; reaching level 67 shows the battery
        // was read.
        a2dp(rig.device, BluetoothProfile.STATE_CONNECTED);
        assertTrue(rig.host.await(() -> BatteryNotification.SHARED_STATE.status == 67, 20000));
        assertTrue(events.contains(BluetoothProfile.STATE_CONNECTED));

        // The battery update broadcast for this address rereads the battery, and 3950 mV now shows
        // as 72 %.
        rig.headset.setBatteryMillivolts(3950);
        app.sendBroadcast(new Intent("com.velnenor.hostapp.sbh70.action.BATTERY_UPDATE")
                .putExtra("address", (CharSequence) ADDRESS));
        assertTrue(rig.host.await(() -> BatteryNotification.SHARED_STATE.status == 72, 10000));

        // Another device's changes are none of the app's business.
        BluetoothDevice other = rig.adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Speaker");
        events.clear();
        a2dp(other, BluetoothProfile.STATE_DISCONNECTED);
        // While a reset is pending the headset's drop closes nothing.
        HostReceiver.connectionPending = true;
        a2dp(rig.device, BluetoothProfile.STATE_DISCONNECTED);
        // Of the two disconnects sent, exactly one DISCONNECTED event reaches the shared state.
        assertEquals(List.of(BluetoothProfile.STATE_DISCONNECTED), events);
        // Drains every started service intent and checks none is for HeadsetService, so neither
        // disconnect closed the link.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(HeadsetService.class.getName()));
        }

        HostReceiver.connectionPending = false;
        // With the flag cleared the same disconnect closes the link.
        a2dp(rig.device, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(rig.host.await(() -> !GaiaClient.getInstance(ADDRESS).isOpened(), 10000));
    }

    @Test
    public void systemBroadcastsReachTheBatteryAndScoServices() {
        new AndroidHost();
        listen();
        // Each broadcast carries EXTRA_STATE 2 and must reach ABMService with its action and extra
        // unchanged.
        Intent[] broadcasts = {
            new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                    .addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".85"),
            new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED),
            new Intent(BluetoothAdapter.ACTION_STATE_CHANGED),
            new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED),
            new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED),
        };
        for (Intent broadcast : broadcasts) {
            app.sendBroadcast(broadcast.putExtra(BluetoothProfile.EXTRA_STATE, 2));
            Intent started = nextStarted(ABMService.class);
            assertEquals(broadcast.getAction(), started.getAction());
            assertEquals(2, started.getIntExtra(BluetoothProfile.EXTRA_STATE, 0));
        }

        // SCO audio while a recording opens it: up starts recording, a drop while connecting
        // retries, a drop after it was up closes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.melvanex.android.prefs.SCO_OPENING", app.getPackageName()).commit();
        // Each sco call passes the new state and the previous one; nextStarted idles before it
        // reads the started service.
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTING);
        assertEquals("com.melvanex.android.action.SCO_OPENED", nextStarted(ScoService.class).getAction());
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTING);
        assertEquals("com.melvanex.android.action.SCO_RECORDING", nextStarted(ScoService.class).getAction());
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals("com.melvanex.android.action.SCO_CLOSED", nextStarted(ScoService.class).getAction());
    }

    @Test
    public void linkStatesReachTheStatusOnlyWhileHomeShows() throws Exception {
        rig = new HeadsetRig("SBH70");
        listen();
        launchHome();
        TextView conn = home.get().findViewById(R.id.txt_status_conn);
        openLink();
        // The open link's event 806915 must have reached the recorder, and the showing home reads
        // Connected.
        assertTrue(events.contains(806915));
        assertEquals("Connected", conn.getText().toString());

        // Home is paused and events cleared before closing, so the closing link must add no event
        // while home is hidden.
        home.pause();
        events.clear();
        app.startService(HeadsetService.createCloseIntent(app, ADDRESS));
        assertTrue(rig.host.await(() -> !GaiaClient.getInstance(ADDRESS).isOpened(), 10000));
        idle();
        assertEquals(List.of(), events);
    }

    private void a2dp(BluetoothDevice device, int state) {
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
        idle();
    }

    private void sco(int state, int previous) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, previous));
    }

    private Intent nextStarted(Class<?> service) {
        idle();
        // The next started service must be of the given class; when none was started the returned
        // null makes this line throw.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        return started;
    }
}
