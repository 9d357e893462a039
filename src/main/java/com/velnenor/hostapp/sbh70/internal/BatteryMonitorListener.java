/*
 * Lets the shared status dispatcher end a BatteryMonitor. Events are ignored; a dispatch whose
 * primaryValue is Integer.MIN_VALUE removes this listener, stops the monitor's handler thread and
 * drops the monitor reference.
 */
package com.velnenor.hostapp.sbh70.internal;

import com.melvanex.android.core.CoreUtil;
import com.velnenor.hostapp.sbh70.view.StatusDispatcher;
import com.velnenor.hostapp.sbh70.view.StatusListener;

import android.os.Looper;

final class BatteryMonitorListener implements StatusListener {
    private BatteryMonitor monitor;

    BatteryMonitorListener(BatteryMonitor mon) {
        monitor = mon;
    }

    @Override
    public final void onEvent(int status) {
        // ignore
    }

    @Override
    public final void onDispatch(StatusDispatcher dispatcher) {
        // A state of Integer.MIN_VALUE ends monitoring: detach and quit the handler thread.
        if (dispatcher.primaryValue == Integer.MIN_VALUE) {
            dispatcher.removeListener(this);
            Looper looper = monitor.handler.getLooper();
            monitor.handler = null;
            if (looper != null) {
                if (CoreUtil.HAS_JBMR2) {
                    // quitSafely still delivers messages that are already due. Older releases only
                    // have quit, which drops everything pending.
                    looper.quitSafely();
                } else {
                    looper.quit();
                }
            }
            monitor = null;
        }
    }
}
