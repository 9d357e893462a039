/*
 * Goes straight to home when setup was recorded as done. Otherwise it shows a three-page wizard
 * and follows bonding, A2DP and link states through one SetupReceiver, registered both with the
 * system and with CoreManager. An A2DP profile proxy reports whether a headset is already
 * connected, and handleConnectedDevice then picks the completed or the welcome page. showPage
 * opens the link when the completed page appears for a known headset, and finishSetup records the
 * flag and moves on to the tour.
 */
package com.velnenor.hostapp.sbh70;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.melvanex.android.core.CoreManager;
import com.melvanex.android.core.RemoteState;
import com.velnenor.hostapp.sbh70.internal.HeadsetService;
import com.velnenor.hostapp.sbh70.view.MultipointErrorDialog;
import com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels;

/**
 * The launcher: the setup wizard's welcome (0), pairing (1) and completed (2) pages, or the home
 * screen once setup is done.
 */
public final class SetupActivity extends AppCompatActivity {

    /** The default preference that records a finished setup. */
    private static final String PREF_SETUP_DONE = "com.velnenor.hostapp.sbh70.prefs.SETUP_DONE";

    /**
     * Set only when setup is not yet done; handleConnectedDevice, showPage and updateState all use
     * it.
     */
    ViewPager viewPager;

    /** The supported headset that connected: the completed page opens its link. */
    private CharSequence deviceAddress;

    /**
     * Null when onCreate left early for home, which is why onDestroy checks it before
     * unregistering.
     */
    private SetupReceiver receiver;

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_SETUP_DONE, false)) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            // Returning here skips the layout and both registrations, so onDestroy has nothing to
            // undo.
            return;
        }
        setContentView(R.layout.activity_setup);
        final SetupPagerAdapter adapter = new SetupPagerAdapter(this);
        // Set before setAdapter, so the pager works with all three pages from the start.
        adapter.pageCount = 3;
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Registered until destroyed, so pairing in the system settings is still followed.
        receiver = new SetupReceiver(this);
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(receiver, filter);
        // The same receiver is removed from both registrations in onDestroy.
        CoreManager.getInstance(this).addStateUpdateReceiver(receiver);
        // A headset already connected goes straight to the completed page.
        final BluetoothAdapter bluetooth = CoreManager.getAdapter();
        if (bluetooth != null) {
            // Without an adapter no proxy is asked for, and the pager stays on page 0, the welcome
            // page.
            bluetooth.getProfileProxy(this, new ProfileServiceListener(this), BluetoothProfile.A2DP);
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            CoreManager.getInstance(this).removeStateUpdateReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * The first connected A2DP device, or null: a supported headset is opened on the completed
     * page, anything else shows the welcome page.
     */
    final void handleConnectedDevice(final BluetoothDevice device) {
        if (device != null && DeviceModels.isSupportedModel(device.getName())) {
            deviceAddress = device.getAddress();
            showPage(2);
        } else {
            showPage(0);
        }
    }

    /** Shows a page; the completed page opens the link to the headset. */
    final void showPage(final int page) {
        // Showing page 2 before any headset connected only moves the pager and opens no link.
        if (page == 2 && deviceAddress != null) {
            startService(HeadsetService.createOpenIntent(this, deviceAddress));
        }
        viewPager.setCurrentItem(page);
    }

    /**
     * Shows a bond, A2DP or link state on the pairing page and offers a retry when the link failed
     * to open. Returns current, which SetupReceiver keeps as the next previous state.
     */
    final int updateState(final CharSequence address, final int current, final int previous) {
        ((SetupPagerAdapter) viewPager.getAdapter()).updatePairingStatus(current, previous);
        // The dialog appears for every error state passed in, after the pairing status has been
        // updated.
        if (RemoteState.isErrorOpening(current)) {
            MultipointErrorDialog.showMultipointError(address, getSupportFragmentManager());
        }
        // For example, for opening followed by opened, the second call gets opened with opening as
        // previous, and returns opened to be kept for the call after.
        return current;
    }

    /** Records that setup is done and goes on to the tour, which ends at home. */
    final void finishSetup() {
        // apply updates the in-memory value at once, so a launch in the same process already sees
        // setup as done.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PREF_SETUP_DONE, true).apply();
        startActivity(new Intent(this, TourActivity.class));
        // Finishing takes the wizard off the back stack, so going back from the tour does not
        // return here.
        finish();
    }
}
