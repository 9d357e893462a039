// Stand-in for the support library's drawable manager: loads drawables through the context.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class al {
    private static final al INSTANCE = new al();

    public static al a() {
        return INSTANCE;
    }

    /** The drawable for resId; the flag is not used here. */
    public Drawable a(Context context, int resId, boolean flag) {
        return context.getDrawable(resId);
    }
}
