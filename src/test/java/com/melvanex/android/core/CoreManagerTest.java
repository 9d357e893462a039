/*
 * Robolectric tests for CoreManager and CoreUtil, mostly built on HeadsetRig. They cover profile
 * reads, the order of link states sent to a registered receiver, refused connections, the close
 * modes of onDestroy, removing a receiver, Bluetooth enable requests, hex conversion and log
 * writing. receiver checks that every state is for the rig's address and appends it to states.
 * States arrive asynchronously, so tests wait on host.await with a 20000 ms limit before
 * comparing.
 */
package com.melvanex.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.lib.R;

import host.AndroidHost;
import host.HeadsetRig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreManagerTest {

    /**
     * Kept in arrival order, so a test can compare the whole sequence at once.
     */
    private final List<Integer> states = new ArrayList<>();
    private final StateUpdateReceiver receiver = new StateUpdateReceiver() {
        @Override
        public void onRemoteDeviceUpdate(Context context, CharSequence address, int state) {
            assertEquals(HeadsetRig.ADDRESS, address.toString());
            states.add(state);
        }
    };

    @Before
    public void freshProcess() {
        // Gives each test a new host before it runs; some tests then build another one themselves.
        new AndroidHost();
    }

    @Test
    public void managerReadsTheProfilesAndBroadcastsTheLinkStates() throws Exception {
        HeadsetRig rig = new HeadsetRig("SBH70");
        CoreManager manager = CoreManager.getInstance(rig.host.app);
        // getAdapter and getRemoteDevice are static, yet they give back the rig's own adapter and
        // device.
        assertSame(rig.adapter, CoreManager.getAdapter());
        assertEquals(rig.device, CoreManager.getRemoteDevice(HeadsetRig.ADDRESS));
        assertTrue(manager.isConnected(HeadsetRig.ADDRESS));
        // Connected over the headset profile alone counts too.
        shadowOf(rig.a2dp).removeDevice(rig.device);
        assertTrue(manager.isConnected(HeadsetRig.ADDRESS));

        manager.addStateUpdateReceiver(receiver);
        GaiaClient.getInstance(HeadsetRig.ADDRESS).beginSession();
        assertTrue(rig.host.await(() -> states.contains(RemoteState.SOCKET_OPENED), 20000));
        // CLOSE_ALL ends the session and releases both profile proxies, as the checks below
        // confirm.
        manager.onDestroy(CoreManager.CLOSE_ALL);
        assertTrue(rig.host.await(() -> states.contains(RemoteState.SOCKET_CLOSED), 20000));
        // Exactly these four states in this order, with none repeated.
        assertEquals(Arrays.asList(RemoteState.SOCKET_OPENING, RemoteState.SOCKET_OPENED,
                RemoteState.SOCKET_CLOSING, RemoteState.SOCKET_CLOSED), states);
        assertFalse(shadowOf(rig.adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        assertFalse(shadowOf(rig.adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
        // Once the proxies are gone, the device no longer counts as connected.
        assertFalse(manager.isConnected(HeadsetRig.ADDRESS));
    }

    @Test
    public void aRefusedLinkIsClosedAndOpeningItAgainTriesAgain() throws Exception {
        HeadsetRig rig = new HeadsetRig("SBH70");
        BluetoothSocket socket = rig.device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setConnectException(new IOException("Connection refused"));
        socket.close();
        CoreManager.getInstance(rig.host.app).addStateUpdateReceiver(receiver);
        GaiaClient client = GaiaClient.getInstance(HeadsetRig.ADDRESS);
        // The asserts below expect every attempt to be refused, so two attempts give two identical
        // runs of four states.
        List<Integer> attempt = Arrays.asList(RemoteState.SOCKET_OPENING, RemoteState.OPENING_REFUSED,
                RemoteState.SOCKET_CLOSING, RemoteState.SOCKET_CLOSED);
        client.beginSession();
        // Waiting for all four states before the second beginSession keeps the two attempts from
        // overlapping.
        assertTrue(rig.host.await(() -> states.size() == 4, 20000));
        client.beginSession();
        assertTrue(rig.host.await(() -> states.size() == 8, 20000));
        assertEquals(attempt, states.subList(0, 4));
        assertEquals(attempt, states.subList(4, 8));
    }

    @Test
    public void onDestroyModesCloseOnlyTheirPart() throws Exception {
        HeadsetRig rig = new HeadsetRig("SBH70");
        CoreManager manager = CoreManager.getInstance(rig.host.app);
        GaiaClient client = GaiaClient.getInstance(HeadsetRig.ADDRESS);
        client.beginSession();
        assertTrue(rig.host.await(client::isOpened, 20000));
        // CLOSE_PROXY releases the A2DP proxy but leaves the open link alone.
        manager.onDestroy(CoreManager.CLOSE_PROXY);
        assertFalse(shadowOf(rig.adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
        assertTrue(client.isOpened());

        // A client for a second address, never opened, shows that CLOSE_CONNECTIONS also drops
        // clients: getInstance afterwards returns a new object.
        GaiaClient second = GaiaClient.getInstance("AA:BB:CC:DD:EE:02");
        manager.onDestroy(CoreManager.CLOSE_CONNECTIONS);
        assertFalse(client.isOpened());
        assertNotSame(second, GaiaClient.getInstance("AA:BB:CC:DD:EE:02"));
    }

    @Test
    public void removedReceiverHearsNothingMore() throws Exception {
        HeadsetRig rig = new HeadsetRig("SBH70");
        CoreManager manager = CoreManager.getInstance(rig.host.app);
        manager.addStateUpdateReceiver(receiver);
        manager.removeStateUpdateReceiver(receiver);
        // Removing the same receiver twice is allowed and throws nothing.
        manager.removeStateUpdateReceiver(receiver);
        GaiaClient client = GaiaClient.getInstance(HeadsetRig.ADDRESS);
        client.beginSession();
        assertTrue(rig.host.await(client::isOpened, 20000));
        // Running the main looper's pending tasks lets any queued state reach receivers before
        // states is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.isEmpty());
        // endSession closes the link this test opened.
        client.endSession();
    }

    @Test
    public void askForBluetoothAndSetEnabledFollowTheAdapter() throws Exception {
        HeadsetRig rig = new HeadsetRig("SBH70");
        CoreManager manager = CoreManager.getInstance(rig.host.app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 7 is arbitrary; it must come back unchanged in the started request.
        assertFalse(manager.askForBluetooth(activity, 7));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        manager.setEnabled(false);
        assertFalse(rig.adapter.isEnabled());
        // Once the adapter is off, asking returns true and starts the system's enable request for
        // a result.
        assertTrue(manager.askForBluetooth(activity, 7));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(7, request.requestCode);
        manager.setEnabled(true);
        assertTrue(rig.adapter.isEnabled());
    }

    @Test
    public void withoutBluetoothAskingShowsTheToast() throws Exception {
        // This host has no HeadsetRig, so there is no Bluetooth adapter, and asking returns true
        // with only a toast.
        AndroidHost host = new AndroidHost();
        CoreManager manager = CoreManager.getInstance(host.app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(manager.askForBluetooth(activity, 7));
        assertEquals(host.app.getString(R.string.bt_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void hexConversions() {
        new AndroidHost();
        // Each byte becomes two uppercase hex digits, so -1 becomes FF.
        assertEquals("0AFF00", CoreUtil.bytesToString(new byte[] {0x0A, -1, 0}));
        assertNull(CoreUtil.bytesToString(null));
        // Parsing accepts both lower and upper case digits.
        assertArrayEquals(new byte[] {0x0A, -1}, CoreUtil.stringToBytes("0aFF"));
        // An odd length drops the last digit, so three digits give one byte.
        assertArrayEquals(new byte[] {(byte) 0xAB}, CoreUtil.stringToBytes("ABC"));
        assertNull(CoreUtil.stringToBytes(null));
    }

    @Test
    public void writeLogAppendsLinesOnlyToWritableStorage() throws Exception {
        new AndroidHost();
        File log = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "core.log");
        // With read-only storage writeLog writes nothing and does not even create the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        CoreUtil.writeLog("core.log", "lost");
        assertFalse(log.exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CoreUtil.writeLog("core.log", "first");
        CoreUtil.writeLog("core.log", "second");
        // Each call appends one line and keeps the lines written before it.
        assertEquals(Arrays.asList("first", "second"), Files.readAllLines(log.toPath()));
    }
}
