// Stand-in for the support library's ActivityCompat: permission check and request.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {
    /** PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Asks for the permissions; the answer goes to onRequestPermissionsResult (request code 0). */
    public static void requestPermissions(Activity activity, String[] permissions) {
        // The request code is always 0, unlike the library's method, which takes one.
        activity.requestPermissions(permissions, 0);
    }
}
