/*
 * Holds the latest battery status, two time values and a charging flag, and a list of
 * StatusListeners. When posted as a Runnable to its handler on the main looper, run() passes the
 * dispatcher itself to each listener's onDispatch to read the fields. Messages sent to the same
 * handler reach handleMessage, which passes m.what to onEvent. Copy-on-write iteration lets
 * listeners be added or removed while an event is delivered.
 */
package com.velnenor.hostapp.sbh70.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/** Dispatches status changes to the registered listeners on the main thread. */
public final class StatusDispatcher implements Handler.Callback, Runnable {
    /** The list of interested status listeners. */
    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    /**
     * Created lazily by getHandler() without its own locking; BatteryNotification calls it while
     * holding the lock on this object.
     */
    private Handler handler;

    public int status;
    public long primaryValue;
    public long secondaryValue;

    public StatusDispatcher() {
        // Same unknown markers that BatteryNotification sets when the device is removed.
        primaryValue = Integer.MIN_VALUE;
        secondaryValue = Integer.MIN_VALUE;
    }

    public boolean charging;

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    public void addListener(StatusListener listener) {
        // Adding a listener that is already registered has no effect.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean handleMessage(Message m) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            StatusListener listener = (StatusListener) iterator.next();
            listener.onEvent(m.what);
        }
        return true;
    }

    @Override
    public void run() {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            StatusListener listener = (StatusListener) iterator.next();
            listener.onDispatch(this);
        }
    }
}
