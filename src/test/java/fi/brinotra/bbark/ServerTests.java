package fi.brinotra.bbark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.brinotra.bbark.map.DeclinationManager;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** For tests against the replacement server: singletons made anew, and waiting for answers. */
public final class ServerTests {
    private ServerTests() {}

    /** Idles the main looper, where transactions answer, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Settings, licence state, targets, maps and declinations as on a first start of this test's application. */
    public static void freshStart() throws Exception {
        for (Class<?> singleton : new Class<?>[] {Settings.class, TargetManager.class, MapManager.class, DeclinationManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        TestTargets.noLicence();
        TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
        await(TargetManager.getInstance()::isInitialized);
    }

    /** The maps list fetched and merged by MapManager. */
    public static MapManager refreshedMaps() throws Exception {
        final boolean[] done = {false};
        MapManager.getInstance().refreshMaps(() -> done[0] = true);
        await(() -> done[0]);
        return MapManager.getInstance();
    }
}
