/*
 * Drives the Reviiri login page, hosted in a plain activity, against a local stub server. First a
 * wrong password is tried and then the right one. Each time the test checks the page's visible
 * state, the maps manager's login status and whether the club-areas map is in the maps list. After
 * a good login it waits for the club's stands to appear as a target folder with the "TANGER"
 * source, which arrives with the maps list. The server is stopped in finally, so that a failed
 * assertion does not leave it running.
 */
package fi.brinotra.bbark.settings;

import static fi.brinotra.bbark.ServerTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.ServerTests;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ReviiriPreferencesFragmentTest {
    @Test
    public void mapsListCarriesTheReviiriLoginThatWasSet() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            ServerTests.freshStart();
            MapManager maps = ServerTests.refreshedMaps();
            // A bare activity hosts the fragment, so no settings start-up is needed; commitNow
            // makes the view available at once.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ReviiriPreferencesFragment page = new ReviiriPreferencesFragment();
            activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            View view = page.getView();

            login(view, "korpi-era", "wrong");
            await(() -> view.findViewById(R.id.login_failed).getVisibility() == View.VISIBLE);
            assertEquals(MapManager.LOGIN_FAILED, maps.getReviiriStatus());
            // A failed login clears the password field but adds no club map.
            assertEquals("", ((EditText) view.findViewById(R.id.password)).getText().toString());
            assertNull(maps.getMapById("reviiri-areas"));

            login(view, "korpi-era", "hirvi2024");
            await(() -> view.findViewById(R.id.logged_in).getVisibility() == View.VISIBLE);
            assertEquals(MapManager.LOGIN_OK, maps.getReviiriStatus());
            assertNotNull(maps.getMapById("reviiri-areas"));
            String available = ((TextView) view.findViewById(R.id.logged_in_maps)).getText().toString();
            // The message argument shows the whole text if the ending does not match.
            assertTrue(available, available.endsWith("\nHunting, Hunting club areas"));
            // The club's stands come with the maps list as a read-only folder.
            await(() -> {
                // The stands come after the login result, so the check polls until a target with
                // both the club's name and that source exists.
                for (TargetBase target : TargetManager.getInstance().getTargets())
                    if ("Korpilahden Erä".equals(target.getName()) && "TANGER".equals(target.getSource()))
                        return true;
                return false;
            });
        } finally {
            server.stop();
        }
    }

    /**
     * This fills in both fields and presses connect as a user would, so the page's own click
     * handler starts the login.
     */
    private static void login(View page, String user, String password) {
        ((EditText) page.findViewById(R.id.login)).setText(user);
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.connect_button).performClick();
    }
}
