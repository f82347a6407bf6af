package fi.brinotra.bbark.target;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.brinotra.bbark.network.cloud.GetSelfDetailsTransaction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class UserPositionTest {
    /** Behind the licence check: the poll moves the session's two collars, and TargetManager uploads the queued GPS fix. */
    @Test
    public void pollMovesCollarsAndUploadsTheQueuedGpsFix() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            TargetManager tm = TestTargets.fresh();
            for (String phone : new String[] {"+358401000031", "+358401000032"}) // added by another phone of the account
                TestTargets.cloud(server, "session/S/target", "{\"phone_number\":\"" + phone + "\",\"type\":\"COLLAR\"}");
            TestTargets.licensed("hunter", "h1");
            List<CollarTarget> collars = new ArrayList<>();
            tm.filterByClass(CollarTarget.class).forEach(collars::add);
            assertEquals(2, collars.size());

            TestTargets.gpsFix(61.5, 23.75);
            UserTarget user = tm.getLocalUser();
            assertEquals(61.5, user.getPosition().getLatitude(), 1e-9);
            assertEquals(23.75, user.getPosition().getLongitude(), 1e-9);

            for (int i = 0; i < 2; i++)
                TestTargets.cloud(server, "target/" + collars.get(i).getUUID() + "/data", "{\"time\":\""
                        + LocalServer.time(DateTime.now()) + "\",\"lat\":" + (62 + i) + ",\"long\":25.5}");
            tm.onStart(); // as the map screen does: the poll begins
            for (int i = 0; i < 2; i++) {
                CollarTarget collar = collars.get(i);
                double lat = 62 + i;
                TestTargets.waitFor(() -> collar.getLatest() != null && Math.abs(collar.getLatest().getLatitude() - lat) < 1e-6);
            }
            TestTargets.waitFor(() -> TestTargets.as(new GetSelfDetailsTransaction()).latest != null);
            assertEquals(61.5, TestTargets.as(new GetSelfDetailsTransaction()).latest.lat, 1e-9);
        } finally {
            TargetManager.getInstance().onStop(); // its polls would outlive the test
            server.stop();
        }
    }

    /** A GPS fix that comes while the queued fixes are being uploaded (standing still, 10 s on) goes up with a later poll. */
    @Test
    public void fixArrivingDuringTheUploadIsUploadedNext() throws Exception {
        LocalServer server = LocalServer.start();
        PausedExecutorService background = new PausedExecutorService(); // transactions run when the test runs them
        try {
            TargetManager tm = TestTargets.fresh();
            TestTargets.licensed("hunter", "h1");
            TestTargets.gpsFix(61.5, 23.75);
            ShadowPausedAsyncTask.overrideExecutor(background);
            tm.onStart(); // the poll begins: its fetch and the upload of the queued fix are under way
            TestTargets.gpsFix(61.5, 23.75); // meanwhile, 10 s on, a fix at the same place
            for (int i = 0; i < 3; i++) { // the upload ends, then the polls 10 s apart
                background.runAll();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
            assertEquals(2, Collections.frequency(new ArrayList<>(server.log), "POST cloud.vendor.example/api/v2/mdata"));
        } finally {
            TargetManager.getInstance().onStop(); // its polls would outlive the test
            background.shutdown();
            server.stop();
        }
    }
}
