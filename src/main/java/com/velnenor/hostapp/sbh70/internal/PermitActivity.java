/*
 * Asks for the audio, storage and phone-state permissions when started. Once every one is held, it
 * finds the connected A2DP device and, if that device's name is a supported model, turns on SCO
 * recording. Control runs from onStart through requestPermissions and onRequestPermissionsResult
 * to getProfileProxy and onServiceConnected, with the activity itself as the profile listener.
 */
package com.velnenor.hostapp.sbh70.internal;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.melvanex.android.service.ScoService;
import com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels;

import java.util.List;

public class PermitActivity extends AppCompatActivity implements BluetoothProfile.ServiceListener {

    public static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // finish only schedules the activity to close, so the rest of this method still runs and
        // can still start the profile lookup.
        finish();

        boolean allGranted = true;
        for (String permission : PERMISSIONS) {
            // A denial of any permission in PERMISSIONS stops the lookup.
            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.getProfileProxy(this, this, BluetoothProfile.A2DP);
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Only the first connected device is used; a null or empty list leaves source null, and
        // nothing more happens.
        BluetoothDevice source = null;
        final List<BluetoothDevice> list = proxy.getConnectedDevices();
        if (list != null && !list.isEmpty()) {
            source = list.get(0);
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy is closed right after the device list is read, as nothing later here needs it.
        adapter.closeProfileProxy(profile, proxy);
        if (source != null && DeviceModels.isSupportedModel(source.getName())) {
            final CharSequence address = getIntent().getCharSequenceExtra("address");

            // Stores SCO_RECORDING as true before recording starts. HeadsetService clears this key
            // when it opens a device.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("com.velnenor.hostapp.sbh70.prefs.SCO_RECORDING", true).apply();

            final RecordingReceiver receiver = new RecordingReceiver(this, address);
            // The receiver provides both the output file name and the callback passed to
            // ScoService.record.
            ScoService.record(this, receiver.getFileName(), receiver);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each start, and the result callback then finishes the activity.
        ActivityCompat.requestPermissions(this, PERMISSIONS);
    }
}
