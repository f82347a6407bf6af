/*
 * Tests user-made image maps through MapManager and PrivateMap. It covers adding an image and
 * calibrating it with three corners, and converting between bitmap, virtual and real coordinates.
 * It also covers cutting tiles from the image, reloading from .primap files, taking in an old
 * .bmap map once after an upgrade, opening the base map for a reference point, rejecting bad
 * input, and sharing through the cloud transactions on the local server. Before each test the
 * MapManager singleton is cleared by reflection, so getInstance builds a new one. Tests call that
 * same method again to imitate a restart.
 */
package fi.brinotra.bbark.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static fi.brinotra.bbark.target.TestTargets.as;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.JsonObject;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.network.S3UploadTransaction;
import fi.brinotra.bbark.network.cloud.DeleteMapTransaction;
import fi.brinotra.bbark.network.cloud.FetchPrivateMapTransaction;
import fi.brinotra.bbark.network.cloud.ListPrivateMapsTransaction;
import fi.brinotra.bbark.network.cloud.RequestMapUploadTargetTransaction;
import fi.brinotra.bbark.network.cloud.UpdateMapMetadataTransaction;
import fi.brinotra.bbark.network.cloud.UploadMapTransaction;
import fi.brinotra.bbark.settings.CalibrateMapActivity;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GoogleTile;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.Point;
import fi.brinotra.mapview.TileSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.LocalServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivateMapTest {
    /**
     * NW and NE differ only by 0.1 degrees of longitude, and SW lies 0.02 degrees south of NW, so
     * the image's top edge runs east and its left edge runs south.
     */
    static final GeoCoordinate NW = new GeoCoordinate(61.0, 25.0);
    static final GeoCoordinate NE = new GeoCoordinate(61.0, 25.1);
    static final GeoCoordinate SW = new GeoCoordinate(60.98, 25.0);

    /** A 400x200 image: red top left quarter, the rest blue. */
    static ByteArrayInputStream image() {
        // 400x200 pixels; the red quarter is x 0 to 199 and y 0 to 99, that is 20000 pixels.
        Bitmap bm = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        for (int x = 0; x < 200; ++x)
            for (int y = 0; y < 100; ++y)
                bm.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so decoded colours match exactly, which the tile colour check depends
        // on.
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** Corners NW, NE and SW of the image tied to real places. */
    static void calibrate(PrivateMap map) {
        // Calibration points use fractions of the image size: (0, 0) is the top left corner, (1,
        // 0) top right, (0, 1) bottom left. updateCalibration is called after adding; one point
        // alone leaves the map unusable.
        map.getCalibrationPoints().add(new PrivateMap.CalibrationPoint(new Point(0, 0), NW));
        map.getCalibrationPoints().add(new PrivateMap.CalibrationPoint(new Point(1, 0), NE));
        map.getCalibrationPoints().add(new PrivateMap.CalibrationPoint(new Point(0, 1), SW));
        map.updateCalibration();
    }

    @Before
    public void freshMapManager() throws Exception {
        // The field is static, so set ignores its first argument, and a null singleton makes the
        // next getInstance build MapManager anew, reading the saved files.
        Field instance = MapManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 tries 20 ms apart, about 10 s, idling the main looper each time so callbacks
        // posted there run. The final assert calls the condition once more and fails the test if
        // it never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    static void assertNear(GeoCoordinate expected, GeoCoordinate actual) {
        // 1e-7 degrees is about 1 cm of latitude.
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-7);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-7);
    }

    @Test
    public void calibratedImageMapPlacesPixelsServesTilesAndSurvivesReload() throws Exception {
        MapManager manager = MapManager.getInstance();
        PrivateMap map = manager.addPrivateMap(image(), "Lake");
        // An added but uncalibrated map is not usable, and only after calibration can MapManager
        // find it by its UUID.
        assertFalse(map.isUsable());
        calibrate(map);
        assertTrue(map.isUsable());
        assertNotNull(manager.getMapById(map.getUUID().toString()));

        // The image centre lies halfway between NE and SW in the Mercator plane.
        Point ne = NE.toEPSG900913(), sw = SW.toEPSG900913();
        // Under the three-point fit, the bitmap points (1, 0) and (0, 1) average to (0.5, 0.5), so
        // the midpoint of NE and SW in EPSG:900913 must be the image centre.
        GeoCoordinate centre = GeoCoordinate.fromEPSG900913((ne.getX() + sw.getX()) / 2, (ne.getY() + sw.getY()) / 2);
        assertNear(centre, map.bitmapToReal(0.5, 0.5));
        // worldToMap is called for its effect on the coordinate passed in, so a copy is used to
        // keep centre unchanged for later checks.
        GeoCoordinate virtual = new GeoCoordinate(centre);
        map.worldToMap(virtual);
        Point px = map.virtualToBitmap(virtual);
        // The round trip back must land on the bitmap centre within 1e-6.
        assertEquals(0.5, px.getX(), 1e-6);
        assertEquals(0.5, px.getY(), 1e-6);

        // The tile under the middle of the top left quarter is cut from the red part.
        GoogleTile t = GoogleTile.getTileAt(map.bitmapToVirtual(0.25, 0.25), 16);
        // The one-element array lets the anonymous listener hand the bytes out, and the latch
        // releases on the first arrival.
        final byte[][] arrived = new byte[1][];
        final CountDownLatch latch = new CountDownLatch(1);
        map.onAttach(new TileSource.TileListener() {
            @Override
            public void onTileArrived(TileSource src, int x, int y, int z, byte[] bytes) {
                arrived[0] = bytes;
                latch.countDown();
            }
        });
        // The first request gives null because the tile has to be made first; it then comes
        // through the listener, and the test waits up to 10 s.
        assertNull(map.getTile(t.getX(), t.getY(), 16, true));
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertTrue(map.haveTile(t.getX(), t.getY(), 16));
        Bitmap tile = BitmapFactory.decodeByteArray(arrived[0], 0, arrived[0].length);
        // getSubX and getSubY give the point's fraction within the tile; times 256 it becomes a
        // pixel, assuming the tile is 256 pixels wide.
        assertEquals(Color.RED, tile.getPixel((int) (t.getSubX() * 256), (int) (t.getSubY() * 256)));

        // Reloaded from its .primap file as MapManager does at start-up.
        File dir = map.getImageFile().getParentFile();
        // The .primap file is named from the UUID and lies beside the image file.
        File file = new File(dir, map.getUUID() + ".primap");
        PrivateMap loaded = Util.getGson().fromJson(new FileReader(file), PrivateMap.class);
        // init must succeed on the deserialised object before it is usable, just as at start-up.
        assertTrue(loaded.init(dir, file));
        assertEquals("Lake", loaded.getName());
        assertTrue(loaded.isUsable());
        // The same centre after reload shows the calibration points were saved with the map.
        assertNear(centre, loaded.bitmapToReal(0.5, 0.5));
    }

    /** The next start makes MapManager anew from the .primap files: the chosen base map is kept. */
    @Test
    public void calibratedMapsAreBackInThePrivateGroupAfterRestart() throws Exception {
        PrivateMap lake = MapManager.getInstance().addPrivateMap(image(), "Lake");
        calibrate(lake);
        // Pond is left uncalibrated; only Lake should come back.
        PrivateMap pond = MapManager.getInstance().addPrivateMap(image(), "Pond");
        Settings.getInstance().mapBaseLayer.set(lake.getUUID().toString());

        // Calling the @Before method again imitates a new app start reading the .primap files.
        freshMapManager();
        List<MapSourceGroup> groups = MapManager.getInstance().getGroups();
        // The private maps are taken from the last group in the list.
        List<MapSource> privateMaps = groups.get(groups.size() - 1).getMaps();
        assertEquals(1, privateMaps.size());
        assertEquals("Lake", privateMaps.get(0).getName());
        // The base layer setting still holds Lake's UUID and resolves to the restored map.
        assertEquals(privateMaps.get(0), MapManager.getInstance().getMapById(Settings.getInstance().mapBaseLayer.get()));
        assertNull(MapManager.getInstance().getMapById(pond.getUUID().toString()));
    }

    /** The first start after an upgrade makes the old app's calibrated .bmap map a private map, once. */
    @Test
    public void oldCalibratedMapIsTakenInOnceAtFirstStartAfterUpgrade() throws Exception {
        // Where FileStorage looks for them without external storage, as under Robolectric.
        File oldDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PrivateMaps");
        // mkdirs returns false if the directory already exists, so this fails unless the directory
        // is new.
        assertTrue(oldDir.mkdirs());
        Files.copy(image(), new File(oldDir, "lake.png").toPath());
        // This object only carries the calibration points, serialised into the .bmap's calibration
        // element next to the image name.
        PrivateMap calibration = new PrivateMap(UUID.randomUUID(), "Old lake");
        calibration.getCalibrationPoints().add(new PrivateMap.CalibrationPoint(new Point(0, 0), NW));
        calibration.getCalibrationPoints().add(new PrivateMap.CalibrationPoint(new Point(1, 0), NE));
        calibration.getCalibrationPoints().add(new PrivateMap.CalibrationPoint(new Point(0, 1), SW));
        JsonObject bmap = new JsonObject();
        bmap.add("calibration", Util.getGson().toJsonTree(calibration));
        bmap.addProperty("localMapName", "lake.png");
        Files.write(new File(oldDir, "lake.bmap").toPath(), bmap.toString().getBytes("UTF-8"));
        TestTargets.drop(Settings.class);
        // Settings is dropped first, then the flag is cleared, so the next MapManager treats the
        // upgrade as not yet done.
        Settings.getInstance().upgradeDonePrivateMaps.set(false);

        // Two starts in a row must both show exactly one private map; the second proves the old
        // map is not taken in twice.
        for (int start = 0; start < 2; start++) {
            freshMapManager();
            List<MapSourceGroup> groups = MapManager.getInstance().getGroups();
            List<MapSource> privateMaps = groups.get(groups.size() - 1).getMaps();
            assertEquals(1, privateMaps.size());
            assertEquals("Old lake", privateMaps.get(0).getName());
            // After the first start the old directory is empty, so nothing is left to take in
            // again.
            assertEquals(0, oldDir.list().length);
        }
    }

    /**
     * Picking a calibration point's place on the base map, on a fresh start: the point has no
     * position yet and no map position is stored, and the base map still opens.
     */
    @Test
    public void baseMapForAReferencePointOpensWithoutAStoredMapPosition() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            TestTargets.drop(Settings.class);
            // Refreshes the map list from the server with a null argument, then waits until a
            // default map exists.
            MapManager.getInstance().refreshMaps(null);
            waitFor(() -> MapManager.getInstance().getDefaultMap() != null);
            Map.getPreferredTileSize(App.getInstance());
            App.getInstance().checkUiFlag(R.id.ui_started_up);
            // Precondition of the case: no map position is stored.
            assertNull(Settings.getInstance().mapLatitude.get());

            Intent intent = new Intent(App.getInstance(), CalibrateMapActivity.class).putExtra("reference", true);
            CalibrateMapActivity reference = Robolectric.buildActivity(CalibrateMapActivity.class, intent).setup().get();
            // The activity did not finish itself and shows a map view.
            assertFalse(reference.isFinishing());
            assertNotNull(reference.findViewById(R.id.map_view));
        } finally {
            // Runs in finally, even after a failed assertion, and before the server stops.
            MapManager.getInstance().onStop();
            server.stop();
        }
    }

    @Test
    public void notAnImageOrTooFewPointsGiveNoMap() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        UUID uuid = UUID.randomUUID();
        PrivateMap junk = new PrivateMap(uuid, "Junk");
        // Three bytes are not an image: init returns false, and neither an image file nor a
        // .primap file is left behind.
        assertFalse(junk.init(dir, new File(dir, uuid + ".primap"), new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
        assertFalse(junk.getImageFile().exists());
        assertFalse(new File(dir, uuid + ".primap").exists());

        PrivateMap map = MapManager.getInstance().addPrivateMap(image(), "Lake");
        map.getCalibrationPoints().add(new PrivateMap.CalibrationPoint(new Point(0, 0), NW));
        map.updateCalibration();
        assertFalse(map.isUsable());
        // With one point there is no fit: bitmapToReal returns null and MapManager does not list
        // the map.
        assertNull(map.bitmapToReal(0.5, 0.5));
        assertNull(MapManager.getInstance().getMapById(map.getUUID().toString()));
    }

    /**
     * Sharing runs behind the licence check, and the app sends no credentials while the licence is
     * refused: its own upload is refused and the map stays local. The account shares it with the
     * same steps and the header the test sets; fetching by tag, downloading and deleting follow.
     */
    @Test
    public void sharedMapIsFetchedRenamedDownloadedAndDeleted() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            final PrivateMap map = MapManager.getInstance().addPrivateMap(image(), "Lake");
            calibrate(map);
            // The app's own upload is refused; the map falls back to STATE_LOCAL without a tag
            // after the licence request was made.
            map.startUpload();
            waitFor(() -> map.getState() == PrivateMap.STATE_LOCAL);
            assertTrue(server.log.contains("GET cloud.example/api/v2/license/map/upload"));
            assertNull(map.getTag());

            // Each as call runs one transaction and returns its result: get an upload URL, send
            // the image there, then post the metadata.
            String url = as(new RequestMapUploadTargetTransaction(map)).uploadUrl;
            assertTrue(as(new S3UploadTransaction(url, map.getContentType(), map.getImageFile(), (done, length) -> {})));
            JsonObject tree = Util.getGson().toJsonTree(map).getAsJsonObject(), data = new JsonObject();
            data.add("image_info", tree.get("image_info"));
            data.add("calibration_points", tree.get("calibration_points"));
            // The query part is stripped, so a URL like .../x.png?sig=1 is stored as .../x.png.
            data.getAsJsonObject("image_info").addProperty("url", url.replaceFirst("\\?.*", ""));
            String tag = as(new UploadMapTransaction(data)).getTag();
            ArrayList<PrivateMap> own = as(new ListPrivateMapsTransaction());
            // The account's list holds just this map, under the tag returned by the upload.
            assertEquals(1, own.size());
            assertEquals(tag, own.get(0).getTag());

            // Fetched by its tag and downloaded as on a second phone; a rename as the owner's is sent.
            final PrivateMap copy = as(new FetchPrivateMapTransaction(tag));
            // A second fetched copy is kept aside to try downloading after the delete.
            PrivateMap stale = as(new FetchPrivateMapTransaction(tag));
            assertTrue(MapManager.getInstance().downloadPrivateMap(copy));
            waitFor(() -> copy.getState() == PrivateMap.STATE_READY);
            assertTrue(copy.isUsable());
            // A downloaded copy is usable but not owned, and it maps the centre to the same place
            // as the original.
            assertFalse(copy.isOwned());
            assertNear(map.bitmapToReal(0.5, 0.5), copy.bitmapToReal(0.5, 0.5));
            copy.setName("Big lake");
            // The rename is sent as metadata and read back by a fresh fetch.
            assertTrue(as(new UpdateMapMetadataTransaction(copy)).isSuccessful());
            assertEquals("Big lake", as(new FetchPrivateMapTransaction(tag)).getName());

            assertTrue(as(new DeleteMapTransaction(copy)).isSuccessful());
            // After the delete, fetching by tag returns null and the list is empty.
            assertNull(as(new FetchPrivateMapTransaction(tag)));
            assertTrue(as(new ListPrivateMapsTransaction()).isEmpty());
            // Its image went with it.
            assertTrue(MapManager.getInstance().downloadPrivateMap(stale));
            waitFor(() -> stale.getState() == PrivateMap.STATE_DOWNLOAD_FAILED);
            assertFalse(stale.isUsable());
        } finally {
            server.stop();
        }
    }
}
