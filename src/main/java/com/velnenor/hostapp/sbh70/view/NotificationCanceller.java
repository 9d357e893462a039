/*
 * Runnable, posted with a delay, that cancels the battery notification by its shared id.
 */
package com.velnenor.hostapp.sbh70.view;

import android.app.NotificationManager;

final class NotificationCanceller implements Runnable {
    private NotificationManager notificationManager;

    NotificationCanceller(NotificationManager manager) {
        notificationManager = manager;
    }

    @Override
    public void run() {
        notificationManager.cancel(BatteryNotification.NOTIFICATION_ID);
        // The reference is dropped, so an instance runs only once.
        notificationManager = null;
    }
}
