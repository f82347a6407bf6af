/*
 * Checks people nearby against positions reported to the local server's tracking store. A direct
 * fetch from (62.0, 25.5) must list a person about 0.6 km away and leave out one over 200 km away.
 * With a licence, safety on and a GPS fix, TargetManager's own update must then turn the near
 * person into exactly one SafetyTarget.
 */
package fi.brinotra.bbark.network.tracker;

import static fi.brinotra.bbark.ServerTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fi.brinotra.bbark.network.wahi.SetSafetyTransaction;
import fi.brinotra.bbark.target.SafetyTarget;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.targetui.TargetListActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

/** People nearby: the signed request of the safety view, answered from the positions the server holds. */
@RunWith(RobolectricTestRunner.class)
public class PeopleNearbyTest {

    /**
     * Runs the transaction with 7 and the query point, then waits until onPostExecute has stored
     * the results. The arrays hold the state the anonymous subclass writes to.
     */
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
            // (62.005, 25.505) is 0.005 degrees north and east of the query point, roughly 0.6 km;
            // (60.0, 24.0) is over 200 km away.
            server.tracking.report("Hunter", "pw", "CLIENT", 62.005, 25.505);
            server.tracking.report("Faraway", "pw", "CLIENT", 60.0, 24.0);
            ArrayList<FetchTrackerSafetyTargetsTransaction.Result> results = fetch();
            // The first result's targets, taken with an empty list of ids, must hold only the near
            // person.
            HashMap<UUID, GeoCoordinate> people = results.get(0).getTargets(Collections.<Long>emptyList());
            assertEquals(1, people.size());
            assertEquals(62.005, people.values().iterator().next().getLatitude(), 1e-9);
        } finally {
            server.stop();
        }
    }

    /** Behind the licence check, safety on: TargetManager's own safety update takes in the person near the phone. */
    @Test
    public void aPersonNearThePhoneBecomesASafetyTarget() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            // A fresh TargetManager, so no targets from earlier tests are counted.
            TargetManager tm = TestTargets.fresh();
            TestTargets.as(new SetSafetyTransaction(true)); // the account's safety service is on
            server.tracking.report("Hunter", "pw", "CLIENT", 62.005, 25.505);
            server.tracking.report("Faraway", "pw", "CLIENT", 60.0, 24.0);
            TestTargets.licensed("hunter", "h1");
            // Waits until the safety setting has turned on.
            await(() -> Settings.getInstance().bbarkSafety.get()); // as the service has it
            TestTargets.gpsFix(62.0, 25.5); // the phone's position

            Robolectric.buildActivity(TargetListActivity.class).setup(); // the app in the foreground
            // onStart begins the polling that fetches safety targets; the await returns once the
            // first one appears.
            tm.onStart();
            await(() -> tm.filterByClass(SafetyTarget.class).iterator().hasNext());
            List<SafetyTarget> people = new ArrayList<>();
            // Copied into a list to count them; exactly one, at the near person's latitude.
            tm.filterByClass(SafetyTarget.class).forEach(people::add);
            assertEquals(1, people.size());
            assertEquals(62.005, people.get(0).getPosition().getLatitude(), 1e-9);
        } finally {
            TargetManager.getInstance().onStop(); // its polls would outlive the test
            server.stop();
        }
    }
}
