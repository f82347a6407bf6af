package fi.brinotra.bbark.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.HttpTransaction;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.Archive;
import fi.brinotra.bbark.network.cloud.ArchivedTrack;
import fi.brinotra.bbark.network.cloud.BulkFetchTrackDataTransaction;
import fi.brinotra.bbark.network.cloud.CloudTrackData;
import fi.brinotra.bbark.network.cloud.FetchArchiveDataTransaction;
import fi.brinotra.bbark.network.cloud.FetchArchivedTrackTransaction;
import fi.brinotra.bbark.network.cloud.FetchTrackDataTransaction;
import fi.brinotra.bbark.network.cloud.License;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.network.cloud.PostChatMessageTransaction;
import fi.brinotra.bbark.network.cloud.QueryArchivedTargetsTransaction;
import fi.brinotra.bbark.network.cloud.RemoveOwnershipTransaction;
import fi.brinotra.bbark.network.cloud.ShareMarkerTransaction;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsTransaction;
import fi.brinotra.bbark.network.cloud.UploadMarkerTransaction;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.mapview.GeoCoordinate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

/**
 * Cloud jobs against the replacement server. Its licence host refuses every licence, so there is
 * never a session; the jobs behind that check start here with the refused licence still naming
 * one (the licence stays invalid and no credentials are sent).
 */
@RunWith(RobolectricTestRunner.class)
public class CollarCloudTest {
	private LocalServer server;
	private TargetManager tm;
	private final List<TargetBase> created = new ArrayList<>();
	private final TargetManager.OnTargetCreationCompleted collect = new TargetManager.OnTargetCreationCompleted() {
		@Override
		public void onTargetCreationCompleted(TargetBase target) {
			created.add(target);
		}

		@Override
		public void onPinRequired(String phoneNumber) {
			created.add(null);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start();
		Field instance = TargetManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
		tm = TargetManager.getInstance();
		await(() -> tm.isInitialized());
		setLicense(new License("UNKNOWN_LICENSE") {
			@Override
			public String getSessionUuid() {
				return "session-1";
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void setLicense(License license) throws Exception {
		Field field = LicenseManager.class.getDeclaredField("license");
		field.setAccessible(true);
		field.set(LicenseManager.getInstance(), license);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** Runs a transaction, then its onPostExecute. */
	private static <T> T run(HttpTransaction<T> transaction) throws Exception {
		transaction.execute();
		T result = transaction.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private CollarTarget addCollar(String phone, String pin, int mode) throws Exception {
		created.clear();
		tm.newTrackedTarget(phone, pin, mode, collect);
		await(() -> !created.isEmpty());
		return (CollarTarget) created.get(0);
	}

	private static TrackDataPoint point(double lat, double lon, long time) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(time);
		return new TrackDataPoint(location);
	}

	@Test
	public void ownedCollarIsSeenAfterSync() throws Exception {
		CollarTarget collar = addCollar("+358401000001", "1234", TargetManager.ADD_OWNED_COLLAR);
		assertTrue(collar instanceof ControlledCollarTarget);
		assertEquals(collar, tm.getTarget(collar.getUUID()));
		collar.setName("Rex");

		SyncTrackingTargetsResponse response = run(new SyncTrackingTargetsTransaction(
				Collections.singletonList(collar.getDataForSync(true)), "CLOUD"));

		assertEquals(1, response.tracked.size());
		SyncTrackingTargetsResponse.Tracked tracked = response.tracked.get(0);
		assertEquals(collar.getUUID(), tracked.uuid);
		assertEquals(Long.valueOf(collar.getDeviceId()), tracked.collarId);
		assertEquals("OWNER", tracked.ownership);
		assertEquals("Rex", tracked.settings.name);
	}

	@Test
	public void collarWithAnotherPinAsksForIt() throws Exception {
		addCollar("+358401000002", "1234", TargetManager.ADD_FOLLOWED_COLLAR);
		setLicense(new License("UNKNOWN_LICENSE") {
			@Override
			public String getSessionUuid() {
				return "session-2";
			}
		});
		created.clear();
		tm.newTrackedTarget("+358401000002", "9999", TargetManager.ADD_FOLLOWED_COLLAR, collect);
		await(() -> !created.isEmpty());
		assertNull(created.get(0));
	}

	@Test
	public void postedTrackDataIsFetchedAsJsonAndProtobuf() throws Exception {
		CollarTarget collar = addCollar("+358401000003", null, TargetManager.ADD_FOLLOWED_COLLAR);
		long time = 1700000000000L;
		run(new PostChatMessageTransaction(collar, point(61.0, 23.0, time), null));
		PostChatMessageTransaction.Response posted =
				run(new PostChatMessageTransaction(collar, point(61.01, 23.0, time + 60000), "Here"));
		assertEquals("SUCCESS", posted.status);

		ArrayList<CloudTrackData> json = run(new FetchTrackDataTransaction());
		assertEquals(2, json.size());
		CloudTrackData latest = json.get(1);
		assertEquals(collar.getId(), latest.targetId);
		assertEquals(posted.result.id, latest.id);
		assertEquals("Here", latest.msg);
		assertEquals(61.01, latest.lat, 1e-9);
		assertEquals(time + 60000, latest.time.getMillis());
		assertEquals(1.11, latest.travel, 0.01);

		ArrayList<Archive.ArchivedTrackingData> protobuf = run(
				new BulkFetchTrackDataTransaction(collar.getUUID()).withBefore(latest.id));
		assertEquals(1, protobuf.size());
		assertEquals(61.0, protobuf.get(0).getLatitude(), 1e-5);
		assertEquals(time / 1000, protobuf.get(0).getTimestamp());
		assertEquals(json.get(0).id, protobuf.get(0).getReceivedTimestamp());
	}

	@Test
	public void removedCollarLeavesPinProtectedArchive() throws Exception {
		CollarTarget collar = addCollar("+358401000007", "1234", TargetManager.ADD_OWNED_COLLAR);
		run(new PostChatMessageTransaction(collar, point(61.0, 23.0, 1700000000000L), "Bark"));
		tm.removeTarget(collar, false);
		await(() -> server.log.contains("POST cloud.example/api/v2/session/session-1/target/remove"));

		ArrayList<ArchivedTrack> archives = run(new QueryArchivedTargetsTransaction(collar, 0));
		assertEquals(1, archives.size());
		assertTrue(run(new FetchArchivedTrackTransaction(archives.get(0), null)).needsPin());
		String url = run(new FetchArchivedTrackTransaction(archives.get(0), "1234")).getUrl();
		ArrayList<Archive.ArchivedTrackingData> data = run(new FetchArchiveDataTransaction(url));
		assertEquals(1, data.size());
		assertEquals("Bark", data.get(0).getMessage());
	}

	@Test
	public void markerIsUploadedSharedAndDownloaded() throws Exception {
		PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
		poi.setName("Stand 4");
		poi.setPosition(new GeoCoordinate(61.5, 23.75));
		tm.newMarker(poi);
		assertEquals("SUCCESS", run(new UploadMarkerTransaction(poi, true)).getStatus());
		MarkerData shared = run(new ShareMarkerTransaction(poi));
		assertNotNull(shared.shareToken);

		created.clear();
		tm.downloadSharedMarker(shared.shareToken, collect);
		await(() -> !created.isEmpty());
		PoiTarget copy = (PoiTarget) created.get(0);
		assertNotEquals(poi.getUUID(), copy.getUUID());
		assertEquals("Stand 4", copy.getName());
		assertEquals(61.5, copy.getPosition().getLatitude(), 1e-9);
		assertEquals(23.75, copy.getPosition().getLongitude(), 1e-9);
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
		lm.onStart();
		valid.clear();
		lm.checkLicense("BABABABABABA");
		await(() -> !valid.isEmpty());
		lm.onStop();
		assertEquals(Collections.singletonList(false), valid);
		assertEquals(License.STATUS_UNKNOWN, lm.getLicense().getStatus());
		assertNull(lm.getCredentials());
		assertTrue(server.log.contains("POST license.example/api/v3/license/check"));
		assertFalse(server.log.contains("POST license.example/api/v3/license/activate"));
	}

	@Test
	public void errorReplyKeepsItsBodyAndForbiddenRechecksLicence() throws Exception {
		class RemoveOwnership extends RemoveOwnershipTransaction {
			RemoveOwnership(long collarId) {
				super(collarId);
			}

			SimpleResult error() {
				return getJsonErrorBody(SimpleResult.class);
			}
		}
		RemoveOwnership unknown = new RemoveOwnership(424242);
		assertNull(run(unknown));
		assertEquals("NOT_FOUND", unknown.error().getStatus());
		assertEquals("UNKNOWN_LICENSE", LicenseManager.getInstance().getLicense().getStatus());

		// Only the owner may give up a collar: a follower is refused with 403.
		CollarTarget collar = addCollar("+358401000004", null, TargetManager.ADD_FOLLOWED_COLLAR);
		RemoveOwnership forbidden = new RemoveOwnership(collar.getDeviceId());
		assertNull(run(forbidden));
		assertEquals("FORBIDDEN", forbidden.error().getStatus());
		assertEquals(License.STATUS_NOT_PRESENT, LicenseManager.getInstance().getLicense().getStatus());
	}

	@Test
	public void newerConfigRevisionFetchesServerConfiguration() throws Exception {
		addCollar("+358401000005", null, TargetManager.ADD_FOLLOWED_COLLAR);
		await(() -> server.log.contains("GET cloud.example/api/v2/client/config"));
		addCollar("+358401000006", null, TargetManager.ADD_FOLLOWED_COLLAR);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Collections.frequency(server.log, "GET cloud.example/api/v2/client/config"));
	}
}
