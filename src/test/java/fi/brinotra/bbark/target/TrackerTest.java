package fi.brinotra.bbark.target;

import static fi.brinotra.bbark.ServerTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import fi.brinotra.bbark.ServerTests;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.cloud.License;
import fi.brinotra.bbark.network.shichi.FetchTrackerTrackTransaction;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

/**
 * Adding a tracker and fetching its track, the code behind the licence check (the tracker dialog
 * and the poll ask for a valid licence). The licence stays expired; it only names the session
 * these requests use.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    @Test
    public void trackerIsAddedAndItsTrackFetched() throws Exception {
        LocalServer server = LocalServer.start();
        Field field = LicenseManager.class.getDeclaredField("license");
        field.setAccessible(true);
        Object before = field.get(LicenseManager.getInstance());
        try {
            field.set(LicenseManager.getInstance(), new License(License.STATUS_EXPIRED) {
                @Override
                public String getSessionUuid() {
                    return "session-1";
                }
            });
            assertFalse(LicenseManager.getInstance().isLicenseValid());
            ServerTests.freshStart();
            TargetManager targets = TargetManager.getInstance();
            server.tracking.report("Rex", "woof", "COLLAR", 62.0, 25.5);

            final ArrayList<TargetBase> created = new ArrayList<>();
            TargetManager.OnTargetCreationCompleted listener = new TargetManager.OnTargetCreationCompleted() {
                @Override
                public void onTargetCreationCompleted(TargetBase target) {
                    created.add(target);
                }

                @Override
                public void onPinRequired(String phoneNumber) {
                }
            };
            targets.newShichiTarget("Rex", "meow", false, listener);
            await(() -> created.size() == 1);
            assertNull(created.get(0));
            targets.newShichiTarget("Rex", "woof", false, listener);
            await(() -> created.size() == 2);
            TrackerCollarTarget rex = (TrackerCollarTarget) created.get(1);
            assertEquals("Rex", rex.getName());
            assertEquals(62.0, rex.getTrack().get(0).getLatitude(), 1e-9);
            assertSame(rex, targets.getTarget(rex.getUUID()));

            server.tracking.report("Rex", "woof", "COLLAR", 62.01, 25.52);
            final ArrayList<FetchTrackerTrackTransaction.Response> track = new ArrayList<>();
            new FetchTrackerTrackTransaction() {
                @Override
                protected void onPostExecute(Response response) {
                    track.add(response);
                }
            }.withAfter(1).execute();
            await(() -> track.size() == 1);
            assertEquals(1, track.get(0).data.size());
            FetchTrackerTrackTransaction.TargetData point = track.get(0).data.get(0);
            assertEquals(rex.getId(), (long) point.targetId);
            assertEquals(62.01, point.position.lat, 1e-9);
            assertEquals(2L, (long) track.get(0).lastId);
        } finally {
            field.set(LicenseManager.getInstance(), before);
            server.stop();
        }
    }
}
