package fi.brinotra.bbark.network.tracker;

import static fi.brinotra.bbark.ServerTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

/** People nearby: the signed request of the safety view, answered from the positions the server holds. */
@RunWith(RobolectricTestRunner.class)
public class PeopleNearbyTest {

    private static ArrayList<FetchTrackerSafetyTargetsTransaction.Result> fetch() throws Exception {
        final ArrayList<ArrayList<FetchTrackerSafetyTargetsTransaction.Result>> answer = new ArrayList<>();
        final boolean[] done = {false};
        new FetchTrackerSafetyTargetsTransaction(7, new GeoCoordinate(62.0, 25.5)) {
            @Override
            protected void onPostExecute(ArrayList<Result> results) {
                answer.add(results);
                done[0] = true;
            }
        }.execute();
        await(() -> done[0]);
        return answer.get(0);
    }

    @Test
    public void aPersonNearbyIsListedAndOneFarAwayIsNot() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            server.tracking.report("Hunter", "pw", "CLIENT", 62.005, 25.505);
            server.tracking.report("Faraway", "pw", "CLIENT", 60.0, 24.0);
            ArrayList<FetchTrackerSafetyTargetsTransaction.Result> results = fetch();
            HashMap<UUID, GeoCoordinate> people = results.get(0).getTargets(Collections.<Long>emptyList());
            assertEquals(1, people.size());
            assertEquals(62.005, people.values().iterator().next().getLatitude(), 1e-9);
        } finally {
            server.stop();
        }
    }
}
