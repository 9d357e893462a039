/*
 * Checks the first device connected on a Bluetooth profile proxy and, if
 * DeviceModels.isSbh70OrRoss accepts its name, asks HeadsetService to open a connection to its
 * address. An empty or null list opens nothing. The proxy is closed right after the list is read,
 * before the service starts.
 */
package com.velnenor.hostapp.sbh70.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels;

import java.util.List;

final class HeadsetProfileListener implements BluetoothProfile.ServiceListener {
    final BluetoothAdapter adapter;
    final Context context;

    HeadsetProfileListener(BluetoothAdapter bluetoothAdapter, Context ctx) {
        adapter = bluetoothAdapter;
        context = ctx;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        List<BluetoothDevice> devices = proxy.getConnectedDevices();
        BluetoothDevice device = null;

        if (devices != null && !devices.isEmpty()) {
            device = devices.get(0);
        }

        adapter.closeProfileProxy(profile, proxy);

        if (device != null && DeviceModels.isSbh70OrRoss(device.getName())) {
            context.startService(HeadsetService.createOpenIntent(context, device.getAddress()));
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        // ignore
    }
}
