// Stand-in for the support library's ActivityCompat: permission check and request.
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;

public class a {
    /** PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Asks for the permissions; the answer goes to onRequestPermissionsResult (request code 0). */
    public static void a(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 0);
    }
}
