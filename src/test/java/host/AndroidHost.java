/*
 * Sets up the Android side that Robolectric leaves to a test. The constructor clears the app's
 * process-wide static state by reflection. It then creates ABMService and registers its binder for
 * binds to its component. runServices drains the shadow application's stopped and started intents
 * into the services map. await repeats runServices and advances the main looper until its
 * condition holds or real time runs out.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.melvanex.android.core.CoreClient;
import com.melvanex.android.core.CoreManager;
import com.melvanex.android.gaia.GaiaClient;
import com.velnenor.hostapp.sbh70.HostReceiver;
import com.velnenor.hostapp.sbh70.internal.HeadsetService;
import com.velnenor.hostapp.sbh70.view.BatteryNotification;
import com.velnenor.hostapp.sbh70.view.StatusDispatcher;
import com.velnenor.smartconnect.accessorybatterymonitor.service.ABMService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Android's part that Robolectric leaves to the test: started services get their intents, and the
 * battery monitor's provider, which binds ABMService as the app starts, gets its binder.
 */
public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();

    public AndroidHost() {
        try {
            // Runs before ABMService is built, so the service's creation sees the cleared state.
            freshProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Only onCreate runs here. The controller is stored by class name so that runServices
        // reuses it when the app starts the service, instead of building a second instance.
        ServiceController<ABMService> abm = Robolectric.buildService(ABMService.class).create();
        services.put(ABMService.class.getName(), abm);
        // bindService calls for ABMService's component then get this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ABMService.class), abm.get().onBind(null));
    }

    /**
     * Each test is a new app process, but Robolectric keeps the app's classes, and so their
     * process-wide state, from one test to the next: that state is cleared here.
     */
    private static void freshProcess() throws ReflectiveOperationException {
        set(CoreManager.class, null, "instance", null);
        ((Map<?, ?>) get(CoreManager.class, "clients")).clear();
        ((SparseArray<?>) get(CoreClient.class, "handlers")).clear();
        set(GaiaClient.class, null, "cachedKey", null);
        set(HeadsetService.class, null, "session", null);
        set(HostReceiver.class, null, "connectionPending", false);
        // SHARED_STATE is a static instance, so it is reset in place: its listeners are emptied,
        // its handler is dropped and its fields are set below.
        StatusDispatcher shared = BatteryNotification.SHARED_STATE;
        ((Collection<?>) get(StatusDispatcher.class, "listeners", shared)).clear();
        set(StatusDispatcher.class, shared, "handler", null);
        shared.status = 0;
        shared.primaryValue = Integer.MIN_VALUE;
        shared.secondaryValue = Integer.MIN_VALUE;
        shared.charging = false;
    }

    /**
     * Finds only fields declared on type itself; with no owner given, it reads a static field.
     */
    private static Object get(Class<?> type, String name, Object... owner) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner.length == 0 ? null : owner[0]);
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Android's part for started services: the services, by class name, that run now. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services: the first start gets id 1, the next gets 2, and so on.
     */
    private int startId;

    /** Hands each intent the app started or stopped to its service, as Android would. */
    public void runServices() throws ReflectiveOperationException {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Stops are handled first, so a service stopped and then started since the last call is
        // destroyed and then rebuilt. A stop for a service not in the map is ignored.
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped =
                    services.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // A service not yet running is built from the intent's class name and created once; an
            // unknown class throws ClassNotFoundException.
            if (controller == null) {
                controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // Every queued start reaches onStartCommand with flags 0, also for a service that is
            // already running.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Runs the services and the main looper, the clock going on in steps of 50 ms, until the
     * condition holds or the given milliseconds of real time have passed; then lets ABMService's
     * thread finish its work.
     */
    public boolean await(BooleanSupplier condition, long millis) throws Exception {
        // The deadline is in real time. Each round sleeps at least 20 ms, so 4000 ms allows about
        // 200 rounds, or at most about 10 s of looper time at 50 ms each.
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any work. On timeout, false is returned without idling
        // ABMService's looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // ABMService's thread finishes what it was handed, so none of it runs on into the next
        // test's process (where it would bind that test's provider before its binder is set).
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Idling runs every message queued on that looper now.
            if (looper.getThread().getName().equals("ABMService") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        return true;
    }
}
