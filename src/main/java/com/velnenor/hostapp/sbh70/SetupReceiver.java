/*
 * Turns bond and A2DP connection broadcasts into SetupActivity.updateState or
 * handleConnectedDevice calls, but only while the activity is still referenced. Each updateState
 * result is stored in lastState and used as the previous state when a remote opening error arrives
 * later. Other actions go to the StateUpdateReceiver base class, and onRemoteDeviceUpdate reacts
 * only to opening errors.
 */
package com.velnenor.hostapp.sbh70;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.melvanex.android.core.RemoteState;
import com.melvanex.android.core.StateUpdateReceiver;
import com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels;

import java.lang.ref.WeakReference;

/**
 * A broadcast receiver for the setup activity.
 *
 */
final class SetupReceiver extends StateUpdateReceiver {

    private final WeakReference activityRef;

    /**
     * Last value returned by SetupActivity.updateState. Starts at 0 before any broadcast.
     */
    private int lastState;

    /**
     * Creates a new instance.
     *
     * @param act The reference activity.
     */
    SetupReceiver(final SetupActivity act) {
        super();
        activityRef = new WeakReference<SetupActivity>(act);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SetupActivity act = (SetupActivity) activityRef.get();
        if (act != null) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Missing extras become Integer.MIN_VALUE, which updateState receives unchanged.
                final int current = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        Integer.MIN_VALUE);
                final int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        Integer.MIN_VALUE);
                final BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The state returned by the activity, not the raw broadcast value, is kept for
                // later error reports.
                lastState = act.updateState(device.getAddress(), current, previous);
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                final int current = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE,
                        Integer.MIN_VALUE);
                final int previous = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE,
                        Integer.MIN_VALUE);
                // A connected supported model skips straight to a page. An unsupported one is
                // reported with ERROR_OPENING as the current state and the connected state as the
                // previous one.
                if (current == BluetoothA2dp.STATE_CONNECTED) {
                    final BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Support is decided by the device name through DeviceModels.
                    if (DeviceModels.isSupportedModel(device.getName())) {
                        act.handleConnectedDevice(device);
                    } else {
                        lastState = act.updateState(device.getAddress(), RemoteState.ERROR_OPENING,
                                current);
                    }
                } else {
                    final BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    lastState = act.updateState(device.getAddress(), current, previous);
                }
            } else {
                // Actions other than bond and A2DP changes are left to the StateUpdateReceiver
                // base class.
                super.onReceive(context, intent);
            }
        }
    }

    @Override
    public void onRemoteDeviceUpdate(final Context context,
                                     final CharSequence address,
                                     final int state) {
        final SetupActivity act = (SetupActivity) activityRef.get();
        if (act != null) {
            // Non-error states are ignored here. An error is reported with the last stored state
            // as its previous state. For example, after a CONNECTING update, an opening error is
            // passed along with CONNECTING as the previous state.
            if (RemoteState.isErrorOpening(state)) {
                lastState = act.updateState(address, state, lastState);
            }
        }
    }
}
