/*
 * Checks that BarkVisionActivity draws target markers where the camera geometry puts them. A
 * replacement server answers height queries with a slope, the local user gets a GPS fix, two POIs
 * are added 1 km north and 30 degrees right of north, and a rotation vector sensor reports the
 * device looking north in landscape. Each marker's centre is read from its translation plus half
 * its size and compared with the projection for a 90 degree horizontal view angle.
 */
package fi.brinotra.bbark.barkvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.mapview.GeoCoordinate;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class BarkVisionActivityTest {
    @Test
    public void targetShowsAtItsBearing() throws Exception {
        LocalServer server = LocalServer.start();
        // The finally block stops the server even when an assertion fails, so the next test can
        // start its own.
        try {
            // The maps host's height query, over a slope that rises 100 m per km north.
            server.addHost("maps.example", r -> {
                // Only the height POST is answered here; the handler returns null for any other
                // request to this host.
                if (!r.is("POST", "data/st-height"))
                    return null;
                JsonArray heights = new JsonArray();
                for (JsonElement c : r.json().getAsJsonObject().getAsJsonArray("coordinates"))
                    heights.add((c.getAsJsonObject().get("lat").getAsDouble() - 61.5) * 111195 / 10);
                JsonObject reply = new JsonObject();
                reply.add("heights", heights);
                return LocalServer.Reply.json(reply);
            });
            App app = App.getInstance();
            TargetManager tm = TestTargets.fresh();
            app.checkUiFlag(R.id.ui_started_up);
            // Camera permission, the camera feature and a rotation vector sensor are all set up
            // before isSupported is asserted.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(rotation);
            assertTrue(BarkVisionActivity.isSupported());
            Camera camera = Camera.open(0);
            // The final assertions assume this 90 degree horizontal view angle.
            camera.getParameters().set("horizontal-view-angle", "90");
            camera.release();

            // Five seconds of main-looper time let tasks posted with delays up to that run before
            // the fix is given.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(61.5);
            here.setLongitude(23.75);
            here.setTime(System.currentTimeMillis());
            tm.getLocalUser().onLocationChanged(here);
            // 1 km north, and 1 km north plus about 577 m east: 30 degrees right of north.
            poi(tm, "North", 61.5 + 1000 / 111195.0, 23.75);
            // 577.35 m east is divided by metres per degree of longitude at 61.5 (111195 × cos
            // 61.5); 577.35 / 1000 is tan 30, so the bearing is 30 degrees.
            poi(tm, "Right", 61.5 + 1000 / 111195.0, 23.75 + 577.35 / (111195.0 * Math.cos(Math.toRadians(61.5))));
            shadowOf(Looper.getMainLooper()).idle();

            BarkVisionActivity vision = Robolectric.buildActivity(BarkVisionActivity.class).setup().get();
            int w = vision.getResources().getDisplayMetrics().widthPixels;
            int h = vision.getResources().getDisplayMetrics().heightPixels;
            View northMarker = null, rightMarker = null;
            ViewGroup root = vision.findViewById(R.id.bark_vision_root);
            // The heights arrive for a later sensor event: 100 m higher 1 km away is 0.1 up. A marker
            // is centred by its size at the time, so the last events come after its text has settled.
            for (int i = 0; i < 200 && (northMarker == null || centreY(northMarker) > h / 2.0 - 5); i++) {
                Thread.sleep(10);
                lookNorth(sensors, rotation);
                for (int c = 0; c < root.getChildCount(); c++) {
                    View v = root.getChildAt(c);
                    if (v instanceof LinearLayout) {
                        // Markers are the LinearLayout children of the root, and the second child
                        // of each holds the target's name; other children are skipped.
                        String name = ((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString();
                        if (name.equals("North")) northMarker = v;
                        if (name.equals("Right")) rightMarker = v;
                    }
                }
            }
            lookNorth(sensors, rotation);
            lookNorth(sensors, rotation);
            // A 90 degree field of view: half the width is tan 45.
            assertEquals(w / 2.0, centreX(northMarker), 1);
            // tan 30 is about 0.577, so with a width of 1000 px, Right is expected at 500 × 1.577
            // ≈ 788.7 px.
            assertEquals(w / 2.0 * (1 + Math.tan(Math.toRadians(30))), centreX(rightMarker), 1);
            // 100 m up over 1 km is 0.1, scaled by half the width; screen y grows downward, so the
            // marker is above the middle.
            assertEquals(h / 2.0 - w / 2.0 * 0.1, centreY(northMarker), 1);
            assertEquals(View.VISIBLE, rightMarker.getVisibility());
            assertEquals(View.GONE, vision.findViewById(R.id.complaints).getVisibility());
        } finally {
            server.stop();
        }
    }

    /** Landscape, camera looking north: device x up, y west, z south. */
    private static void lookNorth(SensorManager sensors, Sensor rotation) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0.5f, -0.5f, 0.5f, 0.5f}).build());
        // Idling runs the work the listener posts, so markers have moved before the caller reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A marker is placed by its translation, so its centre is the translation plus half its
     * measured width; an unmeasured view has width 0.
     */
    private static double centreX(View v) {
        return v.getTranslationX() + v.getWidth() / 2.0;
    }

    private static double centreY(View v) {
        return v.getTranslationY() + v.getHeight() / 2.0;
    }

    private static void poi(TargetManager tm, String name, double lat, double lon) {
        // Each POI gets a random UUID, so the two markers are separate targets.
        PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
        poi.setName(name);
        poi.setPosition(new GeoCoordinate(lat, lon));
        tm.newMarker(poi);
    }
}
