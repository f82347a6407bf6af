/*
 * Runs cloud transactions against a local stub server whose licence host refuses every licence.
 * setUp builds a fresh TargetManager and puts a refused licence into LicenseManager, so the tests
 * start from the state the app reaches after such a reply. Most tests call transactions through
 * TestTargets.as and check both their parsed results and their effects on the server. Among them
 * are posted track data read back as protobuf, a renamed collar reaching the session sync, a
 * removed collar's PIN-protected archive, marker sharing, the refused licence check, error bodies,
 * and a config fetch that happens only once. The server log records each request and is used to
 * check which requests were sent.
 */
package fi.brinotra.bbark.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static fi.brinotra.bbark.target.TestTargets.as;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import fi.brinotra.bbark.App;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.Archive;
import fi.brinotra.bbark.network.cloud.ArchivedTrack;
import fi.brinotra.bbark.network.cloud.BulkFetchTrackDataTransaction;
import fi.brinotra.bbark.network.cloud.DownloadSharedMarkerTransaction;
import fi.brinotra.bbark.network.cloud.FetchArchiveDataTransaction;
import fi.brinotra.bbark.network.cloud.FetchArchivedTrackTransaction;
import fi.brinotra.bbark.network.cloud.License;
import fi.brinotra.bbark.network.cloud.ListMarkersTransaction;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.network.cloud.PostChatMessageTransaction;
import fi.brinotra.bbark.network.cloud.QueryArchivedTargetsTransaction;
import fi.brinotra.bbark.network.cloud.RemoveOwnershipTransaction;
import fi.brinotra.bbark.network.cloud.ShareMarkerTransaction;
import fi.brinotra.bbark.network.cloud.UploadMarkerTransaction;
import fi.brinotra.bbark.targetui.EditTargetActivity;
import fi.brinotra.mapview.GeoCoordinate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

/**
 * Cloud jobs against the replacement server. Its licence host refuses every licence, so the app has
 * no session and sends no credentials: collars come from the account's session as its other phone
 * added them, and the transactions that need no session are called directly with the account's
 * header (TestTargets). The target sync begins behind the licence check (TestTargets.licensed).
 */
@RunWith(RobolectricTestRunner.class)
public class CollarCloudTest {
	private LocalServer server;
	private TargetManager tm;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start();
		tm = TestTargets.fresh();
		// The licence field is set through reflection so that no licence request is made during
		// setup.
		Field field = LicenseManager.class.getDeclaredField("license");
		field.setAccessible(true);
		field.set(LicenseManager.getInstance(), new License(License.STATUS_UNKNOWN)); // refused, as the licence host answers
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// The condition is checked up to 1000 times with a 10 ms sleep each, about ten seconds in
		// all, and the main looper is idled between checks so posted callbacks can run. The final
		// call asserts the result, so a timeout fails the test.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/**
	 * The phone number identifies the collar. A null pin means no PIN. owned chooses between owner
	 * and follower.
	 */
	private CollarTarget addCollar(String phone, String pin, boolean owned) throws Exception {
		return (CollarTarget) TestTargets.collar(server, phone, pin, owned);
	}

	private static TrackDataPoint point(double lat, double lon, long time) {
		// Only position and time are set; the rest of the Location stays at its defaults.
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(time);
		return new TrackDataPoint(location);
	}

	@Test
	public void postedTrackDataIsFetchedAsProtobuf() throws Exception {
		CollarTarget collar = addCollar("+358401000003", null, false);
		long time = 1700000000000L;
		// The first post has no message; its result id is later matched against the received
		// timestamp of the fetched point.
		PostChatMessageTransaction.Response first = as(new PostChatMessageTransaction(collar, point(61.0, 23.0, time), null));
		PostChatMessageTransaction.Response posted =
				as(new PostChatMessageTransaction(collar, point(61.01, 23.0, time + 60000), "Here"));
		assertEquals("SUCCESS", posted.status);
		assertEquals(collar.getId(), posted.result.targetId);
		// The points are 0.01 degrees of latitude apart, which is about 1.11 km, so the travel
		// value is checked within 0.01.
		assertEquals(1.11, posted.result.travel, 0.01);

		ArrayList<Archive.ArchivedTrackingData> protobuf = as(
				new BulkFetchTrackDataTransaction(collar.getUUID()).withBefore(posted.result.id));
		assertEquals(1, protobuf.size());
		assertEquals(61.0, protobuf.get(0).getLatitude(), 1e-5);
		// The protobuf timestamp is in seconds: 1700000000000 ms becomes 1700000000.
		assertEquals(time / 1000, protobuf.get(0).getTimestamp());
		assertEquals(first.result.id, protobuf.get(0).getReceivedTimestamp());
		// Fetched with no limit, both points return, and the second one carries the "Here"
		// message.
		assertEquals("Here", as(new BulkFetchTrackDataTransaction(collar.getUUID())).get(1).getMessage());
	}

	/** Behind the licence check: renamed through EditTargetActivity, a collar goes into the app's next target sync. */
	@Test
	public void renamedCollarReachesTheSessionSync() throws Exception {
		CollarTarget rex = addCollar("+358401000011", null, false), musti = addCollar("+358401000012", null, false);
		// Target sync starts only once a licence is valid, so the rename has to come after this
		// call.
		TestTargets.licensed("hunter", "h1");
		EditTargetActivity activity = Robolectric.buildActivity(EditTargetActivity.class, new Intent(App.getInstance(),
				EditTargetActivity.class).putExtra("target", rex.getUUID().toString())).setup().get();
		Preference name = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content))
				.findPreference("edit.name");
		// The change listener is called as the edit dialog would call it, so the rename goes
		// through the activity's own save path.
		name.getOnPreferenceChangeListener().onPreferenceChange(name, "Bella");

		await(() -> TestTargets.synced(server, rex.getUUID()).settings != null);
		assertEquals("Bella", TestTargets.synced(server, rex.getUUID()).settings.name);
		// Only the changed collar is synced, so the other collar has no settings on the server.
		assertNull(TestTargets.synced(server, musti.getUUID()).settings);
	}

	@Test
	public void removedCollarLeavesPinProtectedArchive() throws Exception {
		CollarTarget collar = addCollar("+358401000007", "1234", true);
		as(new PostChatMessageTransaction(collar, point(61.0, 23.0, 1700000000000L), "Bark"));
		// The removal is done directly on the server's session endpoint, as if from the account's
		// other phone.
		TestTargets.cloud(server, "session/S/target/remove", "{\"collar_id\":" + collar.getDeviceId() + "}");

		ArrayList<ArchivedTrack> archives = as(new QueryArchivedTargetsTransaction(collar, 0));
		assertEquals(1, archives.size());
		// The archive is protected by the collar's PIN: a fetch without it reports that a PIN is
		// needed, and a fetch with "1234" returns a data URL.
		assertTrue(as(new FetchArchivedTrackTransaction(archives.get(0), null)).needsPin());
		String url = as(new FetchArchivedTrackTransaction(archives.get(0), "1234")).getUrl();
		ArrayList<Archive.ArchivedTrackingData> data = as(new FetchArchiveDataTransaction(url));
		assertEquals(1, data.size());
		assertEquals("Bark", data.get(0).getMessage());
		// After this, the manager is showing an archived session instead of a live one.
		tm.startArchived(collar, archives.get(0), data); // as the archives screen does with them
		assertTrue(tm.isArchivedSession());
	}

	@Test
	public void markerIsUploadedSharedAndDownloaded() throws Exception {
		PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
		poi.setName("Stand 4");
		poi.setPosition(new GeoCoordinate(61.5, 23.75));
		tm.newMarker(poi);
		// The true flag is passed to the upload before sharing; the share then returns a token
		// that anyone can use to download a copy.
		assertEquals("SUCCESS", as(new UploadMarkerTransaction(poi, true)).getStatus());
		MarkerData shared = as(new ShareMarkerTransaction(poi));
		assertNotNull(shared.shareToken);

		MarkerData copy = as(new DownloadSharedMarkerTransaction(shared.shareToken)).get(0);
		// The copy keeps the original UUID, name and point.
		assertEquals(poi.getUUID(), copy.uuid);
		assertEquals("Stand 4", copy.name);
		assertEquals(61.5, copy.points.get(0).latitude, 1e-9);
		assertEquals(23.75, copy.points.get(0).longitude, 1e-9);
	}

	@Test
	public void licenceCheckIsRefused() throws Exception {
		final List<Boolean> valid = new ArrayList<>();
		LicenseManager lm = LicenseManager.getInstance();
		lm.addListener(new LicenseManager.Listener() {
			@Override
			public void onLicenseChanged(boolean present, boolean isValid) {
				valid.add(isValid);
			}
		});
		// onStart may report the current licence state itself, so the list is cleared before
		// checkLicense; only the reply to the key is kept.
		lm.onStart();
		valid.clear();
		lm.checkLicense("AB CDEF GHIJ");
		await(() -> !valid.isEmpty());
		lm.onStop();
		// Exactly one callback, with isValid false, must arrive.
		assertEquals(Collections.singletonList(false), valid);
		assertEquals(License.STATUS_UNKNOWN, lm.getLicense().getStatus());
		assertNull(lm.getCredentials());
		// Only the check endpoint is called; a refused key never reaches activation.
		assertTrue(server.log.contains("POST license.example/api/v3/license/check"));
		assertFalse(server.log.contains("POST license.example/api/v3/license/activate"));
	}

	@Test
	public void errorReplyKeepsItsBodyAndForbiddenRechecksLicence() throws Exception {
		// This local subclass exposes the protected getJsonErrorBody so the parsed error reply can
		// be read.
		class RemoveOwnership extends RemoveOwnershipTransaction {
			RemoveOwnership(long collarId) {
				super(collarId);
			}

			SimpleResult error() {
				return getJsonErrorBody(SimpleResult.class);
			}
		}
		RemoveOwnership unknown = new RemoveOwnership(424242);
		// An id the server does not know gives a null result, and the reply body holds NOT_FOUND.
		assertNull(as(unknown));
		assertEquals("NOT_FOUND", unknown.error().getStatus());
		// A NOT_FOUND reply leaves the licence status as it was.
		assertEquals("UNKNOWN_LICENSE", LicenseManager.getInstance().getLicense().getStatus());

		// Only the owner may give up a collar: a follower is refused with 403.
		CollarTarget collar = addCollar("+358401000004", null, false);
		RemoveOwnership forbidden = new RemoveOwnership(collar.getDeviceId());
		assertNull(as(forbidden));
		assertEquals("FORBIDDEN", forbidden.error().getStatus());
		// A 403 reply makes the licence be checked again, and the status becomes not present.
		assertEquals(License.STATUS_NOT_PRESENT, LicenseManager.getInstance().getLicense().getStatus());
	}

	@Test
	public void newerConfigRevisionFetchesServerConfiguration() throws Exception {
		as(new ListMarkersTransaction());
		// The first transaction's reply triggers the config fetch, which runs in the background,
		// so the test waits for it.
		await(() -> server.log.contains("GET cloud.example/api/v2/client/config"));
		as(new ListMarkersTransaction());
		// The wait and idle give a second config request time to show up before the log is
		// counted.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// After the second transaction the log still holds exactly one config request.
		assertEquals(1, Collections.frequency(server.log, "GET cloud.example/api/v2/client/config"));
	}
}
