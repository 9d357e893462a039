/*
 * Carries out ScoService's SCO requests on the looper it is given, and keeps each request in the
 * default preferences from the open until SCO connects. 2565 stores the file to record into and
 * the retry count, then asks AudioManager to start SCO. startRecording, run once SCO is connected,
 * turns on SCO routing and reads that file back. 2562 stops the recording and SCO, removes all
 * three keys and stops the service.
 */
package com.melvanex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

/**
 * Runs ScoService's requests on its thread: 2565 opens SCO for a recording, 2562 closes it. The
 * preferences are the default ones that ScoService.close and opened read.
 */
final class ScoHandler extends Handler {

    private final Context context;
    private final ScoService service;
    private final SharedPreferences prefs;
    private final AudioManager audioManager;

    ScoHandler(Context context, Looper looper, ScoService service) {
        super(looper);
        this.context = context;
        this.service = service;
        // These are the same default preferences ScoService reads, so keys written here are seen
        // there.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * SCO audio is connected: routes it and records into the stored file.
     */
    final void startRecording() {
        audioManager.setBluetoothScoOn(true);
        // If no 2565 stored a file name, null is passed on.
        RecService.startRecording(context, prefs.getString("com.melvanex.android.prefs.SCO_RECORD_FILE", null));
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 2565) {
            // A retry from ScoService.close keeps the count it stored.
            prefs.edit()
                    .putString("com.melvanex.android.prefs.SCO_OPENING", context.getPackageName())
                    .putString("com.melvanex.android.prefs.SCO_RECORD_FILE", msg.obj.toString())
                    .putInt("com.melvanex.android.prefs.SCO_RETRY", prefs.getInt("com.melvanex.android.prefs.SCO_RETRY", 0))
                    .apply();
            audioManager.startBluetoothSco();
        } else if (msg.what == 2562) {
            RecService.stopRecording(context);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            prefs.edit()
                    .remove("com.melvanex.android.prefs.SCO_OPENING")
                    .remove("com.melvanex.android.prefs.SCO_RECORD_FILE")
                    .remove("com.melvanex.android.prefs.SCO_RETRY")
                    .apply();
            // arg1 is passed to stopSelf as a start id, so the service stops only if no later
            // start request has arrived.
            service.stopSelf(msg.arg1);
        }
    }
}
