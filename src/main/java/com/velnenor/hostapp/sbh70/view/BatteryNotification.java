/*
 * Keeps one ongoing, minimum-priority notification for a headset, showing its name, a battery icon
 * and the remaining talk and standby time, and copies each battery report into the shared
 * StatusDispatcher. The constructor reads the strings once and prepares a builder with a custom
 * layout whose tap opens HomeActivity for this device. onLevelChanged updates SHARED_STATE under
 * its lock and posts it to the main thread when a value changed, then repaints the notification
 * only when the rounded times change. onDeviceRemoved shows a disconnected notice, resets the
 * shared values and cancels the notification a second later; firstUpdate makes the next report
 * restore the connected look.
 */
package com.velnenor.hostapp.sbh70.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.sybelix.android.util.common.DeviceUtil;
import com.sybelix.android.util.common.TimeUtil;
import com.melvanex.android.core.CoreManager;
import com.velnenor.hostapp.sbh70.HomeActivity;
import com.velnenor.hostapp.sbh70.R;
import com.velnenor.smartconnect.accessorybatterymonitor.service.DeviceListener;

/**
 * Handles the notification and status dispatching of battery information.
 */
public final class BatteryNotification extends DeviceListener {
    /**
     * Fixed id for every instance, so each post replaces the previous one; NotificationCanceller
     * cancels by the same id.
     */
    public static final int NOTIFICATION_ID = "SBH70".hashCode();

    /**
     * Process-wide status holder; code in this class locks on it before it reads or writes its
     * fields.
     */
    public static final StatusDispatcher SHARED_STATE = new StatusDispatcher();

    /**
     * Built once in the constructor; each update calls build() on it again rather than making a
     * new builder.
     */
    private final NotificationCompat.Builder notificationBuilder;

    /**
     * The manager used to post and cancel the notification.
     */
    private final NotificationManager notificationManager;

    /** The last reported data. */
    private int lastTalkDays = Integer.MIN_VALUE;
    /**
     * Used with lastTalkDays and lastStandbyDays to skip repaints when the rounded values are
     * unchanged.
     */
    private int lastTalkHours = Integer.MIN_VALUE;
    private int lastStandbyDays = Integer.MIN_VALUE;
    /**
     * True after construction and after removal; forces the next onLevelChanged to repaint and
     * restore the connected title, icon and visibilities.
     */
    private boolean firstUpdate = true;

    /**
     * Takes talk days, talk hours and standby days; hoursStandbyFormat below takes only talk hours
     * and standby days.
     */
    private final String daysStandbyFormat;
    private final String hoursStandbyFormat;
    private final String connectedText;
    private final String disconnectedText;
    /**
     * Status line shown under the title while disconnected.
     */
    private final CharSequence statusText;

    /**
     * Creates a new instance of BatteryNotification.
     *
     * @param context A context for the notification.
     * @param deviceId The device identifier.
     */
    public BatteryNotification(Context context, CharSequence deviceId) {
        Resources resources = context.getResources();
        BluetoothDevice device = CoreManager.getRemoteDevice(deviceId);
        // An empty name is used when the device is not found, so the title formats still get their
        // argument.
        String deviceName = ((device == null) ? "" : device.getName());

        daysStandbyFormat = resources.getString(R.string.battery_days_standby);
        hoursStandbyFormat = resources.getString(R.string.battery_hours_standby);
        // The name is filled in once here, so both titles keep the name the device had at
        // construction.
        connectedText = resources.getString(R.string.notification_connected, deviceName);
        disconnectedText = resources.getString(R.string.notification_disconnected, deviceName);
        statusText = resources.getText(R.string.setup_status_disconnected);

        Bitmap image = BitmapFactory.decodeResource(resources, R.drawable.icn_ross_connected);
        Intent homeIntent = new Intent(context, HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.putExtra("DeviceId", deviceId);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent of that
        // request, so the tap delivers this device id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, homeIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notification_layout);
        contentView.setImageViewBitmap(android.R.id.icon, image);
        contentView.setTextViewText(android.R.id.title, deviceName);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Minimum priority, an ongoing flag so the user cannot swipe it away, and local-only so it
        // stays on this phone.
        builder.mPriority = Notification.PRIORITY_MIN;
        builder.mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        builder.mLocalOnly = true;
        builder.mNotification.contentView = contentView;
        builder.mContentIntent = contentIntent;
        notificationBuilder = builder;

        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDeviceRemoved() {
        // Title and small icon stay on the builder until the next first update sets the connected
        // ones.
        notificationBuilder.setContentTitle(disconnectedText).setSmallIcon(R.drawable.icn_ross_disconnected);
        Notification notification = notificationBuilder.build();

        RemoteViews contentView = notification.contentView;
        contentView.setTextViewText(android.R.id.text1, statusText);
        // Hides the battery icon and shows text2 set to the current time, so the notice shows when
        // the device was removed.
        contentView.setInt(android.R.id.icon1, "setVisibility", View.GONE);
        contentView.setLong(android.R.id.text2, "setTime", System.currentTimeMillis());
        contentView.setInt(android.R.id.text2, "setVisibility", View.VISIBLE);
        notificationManager.notify(NOTIFICATION_ID, notification);

        // The next level update reapplies the connected title and icon, and the battery icon.
        firstUpdate = true;

        // Status 0 and MIN_VALUE times are the values listeners receive for a removed device.
        synchronized (SHARED_STATE) {
            StatusDispatcher dispatcher = SHARED_STATE;
            NotificationCanceller canceller = new NotificationCanceller(notificationManager);
            dispatcher.status = 0;
            dispatcher.primaryValue = Integer.MIN_VALUE;
            dispatcher.secondaryValue = Integer.MIN_VALUE;
            dispatcher.charging = false;

            Handler handler = dispatcher.getHandler();
            handler.post(dispatcher);
            // Posted after the dispatcher on the same main-thread handler, so listeners see the
            // reset state before the notice is cancelled 1000 ms later.
            handler.postDelayed(canceller, 1000);
        }
        System.gc();
    }

    @Override
    public void onLevelChanged(int status, long talkTimeSeconds, long standbyTimeSeconds) {
        synchronized (SHARED_STATE) {
            StatusDispatcher dispatcher = SHARED_STATE;
            // Compared before the fields are overwritten; a report equal to the stored one posts
            // nothing.
            boolean dirty = dispatcher.status != status
                    || dispatcher.primaryValue != talkTimeSeconds
                    || dispatcher.secondaryValue != standbyTimeSeconds;
            dispatcher.status = status;
            dispatcher.primaryValue = talkTimeSeconds;
            dispatcher.secondaryValue = standbyTimeSeconds;
            if (dirty) {
                // The dispatcher reads its fields when it runs on the main thread, so listeners
                // get the latest values at that moment.
                dispatcher.getHandler().post(dispatcher);
            }
        }

        int talkDays = TimeUtil.roundToDays((int)talkTimeSeconds);
        int talkHours = TimeUtil.roundToHour((int)talkTimeSeconds);
        // Standby days are a plain floor division, unlike the rounded talk values; for example
        // 200000 s / 86400 gives 2.
        int standbyDays = (int)(standbyTimeSeconds / (24 * 3600));

        // Only update when time value is actually changed, or on the first update after
        // construction or removal.
        if (firstUpdate || talkDays != lastTalkDays || talkHours != lastTalkHours
                || standbyDays != lastStandbyDays) {
            lastTalkDays = talkDays;
            lastTalkHours = talkHours;
            lastStandbyDays = standbyDays;

            String standbyText;
            // When talkDays is zero the shorter format is used, which takes only the talk hours and
            // the standby days.
            if (talkDays == 0) {
                standbyText = String.format(hoursStandbyFormat, talkHours, standbyDays);
            } else {
                standbyText = String.format(daysStandbyFormat, talkDays, talkHours, standbyDays);
            }

            Notification notification;
            if (firstUpdate) {
                firstUpdate = false;
                notificationBuilder.setContentTitle(connectedText).setSmallIcon(R.drawable.icn_ross_connected);
                // The battery icon shows again and the disconnect time is hidden.
                notificationBuilder.mNotification.contentView.setInt(android.R.id.icon1, "setVisibility", View.VISIBLE);
                notificationBuilder.mNotification.contentView.setInt(android.R.id.text2, "setVisibility", View.GONE);
                notification = notificationBuilder.build();
                // Posted here once with the connected look; the post below then adds the time text
                // and battery icon.
                notificationManager.notify(NOTIFICATION_ID, notification);
            } else {
                notification = notificationBuilder.build();
            }

            // Icon for the battery status passed to onLevelChanged.
            int icon = DeviceUtil.batteryIconForLevel(status);
            RemoteViews contentView = notification.contentView;
            contentView.setTextViewText(android.R.id.text1, standbyText);
            contentView.setImageViewResource(android.R.id.icon1, icon);
            notification.tickerText = null;
            // Same id as every other post, so this replaces the notification already shown.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
