/*
 * Turns connection events and battery and idle readings into the text and top icons of three
 * TextViews. onEvent picks a status string and icon alpha, and on connect or disconnect it also
 * pulls the latest values from BatteryNotification.SHARED_STATE through onDispatch. onDispatch
 * builds the battery icon, talk-time text and idle text from a StatusDispatcher. Each view is
 * written only when its new value differs from the cached last* field, so repeated identical
 * events leave the views untouched.
 */
package com.velnenor.hostapp.sbh70;

import android.bluetooth.BluetoothProfile;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.melvanex.android.core.CoreUtil;
import com.melvanex.android.core.RemoteState;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.hostapp.sbh70.view.StatusDispatcher;
import com.velnenor.hostapp.sbh70.view.StatusListener;
import com.sybelix.android.util.common.TimeUtil;

final class StatusViewHolder implements StatusListener {

    private final TextView connStatusView;
    private final TextView batteryView;
    private final TextView idleView;

    /**
     * Values last written to the views. They start at 0 and null, so the first real value always
     * differs and reaches the view.
     */
    private int lastConnTextRes;
    private int lastConnAlpha;
    private int lastBatteryIcon;
    private String lastBatteryText;
    private String lastIdleText;

    StatusViewHolder(View content) {
        connStatusView = (TextView) content.findViewById(R.id.txt_status_conn);
        batteryView = (TextView) content.findViewById(R.id.txt_status_battery);
        idleView = (TextView) content.findViewById(R.id.txt_status_idle);
    }

    /** The icon alpha is only touched when the status text actually changes. */
    private void setConnStatus(int res, int alpha) {
        Drawable drawable = null;
        if (lastConnTextRes != res) {
            lastConnTextRes = res;
            connStatusView.setText(lastConnTextRes);
            // Index 1 of getCompoundDrawables is the top drawable; when it is null the alpha step
            // below is skipped.
            drawable = connStatusView.getCompoundDrawables()[1];
        }
        // Example: disconnected (127) then connected sets alpha 255, because both text and alpha
        // differ. A second connected event changes neither. Text changing while alpha stays equal
        // leaves the alpha alone.
        if (drawable != null && lastConnAlpha != alpha) {
            lastConnAlpha = alpha;
            drawable.setAlpha(lastConnAlpha);
        }
    }

    @Override
    public void onEvent(int event) {
        // The A2DP profile states map to connecting, connected, disconnecting and disconnected;
        // SOCKET_OPENED and SOCKET_CLOSED are handled like STATE_CONNECTED and STATE_DISCONNECTED.
        // Disconnected and error dim the icon to alpha 127 of 255. Any other event changes nothing.
        if (event == BluetoothProfile.STATE_CONNECTING) {
            setConnStatus(R.string.setup_status_connecting, 255);
        } else if (event == BluetoothProfile.STATE_CONNECTED || event == RemoteState.SOCKET_OPENED) {
            // Refreshes the battery and idle views from the shared state before the status text is
            // updated.
            onDispatch(BatteryNotification.SHARED_STATE);
            setConnStatus(R.string.setup_status_connected, 255);
        } else if (event == BluetoothProfile.STATE_DISCONNECTING) {
            setConnStatus(R.string.setup_status_disconnecting, 255);
        } else if (event == BluetoothProfile.STATE_DISCONNECTED || event == RemoteState.SOCKET_CLOSED) {
            onDispatch(BatteryNotification.SHARED_STATE);
            setConnStatus(R.string.setup_status_disconnected, 127);
        } else if (RemoteState.isErrorOpening(event)) {
            setConnStatus(R.string.setup_status_error, 127);
        }
    }

    @Override
    public void onDispatch(StatusDispatcher dispatcher) {
        // status is used as a percentage by the thresholds below. primaryValue and secondaryValue
        // are cast to int and read as talk time and idle time.
        final int battery = dispatcher.status;
        final int talkTime = (int) dispatcher.primaryValue;
        final boolean charging = dispatcher.charging;

        int batteryIcon = R.drawable.icon_status_battery;
        String batteryText = null;

        // Integer.MIN_VALUE marks an unknown talk time. The icon then stays icon_status_battery
        // and the text stays null, which the update below shows dimmed with the fixed
        // txt_status_battery label.
        if (talkTime != Integer.MIN_VALUE) {

            final int talkTimeDays = TimeUtil.roundToDays(talkTime);
            final int talkTimeHours = TimeUtil.roundToHour(talkTime);
            final Resources res = batteryView.getResources();

            // Starts at the 0-level image and is raised by the first threshold the percentage
            // exceeds. The checks run from highest down, so each image covers one band. Example:
            // 60 fails >85 and >71, passes >57 and gets the _71 image; 5 or below keeps _0.
            batteryIcon = charging
                    ? R.drawable.battery_charging_status_0
                    : R.drawable.battery_status_0;
            if (battery > 85) {
                batteryIcon = charging
                        ? R.drawable.battery_charging_status_100
                        : R.drawable.battery_status_100;
            } else if (battery > 71) {
                batteryIcon = charging
                        ? R.drawable.battery_charging_status_85
                        : R.drawable.battery_status_85;
            } else if (battery > 57) {
                batteryIcon = charging
                        ? R.drawable.battery_charging_status_71
                        : R.drawable.battery_status_71;
            } else if (battery > 43) {
                batteryIcon = charging
                        ? R.drawable.battery_charging_status_57
                        : R.drawable.battery_status_57;
            } else if (battery > 28) {
                batteryIcon = charging
                        ? R.drawable.battery_charging_status_43
                        : R.drawable.battery_status_43;
            } else if (battery > 15) {
                batteryIcon = charging
                        ? R.drawable.battery_charging_status_28
                        : R.drawable.battery_status_28;
            } else if (battery > 5) {
                batteryIcon = charging
                        ? R.drawable.battery_charging_status_15
                        : R.drawable.battery_status_15;
            }

            // The hour count shown is talkTimeHours plus talkTimeDays * 24, built from the two
            // TimeUtil results of the same value.
            batteryText = res.getString(R.string.battery_status_talktime,
                    talkTimeHours + talkTimeDays * 24, battery);
        }

        // The icon and text are rewritten together whenever either one differs from the last
        // write.
        if (batteryView != null && (lastBatteryIcon != batteryIcon
                || !CoreUtil.isEquals(lastBatteryText, batteryText))) {

            lastBatteryIcon = batteryIcon;
            lastBatteryText = batteryText;
            batteryView.setCompoundDrawablesWithIntrinsicBounds(0, lastBatteryIcon, 0, 0);
            // Null text means there is no talk time, so the new top icon is dimmed to 127 and the
            // fixed label is shown. Otherwise the icon is set back to full alpha 255.
            if (lastBatteryText == null) {
                batteryView.getCompoundDrawables()[1].setAlpha(127);
                batteryView.setText(R.string.txt_status_battery);
            } else {
                batteryView.getCompoundDrawables()[1].setAlpha(255);
                batteryView.setText(lastBatteryText);
            }
        }

        final int idleTime = (int) dispatcher.secondaryValue;
        String idleText = null;
        // Uses the same Integer.MIN_VALUE unknown marker as talk time. An unknown value, or a
        // missing idleView, leaves idleText null.
        if (idleTime > Integer.MIN_VALUE && idleView != null) {
            final Resources res = idleView.getResources();
            final int idleDays = TimeUtil.roundToDays(idleTime);
            final int idleHours = TimeUtil.roundToHour(idleTime);
            // Shows days and hours when both are positive, days alone when hours is 0, and hours
            // alone, even 0, when days is 0. Example: 2 days and 0 hours gives the days-only
            // string.
            idleText = idleDays > 0
                    ? (idleHours > 0
                            ? res.getString(R.string.battery_status_idletime_days_hours,
                                    idleDays, idleHours)
                            : res.getString(R.string.battery_status_idletime_days, idleDays))
                    : res.getString(R.string.battery_status_idletime_hours, idleHours);
        }

        // Because a null lastIdleText also forces a write, a null idleText is written again on
        // every dispatch. Non-null text is written only when it changes.
        if (idleView != null && (lastIdleText == null
                || !CoreUtil.isEquals(lastIdleText, idleText))) {

            lastIdleText = idleText;
            idleView.setText(lastIdleText);
        }
    }
}
