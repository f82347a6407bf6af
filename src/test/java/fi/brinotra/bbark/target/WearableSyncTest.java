package fi.brinotra.bbark.target;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import fi.brinotra.bbark.main.WearableManager;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearableSyncTest.SentRequests.class)
public class WearableSyncTest {
    /** No watch here: records what would go to the data client, by path. */
    @Implements(PutDataMapRequest.class)
    public static class SentRequests {
        static final Map<String, DataMap> sent = new HashMap<>();
        @RealObject PutDataMapRequest request;

        @Implementation
        protected PutDataRequest asPutDataRequest() {
            sent.put(request.getUri().getPath(), request.getDataMap());
            return PutDataRequest.create(request.getUri().getPath());
        }
    }

    @Test
    public void targetsGoToWatchWithNameTypeAndPosition() throws Exception {
        TargetManager tm = TestTargets.fresh();
        TestTargets.drop(WearableManager.class);
        WearableManager.getInstance().start();
        MptpTarget collar = tm.newMptpCollar("+358401234567");
        collar.setName("Rekku");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(61.6);
        fix.setLongitude(23.8);
        fix.setTime(System.currentTimeMillis());
        collar.addTrackData(new TrackDataPoint(fix));
        TimeCursor.getInstance().dataTick(fix.getTime());

        String path = "/target/" + collar.getUUID();
        TestTargets.waitFor(() -> SentRequests.sent.containsKey(path)
                && SentRequests.sent.get(path).containsKey("latitude"));
        DataMap map = SentRequests.sent.get(path);
        assertEquals("Rekku", map.getString("name"));
        assertEquals(MptpTarget.TYPE, map.getString("type"));
        assertEquals(61.6, map.getDouble("latitude"), 1e-9);
        assertEquals(23.8, map.getDouble("longitude"), 1e-9);

        PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
        poi.setName("Tower");
        poi.setPosition(new GeoCoordinate(61.7, 23.9));
        tm.newMarker(poi);
        map = SentRequests.sent.get("/target/" + poi.getUUID());
        assertEquals("Tower", map.getString("name"));
        assertEquals(PoiTarget.TYPE, map.getString("type"));
        assertEquals(61.7, map.getDouble("latitude"), 1e-9);
        assertEquals(23.9, map.getDouble("longitude"), 1e-9);
    }
}
