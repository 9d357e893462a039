/*
 * Shared setup and teardown for the home, settings and receiver tests. launchHome builds
 * HomeActivity, openLink starts the headset service and waits for its first readings, and closeAll
 * runs after every test. closeAll sends the close intent and waits only when rig is set, and
 * destroys home only while it is non-null, so a test that already destroyed home must null it.
 */
package com.velnenor.hostapp.sbh70;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.melvanex.android.gaia.GaiaClient;
import com.velnenor.hostapp.sbh70.internal.HeadsetService;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;

import host.HeadsetRig;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the home, settings and receiver tests share: each test ends with its link closed as the
 * app does.
 */
abstract class HomeTestBase {
    static final String ADDRESS = HeadsetRig.ADDRESS;
    final Application app = RuntimeEnvironment.getApplication();
    HeadsetRig rig;
    ActivityController<HomeActivity> home;

    @After
    public void closeAll() throws Exception {
        if (home != null) {
            home.pause().stop().destroy();
        }
        if (rig != null) {
            // Closing goes through the same service intent the app uses; the wait is not asserted,
            // so a slow close does not fail the test.
            app.startService(HeadsetService.createCloseIntent(app, ADDRESS));
            rig.host.await(() -> !GaiaClient.getInstance(ADDRESS).isOpened(), 10000);
        }
    }

    /** Opens home as the battery notification does; returns its tab strip. */
    ViewGroup launchHome() {
        // The address goes in as a CharSequence extra named DeviceId; setup() runs the activity
        // through create, start and resume.
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra("DeviceId", (CharSequence) ADDRESS)).setup();
        return (ViewGroup) ((ViewGroup) home.get().findViewById(R.id.tabs)).getChildAt(0);
    }

    /** Opens the link; waits for the settings (the ring tone is read last) and 3900 mV as 67 %. */
    void openLink() throws Exception {
        app.startService(HeadsetService.createOpenIntent(app, ADDRESS));
        // Waits up to 20000 ms until both hold: battery 67 in the shared state and tone event 255
        // equal to 12.
        assertTrue(rig.host.await(() -> BatteryNotification.SHARED_STATE.status == 67
                && GaiaClient.getInstance(ADDRESS).getStatus().getToneEvent((short) 255) == 12, 20000));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
