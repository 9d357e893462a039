/*
 * Runs device open, post-open setup and close steps for a headset on the IntentService worker
 * thread. Each request is named by an action string and carries the device address in the
 * "address" extra. A static DeviceStateReceiver session, created on demand, spans the requests:
 * OPEN_DEVICE registers it with CoreManager and begins the GaiaClient session, OPENED_DEVICE
 * attaches a BatteryMonitor and asks for the API version, and CLOSE_DEVICE detaches the monitor,
 * ends the session and drops the receiver. The static helpers build these intents, start an A2DP
 * profile lookup, or pass the SCO_RECORDING preference to the live monitor.
 */
package com.velnenor.hostapp.sbh70.internal;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sybelix.android.util.common.DeviceUtil;
import com.melvanex.android.core.CoreManager;
import com.melvanex.android.gaia.GaiaClient;

public final class HeadsetService extends IntentService {

    private static final String TAG = HeadsetService.class.getSimpleName();
    /**
     * Static so it outlives each onHandleIntent call. IntentService handles its intents one at a
     * time on one worker thread.
     */
    private static DeviceStateReceiver session;

    public HeadsetService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Context context = getApplicationContext();
        final String action = intent.getAction();
        final CharSequence address = intent.getCharSequenceExtra("address");

        // Recreated here because CLOSE_DEVICE sets it to null, and the OPENED and CLOSE branches
        // read its monitor field.
        if (session == null) {
            session = new DeviceStateReceiver();
        }
        if ("com.velnenor.hostapp.sbh70.action.OPEN_DEVICE".equals(action)) {

            final GaiaClient gaia = GaiaClient.getInstance(address);
            // An already opened client is left alone, so a repeated OPEN neither registers the
            // receiver again nor restarts the session.
            if (!gaia.isOpened()) {
                // Clears SCO_RECORDING so recording starts off for the new session;
                // updateScoRecording reads the key with a default of false.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .remove("com.velnenor.hostapp.sbh70.prefs.SCO_RECORDING").apply();

                // The address is set before the receiver is registered and before the session
                // begins.
                session.address = address.toString();
                CoreManager.getInstance(context).addStateUpdateReceiver(session);
                GaiaClient.getInstance(address).beginSession();
            }

        } else if ("com.velnenor.hostapp.sbh70.action.OPENED_DEVICE".equals(action)) {

            // Reuses the session's monitor, so repeated OPENED intents share one BatteryMonitor.
            BatteryMonitor monitor = session.monitor;
            if (monitor == null) {
                monitor = new BatteryMonitor(context, address);
                session.monitor = monitor;
            }

            final GaiaClient gaia = GaiaClient.getInstance(address);
            // Registers for and sends ACTION_GET_API_VERSION only when the API version is 0.
            if (gaia.getStatus().getApiVersion() == 0) {
                gaia.addCallback(monitor, GaiaClient.ACTION_GET_API_VERSION);
                gaia.send(GaiaClient.ACTION_GET_API_VERSION);
            }
        } else if ("com.velnenor.hostapp.sbh70.action.CLOSE_DEVICE".equals(action)) {

            final GaiaClient gaia = GaiaClient.getInstance(address);
            final BatteryMonitor monitor = session.monitor;

            // Teardown order: remove the API-version callback, cancel any pending alarm, remove
            // the BatteryMonitor.EVENTS callbacks, then null the monitor's listener and context
            // references.
            if (monitor != null) {
                gaia.removeCallback(monitor, GaiaClient.ACTION_GET_API_VERSION);
                if (monitor.alarmManager != null) {
                    monitor.alarmManager.cancel(monitor.pendingIntent);
                    monitor.pendingIntent = null;
                    monitor.alarmManager = null;
                }
                // Looked up by the address the monitor was built with; a null client there is
                // skipped.
                final GaiaClient monitorGaia = GaiaClient.getInstance(monitor.address);
                if (monitorGaia != null) {
                    monitorGaia.removeCallback(monitor, BatteryMonitor.EVENTS);
                }
                monitor.listener = null;
                monitor.contextRef = null;

                session.monitor = null;
            }

            // Runs even when there is no monitor. The receiver is unregistered before session is
            // cleared, so the next OPEN creates a fresh one.
            gaia.endSession();
            CoreManager.getInstance(context).removeStateUpdateReceiver(session);

            session = null;
        }
    }

    /**
     * Like the other two intent builders, returns null for a null address, so callers must check
     * the result before starting the service.
     */
    public static Intent createOpenIntent(Context context, CharSequence address) {
        if (null != address) {
            final Intent intent = new Intent(context, HeadsetService.class);
            intent.setAction("com.velnenor.hostapp.sbh70.action.OPEN_DEVICE");
            intent.putExtra("address", address);
            return intent;
        }
        return null;
    }

    static Intent createOpenedIntent(Context context, CharSequence address) {
        if (null != address) {
            final Intent intent = new Intent(context, HeadsetService.class);
            intent.setAction("com.velnenor.hostapp.sbh70.action.OPENED_DEVICE");
            intent.putExtra("address", address);
            return intent;
        }
        return null;
    }

    public static void startProfileLookup(Context context) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final HeadsetProfileListener listener = new HeadsetProfileListener(adapter, context);
        // The A2DP proxy is delivered later, through the listener's callback, not by this call.
        adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP);
    }

    public static void updateScoRecording(SharedPreferences prefs, CharSequence address) {
        // Acts only when DeviceUtil.notUserAMonkey is true, the client is opened and a monitor
        // exists.
        if (address != null && DeviceUtil.notUserAMonkey) {
            final GaiaClient gaia = GaiaClient.getInstance(address);
            // session is null before the first intent and after a close, and then there is no
            // monitor to update.
            final BatteryMonitor monitor = (session == null ? null : session.monitor);

            if (gaia.isOpened() && monitor != null) {
                monitor.startRecording(prefs.getBoolean("com.velnenor.hostapp.sbh70.prefs.SCO_RECORDING", false));
            }
        }
    }

    public static Intent createCloseIntent(Context context, CharSequence address) {
        if (null != address) {
            final Intent intent = new Intent(context, HeadsetService.class);
            intent.setAction("com.velnenor.hostapp.sbh70.action.CLOSE_DEVICE");
            intent.putExtra("address", address);
            return intent;
        }
        return null;
    }
}
