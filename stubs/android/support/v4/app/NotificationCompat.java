// Stand-in for the support library's NotificationCompat.Builder: builds through the framework's
// Notification.Builder, keeping mNotification's flags and content view.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static class Builder {
        public PendingIntent mContentIntent;
        public int mPriority;
        /** Whether the notification stays on this device. */
        public boolean mLocalOnly;
        /** The base notification: its flags and content view go into each build. */
        public Notification mNotification = new Notification();

        private final Context context;
        private CharSequence title;
        private int icon;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Only these settings, mNotification's content view and its flags go in; the library's
         * build also carries the base notification's other fields.
         */
        public Notification build() {
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setSmallIcon(icon)
                    .setPriority(mPriority)
                    .setContentIntent(mContentIntent)
                    .setContent(mNotification.contentView)
                    .setLocalOnly(mLocalOnly)
                    .build();
            notification.flags |= mNotification.flags;
            return notification;
        }
    }
}
