package fi.brinotra.bbark.targetui;

import static fi.brinotra.bbark.targetui.Screens.click;
import static fi.brinotra.bbark.targetui.Screens.idle;
import static fi.brinotra.bbark.targetui.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.util.CoordinateFormatter;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class TargetDetailsActivityTest {
    private LocalServer server;
    private TargetManager tm;
    private PoiTarget tower;
    private TargetDetailsActivity details;

    /**
     * FileProvider keeps its roots per authority for the JVM, but each test has its own
     * directories: they are looked up again for this test and for the next one.
     */
    private static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        server = LocalServer.start();
        tm = Screens.freshTargets();
        tower = new PoiTarget(UUID.randomUUID(), "LOCAL");
        tower.setName("Tower");
        tower.setPosition(new GeoCoordinate(61.5, 23.75));
        tm.newMarker(tower);
        Intent intent = new Intent(App.getInstance(), TargetDetailsActivity.class)
                .putExtra("target", tower.getUUID().toString());
        details = Robolectric.buildActivity(TargetDetailsActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        forgetFileProviderRoots();
        server.stop();
    }

    private List<String> page() {
        for (Fragment f : details.getFragmentManager().getFragments()) {
            if (f instanceof TargetDetailsFragment && tower.getUUID().toString().equals(f.getArguments().getString("target")))
                return texts(f.getView());
        }
        throw new AssertionError("no page for the tower");
    }

    @Test
    public void detailsShowNamePositionAndDistance() {
        assertEquals("Tower", details.getSupportActionBar().getTitle());
        assertTrue(page().toString(), page().contains(CoordinateFormatter.print(tower.getPosition())));
        assertEquals("--", page().get(page().indexOf("Distance") - 1));

        // The user's own position arrives from the platform GPS.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.getInstance().useFusedPositioning.set(false);
        tm.getLocalUser().setGpsPermission(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(61.5);
        here.setLongitude(23.7);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        String distance = NumberFormatter.formatDistance(tower.getPosition().getDistanceTo(tm.getLocalUser().getPosition()));
        assertEquals(page().toString(), distance, page().get(page().indexOf("Distance") - 1));

        // Up (a pin, as the target has a position) hands the target to the map.
        assertTrue((details.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertEquals(TargetListActivity.RESULT_FOCUS_TARGET, shadowOf(details).getResultCode());
        assertEquals(tower.getUUID().toString(), shadowOf(details).getResultIntent().getStringExtra("target"));
    }

    @Test
    public void shareAsGpxSendsAGpxFileHoldingTheTarget() throws Exception {
        shadowOf(details).clickMenuItem(R.id.action_share);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(1); // position link, GPX file
        Intent chooser = shadowOf(App.getInstance()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        Uri gpx = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.b-bark.fileprovider", gpx.getAuthority());
        try (InputStream in = App.getInstance().getContentResolver().openInputStream(gpx)) {
            String content = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(content, content.contains("<wpt lat=\"61.5000000\" lon=\"23.7500000\">"));
            assertTrue(content, content.contains("<name>Tower</name>"));
        }
    }

    @Test
    public void deleteRemovesTheTargetAndUndoBringsItBack() {
        shadowOf(details).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(tm.getTarget(tower.getUUID()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(texts(details.getWindow().getDecorView()).contains("Tower deleted"));
        click(details.getWindow().getDecorView(), "Undo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(tm.getTarget(tower.getUUID()));
    }
}
