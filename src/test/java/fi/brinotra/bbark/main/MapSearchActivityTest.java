package fi.brinotra.bbark.main;

import static fi.brinotra.bbark.ServerTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.ServerTests;
import fi.brinotra.bbark.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MapSearchActivityTest {
    @Test
    public void searchResultNearestTheMapCentreIsWhereTheMapGoes() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            ServerTests.freshStart();
            ServerTests.refreshedMaps();
            Settings settings = Settings.getInstance();
            settings.mapBaseLayer.set("topo");
            settings.mapLatitude.set(62.09);
            settings.mapLongitude.set(25.63);
            App.getInstance().checkUiFlag(R.id.ui_started_up);
            Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ka");
            MapSearchActivity activity = Robolectric.buildActivity(MapSearchActivity.class, search).setup().get();
            RecyclerView list = activity.findViewById(R.id.search_results);
            await(() -> list.getChildCount() == 2);

            // "Kettukallio" and "Korpilahti" match; the one nearer the map centre comes first.
            assertEquals("Kettukallio", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
            String description = ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString();
            assertTrue(description, description.startsWith("rock\nTerrain, Topographic map\n"));
            list.getChildAt(0).performClick();
            assertEquals(62.08, settings.mapForceLatitude.get(), 1e-9);
            assertEquals(25.62, settings.mapForceLongitude.get(), 1e-9);
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }
}
