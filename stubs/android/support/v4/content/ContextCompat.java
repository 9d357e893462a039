// Stand-in for the support library's ContextCompat: permission check, colour state lists, and the
// theme's accent colour.
package android.support.v4.content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

public class ContextCompat {
    /** PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }

    /** The context theme's accent colour (android:colorAccent), 0 when unset. */
    public static int getAccentColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
