/*
 * Tracks one headset's battery over GaiaClient for a single remote address and reports the level
 * to ABMService, all on a background handler thread. The constructor queues a setup message that
 * loads preferences, voltage thresholds and the polling alarm. CoreClient callbacks arrive in
 * onUpdated and are re-posted as messages, so handleMessage processes them one at a time and in
 * order on that thread. Battery readings become a percentage and a next alarm in
 * updateBatteryStatus. Charge events can rewrite the thresholds held on the device, and
 * user-action events start or stop SCO recording, with the running state kept in shared
 * preferences.
 */
package com.velnenor.hostapp.sbh70.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.melvanex.android.core.CoreClient;
import com.melvanex.android.core.CoreStatus;
import com.melvanex.android.core.CoreUtil;
import com.melvanex.android.gaia.GaiaClient;
import com.melvanex.android.gaia.GaiaStatus;
import com.melvanex.android.gaia.LedPattern;
import com.melvanex.android.gaia.NotificationEvent;
import com.melvanex.android.gaia.Tone;
import com.melvanex.android.gaia.VoltageUtil;
import com.melvanex.android.service.ScoService;
import com.velnenor.hostapp.sbh70.HostReceiver;
import com.velnenor.hostapp.sbh70.R;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.hostapp.sbh70.view.StatusDispatcher;
import com.velnenor.smartconnect.accessorybatterymonitor.service.ABMService;

import java.lang.ref.WeakReference;

/**
 * Handler.Callback makes handleMessage run each message on the thread from getHandler, and
 * CoreClient.Callback delivers device updates to onUpdated.
 */
final class BatteryMonitor extends CoreClient.Callback implements Handler.Callback {
    private static final String TAG = BatteryMonitor.class.getSimpleName();
    /**
     * Event ids passed to addCallback; they match the ACTION_GET_BATTERY_LEVEL and
     * ACTION_EVENT_NOTIFICATION cases in handleMessage.
     */
    static final int[] EVENTS = {
        GaiaClient.ACTION_GET_BATTERY_LEVEL,
        GaiaClient.ACTION_EVENT_NOTIFICATION
    };
    final CharSequence address;
    /**
     * Set by a BATTERY_CHARGED event and cleared by the next ACTION_GET_BATTERY_LEVEL message,
     * which alone may rewrite the thresholds.
     */
    private volatile boolean awaitingRefresh;
    volatile WeakReference<Context> contextRef;
    /**
     * Alarm interval last scheduled. It starts at 0, so before KitKat the first reading always
     * sets a repeating alarm.
     */
    private long lastInterval;
    Handler handler;
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    SharedPreferences prefs;
    /**
     * Voltage points from VoltageUtil, null until message 1 has run. Index 1 sets the fast-polling
     * limit, indices 1 to 4 go to the device, and index 5 is compared with the reading taken after
     * charging.
     */
    volatile int[] thresholds;
    BatteryMonitorListener listener;

    BatteryMonitor(Context ctx, CharSequence remoteAddress) {
        contextRef = new WeakReference<>(ctx);
        address = remoteAddress;
        // Message 1 goes into the queue first, and the single looper handles messages in order, so
        // setup runs before any message posted later.
        getHandler().sendEmptyMessage(1);
    }

    /**
     * Starts a background-priority HandlerThread on first use. After BatteryMonitorListener sets
     * handler to null, the next call starts a new thread.
     */
    private Handler getHandler() {
        Handler h = handler;
        if (h == null) {
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handler = h = new Handler(thread.getLooper(), this);
        }
        return h;
    }

    @SuppressLint("DefaultLocale")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void updateBatteryStatus(byte chargerState, short batteryVoltage) {
        boolean charging = chargerState == CoreStatus.Battery.CHARGER_CONNECTED;
        int percent = 0;
        long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        int[] pts = thresholds;
        if (pts != null) {
            // Example: with thresholds[1] at 3600 and a reading of 3500, the interval drops to
            // 300000 ms (five minutes). A reading of 3600 or more keeps fifteen minutes.
            percent = VoltageUtil.convertToPercentage(pts, batteryVoltage);
            // Determine polling interval based on configured threshold.
            interval = pts[1] > batteryVoltage ? 300000L : interval;
        }

        AlarmManager manager = alarmManager;
        PendingIntent pending = pendingIntent;
        // Both fields stay null until message 1 has run, so no alarm is set before setup.
        if (manager != null && pending != null) {
            if (CoreUtil.HAS_KITKAT) {
                // From KitKat on, a single exact alarm is scheduled each time.
                lastInterval = interval;
                manager.setExact(AlarmManager.RTC, System.currentTimeMillis() + interval, pending);
            } else if (interval != lastInterval) {
                lastInterval = interval;
                manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pending);
            }
        }

        int prevStatus;
        boolean wasCharging;
        // Status and charging are read under the shared lock so the two values form a consistent
        // pair.
        synchronized (BatteryNotification.SHARED_STATE) {
            prevStatus = BatteryNotification.SHARED_STATE.status;
            wasCharging = BatteryNotification.SHARED_STATE.charging;
        }

        // The service is skipped only when the shared state already shows the same non-zero level
        // and charging. For example, prevStatus 40, percent 40 and wasCharging true sends nothing,
        // while wasCharging false resends every reading.
        if (prevStatus == 0 || prevStatus != percent || !wasCharging) {
            Context ctx = contextRef.get();
            Intent intent = new Intent(ctx, ABMService.class);
            intent.setAction("com.velnenor.smartconnect.DEVICE_BATTERY_STATUS");
            intent.putExtra("Address", String.valueOf(address));
            intent.putExtra("Level", percent);
            intent.putExtra("Charging", charging);
            ctx.startService(intent);
        }
    }

    /**
     * Adds the threshold commands to the batch and executes everything queued so far. With startup
     * false, ACTION_CANCEL_NOTIFICATION is sent for BATTERY_HIGH_THRESHOLD and
     * BATTERY_LOW_THRESHOLD before the new values. thresholds needs indices 1 to 4.
     */
    private void configureDevice(GaiaClient client, boolean startup) {
        if (!startup) {
            client.batch(GaiaClient.ACTION_CANCEL_NOTIFICATION,
                NotificationEvent.BATTERY_HIGH_THRESHOLD);
            client.batch(GaiaClient.ACTION_CANCEL_NOTIFICATION,
                NotificationEvent.BATTERY_LOW_THRESHOLD);
        }

        // BATTERY_LOW_THRESHOLD sends thresholds[2] then [1]; BATTERY_HIGH_THRESHOLD sends [3] then
        // [4]. Both are narrowed to short.
        client.batch(GaiaClient.ACTION_REGISTER_NOTIFICATION,
            NotificationEvent.BATTERY_LOW_THRESHOLD, (short) thresholds[2], (short) thresholds[1]);
        client.batch(GaiaClient.ACTION_REGISTER_NOTIFICATION,
            NotificationEvent.BATTERY_HIGH_THRESHOLD, (short) thresholds[3], (short) thresholds[4]);
        client.execute();
    }

    /**
     * running is the saved SCO_RECORDING flag. true closes the recording; false starts one only if
     * ContextCompat.checkSelfPermission returns PERMISSION_DENIED for none of PermitActivity.PERMISSIONS.
     */
    final void startRecording(boolean running) {
        Context ctx = contextRef.get();
        CharSequence addr = address;

        if (!running) {
            boolean permitted = true;

            // A single denied permission is enough to refuse, so the loop stops at the first one.
            for (String permission : PermitActivity.PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_DENIED) {
                    permitted = false;
                    break;
                }
            }

            if (permitted) {
                // The flag is saved before recording, so the next USER_ACTION event stops it rather
                // than starting another. RecordingReceiver removes the flag on stop.
                prefs.edit().putBoolean("com.velnenor.hostapp.sbh70.prefs.SCO_RECORDING", true).apply();

                RecordingReceiver receiver = new RecordingReceiver(ctx, addr);
                // The receiver gets the started and stopped broadcasts, and the file name comes
                // from the time the receiver was created.
                ScoService.record(ctx, receiver.getFileName(), receiver);
                return;
            }

            // Without permission, the headset plays a falling tone and PermitActivity opens with
            // the address. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is
            // not an Activity.
            GaiaClient.getInstance(addr).send(GaiaClient.ACTION_PLAY_TONE, Tone.TWO_FALLING_SCALE);
            ctx.startActivity(new Intent(ctx, PermitActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("address", addr));
        } else {
            // The saved flag is not cleared here; RecordingReceiver removes it when the stopped
            // broadcast arrives.
            ScoService.close(ctx, false);
        }
    }

    /**
     * msg.what is 1 for setup or a GaiaClient action id forwarded by onUpdated. Returning true
     * marks every message as handled, including unknown ids. The device cases do nothing while no
     * GaiaClient exists for the address.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final boolean handleMessage(Message msg) {
        GaiaClient client = GaiaClient.getInstance(address);

        switch (msg.what) {
            case 1:
                Context ctx = contextRef.get();
                Resources rsrc = ctx.getResources();
                prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                thresholds = VoltageUtil.getPoints(rsrc, prefs, R.array.batt_voltage_thresholds);
                alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(ctx, HostReceiver.class);
                intent.setAction("com.velnenor.hostapp.sbh70.action.BATTERY_UPDATE");
                intent.putExtra("address", address);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes
                // its extras. Every alarm set in updateBatteryStatus fires this BATTERY_UPDATE
                // broadcast.
                pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;

            case GaiaClient.ACTION_GET_API_VERSION:
                if (client != null) {
                    // The listener is added under the shared lock. It later detaches itself and
                    // stops this thread.
                    synchronized (BatteryNotification.SHARED_STATE) {
                        listener = new BatteryMonitorListener(this);
                        BatteryNotification.SHARED_STATE.addListener(listener);
                    }

                    // After registering for level and notification callbacks, the queries and
                    // registrations are only batched. configureDevice appends the threshold
                    // registrations and executes the whole batch.
                    client.addCallback(this, EVENTS);
                    client.batch(GaiaClient.ACTION_GET_APPLICATION_VERSION);
                    client.batch(GaiaClient.ACTION_GET_BATTERY_LEVEL);
                    client.batch(GaiaClient.ACTION_GET_LED_CONFIGURATION,
                            LedPattern.STATE_INCOMING_CALL_ESTABLISH);
                    client.batch(GaiaClient.ACTION_GET_LED_CONFIGURATION,
                            LedPattern.EVENT_A2DP_DISCONNECTED);
                    client.batch(GaiaClient.ACTION_GET_TONE_CONFIGURATION, Tone.EVENT_A2DP_DISCONNECTED);
                    client.batch(GaiaClient.ACTION_GET_TONE_CONFIGURATION, Tone.EVENT_RINGTONE);
                    client.batch(GaiaClient.ACTION_REGISTER_NOTIFICATION,
                            NotificationEvent.BATTERY_CHARGED);
                    client.batch(GaiaClient.ACTION_REGISTER_NOTIFICATION,
                            NotificationEvent.CHARGER_CONNECTION);
                    client.batch(GaiaClient.ACTION_REGISTER_NOTIFICATION,
                            NotificationEvent.USER_ACTION, (short) 24768);
                    configureDevice(client, true);
                }
                break;

            case GaiaClient.ACTION_GET_BATTERY_LEVEL:
                if (client != null) {
                    GaiaStatus status = (GaiaStatus) msg.obj;
                    short voltage = status.getBatteryVoltage();
                    byte charger = status.getChargerState();

                    // The reading requested by BATTERY_CHARGED is stored through setPoints if it
                    // differs from thresholds[5], and the new points are pushed to the device.
                    if (awaitingRefresh) {
                        awaitingRefresh = false;
                        if (voltage != thresholds[5]) {
                            thresholds = VoltageUtil.setPoints(prefs,
                                R.array.batt_voltage_thresholds, voltage, thresholds);
                            configureDevice(client, false);
                        }
                    }

                    // Runs for every reading, after any threshold update, so the percentage uses
                    // the new points.
                    updateBatteryStatus(charger, voltage);
                }
                break;

            case GaiaClient.ACTION_EVENT_NOTIFICATION:
                if (client != null) {
                    GaiaStatus status = (GaiaStatus) msg.obj;
                    byte event = status.getLastEvent();

                    // BATTERY_CHARGED requests a fresh reading and marks it for the awaitingRefresh
                    // step.
                    if (event == NotificationEvent.BATTERY_CHARGED) {
                        awaitingRefresh = true;
                        // The reply comes back through onUpdated as an ACTION_GET_BATTERY_LEVEL
                        // message, where awaitingRefresh is checked.
                        client.send(GaiaClient.ACTION_GET_BATTERY_LEVEL);
                    } else if (event == NotificationEvent.USER_ACTION) {
                        short action = status.getUserAction();
                        boolean userRecording =
                                prefs.getBoolean("com.velnenor.hostapp.sbh70.prefs.SCO_RECORDING", false);

                        // A recording starts only on action 24768. Once the flag is set, any
                        // USER_ACTION code, including those RecordingReceiver registers during
                        // recording, calls startRecording with true and stops it.
                        if (action == 24768 || userRecording) {
                            startRecording(userRecording);
                        }
                    } else if (event == NotificationEvent.BATTERY_LOW_THRESHOLD
                            || event == NotificationEvent.BATTERY_HIGH_THRESHOLD) {
                        short voltage = status.getBatteryVoltage();
                        byte charger = status.getChargerState();
                        // Threshold events carry their own voltage and charger state, so no new
                        // request is needed.
                        updateBatteryStatus(charger, voltage);
                    } else if (event == NotificationEvent.CHARGER_CONNECTION) {
                        byte charger = status.getChargerState();
                        StatusDispatcher dispatcher = BatteryNotification.SHARED_STATE;
                        boolean charging = charger == CoreStatus.Battery.CHARGER_CONNECTED;
                        // The dispatcher is posted only when the charging flag changes, so
                        // repeated CHARGER_CONNECTION events with the same state post nothing.
                        boolean changed = dispatcher.charging != charging;
                        dispatcher.charging = charging;
                        if (changed) {
                            dispatcher.getHandler().post(dispatcher);
                        }
                    }
                }
                break;
        }

        return true;
    }

    @Override
    protected final void onUpdated(int id, CoreStatus status) {
        Handler h = getHandler();
        // The action id becomes msg.what and the status becomes msg.obj, which handleMessage casts
        // to GaiaStatus.
        h.sendMessage(Message.obtain(h, id, status));
    }
}
