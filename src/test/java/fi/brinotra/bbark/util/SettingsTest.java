package fi.brinotra.bbark.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void valuesAreStoredInThePreferencesFileAndNullFallsBackToTheDefault() throws Exception {
        // A new start: the singleton is made again over this test's application.
        java.lang.reflect.Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Settings settings = Settings.getInstance();
        String before = settings.coordinateFormat.get();
        settings.coordinateFormat.set(CoordinateFormatter.FORMAT_MGRS);
        settings.mapZoom.set(12);

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("12", context.getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE).getAll().get("view.map.zoom"));
        assertEquals(CoordinateFormatter.FORMAT_MGRS, settings.coordinateFormat.get());

        settings.coordinateFormat.set(null);
        settings.mapZoom.set(null);
        assertEquals(before, settings.coordinateFormat.get());
        assertNull(settings.mapZoom.get());
    }
}
