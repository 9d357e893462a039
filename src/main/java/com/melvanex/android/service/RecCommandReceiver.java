/*
 * Turns the stop and suicide local broadcasts into actions on the recording thread and the
 * service: a stop replaces any queued message 2 with a new one whose arg1 is Integer.MAX_VALUE,
 * and a suicide unregisters this receiver and stops RecService.
 */
package com.melvanex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.melvanex.android.core.CoreUtil;

final class RecCommandReceiver extends BroadcastReceiver {

    private final Handler handler;

    protected RecCommandReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        CoreUtil.logInfo();

        if ("com.melvanex.android.action.ACTION_REC_STOP".equals(action)) {
            handler.removeMessages(2);
            Message msg = handler.obtainMessage(2);
            msg.arg1 = Integer.MAX_VALUE;

            // The handler must be a RecordingHandler; its listener is detached under the handler's
            // lock before the stop message is queued.
            synchronized (handler) {
                ((RecordingHandler) handler).detachListener();
            }
            handler.sendMessage(msg);
        } else if ("com.melvanex.android.action.ACTION_REC_SUICIDE".equals(action)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            intent.setClass(context, RecService.class);
            context.stopService(intent);
        }
    }
}
