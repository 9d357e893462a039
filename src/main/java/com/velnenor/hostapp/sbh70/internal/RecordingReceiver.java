/*
 * Follows one SCO recording through its started and stopped broadcasts. On start it registers
 * extra user-action codes and plays a rising tone. On stop it reverses both, unregisters itself
 * from RecService and clears the saved SCO_RECORDING flag. Toasts appear only while the screen is
 * on, and the constructor's start time names the recording file.
 */
package com.velnenor.hostapp.sbh70.internal;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.gaia.NotificationEvent;
import com.melvanex.android.gaia.Tone;
import com.melvanex.android.service.RecService;
import com.velnenor.hostapp.sbh70.R;

final class RecordingReceiver extends BroadcastReceiver {
    private CharSequence address;
    private final long startTime;

    private PowerManager powerManager;
    private Display display;

    RecordingReceiver(Context ctx, CharSequence addr) {
        address = addr;
        startTime = System.currentTimeMillis();

        // Display.getState needs API 20, so above KitKat the display state is checked, while older
        // releases use PowerManager.isScreenOn. Exactly one of the two fields is set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
        } else {
            powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        }
    }

    final CharSequence getFileName() {
        // Lower-case hex of the start time in milliseconds; for example, 255 gives ff.wav.
        return String.format("%x.wav", startTime);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        GaiaClient client = GaiaClient.getInstance(address);
        String action = intent.getAction();

        // On start the device gets ACTION_REGISTER_NOTIFICATION with three action codes and
        // ACTION_PLAY_TONE SHORT_LOW_TO_HIGH. On stop, ACTION_PLAY_TONE SHORT_HIGH_TO_LOW and
        // ACTION_CANCEL_NOTIFICATION with the same codes undo this.
        if ("com.melvanex.android.action.ACTION_RECORDING_STARTED".equals(action)) {
            // Without a client, only the toast is shown.
            if (client != null) {
                client.send(GaiaClient.ACTION_REGISTER_NOTIFICATION,
                    NotificationEvent.USER_ACTION, (short) 24723, (short) 24725, (short) 24726);
                client.send(GaiaClient.ACTION_PLAY_TONE, Tone.SHORT_LOW_TO_HIGH);
            }

            if ((powerManager != null && powerManager.isScreenOn())
                || (display != null && display.getState() == Display.STATE_ON)) {

                Toast toast = Toast.makeText(ctx, R.string.lifelog_recording, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        } else if ("com.melvanex.android.action.ACTION_RECORDING_STOPPED".equals(action)) {
            // Unregistered first, so later broadcasts no longer reach this receiver.
            RecService.unregisterReceiver(ctx, this);

            if (client != null) {
                client.send(GaiaClient.ACTION_PLAY_TONE, Tone.SHORT_HIGH_TO_LOW);
                client.send(GaiaClient.ACTION_CANCEL_NOTIFICATION,
                    NotificationEvent.USER_ACTION, (short) 24723, (short) 24725, (short) 24726);

                client.resetUserAction();
            }

            // The flag is removed even when there is no client, so BatteryMonitor treats the next
            // USER_ACTION as a start request again.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .remove("com.velnenor.hostapp.sbh70.prefs.SCO_RECORDING").apply();

            if ((powerManager != null && powerManager.isScreenOn())
                || (display != null && display.getState() == Display.STATE_ON)) {

                Toast toast = Toast.makeText(ctx, R.string.lifelog_recorded, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
