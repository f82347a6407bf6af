/*
 * Checks map search and the map info menu item against maps from the replacement server. setUp
 * starts the server, resets singletons, fetches the maps list, builds MainActivity through resume
 * and sets the topo base map. The search test pauses the main activity, stores a map centre,
 * searches for "ka" and picks the first result; after resume the map is centred on it. The info
 * test taps the info row, waits for two info bubbles, then runs its own height query to compare
 * with the first bubble.
 */
package fi.brinotra.bbark.main;

import static fi.brinotra.bbark.ServerTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.ServerTests;
import fi.brinotra.bbark.network.tanger.HeightData;
import fi.brinotra.bbark.network.tanger.QueryHeightDataTransaction;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.LocalServer;

/** Map search and map info on the main map, with maps from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MapFunctionsTest {
    private LocalServer server;
    private Settings settings;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        ServerTests.freshStart();
        // The maps list is fetched before the activity is built, so the activity starts with it in
        // place.
        ServerTests.refreshedMaps();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settings = Settings.getInstance();
        settings.mapBaseLayer.set("topo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mapCentresOnTheChosenSearchResult() throws Exception {
        // Paused as when the search screen covers it, so the later resume is the one that shows
        // the chosen result.
        main.pause();
        // This stored centre is what the results are ranked against: Kettukallio is nearer to it
        // than Karhuvaara.
        settings.mapLatitude.set(62.09);
        settings.mapLongitude.set(25.63);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ka");
        MapSearchActivity activity = Robolectric.buildActivity(MapSearchActivity.class, search).setup().get();
        RecyclerView list = activity.findViewById(R.id.search_results);
        // Waits until exactly two result rows are laid out.
        await(() -> list.getChildCount() == 2);

        // "Kettukallio" and "Karhuvaara" match; the one nearer the map centre comes first.
        assertEquals("Kettukallio", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        String description = ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString();
        // The description gives the type, then the category and map name, each on its own line.
        assertTrue(description, description.startsWith("rock\nTerrain, Topographic map\n"));
        list.getChildAt(0).performClick();
        // Tapping a result finishes the search screen; on resume the map centre is that result's
        // point, 62.08, 25.62.
        assertTrue(activity.isFinishing());
        main.resume();
        GeoCoordinate centre = ((Map) main.get().findViewById(R.id.map_view)).getCenter();
        assertEquals(62.08, centre.getLatitude(), 1e-6);
        assertEquals(25.62, centre.getLongitude(), 1e-6);
    }

    @Test
    public void mapInfoFromTheMenuGivesTheHeightAndNearestPlace() throws Exception {
        // Clearing the bubble manager singleton keeps bubbles from another test out of the count.
        Field bubbles = InfoBubbleManager.class.getDeclaredField("instance");
        bubbles.setAccessible(true);
        bubbles.set(null, null);
        Map map = main.get().findViewById(R.id.map_view);
        map.setCenter(new GeoCoordinate(62.02, 25.56));
        ListView menu = main.get().findViewById(R.id.menu_list);
        ListAdapter items = menu.getAdapter();
        // The row is found by its literal title, which names the topo map set in setUp, and
        // clicked without opening the drawer.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) instanceof MainMenuItem && "Info: Topographic map".equals(((MainMenuItem) items.getItem(i)).getTitle()))
                menu.performItemClick(items.getView(i, null, menu), i, items.getItemId(i));
        }
        final List<InfoBubbleManager.InfoBubble> shown = new ArrayList<>();
        // The list is rebuilt on each poll, and the wait ends at exactly two bubbles: height and
        // place.
        await(() -> {
            shown.clear();
            for (InfoBubbleManager.InfoBubble bubble : InfoBubbleManager.getInstance().getBubbles())
                shown.add(bubble);
            return shown.size() == 2;
        });
        final HeightData[] height = {null};
        // A separate height query for the same point, so the expected value is whatever the server
        // returns rather than a fixed number.
        new QueryHeightDataTransaction(Collections.singletonList(new GeoCoordinate(62.02, 25.56))) {
            @Override
            protected void onPostExecute(HeightData result) {
                height[0] = result;
            }
        }.execute();
        await(() -> height[0] != null);

        // The height bubble reads "Height", a line break, the value and " m".
        assertEquals("Height\n" + height[0].heights.get(0) + " m", shown.get(0).getText());
        assertEquals(62.02, shown.get(0).getLocation().getLatitude(), 1e-6);
        assertTrue(shown.get(1).getText(), shown.get(1).getText().startsWith("Place\nKorpilahti\nvillage, "));
        // The place bubble stands at the place's own latitude, 62.017, not at the tapped point.
        assertEquals(62.017, shown.get(1).getLocation().getLatitude(), 1e-9);
        // The map goes to the first answer's point.
        assertEquals(62.02, map.getCenter().getLatitude(), 1e-6);
    }
}
