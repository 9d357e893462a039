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

        // Only one of display and powerManager is set. Display.getState needs API 20, hence the
        // KITKAT_WATCH target.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
        } else {
            powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        }
    }

    final CharSequence getFileName() {
        // The name is the start time in lowercase hex milliseconds, e.g. 1000 gives "3e8.wav".
        return String.format("%x.wav", startTime);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        GaiaClient client = GaiaClient.getInstance(address);
        String action = intent.getAction();

        // On start the device gets 671745 with three action codes and 655881 0x37. On stop, 655881
        // 0x38 and 671746 with the same codes undo this.
        if ("com.melvanex.android.action.ACTION_RECORDING_STARTED".equals(action)) {
            if (client != null) {
                client.send(671745,
                    (byte) 11, (short) 24723, (short) 24725, (short) 24726);
                client.send(655881, (byte) 0x37);
            }

            // The toast is shown only while the screen is on.
            if ((powerManager != null && powerManager.isScreenOn())
                || (display != null && display.getState() == Display.STATE_ON)) {

                Toast toast = Toast.makeText(ctx, R.string.lifelog_recording, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        } else if ("com.melvanex.android.action.ACTION_RECORDING_STOPPED".equals(action)) {
            // The receiver unregisters itself, so a stop is handled once per recording.
            RecService.unregisterReceiver(ctx, this);

            if (client != null) {
                client.send(655881, (byte) 0x38);
                client.send(671746,
                    (byte) 11, (short) 24723, (short) 24725, (short) 24726);

                client.resetUserAction();
            }

            // Clearing the flag lets the next 24768 action start a new recording instead of
            // stopping one.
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
