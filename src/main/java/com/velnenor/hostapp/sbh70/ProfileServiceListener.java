/*
 * Records when a Bluetooth profile proxy connects, closes that proxy at once, and hands the first
 * connected device (or null when none is connected) to the setup activity, if that activity is
 * still alive.
 */
package com.velnenor.hostapp.sbh70;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;

import com.melvanex.android.core.CoreManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Listens for a Bluetooth profile proxy to connect and reports its first connected device.
 *
 */
final class ProfileServiceListener implements BluetoothProfile.ServiceListener {

    /**
     * Uptime in milliseconds of the most recent proxy connection. It is static, so it is shared by
     * all instances, and it does not count deep sleep.
     */
    static long lastConnectTime;

    private final WeakReference activityRef;

    /**
     * Creates a new listener.
     *
     * @param act The activity to control.
     */
    ProfileServiceListener(final SetupActivity act) {
        this.activityRef = new WeakReference<SetupActivity>(act);
    }

    @Override
    public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
        ProfileServiceListener.lastConnectTime = SystemClock.uptimeMillis();
        final List<BluetoothDevice> devices = proxy.getConnectedDevices();
        // Only index 0 is reported, so with several connected devices the proxy's list order
        // decides which one is used.
        final BluetoothDevice device = devices.isEmpty() ? null : devices.get(0);
        final BluetoothAdapter adapter = CoreManager.getAdapter();
        if (adapter != null) {
            // The proxy is closed before the handoff. Only the BluetoothDevice taken from it is
            // passed on.
            adapter.closeProfileProxy(profile, proxy);
        }
        final SetupActivity act = (SetupActivity) activityRef.get();
        if (act != null) {
            act.handleConnectedDevice(device);
        }
    }

    @Override
    public void onServiceDisconnected(final int profile) {
    }

}
