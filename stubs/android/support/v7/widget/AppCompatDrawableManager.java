// Stand-in for the support library's drawable manager: loads drawables through the context.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatDrawableManager {
    private static final AppCompatDrawableManager INSTANCE = new AppCompatDrawableManager();

    public static AppCompatDrawableManager get() {
        return INSTANCE;
    }

    /** The drawable for resId; failIfNotKnown is not used here. */
    public Drawable getDrawable(Context context, int resId, boolean failIfNotKnown) {
        // Loads untinted here, unlike the support library's manager, which tints the drawables it
        // knows.
        return context.getDrawable(resId);
    }
}
