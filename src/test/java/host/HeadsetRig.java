package host;

import standin.HeadsetStandIn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * The phone's side for the start and the tests: Robolectric's Bluetooth shadows hold one bonded
 * headset, connected over A2DP and the headset profile, whose RFCOMM link HeadsetStandIn serves.
 */
public final class HeadsetRig {
    public static final String ADDRESS = "00:11:22:33:44:55";

    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final BluetoothA2dp a2dp;
    public final HeadsetStandIn headset;
    /**
     * As a field initializer this runs before the constructor body, so the process reset and
     * ABMService's creation come before any Bluetooth state is set.
     */
    public final AndroidHost host = new AndroidHost();

    public HeadsetRig(String name) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // What Android grants at install for a target of 23.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This is the device the shadows track for ADDRESS, given the name the test passes in.
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        // getProfileProxy for A2DP then hands the app this proxy.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BluetoothHeadset headsetProfile = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headsetProfile).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
        // The shadows hand every RFCOMM request the same socket, so this is the app's link.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        headset = new HeadsetStandIn(shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder()).start();
    }
}
