// Stand-in for the support library's LocalBroadcastManager: in-process broadcasts, matched against
// the registered filters and delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /** One instance per application context. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a fresh instance without receivers; the library
        // keeps its first instance for good.
        if (instance == null || instance.context != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering again replaces the receiver's filter; the library keeps every filter it is
        // given.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Posts the intent to each matching receiver; returns whether any matched. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            if (entry.getValue().match(context.getContentResolver(), intent, false, "LocalBroadcast") >= 0) {
                final BroadcastReceiver receiver = entry.getKey();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A receiver unregistered since the send gets nothing.
                        synchronized (LocalBroadcastManager.this) {
                            if (!receivers.containsKey(receiver)) {
                                return;
                            }
                        }
                        receiver.onReceive(context, intent);
                    }
                });
                matched = true;
            }
        }
        return matched;
    }
}
