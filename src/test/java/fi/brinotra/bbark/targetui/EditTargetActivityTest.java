package fi.brinotra.bbark.targetui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Pair;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.network.cloud.CollarSettings;
import fi.brinotra.bbark.network.cloud.LoadCollarSettingsTransaction;
import fi.brinotra.bbark.network.cloud.SendCollarSettingsTransaction;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.LineTarget;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.mapview.GeoCoordinate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubs.server.LocalServer;

/** EditTargetActivity started with the extras its callers give; "restart" sets TargetManager up again. */
@RunWith(RobolectricTestRunner.class)
public class EditTargetActivityTest {
    private TargetManager tm;

    @Before
    public void setUp() throws Exception {
        restart();
    }

    private void restart() throws Exception {
        Field instance = TargetManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
        tm = TargetManager.getInstance();
        waitFor(() -> tm.isInitialized());
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** As TargetActionHandler's "edit" starts it. */
    private static EditTargetActivity edit(UUID target) {
        return open(new Intent(App.getInstance(), EditTargetActivity.class).putExtra("target", target.toString()));
    }

    private static EditTargetActivity open(Intent intent) {
        return Robolectric.buildActivity(EditTargetActivity.class, intent).setup().get();
    }

    private static Preference pref(EditTargetActivity activity, String key) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    private static void change(EditTargetActivity activity, String key, Object value) {
        Preference pref = pref(activity, key);
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }

    @Test
    public void editedNameAndColourOfPoiAreSaved() throws Exception {
        PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
        poi.setName("Tower");
        poi.setPosition(new GeoCoordinate(61.5, 23.75));
        tm.newMarker(poi);

        EditTargetActivity activity = edit(poi.getUUID());
        change(activity, "edit.name", " High tower ");
        change(activity, "edit.symbol", Pair.create(TargetStyle.TOWER, TargetColor.BLUE));
        assertEquals("High tower", pref(activity, "edit.name").getSummary());
        // Only collars have a bark tail and collar settings.
        assertNull(pref(activity, "edit.bark_tail"));
        assertNull(pref(activity, "edit.collar"));

        restart();
        TargetBase saved = tm.getTarget(poi.getUUID());
        assertEquals("High tower", saved.getName());
        assertEquals(TargetStyle.TOWER, saved.getStyle());
        assertEquals(TargetColor.BLUE, saved.getColor());
    }

    @Test
    public void newLineIsAddedOnlyWhenSaved() throws Exception {
        // As MainActivity.onLineAreaSave starts it.
        Intent intent = new Intent(App.getInstance(), EditTargetActivity.class)
                .putExtra("newTarget", "LINE")
                .putExtra("points", new double[] {61, 23, 61.1, 23.2});
        EditTargetActivity activity = open(intent);
        change(activity, "edit.name", "Road");
        int before = count(tm.getTargets());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        assertTrue(activity.isFinishing());
        assertEquals(TargetListActivity.RESULT_FOCUS_TARGET, shadowOf(activity).getResultCode());
        LineTarget line = (LineTarget) tm.getTarget(UUID.fromString(
                shadowOf(activity).getResultIntent().getStringExtra("target")));
        assertEquals("Road", line.getName());
        assertEquals(new GeoCoordinate(61.1, 23.2), line.getPoints().get(1));
        assertEquals(before + 1, count(tm.getTargets()));
    }

    @Test
    public void changedCollarSettingsAreSentBehindTheLicenceCheck() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            ControlledCollarTarget collar = (ControlledCollarTarget) TestTargets.collar(server, "+358401234567", null, true);
            String settingsPath = "cloud.example/api/v2/collar/" + collar.getDeviceId();

            // The screen asks for the settings (the app sends no credentials: refused) and waits. The
            // answer, fetched with the account's header, comes in as refreshCollarSettings hands it on.
            EditTargetActivity activity = edit(collar.getUUID());
            waitFor(() -> server.log.contains("GET " + settingsPath));
            assertNotNull(pref(activity, "edit.collar_wait"));
            Method update = ControlledCollarTarget.class.getDeclaredMethod("updateSettings", CollarSettings.class);
            update.setAccessible(true);
            update.invoke(collar, TestTargets.as(new LoadCollarSettingsTransaction(collar)));
            assertNull(pref(activity, "edit.collar_wait"));
            change(activity, "edit.sms", true);
            assertTrue(collar.getSettings().isSmsPositioningOn());
            assertFalse("no licence, nothing sent", server.log.contains("POST " + settingsPath));

            // What onTargetUpdated sends with a valid licence.
            assertTrue(TestTargets.as(new SendCollarSettingsTransaction(collar)).isSuccessful());
            assertTrue(TestTargets.as(new LoadCollarSettingsTransaction(collar)).isSmsPositioningOn());
        } finally {
            server.stop();
        }
    }

    private static int count(Iterable<?> items) {
        int n = 0;
        for (Object item : items)
            n++;
        return n;
    }
}
