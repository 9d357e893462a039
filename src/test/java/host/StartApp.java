/*
 * Starts the app beside a connected headset and reports what it shows. It builds the rig first,
 * then launches the launcher activity through setup and lets services and the looper run for 4 s.
 * Finally it prints the visible texts of the window and of each notification's content view, and
 * saves the window as a PNG.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as Android would, through its launcher intent, beside a connected
 * headset served by the stand-in; prints what the screen and the notifications show and saves the
 * screen as target/screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The rig comes before the launch so that the Bluetooth state and ABMService's binder
        // exist when the app starts.
        HeadsetRig rig = new HeadsetRig("SBH70");
        Application app = RuntimeEnvironment.getApplication();
        // This is null when the manifest names no launcher activity, and the next line then
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(
                launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The condition never holds, so this always runs the full 4000 ms; its false result is
        // ignored.
        rig.host.await(() -> false, 4000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        printTexts(screen);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("== Notification");
            FrameLayout parent = new FrameLayout(app);
            // The content view is inflated into a throwaway parent so the notification's texts can
            // be walked.
            printTexts(notification.contentView.apply(app, parent));
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks depth first. A view that is not VISIBLE hides its whole subtree, and a TextView,
     * buttons included, prints only non-empty text.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
