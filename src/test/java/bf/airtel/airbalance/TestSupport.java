package bf.airtel.airbalance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import bf.airtel.airbalance.utils.DataUtils;
import bf.airtel.airbalance.utils.OttoBus;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Helpers shared by the tests. */
public final class TestSupport {

    /**
     * Robolectric keeps static state from one test to the next: clears the bus's subscribers and
     * DataUtils' cache, which would otherwise still point at an earlier test's application.
     */
    public static void reset() throws Exception {
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            Field field = OttoBus.getIt().getClass().getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(OttoBus.getIt())).clear();
        }
        Field instance = DataUtils.class.getDeclaredField("mDataUtils");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** The next service the app started, or null. */
    public static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Starts a service the way Android does (create, then onStartCommand); an IntentService then
     * handles the intent on its own worker thread, and this waits until it has stopped itself.
     */
    public static <T extends Service> T runService(Class<T> type, Intent intent) throws Exception {
        final ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        if (controller.get() instanceof android.app.IntentService) {
            waitFor(type.getSimpleName() + " to finish", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(controller.get()).isStoppedBySelf();
                }
            });
        }
        return controller.get();
    }
}
