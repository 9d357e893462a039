// Stand-in for the support library's NotificationCompat.Builder: builds through the framework's
// Notification.Builder, keeping F's flags and content view.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class bp {
    /** The content intent. */
    public PendingIntent d;
    /** The priority. */
    public int j;
    /** Whether the notification stays on this device. */
    public boolean w;
    /** The base notification: its flags and content view go into each build. */
    public Notification F = new Notification();

    private final Context context;
    private CharSequence title;
    private int icon;

    public bp(Context context) {
        this.context = context;
    }

    /** The title. */
    public bp a(CharSequence title) {
        this.title = title;
        return this;
    }

    /** The small icon. */
    public bp a(int icon) {
        this.icon = icon;
        return this;
    }

    /** Builds the notification. */
    public Notification a() {
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setSmallIcon(icon)
                .setPriority(j)
                .setContentIntent(d)
                .setContent(F.contentView)
                .setLocalOnly(w)
                .build();
        notification.flags |= F.flags;
        return notification;
    }
}
