/*
 * Runs recording on a background HandlerThread through a RecordingHandler. startRecording starts
 * the service with an INIT intent, and onStartCommand then registers RecCommandReceiver for the
 * stop and suicide actions and queues message 1 with the start id and file name. stopRecording
 * only sends a local STOP broadcast, which reaches the handler through that receiver. Clients
 * listen for the started and stopped actions through registerReceiver and unregisterReceiver.
 */
package com.melvanex.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.melvanex.android.core.CoreUtil;

public final class RecService extends Service {

    public static final String ACTION_RECORDING_STARTED = "com.melvanex.android.action.ACTION_RECORDING_STARTED";
    public static final String ACTION_RECORDING_STOPPED = "com.melvanex.android.action.ACTION_RECORDING_STOPPED";

    private RecordingHandler handler;
    private BroadcastReceiver receiver;

    static void stopRecording(Context context) {
        Intent intent = new Intent(context, RecService.class);
        intent.setAction("com.melvanex.android.action.ACTION_REC_STOP");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void startRecording(Context context, CharSequence filename) {
        Intent intent = new Intent(context, RecService.class);
        intent.setAction("com.melvanex.android.action.ACTION_REC_INIT");
        intent.putExtra("rec_filename", filename);
        context.startService(intent);
    }

    /**
     * Subscribes a client receiver to ACTION_RECORDING_STARTED and ACTION_RECORDING_STOPPED
     * through LocalBroadcastManager, so only broadcasts sent within this process reach it.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RECORDING_STARTED);
        filter.addAction(ACTION_RECORDING_STOPPED);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        // The thread, handler and receiver are created once per service instance, so later starts
        // reuse them.
        HandlerThread thread = new HandlerThread("RecService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        handler = new RecordingHandler(getApplicationContext(), thread.getLooper());
        receiver = new RecCommandReceiver(handler);
    }

    @Override
    @SuppressLint("NewApi")
    public final void onDestroy() {
        if (handler != null) {
            Looper looper = handler.getLooper();
            // From API 18 quitSafely lets messages already due run before the looper stops; quit
            // discards every pending message.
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

        // A null intent comes from the system restarting a sticky service; with no file name to
        // record, the service stops itself.
        if (intent == null) {
            stopSelf();
        } else {
            String action = intent.getAction();
            CoreUtil.logInfo();

            if ("com.melvanex.android.action.ACTION_REC_INIT".equals(action)) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.melvanex.android.action.ACTION_REC_STOP");
                filter.addAction("com.melvanex.android.action.ACTION_REC_SUICIDE");
                // Registered once, however many starts arrive.
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);

                // Drops an INIT still queued so only the latest file name is used; arg1 carries
                // startId and obj the file name, which may be null. Only INIT makes the service
                // sticky; other actions are ignored.
                handler.removeMessages(1);
                Message msg = handler.obtainMessage(1, startId, 0);
                msg.obj = intent.getCharSequenceExtra("rec_filename");
                handler.sendMessage(msg);
                ret = START_STICKY;
            }
        }
        return ret;
    }
}
