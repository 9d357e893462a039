/*
 * Sorts broadcasts by action. The battery alarm asks the headset's GaiaClient for its level, and
 * A2DP connection changes of supported headsets open or close the link through HeadsetService. SCO
 * audio changes go to ScoService, the other listed Bluetooth actions go to ABMService, and
 * anything else falls to StateUpdateReceiver, which hands link states to onRemoteDeviceUpdate.
 * Both A2DP and link states reach the status handler through sendEvent. connectionPending is
 * static, so the manifest instance and the one registered by the home screen see the same flag.
 */
package com.velnenor.hostapp.sbh70;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.melvanex.android.core.StateUpdateReceiver;
import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.service.ScoService;
import com.velnenor.hostapp.sbh70.internal.HeadsetService;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels;
import com.velnenor.smartconnect.accessorybatterymonitor.service.ABMService;

/**
 * The app's manifest receiver for the battery alarm, Bluetooth and SCO broadcasts. The home screen
 * also registers an instance with CoreManager for the link's states.
 */
public final class HostReceiver extends StateUpdateReceiver {

    /**
     * Set by PrefStateCallback before it resets the headset: the headset will drop and connect
     * again. PrefStateCallback closes the link on the reset's acknowledgement, so the drop closes
     * nothing; the headset's next connection clears it.
     */
    static boolean connectionPending;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.velnenor.hostapp.sbh70.action.BATTERY_UPDATE".equals(action)) {
            // BatteryMonitor's alarm: the answer reaches BatteryMonitor, which sets the next one.
            final GaiaClient client = GaiaClient.getInstance(intent.getCharSequenceExtra("address"));
            // A null client means no link exists for that address; without an opened link no level
            // is asked for.
            if (client != null && client.isOpened()) {
                client.send(GaiaClient.ACTION_GET_BATTERY_LEVEL);
            }
        } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only the supported headsets: closing another device would end the headset's link.
            if (DeviceModels.isSbh70OrRoss(device.getName())) {
                // A missing state reads as disconnected, which closes the link unless a reset is
                // pending.
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                // Every state of a supported headset is passed on, connecting and disconnecting
                // included.
                sendEvent(state);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    // Cleared on connect, so a later drop closes the link again.
                    connectionPending = false;
                    context.startService(
                            HeadsetService.createOpenIntent(context, device.getAddress()));
                } else if (state == BluetoothProfile.STATE_DISCONNECTED && !connectionPending) {
                    // Other states, such as connecting, only produce the event.
                    context.startService(
                            HeadsetService.createCloseIntent(context, device.getAddress()));
                }
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            // A missing state reads as an error and matches neither branch, so the broadcast is
            // ignored.
            final int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_ERROR);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                ScoService.opened(context);
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                // A drop straight from connecting is retried; ScoService counts the retries.
                ScoService.close(context, intent.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
                        == AudioManager.SCO_AUDIO_STATE_CONNECTING);
            }
        } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)
                || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                || BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)
                || BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action)) {
            // Battery tracking: ABMService tells these apart by the action.
            ABMService.startWithAction(context, intent, action);
        } else {
            // The link's states, for an instance registered with CoreManager.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onRemoteDeviceUpdate(final Context context, final CharSequence address,
                                     final int state) {
        // Link states from CoreManager share the same handler and event codes as A2DP states.
        sendEvent(state);
    }

    /** Hands a state to the status listeners (StatusDispatcher.handleMessage) as an event. */
    private static void sendEvent(final int state) {
        // The state value itself becomes the message's what, and the handler is fetched while
        // SHARED_STATE's monitor is held.
        synchronized (BatteryNotification.SHARED_STATE) {
            BatteryNotification.SHARED_STATE.getHandler().sendEmptyMessage(state);
        }
    }
}
