package fi.brinotra.bbark.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.network.cloud.GetSelfDetailsTransaction;
import fi.brinotra.bbark.network.cloud.SendUserDataTransaction;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class UserPositionTest {
    @Test
    public void gpsFixMovesUserAndIsQueuedForSending() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            TargetManager tm = TestTargets.fresh();
            shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            UserTarget user = tm.getLocalUser();
            user.setGpsPermission(true);
            // Play services are not on this device: the fused provider fails over to the platform GPS.
            TestTargets.waitFor(() -> user.isGpsOn());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(61.5);
            fix.setLongitude(23.75);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            LocationManager gps = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(gps).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(61.5, user.getPosition().getLatitude(), 1e-9);
            assertEquals(23.75, user.getPosition().getLongitude(), 1e-9);

            // The licence check in front of the upload stays; what it sends is the queue.
            Field field = TargetManager.class.getDeclaredField("sendQueue");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<TrackDataPoint> queue = (List<TrackDataPoint>) field.get(tm);
            assertEquals(1, queue.size());
            assertTrue(TestTargets.as(new SendUserDataTransaction(queue)).isSuccessful());
            assertEquals(61.5, TestTargets.as(new GetSelfDetailsTransaction()).latest.lat, 1e-9);
        } finally {
            server.stop();
        }
    }
}
