/*
 * Turns connection state changes into local broadcasts of ACTION_DEVICE_STATE that carry the
 * device address, the new state and the previous state, and runs delayed state polling on the main
 * looper. scheduleState posts a message that, every 1500 ms, asks CoreManager whether the device
 * is connected, moving a CONNECTING check on to CONNECTED and a DISCONNECTING check on to
 * DISCONNECTED while counting down retries. The other message code forwards a disconnect request
 * to CoreManager. A broadcast manager must be set first; until then each broadcast only calls
 * logError.
 */
package com.melvanex.android.core;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A handler on the main looper that broadcasts state updates of the remote
 * device to any outside listeners.
 */
final class StateHandler extends Handler {

    private static final String TAG = StateHandler.class.getSimpleName();

    private LocalBroadcastManager broadcastManager;

    /**
     * Bound to the main looper, so every posted message and callback, including retry tasks and
     * client callbacks posted by CoreConnection, runs on the main thread.
     */
    StateHandler() {
        super(Looper.getMainLooper());
    }

    final LocalBroadcastManager getBroadcastManager() {

        return this.broadcastManager;
    }

    final void setBroadcastManager(final LocalBroadcastManager manager) {
        this.broadcastManager = manager;
    }

    /**
     * Builds the same intent as broadcastStateUpdate; this one is used by the polling in
     * handleMessage, the other by CoreConnection.updateState.
     */
    final void broadcastState(final CharSequence deviceAddress, final int newState, final int previousState) {
        if (this.broadcastManager == null) {
            CoreUtil.logError();
        } else {
            final Intent intent = new Intent(StateUpdateReceiver.ACTION_DEVICE_STATE);

            intent.putExtra(CoreManager.EXTRA_ADDRESS, deviceAddress);
            intent.putExtra(CoreManager.EXTRA_STATE, newState);
            intent.putExtra(CoreManager.EXTRA_PREVIOUS_STATE, previousState);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    final void scheduleState(final CharSequence deviceAddress, final int newState, final int retries, final int delay) {
        // The pooled message carries the state in arg1, the remaining retries in arg2 and the
        // address in obj, all read back in handleMessage.
        final Message message = Message.obtain(this, 749582);

        message.arg1 = newState;
        message.arg2 = retries;
        message.obj = deviceAddress;

        this.sendMessageDelayed(message, delay);
    }

    final void broadcastStateUpdate(final CharSequence deviceAddress, final int newState, final int previousState) {
        if (this.broadcastManager == null) {
            CoreUtil.logError();
        } else {
            final Intent intent = new Intent(StateUpdateReceiver.ACTION_DEVICE_STATE);

            intent.putExtra(CoreManager.EXTRA_ADDRESS, deviceAddress);
            intent.putExtra(CoreManager.EXTRA_STATE, newState);
            intent.putExtra(CoreManager.EXTRA_PREVIOUS_STATE, previousState);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public final void handleMessage(final Message message) {
        if (message.what == 749581) {
            final CharSequence deviceAddress = (CharSequence) message.obj;
            // The state is narrowed to a byte before being handed to disconnectDevice.
            final byte connectionState = (byte) message.arg1;

            CoreManager.ensureInstance().disconnectDevice(deviceAddress, connectionState);
        } else if (message.what == 749582) {
            final CharSequence deviceAddress = (CharSequence) message.obj;
            final int newState = message.arg1;
            int retries = message.arg2;

            // With retries 2 and the device never connecting, the checks run with 2, 1, then 0 and
            // stop without any broadcast; a connected result on any check schedules CONNECTED,
            // which broadcasts CONNECTED with CONNECTING as the previous state.
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                if (CoreManager.ensureInstance().isConnected(deviceAddress)) {
                    this.scheduleState(deviceAddress, BluetoothProfile.STATE_CONNECTED, retries, 1500);
                } else if (retries > 0) {
                    retries--;

                    this.scheduleState(deviceAddress, newState, retries, 1500);
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                this.broadcastState(deviceAddress, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                // Mirrors the connecting case: while the device still reports connected the
                // retries count down, and once retries reach zero polling stops with nothing
                // broadcast.
                if (CoreManager.ensureInstance().isConnected(deviceAddress)) {
                    if (retries > 0) {
                        --retries;

                        this.scheduleState(deviceAddress, newState, retries, 1500);
                    }
                } else {
                    // The retry count is passed along although the DISCONNECTED branch never reads
                    // it; that branch only broadcasts DISCONNECTED with DISCONNECTING as the
                    // previous state.
                    this.scheduleState(deviceAddress, BluetoothProfile.STATE_DISCONNECTED, retries, 1500);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                this.broadcastState(deviceAddress, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTING);
            }
        }
    }
}
