package fi.brinotra.bbark.target;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Settings and a TargetManager set up afresh (singletons outlive a Robolectric test); waiting on the main looper. */
public class TestTargets {
    public static TargetManager fresh() throws Exception {
        drop(Settings.class);
        drop(TargetManager.class);
        TimeCursor.getInstance().reset();
        TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
        waitFor(() -> TargetManager.getInstance().isInitialized());
        return TargetManager.getInstance();
    }

    public static void drop(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
