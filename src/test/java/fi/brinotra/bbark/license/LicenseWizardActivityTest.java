/*
 * Checks that the licence wizard refuses a badly formed key on its own. setUp starts a replacement
 * server, clears the Settings and LicenseManager singletons by reflection and starts a new license
 * manager, so the test sees only its own state; tearDown stops the server. The test types a key,
 * presses activate, and then checks the field's error, that the wizard stays open, and that the
 * manager's private checking flag is still false.
 */
package fi.brinotra.bbark.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseWizardActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Settings and a license manager of this test's application, started as MainActivity's
        // first onResume starts it.
        resetSingleton(Settings.class);
        resetSingleton(LicenseManager.class);
        LicenseManager.setup(FileStorage.getLicenseDirectory(App.getInstance()));
        LicenseManager.getInstance().onStart();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Nulls the private static field named instance; a class with no such field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    public static void resetSingleton(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until done holds, while the server answers. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each sleeping 50 ms before idling, so server threads get time to
        // answer; the assertion after the loop fails if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aKeyOfTheWrongFormatIsRefusedWithoutAskingTheServer() throws Exception {
        LicenseWizardActivity wizard = Robolectric.buildActivity(LicenseWizardActivity.class).setup().get();
        EditText key = wizard.findViewById(R.id.license_key);
        key.setText("AB CDEF GHIJ");
        wizard.findViewById(R.id.activate_license_button).performClick();
        assertEquals(wizard.getString(R.string.invalid_license_key), String.valueOf(key.getError()));
        assertFalse(wizard.isFinishing());
        // LicenseManager marks a check as under way before it sends one.
        LicenseManager manager = LicenseManager.getInstance();
        // The flag is private, so it is read by reflection.
        Field checking = LicenseManager.class.getDeclaredField("checking");
        checking.setAccessible(true);
        assertFalse(checking.getBoolean(manager));
    }
}
