package com.velnenor.hostapp.sbh70.internal;

import android.content.Context;

import com.melvanex.android.core.RemoteState;
import com.melvanex.android.core.StateUpdateReceiver;

/**
 * address must be set before the first update arrives. state starts at 0.
 */
final class DeviceStateReceiver extends StateUpdateReceiver {
    BatteryMonitor monitor;
    String address;
    private int state;

    @Override
    public final void onRemoteDeviceUpdate(Context context, CharSequence address, int remoteState) {
        if (this.address.equals(address)) {
            // The opened intent is sent only on the change from SOCKET_OPENING to SOCKET_OPENED, so
            // a repeated SOCKET_OPENED sends nothing.
            if (state == RemoteState.SOCKET_OPENING && remoteState == RemoteState.SOCKET_OPENED) {
                context.startService(HeadsetService.createOpenedIntent(context, address));
            } else if (RemoteState.isErrorOpening(remoteState)) {
                context.startService(HeadsetService.createCloseIntent(context, address));
            }

            // The state is recorded for every update to this address, errors included.
            state = remoteState;
        }
    }
}
