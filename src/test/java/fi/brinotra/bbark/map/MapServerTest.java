/*
 * Exercises MapManager, LocalTileCache and DeclinationManager against the local server. One test
 * refreshes the map list, checks groups, the default map and which maps stay hidden, then has one
 * topographic tile fetched into the cache and read back. The other checks that a declination is
 * fetched once and reused for a nearby point. Each test starts a new server and resets state
 * through ServerTests.freshStart before running.
 */
package fi.brinotra.bbark.map;

import static fi.brinotra.bbark.ServerTests.await;
import static fi.brinotra.bbark.ServerTests.refreshedMaps;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fi.brinotra.bbark.ServerTests;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.TileSource;
import fi.brinotra.tilecache.LocalTileCache;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

/** Map sources, tiles and declination from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MapServerTest {
    /**
     * The second point used in the declination test lies about 0.28 degrees north and 0.24 degrees
     * east of this one.
     */
    private static final GeoCoordinate NEAR_KORPILAHTI = new GeoCoordinate(62.02, 25.56);
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        ServerTests.freshStart();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mapsListFillsSourcesAndBaseMapTilesAreCached() throws Exception {
        MapManager maps = refreshedMaps();
        assertEquals("Terrain maps", maps.getGroups().get(0).getTitle());
        MapSource topo = maps.getDefaultMap();
        assertEquals("Terrain, Topographic map", topo.getFullName());
        assertTrue(topo.isSearchable());
        assertNotNull(maps.getMapById("trails"));
        // Restricted maps need a login the request did not carry.
        assertNull(maps.getMapById("reviiri-areas"));
        assertNull(maps.getMapById("bbark-stands"));

        LocalTileCache cache = LocalTileCache.getInstance();
        // The cache is awaited before any tile is asked for.
        await(cache::isReady);
        TileSource tiles = topo.getTileSource();
        assertEquals(256, tiles.getTileSize(12));
        // The first request returns null while the tile is not cached; the test waits until the
        // cache reports it present and up to date, then reads it again.
        assertNull(tiles.getTile(2331, 1145, 12, true));
        // The server log below shows the request order z/x/y, so this is zoom 12, x 2331, y 1145.
        await(() -> cache.isTilePresent(tiles.getCacheLayer(), 2331, 1145, 12) == LocalTileCache.TILE_PRESENT_UP_TO_DATE);
        byte[] png = tiles.getTile(2331, 1145, 12, false);
        // The first four bytes are the PNG signature, which is enough to show an image rather than
        // an error body came back.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertTrue(server.log.contains("GET maps.example/tiles/topo/12/2331/1145.png"));
    }

    @Test
    public void declinationFromServerCorrectsHeadingsNearItsPoint() throws Exception {
        // Declination is switched on before the manager is taken, so lookups are allowed to fetch.
        Settings.getInstance().useDeclination.set(true);
        DeclinationManager declination = DeclinationManager.get();
        // Nothing cached yet: no correction, and the value is fetched for this point.
        assertEquals(0, declination.getCorrectionAt(NEAR_KORPILAHTI), 0);
        await(() -> declination.getCorrectionAt(NEAR_KORPILAHTI) != 0);

        double value = declination.getCorrectionAt(NEAR_KORPILAHTI);
        assertTrue(value > -90 && value < 90);
        // The same value at a point some 30 km away shows the cached value covers it and nothing
        // new is fetched.
        assertEquals(value, declination.getCorrectionAt(new GeoCoordinate(62.3, 25.8)), 0);
        // Exactly one declination request is logged, although getCorrectionAt was called many
        // times, including each poll inside await.
        assertEquals(1, Collections.frequency(server.log, "GET www.ngdc.noaa.gov/geomag-web/calculators/calculateDeclination"));
    }
}
