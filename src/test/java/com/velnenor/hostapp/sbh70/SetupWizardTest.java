/*
 * Walks the setup activity through its pages with a HeadsetRig. The path runs through welcome,
 * then pairing driven by bond and A2DP broadcasts, then the completed page that opens the
 * headset's link, then the tour and home. It also calls SetupPagerAdapter.updatePairingStatus
 * directly to check the status text and button enabling for each state and the one before it.
 * setUp builds a fresh rig for each test, and launch starts the activity from the package's launch
 * intent. The main looper runs after every click or broadcast so receivers and views settle before
 * any assertion.
 */
package com.velnenor.hostapp.sbh70;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTING;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.melvanex.android.gaia.GaiaClient;

import host.HeadsetRig;

import java.io.IOException;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    /**
     * Action of the service intent that opens a device's link; the retry and the completed page
     * are checked against it.
     */
    private static final String OPEN = "com.velnenor.hostapp.sbh70.action.OPEN_DEVICE";

    private HeadsetRig rig;
    private Application app;
    private ActivityController<SetupActivity> controller;

    @Before
    public void setUp() throws Exception {
        rig = new HeadsetRig("SBH70");
        // app comes from the rig's host, so broadcasts and started services go through the app the
        // rig set up.
        app = rig.host.app;
    }

    /** Welcome, pairing as the broadcasts tell, the headset's link opened, tour, then home. */
    @Test
    public void wizardPairsTheHeadsetOpensItsLinkAndGoesOnToTheTourThenHome() throws Exception {
        // Removing the device from the A2DP profile makes the wizard start on welcome instead of
        // finding it connected.
        shadowOf(rig.a2dp).removeDevice(rig.device);
        SetupActivity setup = launch();
        assertEquals(app.getString(R.string.action_next), text(setup, R.id.btn_setup));
        click(setup, R.id.btn_setup);
        // Bonding shows the pairing text and disables manual and skip.
        bond(rig.device, BOND_BONDING);
        assertStatus(setup, R.string.setup_status_pairing, false);
        a2dp(rig.device, STATE_CONNECTING);
        assertStatus(setup, R.string.setup_status_connecting, false);
        // The profile must list the device as connected before the broadcast arrives.
        shadowOf(rig.a2dp).addDevice(rig.device, STATE_CONNECTED);
        a2dp(rig.device, STATE_CONNECTED);
        assertEquals(app.getString(R.string.action_done), text(setup, R.id.btn_setup));
        // The link opens off the main thread, so await polls for up to 10000 ms.
        assertTrue(rig.host.await(() -> GaiaClient.getInstance(HeadsetRig.ADDRESS).isOpened(), 10000));
        click(setup, R.id.btn_setup);
        assertTrue(setup.isFinishing());
        assertStarted(TourActivity.class);
        // A second launch after the wizard has finished closes at once and starts home.
        assertTrue(launch().isFinishing());
        assertStarted(HomeActivity.class);
    }

    /** A headset connected at launch is opened; a refused link offers a retry that opens it again. */
    @Test
    public void connectedHeadsetIsOpenedAtLaunchAndARefusedLinkOffersARetry() throws Exception {
        // The connect exception set on this socket's shadow is what makes the link open fail in
        // this test.
        BluetoothSocket socket = rig.device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setConnectException(new IOException("Connection refused"));
        socket.close();
        SetupActivity setup = launch();
        assertEquals(app.getString(R.string.action_done), text(setup, R.id.btn_setup));
        // The open attempt fails off the main thread, so the retry dialog is awaited.
        assertTrue(rig.host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        // A rotation makes the dialog anew; its retry still opens the headset.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // recreate destroys and rebuilds the activity; the dialog after it must be a new instance
        // with the multipoint error message.
        controller.recreate();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, dialog);
        assertEquals(app.getString(R.string.dialog_multipoint_error), shadowOf(dialog).getMessage());
        // Clearing earlier started services makes the next one the retry's intent.
        shadowOf(app).clearStartedServices();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(OPEN, retry.getAction());
        // The address extra is read as a CharSequence and compared as a String.
        assertEquals(HeadsetRig.ADDRESS, retry.getCharSequenceExtra("address").toString());
    }

    /** "Manual" opens the pairing dialog, whose button opens Bluetooth settings; "skip" finishes. */
    @Test
    public void pairingPageOffersManualPairingAndSkip() throws Exception {
        shadowOf(rig.a2dp).removeDevice(rig.device);
        SetupActivity setup = launch();
        click(setup, R.id.btn_setup);
        click(setup, R.id.btn_setup2_manual);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.setup_pairing_title), shadowOf(dialog).getTitle().toString());
        // The negative button opens the system Bluetooth settings.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        click(setup, R.id.btn_setup2_skip);
        assertTrue(setup.isFinishing());
        assertStarted(TourActivity.class);
    }

    /** updatePairingStatus: text and buttons for bond, A2DP and link-error states, each after the last. */
    @Test
    public void pairingStatusFollowsTheStatesAndTheirOrder() throws Exception {
        shadowOf(rig.a2dp).removeDevice(rig.device);
        SetupActivity setup = launch();
        click(setup, R.id.btn_setup);
        SetupPagerAdapter pager = (SetupPagerAdapter) setup.viewPager.getAdapter();
        // The new state comes first and the previous one second; bond states (10 to 12) and A2DP
        // states (0 to 2) do not overlap, so one method takes both.
        pager.updatePairingStatus(BOND_BONDING, BOND_NONE);
        // An A2DP disconnect right after bonding keeps the pairing text and the buttons disabled.
        pager.updatePairingStatus(STATE_DISCONNECTED, BOND_BONDING);
        assertStatus(setup, R.string.setup_status_pairing, false);
        // Recorded as still bonding, so the bond's end is an error.
        pager.updatePairingStatus(BOND_NONE, STATE_DISCONNECTED);
        // A bond falling to none shows the error and enables manual and skip again.
        assertStatus(setup, R.string.setup_status_error, true);
        pager.updatePairingStatus(STATE_DISCONNECTED, BOND_NONE); // keeps the error
        assertStatus(setup, R.string.setup_status_error, true);
        // BONDED keeps the error text but disables the buttons again.
        pager.updatePairingStatus(BOND_BONDED, STATE_DISCONNECTED);
        assertStatus(setup, R.string.setup_status_error, false);
        pager.updatePairingStatus(STATE_CONNECTING, BOND_BONDED);
        pager.updatePairingStatus(STATE_DISCONNECTED, STATE_CONNECTING);
        // Dropping from connecting to disconnected is an error.
        assertStatus(setup, R.string.setup_status_error, true);
        // 843793 and 843809 lie outside both ranges and select the refused and timed-out texts.
        pager.updatePairingStatus(843793, STATE_DISCONNECTED);
        assertStatus(setup, R.string.setup_status_error_refused, true);
        pager.updatePairingStatus(843809, 843793);
        assertStatus(setup, R.string.setup_status_error_timed_out, true);
        // Any other disconnect clears the text.
        pager.updatePairingStatus(STATE_DISCONNECTED, 843809);
        // Text id 0 means the status line must be empty.
        assertStatus(setup, 0, true);
    }

    /**
     * SetupReceiver: an unsupported device connecting is an error on the pairing page, not opened;
     * the completed page opens the supported headset that connected, not the device before it.
     */
    @Test
    public void unsupportedDeviceIsAnErrorAndTheHeadsetThatConnectedIsOpened() throws Exception {
        shadowOf(rig.a2dp).removeDevice(rig.device);
        SetupActivity setup = launch();
        click(setup, R.id.btn_setup);
        BluetoothDevice sbh80 = rig.adapter.getRemoteDevice("00:11:22:33:44:80");
        BluetoothDevice speaker = rig.adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(sbh80).setName("SBH80");
        shadowOf(speaker).setName("Speaker X");
        // The unsupported device connects while the other is still only connecting, and that shows
        // the error.
        a2dp(sbh80, STATE_CONNECTING);
        a2dp(speaker, STATE_CONNECTED);
        assertStatus(setup, R.string.setup_status_error, true);
        // Nothing is opened and no dialog appears for the unsupported device.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a2dp(sbh80, STATE_CONNECTED);
        assertEquals(app.getString(R.string.action_done), text(setup, R.id.btn_setup));
        Intent open = shadowOf(app).getNextStartedService();
        assertEquals(OPEN, open.getAction());
        assertEquals(sbh80.getAddress(), open.getCharSequenceExtra("address").toString());
        // Only one open intent was started, for the device that connected.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private SetupActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SetupActivity.class.getName(), launch.getComponent().getClassName());
        // The launch intent must resolve to SetupActivity, so the wizard is the launcher entry.
        controller = Robolectric.buildActivity(SetupActivity.class, launch).setup();
        return controller.get();
    }

    private void bond(BluetoothDevice device, int state) {
        // Every bond broadcast reports BOND_NONE as the previous bond state.
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BOND_NONE));
    }

    private void a2dp(BluetoothDevice device, int state) {
        // Every A2DP broadcast reports STATE_DISCONNECTED as the previous state.
        send(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothA2dp.EXTRA_STATE, state)
                .putExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, STATE_DISCONNECTED));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(SetupActivity setup, int id) {
        setup.findViewById(id).performClick();
        idle();
    }

    private static String text(SetupActivity setup, int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    private void assertStatus(SetupActivity setup, int text, boolean enabled) {
        // Manual and skip must both follow the one enabled flag.
        assertEquals(text == 0 ? "" : app.getString(text), text(setup, R.id.txt_setup2_pairing));
        assertEquals(enabled, setup.findViewById(R.id.btn_setup2_manual).isEnabled());
        assertEquals(enabled, setup.findViewById(R.id.btn_setup2_skip).isEnabled());
    }

    private void assertStarted(Class<?> activity) {
        assertEquals(activity.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
