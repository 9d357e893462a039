/*
 * Drives SCO recording through a ScoHandler on a background thread, keeping state in shared
 * preferences. close and opened check the SCO_OPENING preference and turn into SCO_CLOSED or
 * SCO_OPENED start intents, record sends SCO_RECORDING with a file name, and onStartCommand
 * forwards each to the handler as a direct call or a message. close with a retry records again to
 * the stored file instead of closing while the retry count stays below 3.
 */
package com.melvanex.android.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;

import com.melvanex.android.core.CoreUtil;

@TargetApi(18)
public final class ScoService extends Service {

    private ScoHandler handler;

    public static void close(Context context, boolean isRetry) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String running = prefs.getString("com.melvanex.android.prefs.SCO_OPENING", null);

        if (running == null) {
            CoreUtil.logError();
        } else {
            if (isRetry) {
                // With SCO_RETRY at 0, the first two retrying calls store 1 and 2 and record
                // again; the third reaches 3 and falls through to SCO_CLOSED. When no file was
                // stored, the path is the current time in milliseconds followed by .wav.
                int retry = prefs.getInt("com.melvanex.android.prefs.SCO_RETRY", 0);
                if (++retry < 3) {
                    String path = prefs.getString("com.melvanex.android.prefs.SCO_RECORD_FILE", String.format("%d.wav", System.currentTimeMillis()));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("com.melvanex.android.prefs.SCO_RETRY", retry);
                    editor.apply();
                    CoreUtil.logInfo();

                    ScoService.record(context, path, null);
                    return;
                }
            }
            Intent intent = new Intent(context, ScoService.class);
            intent.setAction("com.melvanex.android.action.SCO_CLOSED");
            context.startService(intent);
        }
    }

    public static void opened(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String running = prefs.getString("com.melvanex.android.prefs.SCO_OPENING", null);

        // Only acts when SCO_OPENING holds this app's package name; a missing value compares as
        // not equal.
        if (context.getPackageName().equals(running)) {
            Intent intent = new Intent(context, ScoService.class);
            intent.setAction("com.melvanex.android.action.SCO_OPENED");
            context.startService(intent);
        }
    }

    public static void record(Context context, CharSequence filename, BroadcastReceiver receiver) {
        // The optional receiver is subscribed to the RecService started and stopped broadcasts
        // before the service is started.
        if (receiver != null)
            RecService.registerReceiver(context, receiver);

        Intent intent = new Intent(context, ScoService.class);
        intent.setAction("com.melvanex.android.action.SCO_RECORDING");
        intent.putExtra("rec_filename", filename);
        context.startService(intent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        HandlerThread thread = new HandlerThread("ScoService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        handler = new ScoHandler(getApplicationContext(), thread.getLooper(), this);
    }

    @Override
    public final void onDestroy() {
        if (handler != null) {
            Looper looper = handler.getLooper();
            if (CoreUtil.HAS_JBMR2) {
                looper.quitSafely();
            } else {
                looper.quit();
            }
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        int ret = START_NOT_STICKY;

        if (intent == null) {
            stopSelf();
        } else if (handler == null) {
            CoreUtil.logError();
        } else {
            String action = intent.getAction();
            ret = START_STICKY;

            // SCO_OPENED calls the handler directly on the main thread that runs onStartCommand,
            // while closing and recording go through the handler's looper as messages with startId
            // in arg1 and -1 in arg2.
            if ("com.melvanex.android.action.SCO_OPENED".equals(action)) {
                handler.startRecording();
            } else if ("com.melvanex.android.action.SCO_CLOSED".equals(action)) {
                handler.obtainMessage(2562, startId, -1).sendToTarget();
            } else if ("com.melvanex.android.action.SCO_RECORDING".equals(action)) {
                Message msg = handler.obtainMessage(2565, startId, -1);
                msg.obj = intent.getCharSequenceExtra("rec_filename");
                msg.sendToTarget();
            } else {
                // Unknown actions leave the service not sticky.
                ret = START_NOT_STICKY;
            }
        }
        return ret;
    }
}
