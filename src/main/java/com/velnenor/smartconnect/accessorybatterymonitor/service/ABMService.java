/*
 * Handles Bluetooth and accessory-battery broadcasts that arrive as start intents, keeps
 * per-device usage trackers and listeners, and signals changes through the content provider.
 * onStartCommand runs some updates directly and packs others into Messages for a background
 * HandlerThread, where handleMessage updates the DeviceManager and its UsageRegistry. onCreate
 * builds the storage, estimator and recorder chain behind the registry, and onBind exposes this
 * instance to the provider. Disconnect messages and Bluetooth turning off request a stop, and
 * onDestroy clears the registry and quits the worker looper.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.melvanex.android.core.CoreUtil;
import com.velnenor.hostapp.sbh70.internal.HeadsetService;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels;
import com.velnenor.smartconnect.accessorybatterymonitor.estimator.EstimatorFactory;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.BatteryEvent;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.HeadsetEvent;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.ReferenceData;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.UsageRegistry;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.UsageTracker;
import com.velnenor.smartconnect.accessorybatterymonitor.provider.ABMContentProvider;
import com.velnenor.smartconnect.accessorybatterymonitor.statistics.UsageRecorder;
import com.velnenor.smartconnect.accessorybatterymonitor.storage.DatabaseHelper;
import com.velnenor.smartconnect.accessorybatterymonitor.storage.EstimatorStore;
import com.velnenor.smartconnect.accessorybatterymonitor.storage.StatisticsStore;

import java.util.Map;

public class ABMService extends Service implements Handler.Callback {
    private static final String TAG = ABMService.class.getSimpleName();

    /**
     * These codes are dispatched by handleMessage, and each one is produced in onStartCommand.
     */
    private static final int MSG_BATTERY_LEVEL_CHANGED = 1;
    private static final int MSG_AUDIO_ACTIVE_STATE_CHANGED = 2;
    private static final int MSG_DEVICE_DISCONNECTED = 3;
    private static final int MSG_BT_STATE_CHANGED = 4;
    private static final int MSG_PROFILE_LOOKUP = 5;

    private final IBinder binder = new ServiceBinder(this);
    /**
     * Created lazily by getHandler. It stays null if no intent ever needed the worker thread,
     * which onDestroy checks.
     */
    private Handler handler;

    public DeviceManager deviceManager;

    /**
     * Starts one background-priority HandlerThread on first use and reuses it afterwards. All
     * messages are therefore handled one after another on that thread.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread(TAG,
                    Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
        }
        return handler;
    }

    /**
     * Forwards a received broadcast to the service. It copies the given intent's extras into an
     * explicit intent that carries the chosen action, which onStartCommand dispatches on.
     */
    public static void startWithAction(final Context context,
                                       final Intent intent,
                                       final String action) {
        Intent msg = new Intent(context, ABMService.class);
        msg.setAction(action);
        msg.putExtras(intent);
        context.startService(msg);
    }

    /**
     * Adds at most one BatteryNotification per address, and only for names accepted by
     * isSbh70OrRoss. Other supported models may get trackers but no listener.
     */
    private void addDevice(String address, String name) {
        if (!deviceManager.listeners.containsKey(address)
                && DeviceModels.isSbh70OrRoss(name)) {
            Context context = getApplicationContext();
            DeviceListener listener = new BatteryNotification(context, address);
            deviceManager.listeners.put(address, listener);
        }
    }

    /**
     * The update stores nothing; it only makes the provider call notifyChange on the info URI.
     */
    private void refreshBatteryStatus() {
        ContentResolver resolver = getContentResolver();
        resolver.update(ABMContentProvider.infoUri, null, null, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        BluetoothDevice device;

        if (msg.what == MSG_BATTERY_LEVEL_CHANGED) {
            // The address travels as the message object, arg1 holds the percent, and arg2, the
            // charging flag, is not read here.
            final String deviceAddress = String.valueOf(msg.obj);
            int batteryPercent = msg.arg1;

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            device = adapter.getRemoteDevice(deviceAddress);
            final String deviceName = device.getName();

            if (DeviceModels.isSupportedModel(deviceName)) {
                addDevice(device.getAddress(), device.getName());
                // The registry is updated first so that updateDeviceLevel computes its time range
                // from the new level.
                deviceManager.deviceRegistry.updateLevel(batteryPercent, device);
                deviceManager.updateDeviceLevel(device.getAddress(), batteryPercent);
                refreshBatteryStatus();
            }
        } else if (msg.what == MSG_DEVICE_DISCONNECTED) {
            final String deviceAddress = String.valueOf(msg.obj);

            // The notification is cancelled only when removeDevice returns true, which is the case
            // when no listener was registered for the address.
            if (deviceManager.removeDevice(deviceAddress)) {
                NotificationManager manager = (NotificationManager)
                        getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(BatteryNotification.NOTIFICATION_ID);
            }

            refreshBatteryStatus();
            // A stop is requested after every disconnect; Android keeps the service alive while
            // the provider is still bound to it.
            stopSelf();
        } else if (msg.what == MSG_BT_STATE_CHANGED) {
            // Only the off state clears the trackers and tells listeners their devices are gone;
            // any other state just triggers the refresh below.
            if (msg.arg1 == BluetoothAdapter.STATE_OFF) {
                deviceManager.deviceRegistry.clearAll();

                // Listeners are notified but kept in the map, so addDevice will not create new
                // ones for these addresses later.
                for (Map.Entry<String, DeviceListener> entry
                        : deviceManager.listeners.entrySet()) {
                    entry.getValue().onDeviceRemoved();
                }

                stopSelf();
            }
            refreshBatteryStatus();
        } else if (msg.what == MSG_AUDIO_ACTIVE_STATE_CHANGED) {
            final String deviceAddress = String.valueOf(msg.obj);
            // Any state other than STATE_PLAYING counts as not playing.
            boolean isPlaying = msg.arg1 == BluetoothA2dp.STATE_PLAYING;
            UsageTracker tracker =
                    deviceManager.deviceRegistry.trackers.get(deviceAddress);
            if (tracker != null) {
                tracker.isPlaying = isPlaying;
                tracker.updateActive();
            }
        } else if (msg.what == MSG_PROFILE_LOOKUP) {
            HeadsetService.startProfileLookup(getApplicationContext());
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The construction order follows the dependencies: the estimator store needs the helper,
        // reference data and factory; the registry needs the estimator store; and the recorder is
        // attached as a registry listener before DeviceManager wraps the registry.
        ReferenceData referenceData = new ReferenceData();

        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        StatisticsStore statisticsStore = new StatisticsStore(dbHelper);

        EstimatorFactory estimatorFactory = new EstimatorFactory();
        EstimatorStore estimatorStore = new EstimatorStore(
                dbHelper, referenceData, estimatorFactory);
        UsageRegistry usageRegistry = new UsageRegistry(estimatorStore);

        UsageRecorder usageRecorder = new UsageRecorder(statisticsStore);
        usageRegistry.listeners.add(usageRecorder);

        deviceManager = new DeviceManager(usageRegistry);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        deviceManager.deviceRegistry.clearAll();

        // No handler means no intent ever needed the thread.
        Looper looper = handler == null ? null : handler.getLooper();
        if (looper != null) {
            // quitSafely, available from API 18, lets messages that are already due finish. Older
            // versions fall back to quit, which drops pending messages.
            if (CoreUtil.HAS_JBMR2) {
                looper.quitSafely();
            } else {
                looper.quit();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service. Here that triggers a
        // profile lookup on the worker thread, and the return value asks not to be restarted
        // again.
        if (intent == null) {
            Message msg = Message.obtain(null, MSG_PROFILE_LOOKUP);
            getHandler().sendMessage(msg);
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Message message;
        int state;

        // Vendor headset events are handled directly on the calling thread, not through the
        // handler.
        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
            HeadsetEvent event = HeadsetEvent.fromIntent(intent);
            // Only battery events from supported models are used. The level is recorded only for
            // the "BATTERY" type, while the refresh runs either way.
            if (event instanceof BatteryEvent) {
                if (DeviceModels.isSupportedModel(event.device.getName())) {
                    addDevice(event.device.getAddress(), event.device.getName());
                    if (event.eventType.equals("BATTERY")) {
                        BatteryEvent batteryEvent = (BatteryEvent) event;
                        deviceManager.deviceRegistry.updateLevel(
                                batteryEvent.percent, batteryEvent.device);
                        deviceManager.updateDeviceLevel(
                                batteryEvent.device.getAddress(), batteryEvent.percent);
                    }
                    refreshBatteryStatus();
                }
            }
        } else if ("com.velnenor.smartconnect.DEVICE_BATTERY_STATUS".equals(action)) {
            String deviceAddress = intent.getStringExtra("Address");
            int batteryLevel = intent.getIntExtra("Level", 0);
            int batteryLevelMax = intent.getIntExtra("Max", 100);
            // Rescales the level to a percentage when the sender uses another maximum. For
            // example, Level 5 with Max 10 gives 100.0 / 10 * 5 = 50, and 2 of 3 truncates to 66.
            if (batteryLevelMax != 100) {
                batteryLevel = (int) (100.0 / batteryLevelMax * batteryLevel);
            }

            state = intent.getBooleanExtra("Charging", false) ? 1 : 0;

            message = Message.obtain(null, MSG_BATTERY_LEVEL_CHANGED,
                    batteryLevel, state, deviceAddress);
            getHandler().sendMessage(message);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceAddress = device.getAddress();

            message = Message.obtain(null, MSG_DEVICE_DISCONNECTED, deviceAddress);
            getHandler().sendMessage(message);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing state extra counts as STATE_OFF, which clears all trackers in
            // handleMessage.
            state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);

            message = Message.obtain(null, MSG_BT_STATE_CHANGED, state, -1);
            getHandler().sendMessage(message);
        } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
            String deviceAddress = device.getAddress();
            boolean isAudioConnected = state == BluetoothHeadset.STATE_AUDIO_CONNECTED;
            UsageTracker tracker =
                    deviceManager.deviceRegistry.trackers.get(deviceAddress);
            if (tracker != null) {
                tracker.isAudioConnected = isAudioConnected;
                tracker.updateActive();
            }
        } else if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);

            message = Message.obtain(null, MSG_AUDIO_ACTIVE_STATE_CHANGED,
                    state, -1, device.getAddress());
            getHandler().sendMessage(message);
        }

        // START_STICKY asks the system to recreate a killed service, which then arrives as the
        // null intent handled above.
        return START_STICKY;
    }
}
