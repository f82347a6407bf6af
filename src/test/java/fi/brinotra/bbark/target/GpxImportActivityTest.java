/*
 * Drives GpxImportActivity under Robolectric and checks what lands in TargetManager. Each test
 * writes GPX text to a file in the app's cache directory and starts the activity with that file's
 * path in the "path" extra. setUp clears the TargetManager singleton by reflection, sets it up
 * again on the target data directory, and polls the main looper until the manager reports it is
 * initialized. importFile waits for either ending of an import: a successful import finishes with
 * a result that names the new folder, and a failed one stays open and hides its progress view.
 */
package fi.brinotra.bbark.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.targetui.TargetListActivity;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GpxImportActivity started as TargetListActivity starts it, with the chosen file's "path". */
@RunWith(RobolectricTestRunner.class)
public class GpxImportActivityTest {
	/**
	 * Rebuilt in setUp before every test; both tests read the imported or unchanged targets from
	 * it after importFile returns.
	 */
	private TargetManager tm;

	@Before
	public void setUp() throws Exception {
		// Clearing the static "instance" makes setup build a new manager instead of keeping the
		// one a previous test in the same process left behind.
		Field instance = TargetManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
		tm = TargetManager.getInstance();
		idleUntil(() -> tm.isInitialized());
	}

	private interface Condition {
		boolean met();
	}

	/**
	 * Runs at most 500 rounds of a 10 ms sleep plus a main looper idle, so roughly five seconds of
	 * waiting; on timeout it returns quietly and the assertions that follow report the failure.
	 */
	private static void idleUntil(Condition condition) throws Exception {
		for (int i = 0; i < 500 && !condition.met(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static GpxImportActivity importFile(String name, String content) throws Exception {
		File file = new File(App.getInstance().getCacheDir(), name);
		FileWriter w = new FileWriter(file);
		w.write(content);
		w.close();
		Intent intent = new Intent(App.getInstance(), GpxImportActivity.class).putExtra("path", file.getPath());
		final GpxImportActivity activity = Robolectric.buildActivity(GpxImportActivity.class, intent).setup().get();
		// Either condition ends the wait: finishing means the import succeeded, and a progress
		// view that is no longer visible means it stopped with a message.
		idleUntil(() -> activity.isFinishing() || activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return activity;
	}

	@Test
	public void waypointsAndTrackBecomePoisAndLineInFolder() throws Exception {
		GpxImportActivity activity = importFile("Hunt.gpx", "<?xml version=\"1.0\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
				+ " <wpt lat=\"61.5\" lon=\"23.75\"><name>Tower</name></wpt>\n"
				+ " <wpt lat=\"61.6\" lon=\"23.8\"><name>Cabin</name><desc>Key under the mat</desc></wpt>\n"
				+ " <trk><name>Drive</name>\n"
				+ "  <trkseg><trkpt lat=\"61\" lon=\"23\"><name>start</name></trkpt><trkpt lat=\"61.1\" lon=\"23.2\"/></trkseg>\n"
				+ "  <trkseg><trkpt lat=\"61.2\" lon=\"23.4\"/></trkseg>\n"
				+ " </trk>\n"
				+ "</gpx>\n");

		assertTrue(activity.isFinishing());
		assertEquals(TargetListActivity.RESULT_FOCUS_TARGET, shadowOf(activity).getResultCode());
		// The result's "target" extra holds the new folder's UUID as a string; the folder takes
		// the file's name without its ".gpx" ending, so "Hunt.gpx" gives "Hunt".
		UUID folder = UUID.fromString(shadowOf(activity).getResultIntent().getStringExtra("target"));
		assertEquals("Hunt", tm.getTarget(folder).getName());
		List<MarkerTarget> imported = new ArrayList<>();
		for (MarkerTarget marker : tm.filterByFolder(folder))
			imported.add(marker);
		// Two waypoints and one track give three markers: both trkseg elements join into the
		// single line "Drive", and the named trkpt does not become a marker of its own.
		assertEquals(3, imported.size());
		PoiTarget tower = null, cabin = null;
		LineTarget drive = null;
		for (MarkerTarget marker : imported) {
			if ("Tower".equals(marker.getName())) tower = (PoiTarget) marker;
			if ("Cabin".equals(marker.getName())) cabin = (PoiTarget) marker;
			if ("Drive".equals(marker.getName())) drive = (LineTarget) marker;
		}
		assertEquals(new GeoCoordinate(61.5, 23.75), tower.getPosition());
		assertEquals("Key under the mat", cabin.getDescription());
		// The points of the two segments in document order, two from the first and one from the
		// second, form one list of three.
		assertEquals(Arrays.asList(new GeoCoordinate(61, 23), new GeoCoordinate(61.1, 23.2), new GeoCoordinate(61.2, 23.4)),
				drive.getPoints());
	}

	@Test
	public void unreadableFileImportsNothing() throws Exception {
		// Counted before the import so that a failed import shows up as an unchanged total.
		int before = count(tm.getTargets());
		GpxImportActivity activity = importFile("notes.gpx", "shopping list");

		// On a failed import the activity does not finish; it stays open and shows
		// gpx_import_failed in its message view.
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.gpx_import_failed),
				((TextView) activity.findViewById(R.id.message)).getText().toString());
		assertEquals(before, count(tm.getTargets()));
	}

	/**
	 * An Iterable has no size, so the items are counted by walking it once.
	 */
	private static int count(Iterable<?> items) {
		int n = 0;
		for (Object item : items)
			n++;
		return n;
	}
}
