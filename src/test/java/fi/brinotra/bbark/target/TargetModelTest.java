/*
 * Exercises the target model through TargetManager. It covers markers and folders kept across a
 * restart, the one-time import of the old app's SQLite databases, closing a history gap on a cloud
 * collar, GPX output, and skipping stored files of an unknown type. restart clears the singleton
 * by reflection and calls setup on the same directory, so anything seen after it comes from files
 * on disk. oldDatabases writes both old databases and clears the targets-upgrade flag in Settings,
 * so that TestTargets.fresh runs the import on its next setup. gpx renders one target through
 * writeGpx into a UTF-8 buffer and returns the text.
 */
package fi.brinotra.bbark.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.network.cloud.Archive;
import fi.brinotra.bbark.network.cloud.CloudTrackData;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Targets through TargetManager as App sets it up; "restart" drops the manager and sets it up again. */
@RunWith(RobolectricTestRunner.class)
public class TargetModelTest {
	/**
	 * Kept so that restart and the unknown-type test use the same directory the manager reads
	 * from.
	 */
	private File dir;
	private TargetManager tm;

	@Before
	public void setUp() throws Exception {
		dir = FileStorage.getTargetDataDirectory(App.getInstance());
		restart();
	}

	private void restart() throws Exception {
		Field instance = TargetManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		TargetManager.setup(dir);
		tm = TargetManager.getInstance();
		for (int i = 0; i < 500 && !tm.isInitialized(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(tm.isInitialized());
	}

	private static GeoCoordinate at(double lat, double lon) {
		return new GeoCoordinate(lat, lon);
	}

	@Test
	public void markersAndFolderSurviveRestart() throws Exception {
		TargetFolder folder = tm.newFolder("Stands", null);
		PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
		poi.setName("Tower");
		poi.setStyle(TargetStyle.TOWER, TargetColor.BLUE);
		poi.setPosition(at(61.5, 23.75));
		tm.newMarker(poi);
		LineTarget line = new LineTarget(UUID.randomUUID(), "LOCAL");
		line.setName("Road");
		line.setStyle(TargetStyle.DASHED, TargetColor.RED);
		line.setPoints(Arrays.asList(at(61, 23), at(61.1, 23.2)));
		tm.newMarker(line);
		AreaTarget area = new AreaTarget(UUID.randomUUID(), "LOCAL");
		area.setName("Block");
		area.setStyle(TargetStyle.HOLLOW, TargetColor.GREEN);
		area.setPoints(Arrays.asList(at(60, 24), at(62, 24), at(62, 26), at(60, 26)));
		tm.newMarker(area);
		// The folder is set after newMarker, with no explicit save call; the restart below shows
		// the change still reaches storage.
		poi.setFolderUuid(folder.getUUID());

		restart();

		PoiTarget poi2 = (PoiTarget) tm.getTarget(poi.getUUID());
		assertEquals("Tower", poi2.getName());
		assertEquals(TargetStyle.TOWER, poi2.getStyle());
		assertEquals(TargetColor.BLUE, poi2.getColor());
		assertEquals(61.5, poi2.getPosition().getLatitude(), 1e-9);
		assertEquals(23.75, poi2.getPosition().getLongitude(), 1e-9);
		LineTarget line2 = (LineTarget) tm.getTarget(line.getUUID());
		assertEquals("Road", line2.getName());
		assertEquals(TargetStyle.DASHED, line2.getStyle());
		assertEquals(TargetColor.RED, line2.getColor());
		assertEquals(Arrays.asList(at(61, 23), at(61.1, 23.2)), line2.getPoints());
		AreaTarget area2 = (AreaTarget) tm.getTarget(area.getUUID());
		assertEquals("Block", area2.getName());
		assertEquals(TargetStyle.HOLLOW, area2.getStyle());
		assertEquals(TargetColor.GREEN, area2.getColor());
		assertEquals(4, area2.getPoints().size());
		// An area's position is the middle of its corners: latitudes 60 and 62 give 61, longitudes
		// 24 and 26 give 25.
		assertEquals(61, area2.getPosition().getLatitude(), 1e-9);
		assertEquals(25, area2.getPosition().getLongitude(), 1e-9);
		TargetFolder folder2 = (TargetFolder) tm.getTarget(folder.getUUID());
		assertEquals("Stands", folder2.getName());
		// A folder has no position of its own.
		assertNull(folder2.getPosition());
		// The marker moved into the folder stays there; the others stay at the root.
		assertEquals(Arrays.asList(poi2), toList(tm.filterByFolder(folder.getUUID())));
		// Asking for the null folder lists the root, where the line stayed.
		assertTrue(toList(tm.filterByFolder(null)).contains(line2));
	}

	/**
	 * The first start after an upgrade from the old app: its SQLite databases, as OldTargetDatabase and
	 * OldPoiDatabase read them, give the user's own name and style, an MPTP target and the markers; once.
	 */
	@Test
	public void firstStartAfterUpgradeTakesOldTargetsAndMarkersInOnce() throws Exception {
		// Version 43 is a target database the upgrade accepts; the next test uses 44, which is
		// newer and skipped.
		oldDatabases(43);

		// Two starts over the same databases: the second must not import again, which the count of
		// five at the end of the loop checks.
		for (int start = 0; start < 2; start++) {
			// fresh resets Settings, the licence state and the manager, then sets the manager up
			// again, so each pass is a full start.
			tm = TestTargets.fresh();
			UserTarget user = tm.getLocalUser();
			assertEquals("Anna", user.getName());
			assertEquals(TargetStyle.USER_CAP_F, user.getStyle());
			assertEquals(TargetColor.GREEN, user.getColor());
			MptpTarget mptp = (MptpTarget) tm.getCollarForPhone("+358402222222", TargetManager.MPTP_ONLY);
			assertEquals("Rex", mptp.getName());
			// Taking element 0 assumes the import produced a single folder and a single line.
			TargetFolder folder = toList(tm.filterByClass(TargetFolder.class)).get(0);
			assertEquals("Stands", folder.getName());
			PoiTarget poi = (PoiTarget) toList(tm.filterByFolder(folder.getUUID())).get(0);
			assertEquals("Tower", poi.getName());
			assertEquals(at(61.5, 23.75), poi.getPosition());
			LineTarget line = toList(tm.filterByClass(LineTarget.class)).get(0);
			assertEquals(TargetStyle.DASHED, line.getStyle());
			assertEquals(Arrays.asList(at(61, 23), at(61.1, 23.2)), line.getPoints());
			// The user, the MPTP target, the folder, the POI and the line, and not again on the next start.
			assertEquals(5, toList(tm.getTargets()).size());
		}
	}

	/** A session_tracking_db newer than the app knows is skipped; the markers of the old POI database still come in. */
	@Test
	public void firstStartAfterUpgradeTakesOldMarkersPastANewerTargetDatabase() throws Exception {
		oldDatabases(44);

		tm = TestTargets.fresh();
		// The local user, the folder, the POI and the line.
		assertEquals(4, toList(tm.getTargets()).size());
		TargetFolder folder = toList(tm.filterByClass(TargetFolder.class)).get(0);
		assertEquals("Stands", folder.getName());
		PoiTarget poi = (PoiTarget) toList(tm.filterByFolder(folder.getUUID())).get(0);
		assertEquals("Tower", poi.getName());
		LineTarget line = toList(tm.filterByClass(LineTarget.class)).get(0);
		assertEquals(Arrays.asList(at(61, 23), at(61.1, 23.2)), line.getPoints());
	}

	/**
	 * A cloud collar as the target sync gives it (a history gap below its latest point, id 150), then TargetManager's
	 * history fetch: the gap it asks for, and a reply that holds the gap's end point as its lowest id. The reply
	 * closes the gap, and nothing more is asked for.
	 */
	@Test
	public void historyReplyFromTheGapEndClosesTheGap() throws Exception {
		SyncTrackingTargetsResponse.Tracked synced = new SyncTrackingTargetsResponse.Tracked();
		synced.uuid = UUID.randomUUID();
		synced.type = "COLLAR";
		synced.ownership = CollarTarget.OWNERSHIP_FOLLOWER;
		synced.collarId = 3L;
		synced.reset = 0.0;
		synced.status = MobileTarget.STATUS_ACTIVE;
		synced.latest = new CloudTrackData();
		synced.latest.id = 150;
		synced.latest.lat = 61.5;
		synced.latest.lon = 23.75;
		synced.latest.time = DateTime.now();
		MobileTarget collar = MobileTarget.createFromSync(synced);
		// The gap lies below the latest point, so its upper bound is the latest id, 150.
		MobileTarget.HistoryGap gap = collar.needHistoryData(0);
		assertEquals(150, gap.getBefore());

		// The reply's only point has received timestamp 150, which is the gap's end, and the same
		// place and time (whole seconds) as the latest point.
		Archive.ArchivedTrackingData boundary = Archive.ArchivedTrackingData.newBuilder().setReceivedTimestamp(150)
				.setLatitude(61.5f).setLongitude(23.75f).setTimestamp((int) (synced.latest.time.getMillis() / 1000)).build();
		// Folded in as the fetch's onPostExecute does it, on a thread of its own so that a hang fails instead of stalling.
		Thread fold = new Thread(() -> collar.addTrackData(new ArrayList<>(Arrays.asList(new TrackDataPoint(boundary))), gap));
		fold.setDaemon(true);
		fold.start();
		fold.join(10000);
		assertFalse("the reply never got folded in", fold.isAlive());
		// Null means no gap is left to fetch.
		assertNull(collar.needHistoryData(0));
	}

	@Test
	public void gpxHoldsPointsAndEscapesNames() throws Exception {
		PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
		poi.setName("Cabin <A & B>");
		poi.setPosition(at(61.5, 23.75));
		String gpx = gpx(poi);
		// Coordinates are written with seven decimals, so 61.5 becomes "61.5000000".
		assertTrue(gpx, gpx.contains("<wpt lat=\"61.5000000\" lon=\"23.7500000\">"));
		// The characters <, & and > in the name are written as entities, so the output stays valid
		// XML.
		assertTrue(gpx, gpx.contains("<name>Cabin &lt;A &amp; B&gt;</name>"));
		assertTrue(gpx, gpx.trim().endsWith("</gpx>"));

		LineTarget line = new LineTarget(UUID.randomUUID(), "LOCAL");
		line.setName("a<b");
		line.setPoints(Arrays.asList(at(61, 23), at(61.25, 23.5), at(61.5, 24)));
		gpx = gpx(line);
		// Splitting on n occurrences gives n + 1 pieces, so subtracting one counts the three track
		// points.
		assertEquals(3, gpx.split("<trkpt ").length - 1);
		assertTrue(gpx, gpx.contains("<trkpt lat=\"61.2500000\" lon=\"23.5000000\" />"));
		assertTrue(gpx, gpx.contains("<name>a&lt;b</name>"));
		// A line is written as a track only, with no waypoint element.
		assertFalse(gpx, gpx.contains("<wpt"));
	}

	@Test
	public void unknownStoredTypeIsSkipped() throws Exception {
		PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
		poi.setName("Kept");
		poi.setPosition(at(60, 25));
		tm.newMarker(poi);
		UUID odd = UUID.randomUUID();
		// Written beside the stored targets with an unknown type; after the restart it is absent,
		// while the known POI still loads.
		FileWriter w = new FileWriter(new File(dir, odd + ".json"));
		w.write("{\"uuid\":\"" + odd + "\",\"type\":\"SPACESHIP\",\"name\":\"X\"}");
		w.close();

		restart();

		assertNull(tm.getTarget(odd));
		assertEquals("Kept", tm.getTarget(poi.getUUID()).getName());
	}

	/** The old app's target database, at the given SQLite version, and its POI database; the upgrade not yet done. */
	private static void oldDatabases(int trackingVersion) throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(App.getInstance().getDatabasePath("session_tracking_db"), null);
		db.execSQL("CREATE TABLE session_target (session_uuid TEXT, self INTEGER, is_mptp INTEGER, type TEXT, uuid TEXT,"
				+ " phone_number TEXT, icon TEXT, color TEXT, visible INTEGER, name TEXT, tail_len_mins INTEGER)");
		String insert = "INSERT INTO session_target VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// One row flagged as self (the local user) and one flagged as MPTP, with their styles,
		// colours and names.
		db.execSQL(insert, new Object[] { "AS", 1, 0, "USER", "u1", "+358401111111", "USER_CAP_F", "GREEN", 1, "Anna", 30 });
		db.execSQL(insert, new Object[] { "AS", 0, 1, "MPTP", "m1", "+358402222222", "DOG_HEAD2", "BLUE", 1, "Rex", 60 });
		db.setVersion(trackingVersion);
		db.close();
		db = SQLiteDatabase.openOrCreateDatabase(App.getInstance().getDatabasePath("poi_targets"), null);
		db.execSQL("CREATE TABLE poi_target (uuid TEXT, type TEXT, name TEXT, description TEXT, folder_uuid TEXT,"
				+ " style TEXT, color TEXT, visible INTEGER)");
		db.execSQL("CREATE TABLE poi_point (poi_uuid TEXT, point_index INTEGER, latitude REAL, longitude REAL)");
		insert = "INSERT INTO poi_target VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		// The folder row has an empty parent and null style and colour; the POI row points at it
		// through folder_uuid.
		db.execSQL(insert, new Object[] { "generated-f", "FOLDER", "Stands", "", "", null, null, 1 });
		db.execSQL(insert, new Object[] { "generated-p", "POI", "Tower", "North end", "generated-f", "TOWER", "BLUE", 1 });
		db.execSQL(insert, new Object[] { "generated-l", "LINE", "Road", "", "", "DASHED", "RED", 1 });
		insert = "INSERT INTO poi_point VALUES (?, ?, ?, ?)";
		db.execSQL(insert, new Object[] { "generated-p", 0, 61.5, 23.75 });
		// The line's points are inserted out of order (index 1 before index 0), yet the import
		// must return them in point_index order.
		db.execSQL(insert, new Object[] { "generated-l", 1, 61.1, 23.2 });
		db.execSQL(insert, new Object[] { "generated-l", 0, 61.0, 23.0 });
		db.setVersion(19);
		db.close();
		// Dropping Settings makes getInstance build a new one, and clearing the flag lets the next
		// setup run the upgrade.
		TestTargets.drop(Settings.class);
		Settings.getInstance().upgradeDoneTargets.set(false);
	}

	private static String gpx(TargetBase target) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both the writer and the decoding use UTF-8, so the escaped names come back unchanged.
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		target.writeGpx(writer);
		writer.close();
		return out.toString("UTF-8");
	}

	/**
	 * Copying into a list allows indexing, size and equality checks on what the manager iterates.
	 */
	private static <T> java.util.List<T> toList(Iterable<T> items) {
		java.util.ArrayList<T> list = new java.util.ArrayList<>();
		for (T item : items)
			list.add(item);
		return list;
	}
}
