package com.melvanex.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A receiver that can be used for getting callbacks about remote device updates,
 * such as when the remote device connects or disconnects. Override the
 * {@link #onRemoteDeviceUpdate(Context, CharSequence, int)} method to get the callbacks.
 * 
 * In order to receive these callbacks, the receiver must use the {@link #ACTION_DEVICE_STATE}
 * intent action when registered.
 */
public abstract class StateUpdateReceiver extends BroadcastReceiver {

    /**
     * StateHandler sends intents with this action carrying "address", "state" and "previous_state"
     * extras.
     */
    public static final String ACTION_DEVICE_STATE = "com.melvanex.android.action.DEVICE_STATE";

    private static final IntentFilter actionFilter = new IntentFilter();

    /**
     * Returns the same shared filter on every call; adding the action again still leaves a single
     * entry.
     */
    static IntentFilter createFilter() {
        StateUpdateReceiver.actionFilter.addAction(StateUpdateReceiver.ACTION_DEVICE_STATE);

        return StateUpdateReceiver.actionFilter;
    }

    /**
     * Receives the {@link #ACTION_DEVICE_STATE} broadcasts and calls the
     * {@link #onRemoteDeviceUpdate(Context, CharSequence, int)} method for
     * every state update.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (StateUpdateReceiver.ACTION_DEVICE_STATE.equals(intent.getAction())) {
            // A missing address extra gives null. A missing state gives Integer.MIN_VALUE, which
            // RemoteState names as unknown. The "previous_state" extra is not passed on.
            final CharSequence address = intent.getCharSequenceExtra(CoreManager.EXTRA_ADDRESS);
            final int state = intent.getIntExtra(CoreManager.EXTRA_STATE, Integer.MIN_VALUE);

            this.onRemoteDeviceUpdate(context, address, state);
        }
    }

    /**
     * Called when the connection state has been updated on the remote device.
     * 
     * @param context the context this method is invoked in
     * @param address the address of the remote device in question
     * @param state the state of the connection
     * 
     * @see RemoteState
     */
    public abstract void onRemoteDeviceUpdate(final Context context, final CharSequence address, final int state);
}
