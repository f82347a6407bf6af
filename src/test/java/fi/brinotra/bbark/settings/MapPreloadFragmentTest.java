/*
 * Runs map preloading from settings, end to end against a local stub server, and checks that every
 * tile the server was asked for is now in the tile cache as up to date. setUp repeats the app's
 * start-up work: it builds a fresh tile cache, waits until the cache is ready, fetches the maps
 * list and stores a map position. The test then opens the preload page from the map page, picks
 * the least detail, starts the preload and waits for the progress row to show done. Finally it
 * reads the tile requests from the server log back into the cache's coordinates.
 */
package fi.brinotra.bbark.settings;

import static fi.brinotra.bbark.license.LicenseWizardActivityTest.resetSingleton;
import static fi.brinotra.bbark.license.LicenseWizardActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.Map;
import fi.brinotra.tilecache.LocalTileCache;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MapPreloadFragmentTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Settings, tile cache and maps of this test's application, as App.onCreate sets them up.
        App app = App.getInstance();
        resetSingleton(Settings.class);
        resetSingleton(LocalTileCache.class);
        resetSingleton(MapManager.class);
        File tiles = FileStorage.getMapTileCacheDirectory(app);
        // The cache gets a data file and an index file in the tile directory, a persistent data
        // directory, and a size of 1 << 24, that is 16777216.
        LocalTileCache.setup(new File(tiles, "tiles.cache"), new File(tiles, "tiles.index"),
                FileStorage.getPersistentMapDataDirectory(app), 1 << 24);
        // The cache sets itself up in the background, and the maps refresh below would start
        // before it is ready, so the test waits first.
        waitFor(() -> LocalTileCache.getInstance().isReady());
        // What the main screen has done before settings open: maps fetched, its map view started,
        // its position saved when it paused, and the started-up flag set.
        MapManager.getInstance().refreshMaps(null);
        waitFor(() -> MapManager.getInstance().getDefaultMap() != null);
        Map.getPreferredTileSize(app);
        // This stored position falls inside the corners that openSettings passes on.
        Settings.getInstance().mapLatitude.set(60.205);
        Settings.getInstance().mapLongitude.set(24.91);
        app.checkUiFlag(R.id.ui_started_up);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void preloadingTheShownAreaFetchesItsTilesIntoTheCache() throws Exception {
        SettingsActivity activity = SettingsActivityTest.openSettings();
        SettingsActivityTest.tap(SettingsActivityTest.openPage(activity, MapPreferencesFragment.class),
                "dummy.cache.preload");
        MapPreloadFragment page = (MapPreloadFragment) SettingsActivityTest.current(activity);
        // The least detail: the zoom level where the area fits a tile or two, and one more.
        ZoomLimitPreference zoom = (ZoomLimitPreference) page.findPreference("dummy.preload.zoomLimit");
        // Setting 0 lets the preference settle on its lowest allowed level; adding one gives the
        // next level, so more than one tile is fetched.
        zoom.setValue(0);
        zoom.setValue(zoom.getValue() + 1);
        SettingsActivityTest.tap(page, "dummy.preload.start");
        ProgressPreference progress = (ProgressPreference) page.findPreference("dummy.preload.progress");
        waitFor(() -> activity.getString(R.string.prefs_map_preload_progress_done).equals(progress.getTitle()));

        List<String> fetched = new ArrayList<>();
        // The log is copied before reading, because the server may still append to it.
        for (String request : new ArrayList<>(server.log)) {
            if (request.startsWith("GET maps.example/tiles/topo/"))
                fetched.add(request.substring(28, request.length() - 4));
        }
        assertTrue(fetched.size() > 1);
        LocalTileCache cache = LocalTileCache.getInstance();
        // The layer arguments must match the ones the preload used, or the lookups check another
        // layer.
        int layer = cache.layerIndex("topo", 1, "png", 256);
        for (String tile : fetched) {
            String[] zxy = tile.split("/");
            assertEquals(LocalTileCache.TILE_PRESENT_UP_TO_DATE, cache.isTilePresent(layer,
                    Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2]), Integer.parseInt(zxy[0])));
        }
        // The tiles are counted as preloads, not as tiles cached during browsing.
        assertTrue(cache.getCacheUsedPreloads() > 0);
    }
}
