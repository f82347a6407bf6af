/*
 * Keeps the app's single registry of targets and map markers, keyed by UUID, mirrors most of them
 * to one JSON file each in the data directory, and reconciles them with several remote services.
 * setup builds the instance: the constructor loads the local user at once, and the rest of the
 * directory is loaded on a worker. When loading finishes, deferred marker and team updates are
 * applied, init listeners are told, and the syncs the license allows are started. Track polling is
 * driven by setupTargetTimer and trackFetchPoll, which route fetched points to targets through the
 * id maps and feed the history round robin in startHistoryUpdate; archive mode stops polling and
 * pages through archived tracks instead. Target edits come back through onTargetUpdated, which
 * persists them and pushes them upstream, and additions, removals and identity changes are
 * reported to TargetsListeners.
 */
package fi.brinotra.bbark.target;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AddTrackingTargetTransaction;
import fi.brinotra.bbark.network.cloud.Archive;
import fi.brinotra.bbark.network.cloud.ArchivedTrack;
import fi.brinotra.bbark.network.cloud.BulkFetchTrackDataTransaction;
import fi.brinotra.bbark.network.cloud.CloudTrackData;
import fi.brinotra.bbark.network.cloud.CollarSettings;
import fi.brinotra.bbark.network.cloud.DeleteMarkerTransaction;
import fi.brinotra.bbark.network.cloud.DownloadSharedMarkerTransaction;
import fi.brinotra.bbark.network.cloud.FetchArchiveDataTransaction;
import fi.brinotra.bbark.network.cloud.FetchArchivedTrackTransaction;
import fi.brinotra.bbark.network.cloud.FetchServerConfigurationTransaction;
import fi.brinotra.bbark.network.cloud.FetchTrackDataTransaction;
import fi.brinotra.bbark.network.cloud.GetSelfDetailsTransaction;
import fi.brinotra.bbark.network.cloud.ListMarkersTransaction;
import fi.brinotra.bbark.network.cloud.LoadCollarSettingsTransaction;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.network.cloud.QueryArchivedTargetsTransaction;
import fi.brinotra.bbark.network.cloud.RemoveOwnershipTransaction;
import fi.brinotra.bbark.network.cloud.RemoveTrackingTargetTransaction;
import fi.brinotra.bbark.network.cloud.SendCollarSettingsTransaction;
import fi.brinotra.bbark.network.cloud.SendUserDataTransaction;
import fi.brinotra.bbark.network.cloud.SendUserSettingsTransaction;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsTransaction;
import fi.brinotra.bbark.network.cloud.TakeOwnershipTransaction;
import fi.brinotra.bbark.network.cloud.TargetSettingsForSync;
import fi.brinotra.bbark.network.cloud.UploadMarkerTransaction;
import fi.brinotra.bbark.network.shichi.AddTrackerTargetTransaction;
import fi.brinotra.bbark.network.shichi.FetchTrackerTrackTransaction;
import fi.brinotra.bbark.network.shichi.RemoveTrackerTargetTransaction;
import fi.brinotra.bbark.network.tanger.MapsListResponse;
import fi.brinotra.bbark.network.tracker.FetchTrackerSafetyTargetsTransaction;
import fi.brinotra.bbark.network.wahi.DeleteTeamMarkerTransaction;
import fi.brinotra.bbark.network.wahi.FetchSafetyTargetsTransaction;
import fi.brinotra.bbark.network.wahi.QuerySafetyTransaction;
import fi.brinotra.bbark.network.wahi.UpdateTeamMarkerTransaction;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.util.IterableFilter;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.PublicLog;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.UndoTicket;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Minutes;
import org.joda.time.Months;

/**
 * The manager is itself a TargetUpdateListener, and most targets it owns register it, so their
 * edits flow back through onTargetUpdated. TANGER markers use tangerTargetListener instead, and
 * safety targets get no listener at all.
 */
public class TargetManager implements TargetUpdateListener {
	private static final String TAG = "bbark/TgtMgr";

	/**
	 * A server-issued polling interval below this many milliseconds is ignored, and the foreground
	 * default is used instead.
	 */
	private static final int TRACK_POLLING_FREQUENCY_MIN = 2500;
	/**
	 * Poll interval in milliseconds while in STATE_BACKGROUND; the server-issued interval does not
	 * apply in that state.
	 */
	private static final int TRACK_POLLING_FREQUENCY_BACKGROUND = 60 * 1000;
	private static final int TRACK_POLLING_FREQUENCY_FOREGROUND = 10 * 1000;
	/**
	 * Long polls for the focused target are used only while the server-issued interval is at most
	 * this many milliseconds.
	 */
	private static final int TRACK_POLLING_FREQUENCY_LONG_LIMIT = 10 * 1000;
	/** Above this many queued points the queue gets thinned out before caching */
	private static final int MAX_SEND_QUEUE_SIZE = 1200;
	
	/**
	 * Polling states held in trackState. STATE_FOCUSED is STATE_FOREGROUND with a focused target,
	 * and setupTargetTimer converts between the two as the focus changes.
	 */
	private static final int STATE_STOPPED = 0;
	private static final int STATE_BACKGROUND = 1;
	private static final int STATE_FOREGROUND = 2;
	private static final int STATE_FOCUSED = 3;
	private static final int STATE_ARCHIVES = 4;

	/**
	 * Add modes for newTrackedTarget. ADD_CLIENT makes the transaction add a client, while
	 * ADD_OWNED_COLLAR and ADD_EASY_COLLAR also try to take ownership of a new collar.
	 */
	public static final int ADD_CLIENT = 1;
	public static final int ADD_OWNED_COLLAR = 2;
	public static final int ADD_FOLLOWED_COLLAR = 3;
	public static final int ADD_EASY_COLLAR = 4;
	public static final int ADD_TRACKER_CLIENT = 5;
	public static final int ADD_TRACKER_COLLAR = 6;

	/**
	 * Modes for getCollarForPhone, deciding how MptpTarget collars rank against other collars that
	 * have the same phone number.
	 */
	public static final int MPTP_DISALLOW = 1;
	public static final int MPTP_DISFAVOR = 2;
	public static final int MPTP_PREFER = 3;
	public static final int MPTP_ONLY = 4;
	
	/**
	 * Status codes for setChatStatus; getChatStatus returns 0 for a chat with no stored status.
	 */
	public static final int CHAT_MINE = 1;
	public static final int CHAT_TRASHED = 2;

	/**
	 * Fixed UUID of the local user's target. Its file is read synchronously in the constructor,
	 * and every removal path throws rather than drop it.
	 */
	private static final UUID LOCAL_USER_UUID = UUID.fromString("da8bd058-c3f4-48e3-a623-1c51f682bbed");
	
	/**
	 * Receives changes to the set of targets. An identity change comes from cloud sync when a
	 * target is matched to a server entry by device id and takes the server's UUID.
	 */
	public static interface TargetsListener {
		public void onTrackingTargetAdded(TargetBase target);
		public void onTrackingTargetIdentityChanged(TargetBase target, UUID oldUuid);
		public void onTrackingTargetRemoved(TargetBase target);
	}

	/**
	 * Completion callback for target creation. onTargetCreationCompleted gets null on failure, or
	 * the existing target in some "already added" paths, and onPinRequired is called when the
	 * server answers INCORRECT_PIN.
	 */
	public static interface OnTargetCreationCompleted {
		public void onTargetCreationCompleted(TargetBase target);
		public void onPinRequired(String phoneNumber);
	}

	/**
	 * onInitializationDone follows the load from disk. onInitialTargetCloudSyncDone follows the
	 * first cloud target sync that gets a reply, after which the listener list is discarded.
	 */
	public static interface OnInitializationDoneListener {
		public void onInitialTargetCloudSyncDone();
		public void onInitializationDone();	
	}
	
	/**
	 * How far the newest point of a full after-mode batch may lag behind now before trackFetchPoll
	 * restarts with a gap search.
	 */
	private final Duration HISTORY_REFRESH_LIMIT = Duration.standardMinutes(3);
	private final File dataDir;
	private static TargetManager instance = null;

	private boolean initialized;
	private File userPosFile;
	
	/**
	 * Every known target by UUID, including the local user, markers, folders and safety targets.
	 * Sync code iterates live views of this map, so changes found during a pass are queued and
	 * applied after it.
	 */
	private HashMap<UUID, TargetBase> targets;
	/**
	 * Cloud tracking id to target, used to route polled points to their target; ids of 0 or below
	 * are never stored.
	 */
	private LongSparseArray<MobileTarget> trackingIdMap = new LongSparseArray<MobileTarget>();
	/**
	 * Tracking id to SHICHI tracker, used the same way for the SHICHI track fetch.
	 */
	private LongSparseArray<TrackerTarget> shichiTrackingIdMap = new LongSparseArray<TrackerTarget>();
	/**
	 * Updates that arrive before initialization is done; the loader's onPostExecute replays them
	 * once initialized is set.
	 */
	private List<MapsListResponse.MarkerFolder> pendingTangerMarkers = null;
	private List<Team> pendingTeamTargets = null;
	private ListenerList<OnInitializationDoneListener> onInitListeners = new ListenerList<OnInitializationDoneListener>();
	private ListenerList<TargetsListener> targetListeners = new ListenerList<TargetsListener>();
	/**
	 * UUIDs removed on this device. The syncs skip them when creating targets from server lists,
	 * and addTarget and undo take them out again.
	 */
	private ArrayList<UUID> targetDeletionQueue = new ArrayList<UUID>();

	/**
	 * targetSyncPending stops cloud syncs from overlapping. A request made while one is running
	 * sets targetSyncRedoNeeded, and the sync runs again when the reply arrives.
	 */
	private boolean targetSyncPending = false;
	private boolean targetSyncRedoNeeded = false;
	private boolean initialTargetSyncDone = false;

	/**
	 * The same pending and redo guard as above, used for the SHICHI target sync.
	 */
	private boolean shichiSyncPending = false;
	private boolean shichiSyncRedoNeeded = false;
	private boolean initialShichiSyncDone = false;

	/**
	 * trackTimer is a scheduled wait before the next poll, and trackFetch is the poll transaction
	 * in flight. setupTargetTimer treats either being set as polling being active.
	 */
	private ScheduledFuture trackTimer = null;
	private FetchTrackDataTransaction trackFetch = null;
	private int trackState = STATE_STOPPED;
	private int serverIssuedPollingFrequency = 0;
	private MobileTarget focusedTarget = null;
	/**
	 * Highest point id from the last non-empty poll, sent as the after cursor. 0 means no baseline
	 * yet, which makes the next poll an initial one and keeps history fetches from starting. The
	 * first empty poll sets it to the current time in milliseconds instead.
	 */
	private long latestFetchTimestamp = 0;
	/**
	 * Point id that marks where a possible gap starts. It is set when a full after-mode batch
	 * shows polling falling behind, and it is cleared whenever an after-cursor poll starts.
	 */
	private long trackGapStart = 0;
	/**
	 * Uptime in milliseconds when the last poll started, so poll intervals are measured from start
	 * to start.
	 */
	private long latestFetchStart = 0;
	/**
	 * Incremented for each scheduled wait. A timer that fires polls only if its ticket is still
	 * the current one, so superseded timers do nothing.
	 */
	private int waitTicket = 0;
	/**
	 * Number of consecutive failed polls; the network warning is shown once, on the third.
	 */
	private int pollFailures = 0;
	
	/**
	 * The single bulk history fetch in flight, if any.
	 */
	private BulkFetchTrackDataTransaction historyFetch = null;
	/**
	 * Round robin over cloud targets for history fetches. Code that changes targets sets it to
	 * null, which makes the next pass start again from the local user.
	 */
	private Iterator<MobileTarget> historyRR = null;
	
	/**
	 * Allows one upload of the local user's positions at a time.
	 */
	private boolean sendingUserPos = false;

	private FetchTrackerTrackTransaction shichiFetch = null;
	/**
	 * Last id reported by the SHICHI track fetch, used as its after cursor; it stays null until a
	 * reply carries one.
	 */
	private Long shichiLastFetch = null;
	
	/**
	 * Tick that fires every whole second while polling in the foreground or focused state.
	 */
	private ScheduledFuture secTimer = null;
	/**
	 * Time window of the archive being shown, and the target whose archived tracks are being
	 * queried, which is null when none is.
	 */
	private DateTime archiveStart;
	private DateTime archiveEnd;
	private MobileTarget checkingForArchives;
	
	/**
	 * TANGER markers are never written to disk. When flags has the 4 bit set, this listener stores
	 * the marker's current isShownOnMap value in settings under its UUID, and updateTangerMarkers
	 * reads it back when the markers are rebuilt.
	 */
	private TargetUpdateListener tangerTargetListener = new TargetUpdateListener() {
		@Override
		public void onTargetUpdated(TargetBase target, int level, int flags) {
			if ((flags & 4) != 0)
				Settings.getInstance().tangerTargetVisible.of(target.getUUID().toString()).set(target.isShownOnMap());
		}
	};
	
	/**
	 * Throws until setup has run, so callers can't get a null manager.
	 */
	public static TargetManager getInstance() {
		TargetManager current = instance;
		if (current == null)
			throw new RuntimeException("Attempt to retrieve TargetManager before its setup");
		return current;
	}
	
	/**
	 * The Target* init calls run on every call to setup, but the instance is created only once,
	 * and later paths are ignored.
	 */
	public static void setup(File path) {
		TargetBase.init();
		TargetColor.init();
		TargetStyle.init();
		if (instance != null)
			return;
		instance = new TargetManager(path);
	}
	
	/**
	 * Replays what has already happened. A listener added after loading gets onInitializationDone
	 * at once and is queued only for the cloud-sync callback. After the first sync it isn't queued
	 * at all, since onInitListeners is null from then on.
	 */
	public void addOnInitializationDoneListener(OnInitializationDoneListener listener) {
		if (initialized) {
			listener.onInitializationDone();
			if (initialTargetSyncDone) {
				listener.onInitialTargetCloudSyncDone();
				return;
			}
		}
		onInitListeners.add(listener);
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * NB: Called in a worker thread!
	 */
	private void setupAsync() {
		// Each regular file is the chat status file, the position cache, or a target JSON, and an
		// unreadable target file is deleted. A target already in the map, which is the local user
		// loaded by the constructor, is not replaced.
		for (File entry : dataDir.listFiles()) {
			if (entry.isFile()) {
				if (entry.getName().equals(CHAT_CONFIG_FILE)) {
					initChatStatuses(entry);
				} else if (entry.getName().equals(USER_POSITION_FILE)) {
					readUserPositionCache(entry);
				} else {
					TargetBase target = readTarget(entry);
					if (target == null)
						entry.delete();
					else if (!targets.containsKey(target.getUUID())) {
						PublicLog.i(TAG, "Loaded target " + target.toString());
						targets.put(target.getUUID(), target);
						if (target instanceof MobileTarget) {
							((MobileTarget)target).loadMptpHistory();
							// A loaded mobile target with a positive id goes into trackingIdMap,
							// so polled points can be routed to it before the first sync.
							if (((MobileTarget)target).getId() > 0)
								trackingIdMap.put(((MobileTarget)target).getId(), (MobileTarget)target);
						}
						target.addListener(TargetManager.this);
					}
				}
			}
		}
		
		// Runs after every file is loaded, so folder lookups can see all targets. A marker loses a
		// folder that is missing, isn't a TargetFolder, or belongs to another team, unless that
		// folder UUID is its own team's UUID.
		for (TargetBase target : targets.values()) {
			if (target instanceof MarkerTarget && !(target instanceof TargetFolder)) {
				MarkerTarget marker = (MarkerTarget)target;
				Team team = marker.getTeam();
				if (marker.getFolderUuid() != null && (team == null || !marker.getFolderUuid().equals(team.getUUID()))) {
					TargetBase folderTarget = targets.get(marker.getFolderUuid());
					if (folderTarget == null || !(folderTarget instanceof TargetFolder) || folderTarget.getTeam() != team) {
						Log.w(TAG, marker.toString() + " has a bogus folder spec, removed");
						marker.setFolderUuid(null);
					}
				} if (marker.getFolderUuid() == null && team != null) {
					marker.setFolderUuid(team.getUUID());
				}
			}
		}
	}
	
	/**
	 * Files are named by UUID plus ".json", the scheme that setupAsync reads back.
	 */
	private File getTargetFile(UUID uuid) {
		return new File(dataDir, uuid + ".json");
	}
	
	private File getTargetFile(TargetBase target) {
		return getTargetFile(target.getUUID());
	}
	
	/**
	 * Returns null for a path that isn't a file, a missing file, or JSON that fails to parse.
	 * setupAsync deletes the file when this returns null, and the constructor replaces a null
	 * local user.
	 */
	private TargetBase readTarget(File location) {
		if (!location.isFile())
			return null;
		try {
			FileReader fr = new FileReader(location);
			try {
				BufferedReader reader = new BufferedReader(new BufferedReader(fr));
				return Util.getGson().fromJson(reader, TargetBase.class);
			} catch (JsonParseException e) {
				Log.w(TAG, "readTarget: failed to read " + location.getAbsolutePath() + ": " + e);
				return null;
			} finally {
				try {
					fr.close();
				} catch (IOException e) {}
			}

		} catch (FileNotFoundException e) {
			Log.w(TAG, "readTarget: file not found: " + location.getAbsolutePath());
			return null;
		}
	}
	
	/**
	 * TANGER-sourced targets are never written, so they exist only in memory and are rebuilt from
	 * each marker list. Write errors are only logged.
	 */
	void writeTargetFile(TargetBase target) {
		if (target.getSource().equals("TANGER"))
			return;
		
		File location = getTargetFile(target);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(location));
			Util.getGson().toJson(target, writer);
			Log.v(TAG, "writeTarget: written target " + target.toString());
		} catch (IOException e) {
			Log.w(TAG, "writeTarget: unable to create file: " + location.getAbsolutePath());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e2) {}
			}
		}
	}
	
	/**
	 * The result of delete is ignored, so a file that is already missing is not an error.
	 */
	private void deleteTargetFile(TargetBase target) {
		File location = getTargetFile(target);
		location.delete();
	}
	
	
	/**
	 * Loads or creates the local user synchronously, so getLocalUser works as soon as setup
	 * returns. It then runs the one-time upgrade of old data, and loads the rest of the directory
	 * in an AsyncTask.
	 */
	private TargetManager(File path) {
		dataDir = path;
		initialized = false;
		targets = new HashMap<UUID, TargetBase>();

		TargetBase localUser = readTarget(getTargetFile(LOCAL_USER_UUID));
		// A missing or wrongly typed local user file is replaced by a fresh UserTarget, which is
		// written at once.
		if (localUser == null || !(localUser instanceof UserTarget)) {
			localUser = new UserTarget(LOCAL_USER_UUID);
			writeTargetFile(localUser);
		}
		// Set before the background load starts, because the position upload path and
		// writeUserPositionCache both use it.
		userPosFile = new File(dataDir, USER_POSITION_FILE);
		
		targets.put(LOCAL_USER_UUID, localUser);
		localUser.addListener(this);

		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		// The upgrade runs only until the setting is set. Any exception is swallowed and the flag
		// is still set, so the upgrade is not attempted again.
		if (!Settings.getInstance().upgradeDoneTargets.get()) {
			try {
				PublicLog.d(TAG, "Upgrading legacy data");
				maybeUpgrade();
			} catch (Exception e) {}
			Settings.getInstance().upgradeDoneTargets.set(true);
		}
		
		// doInBackground runs setupAsync off the UI thread, and onPostExecute finishes startup on
		// the UI thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				setupAsync();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void arg) {
				PublicLog.i(TAG, "Initialization completed");
				if (!ensureLocalUser())
					throw new RuntimeException("localUser is null!");

				// Merges positions cached in the file with those queued since startup. A cached
				// point is kept only if it is newer than 6 h with a license, or 24 h without one.
				// Kept points are replayed into the local user and the time cursor, and go ahead
				// of the live points. Example: with a license at 12:00, a cached point from 05:30
				// is dropped and one from 06:30 is kept.
				if (cachedUserPositions != null && !cachedUserPositions.isEmpty()) {
					ArrayList<TrackDataPoint> pending = cachedUserPositions;
					ArrayList<TrackDataPoint> live = sendQueue;
					int number = 0;
					sendQueue = new ArrayList<TrackDataPoint>();
					UserTarget localUser = getLocalUser();
					TimeCursor cursor = TimeCursor.getInstance();
					long obsolete = Util.utcNow().getMillis() - (LicenseManager.getInstance().isLicensePresent() ? 6 * 3600000 : 24 * 3600000);
					for (TrackDataPoint point : pending) {
						if (point.getTime() > obsolete) {
							localUser.addTrackData(point);
							cursor.dataTick(point.getTime());
							sendQueue.add(point);
							number++;
						}
					}
					sendQueue.addAll(live);
					cachedUserPositions = null;
					Log.i(TAG, "Read " + number + " local user data points from file");
				}
				// The only place initialized turns true; getTarget and getTargets throw until
				// then.
				initialized = true;
				// These replays come after initialized is set, because both update methods only
				// defer again while it is false.
				if (pendingTangerMarkers != null) {
					updateTangerMarkers(pendingTangerMarkers);
					pendingTangerMarkers = null;
				}
				if (pendingTeamTargets != null) {
					updateTeamTargets(pendingTeamTargets);
					pendingTeamTargets = null;
				}
				onInitListeners.call(new ListenerList.Notify<TargetManager.OnInitializationDoneListener>() {
					@Override
					public void fn(OnInitializationDoneListener listener) {
						listener.onInitializationDone();
					}
				});
				// Gives loaded mobile targets the lifecycle state that onStart, onBackground or
				// onStop recorded during loading, since until now those calls only reached the
				// local user.
				switch (trackState) {
				case STATE_STOPPED:
					for (MobileTarget target : filterByClass(MobileTarget.class))
						target.onStop();
					break;
				case STATE_BACKGROUND:
					for (MobileTarget target : filterByClass(MobileTarget.class))
						target.onBackground();
					break;
				case STATE_FOCUSED:
				case STATE_FOREGROUND:
					for (MobileTarget target : filterByClass(MobileTarget.class))
						target.onStart();
					break;
				}
				// With a valid license every sync starts; without one, cloud and SHICHI targets
				// are marked outdated. Safety is re-evaluated in both cases.
				if (LicenseManager.getInstance().isLicenseValid()) {
					PublicLog.i(TAG, "Starting with a valid license");
					updateUserTarget();
					updateCloudTargets();
					updateCloudMarkers();
					updateShichiTargets();
					updateSafetyTargets();
				} else {
					PublicLog.i(TAG, "Starting without a valid license");
					outlawCloudTargets();
					outlawShichiTargets();
					updateSafetyTargets();
				}
				
				// Registered once per instance, so every later license change reruns the same
				// start or outlaw sequence.
				LicenseManager.getInstance().addListener(new LicenseManager.Listener() {
					@Override
					public void onLicenseChanged(boolean hadLicense, boolean hasLicense) {
						if (hasLicense) {
							PublicLog.i(TAG, "There's a valid license");
							updateUserTarget();
							updateCloudTargets();
							updateCloudMarkers();
							updateShichiTargets();
							updateSafetyTargets();
						} else {
							PublicLog.i(TAG, "License lost");
							outlawCloudTargets();
							outlawShichiTargets();
							updateSafetyTargets();
						}
					}					
				});
				
				// Turning the safety setting on or off re-evaluates the safety targets at once.
				Settings.getInstance().bbarkSafety.addListener(new Settings.Listener() {
					@Override
					public void settingChanged(Settings.Setting<?> setting) {
						updateSafetyTargets();
					}
				});
			}
		}.execute();
	}
	
	/**
	 * Converts the old target and POI databases into target files. New targets are only written to
	 * disk, not put in the map, so setupAsync loads them with everything else.
	 */
	private void maybeUpgrade() {
		OldTargetDatabase tgtDb = new OldTargetDatabase(App.getInstance());
		
		if (tgtDb.setup()) {
			OldTargetDatabase.TargetData self = tgtDb.getSelf();
			
			// User target exists at creation
			if (self != null) {
				UserTarget local = getLocalUser();
				local.setStyle(TargetStyle.styleForName(self.icon), TargetColor.colorForName(self.color));
				local.setName(self.name);
				local.setShownOnMap(self.visible);
				local.setTailLength(self.tailLen);
			}
			
			OldTargetDatabase.TargetData[] mptps = tgtDb.getMptp();
			if (mptps != null) {
				for (OldTargetDatabase.TargetData mptpData : mptps) {
					// Each old entry gets a fresh random UUID; only the folder UUIDs are tracked,
					// so markers can be relinked to their new folders.
					MptpTarget target = new MptpTarget(UUID.randomUUID(), mptpData.phone);
					target.setStyle(TargetStyle.styleForName(mptpData.icon), TargetColor.colorForName(mptpData.color));
					target.setName(mptpData.name);
					target.setShownOnMap(mptpData.visible);
					target.setTailLength(mptpData.tailLen);
					writeTargetFile(target);
				}
			}
			
			tgtDb.close();
		}
		
		OldPoiDatabase poiDb = new OldPoiDatabase(App.getInstance());
		if (poiDb.setup()) {
			OldPoiDatabase.PoiData[] allPoi = poiDb.getLocalPoi();
			if (allPoi != null) {
				// Maps old folder ids to the new folder UUIDs, so the second pass can relink
				// markers to them.
				HashMap<String, UUID> oldToNewUuids = new HashMap<String, UUID>();

				for (OldPoiDatabase.PoiData oldData : allPoi) {
					// Slightly tricky, folders must be first
					if (oldData.type.equals("FOLDER")) {
						TargetFolder folder = new TargetFolder(UUID.randomUUID(), "LOCAL");
						folder.setName(oldData.name);
						oldToNewUuids.put(oldData.uuid, folder.getUUID());
						writeTargetFile(folder);
					}
				}
				// Entries without points are skipped, and types other than POI, LINE and AREA make
				// no marker, so folders are not created a second time.
				for (OldPoiDatabase.PoiData oldData : allPoi) {
					if (oldData.points == null || oldData.points.length == 0)
						continue;

					ArrayList<GeoCoordinate> points = new ArrayList<GeoCoordinate>();
					for (OldPoiDatabase.LatLon oldPoint : oldData.points) {
						points.add(new GeoCoordinate(oldPoint.latitude, oldPoint.longitude));
					}
					
					MarkerTarget marker = null;
					switch (oldData.type) {
					case "POI":
						marker = new PoiTarget(UUID.randomUUID(), "LOCAL");
						((PoiTarget)marker).setPosition(points.get(0));
						break;
					case "LINE":
						marker = new LineTarget(UUID.randomUUID(), "LOCAL");
						((LineTarget)marker).setPoints(points);
						break;
					case "AREA":
						marker = new AreaTarget(UUID.randomUUID(), "LOCAL");
						((AreaTarget)marker).setPoints(points);						
						break;
					default:
						marker = null;
					}
					if (marker == null)
						continue;
					
					marker.setName(oldData.name);
					marker.setStyle(TargetStyle.styleForName(oldData.style), TargetColor.colorForName(oldData.color));
					// An empty old description is stored as null, not as an empty string.
					marker.setDescription((oldData.description == null || oldData.description.isEmpty()) ? null : oldData.description);
					marker.setShownOnMap(oldData.visible);
					// A folder id that the first pass didn't map leaves the marker without a
					// folder.
					if (oldData.folderUuid != null && !oldData.folderUuid.isEmpty()) {
						UUID newUuid = oldToNewUuids.get(oldData.folderUuid);
						if (newUuid != null) {
							marker.setFolderUuid(newUuid);
						}
					}
					writeTargetFile(marker);
				}
			}
			poiDb.close();
		}
	}
	
	/**
	 * Unlike getTarget, this works before initialization, because the constructor puts the local
	 * user in the map.
	 */
	public UserTarget getLocalUser() {
		return (UserTarget)targets.get(LOCAL_USER_UUID);
	}
	public TargetBase getTarget(UUID uuid) {
		if (!initialized)
			throw new RuntimeException("Attempt to use TargetManager before initialization complete");
		return targets.get(uuid);
	}
	
	/**
	 * MPTP_ONLY and MPTP_DISALLOW return the first match of the wanted kind. MPTP_PREFER keeps the
	 * last MptpTarget match, or else the first match of the other kind. MPTP_DISFAVOR keeps the
	 * first non-Mptp match, or else the first match. An unknown mode returns null. Example:
	 * matches [plain A, mptp B, mptp C] give C with PREFER and A with DISFAVOR.
	 */
	public CollarTarget getCollarForPhone(String phone, int mode) {
		CollarTarget candidate = null;
		for (CollarTarget collar : filterByClass(CollarTarget.class)) {
			if (Util.phoneNumbersEqual(collar.getPhoneNumber(), phone)) {
				boolean mptp = collar instanceof MptpTarget;
				switch (mode) {
				case MPTP_ONLY:
					if (mptp)
						return collar;
					break;
				case MPTP_DISALLOW:
					if (!mptp)
						return collar;
					break;
				case MPTP_DISFAVOR:
					if (!mptp || candidate == null)
						candidate = collar;
					break;
				case MPTP_PREFER:
					if (mptp || candidate == null)
						candidate = collar;
					break;
				}
			}
		}
		return candidate;
	}

	/**
	 * Returns the first client whose number matches by Util.phoneNumbersEqual, or null; like every
	 * instance filter, it throws before initialization.
	 */
	public ClientTarget getClientForPhone(String phone) {
		for (ClientTarget client : filterByClass(ClientTarget.class)) {
			if (Util.phoneNumbersEqual(client.getPhoneNumber(), phone))
				return client;
		}
		return null;
	}

	/**
	 * Returns the map's live values view, not a copy. Changing the map during iteration throws
	 * ConcurrentModificationException, which is why the sync code queues its deletions and
	 * additions.
	 */
	public Iterable<TargetBase> getTargets() {
		if (!initialized)
			throw new RuntimeException("Attempt to use TargetManager before initialization complete");
		return targets.values();
	}

	/**
	 * Checks up front that at least one class is given and that each extends TargetBase.
	 * isSuitable returns the element cast to T when it is an instance of any listed class, and
	 * null otherwise; the cast is unchecked.
	 */
	@SafeVarargs
	public static <F extends TargetBase, T extends TargetBase> Iterable<T> filterByClass(Iterable<F> targetSet, final Class<? extends T>... clazz) {
		if (clazz.length == 0)
			throw new IllegalArgumentException("No classes specified for filtering");
		for (int i = 0, limit = clazz.length; i < limit; i++) {
			if (!TargetBase.class.isAssignableFrom(clazz[i]))
				throw new IllegalArgumentException("Filtered classes must be specializations of TargetBase");
		}
			
		return new IterableFilter<F, T>(targetSet, new IterableFilter.Filter<F, T>() {
			@Override
			public T isSuitable(TargetBase element) {
				for (Class<?> c : clazz) {
					if (c.isInstance(element))
						return (T)element;
				}
				return null;
			}
		});
	}
	
	public <T extends TargetBase> Iterable<T> filterByClass(final Class<T> clazz) {
		return filterByClass(getTargets(), clazz);
	}

	/**
	 * Exact, case-sensitive match against any of the given source names.
	 */
	public static <T extends TargetBase> Iterable<T> filterBySource(Iterable<T> elements, final String... source) {
		return new IterableFilter<T, T>(elements, new IterableFilter.Filter<T, T>() {
			@Override
			public T isSuitable(T element) {
				for (String expect : source) {
					if (expect.equals(element.getSource()))
						return element;
				}
				return null;
			}
		});
	}
	
	public Iterable<TargetBase> filterBySource(final String source) {
		return filterBySource(getTargets(), source);
	}
	
	/**
	 * Uses matches(), so the pattern must match the whole source string.
	 */
	public static <T extends TargetBase> Iterable<T> filterBySource(Iterable<T> elements, final Pattern source) {
		return new IterableFilter<T, T>(elements, new IterableFilter.Filter<T, T>() {
			@Override
			public T isSuitable(T element) {
				if (source.matcher(element.getSource()).matches())
					return element;
				return null;
			}
		});
	}

	public Iterable<TargetBase> filterBySource(Pattern source) {
		return filterBySource(getTargets(), source);
	}

	/**
	 * Drops non-markers and keeps markers whose folder UUID equals folder by Util.equal; the
	 * result is typed MarkerTarget whatever T is.
	 */
	public static <T extends TargetBase> Iterable<MarkerTarget> filterByFolder(Iterable<T> markers, final UUID folder) {
		return new IterableFilter<T, MarkerTarget>(markers, new IterableFilter.Filter<T, MarkerTarget>() {
			@Override
			public MarkerTarget isSuitable(TargetBase element) {
				if (element instanceof MarkerTarget) {
					MarkerTarget marker = (MarkerTarget)element;
					if (Util.equal(marker.getFolderUuid(), folder))
						return marker;
				}
				return null;
			}
		});
	}
	
	public Iterable<MarkerTarget> filterByFolder(UUID folder) {
		return filterByFolder(getTargets(), folder);
	}

	public void addTargetsListener(TargetsListener listener) {
		targetListeners.add(listener);
	}
	
	public void removeTargetsListener(TargetsListener listener) {
		targetListeners.remove(listener);
	}
	
	private Iterable<MobileTarget> getCloudTargets() {
		return TargetManager.filterBySource(filterByClass(MobileTarget.class), "CLOUD");
	}
	
	/**
	 * Sends the settings of every cloud target except the user, then reconciles the reply. A
	 * target is matched by UUID first, then by collar or client device id, in which case it takes
	 * the server's UUID. Targets the server no longer lists, or that refuse the update, are
	 * removed; server entries left unmatched become new targets unless they were deleted locally.
	 */
	private void updateCloudTargets() {
		if (!initialized)
			return;
		if (!LicenseManager.getInstance().isLicenseValid())
			return;
		
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		// A second request while a sync is running only asks for a rerun.
		if (targetSyncPending) {
			targetSyncRedoNeeded = true;
			return;
		}
		targetSyncPending = true;
		targetSyncRedoNeeded = false;
		
		// Remembers which targets were sent as dirty, so only those have the flag cleared and are
		// rewritten when the reply confirms them.
		final Set<MobileTarget> dirtySet = new HashSet<MobileTarget>();
		ArrayList<TargetSettingsForSync> syncData = new ArrayList<TargetSettingsForSync>();
		for (MobileTarget target: getCloudTargets()) {
			// The user is skipped here; its data goes through GetSelfDetailsTransaction and
			// SendUserSettingsTransaction.
			if (target instanceof UserTarget)
				continue;
			boolean dirty = target.isDirty();
			if (dirty)
				dirtySet.add(target);
			// A target with null sync data is not sent, but it is still reconciled against the
			// reply below.
			TargetSettingsForSync settingsSync = target.getDataForSync(dirty);
			if (settingsSync != null)
				syncData.add(settingsSync);
		}

		new SyncTrackingTargetsTransaction(syncData, "CLOUD") {
			@Override
			protected void onPostExecute(SyncTrackingTargetsResponse response) {
				if (!ensureLocalUser())
					throw new RuntimeException("localUser is null!");

				// Cleared before the null check, so a failed request doesn't block later syncs. On
				// failure it returns here without looking at targetSyncRedoNeeded.
				targetSyncPending = false;

				if (response == null)
					return;
				
				// Entries are removed as targets consume them, and whatever is left at the end is
				// new to this device.
				HashMap<UUID, SyncTrackingTargetsResponse.Tracked> mappedTracked = new HashMap<UUID, SyncTrackingTargetsResponse.Tracked>();
				for (SyncTrackingTargetsResponse.Tracked tracked : response.tracked)
					mappedTracked.put(tracked.uuid, tracked);
				
				LinkedList<UUID> queueDelete = null;
				LinkedList<MobileTarget> queueAdd = null;
				LinkedList<ListenerList.Notify<TargetsListener>> queueNotify = null;
				for (MobileTarget target : getCloudTargets()) {
					SyncTrackingTargetsResponse.Tracked tracked = mappedTracked.get(target.getUUID());
					if (tracked == null) {
						// When the UUID is unknown, a server entry with the same collar id (for
						// collars) or client id (for clients) is taken as the same device. The old
						// file is deleted, the target gets the server UUID and is queued to be
						// re-keyed, it is rewritten, and an identity-change notice is queued.
						for (SyncTrackingTargetsResponse.Tracked replace : response.tracked) {
							if (((target instanceof CollarTarget) &&
									replace.collarId != null && replace.collarId == target.getDeviceId()) ||
								((target instanceof ClientTarget) &&
									replace.clientId != null && replace.clientId == target.getDeviceId())) {
								tracked = replace;
								
								final UUID oldUuid = target.getUUID();
								deleteTargetFile(target);
								if (oldUuid.equals(LOCAL_USER_UUID))
									throw new RuntimeException("Local user being removed at sync/new uuid!");
								if (queueDelete == null)
									queueDelete = new LinkedList<UUID>();
								if (queueAdd == null)
									queueAdd = new LinkedList<MobileTarget>();
								
								queueDelete.add(oldUuid);
								target.resetUUID(tracked.uuid);
								queueAdd.add(target);
								writeTargetFile(target);
								if (queueNotify == null)
									queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
								queueNotify.add(new ListenerList.Notify<TargetsListener>() {
									@Override
									public void fn(TargetsListener listener) {
										listener.onTrackingTargetIdentityChanged(target, oldUuid);
									}
								});
								break;
							}
						}
					}
					if (tracked != null) {
						// Keeps trackingIdMap in step when the server assigns or changes the
						// tracking id; an id of 0 or below is only removed, never added.
						if (target.getId() != tracked.id) {
							if (target.getId() > 0)
								trackingIdMap.remove(target.getId());
							if (tracked.id > 0)
								trackingIdMap.put(tracked.id, target);
						}
						// updateFromSync returning false means the target can't take the update in
						// place. It is then removed below, and its server entry stays in
						// mappedTracked, so it is recreated as a new object.
						if (target.updateFromSync(tracked)) {
							PublicLog.v("bbark/Http", "Target updated: " + target);
							mappedTracked.remove(tracked.uuid);
							if (dirtySet.contains(target)) {
								target.setDirty(false);
								writeTargetFile(target);
							}
							// Advances the time cursor to the target's latest point from the
							// server.
							if (tracked.latest != null)
								TimeCursor.getInstance().dataTick(tracked.latest.time.getMillis());
						} else {
							PublicLog.v("bbark/Http", "Target recreation needed: " + target);
							tracked = null;
						}
						
						// Local settings newer than the cloud's copy get pushed up
						// on the next sync, unless the cloud was changed just now.
						if (tracked != null && tracked.settings != null && target.getModified().isAfter(tracked.settings.modified)) {
							PublicLog.v("bbark/Http", "Update target settings to cloud: " + target);
							// Example: cloud settings modified at 12:00:30, now 12:01:10, gives
							// 12:01:30, which is after now, so nothing is pushed this round. At
							// 12:01:40 the target is marked dirty, and a rerun pushes it.
							if (tracked.settings.modified.withPeriodAdded(Minutes.ONE, 1).isAfter(Util.utcNow())) {
								PublicLog.v("bbark/Http", "... belay that, too recent changes");
							} else {
								target.setDirty(true);
								targetSyncRedoNeeded = true;
							}
						}
					}
					
					// A removed target loses this listener, its id mapping and its file at once;
					// its map entry goes into the deferred delete list.
					if (tracked == null) {
						PublicLog.v("bbark/Http", "Target removed: " + target);
						if (target.getUUID().equals(LOCAL_USER_UUID))
							throw new RuntimeException("Local user being removed at updateCloudTargets!");
						target.removeListener(TargetManager.this);
						if (queueDelete == null)
							queueDelete = new LinkedList<UUID>();
						queueDelete.add(target.getUUID());
						if (target.getId() > 0)
							trackingIdMap.remove(target.getId());
						if (queueNotify == null)
							queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
						queueNotify.add(new ListenerList.Notify<TargetsListener>() {
							@Override
							public void fn(TargetsListener listener) {
								listener.onTrackingTargetRemoved(target);
							}
						});
						deleteTargetFile(target);
						historyRR = null;
					}
				}
				
				// Applied after the loop because getCloudTargets iterates the live map. Deletes go
				// first, then re-keyed targets are put back under their new UUIDs.
				if (queueDelete != null) {
					for (UUID uuid : queueDelete)
						targets.remove(uuid);
					historyRR = null;
				}
				if (queueAdd != null) {
					for (MobileTarget added : queueAdd)
						targets.put(added.getUUID(), added);
					historyRR = null;
				}
				
				// Skips UUIDs deleted on this device, so a sync that overlaps a removal doesn't
				// bring the target back.
				for (SyncTrackingTargetsResponse.Tracked inSync : mappedTracked.values()) {
					if (targetDeletionQueue.contains(inSync.uuid))
						continue;
					final MobileTarget target = MobileTarget.createFromSync(inSync);
					if (target == null) {
						PublicLog.w("bbark/Http", "Unable to create target description for " +
								inSync.uuid + " (" + (inSync.settings == null ? null : inSync.settings.name) + ")");
						continue;
					}
					PublicLog.v("bbark/Http", "Target added: " + target);
					target.addListener(TargetManager.this);
					targets.put(target.getUUID(), target);
					if (target.getId() > 0)
						trackingIdMap.put(target.getId(), target);
					writeTargetFile(target);
					// A new target joins the current lifecycle, but is started only in the
					// foreground or focused state.
					if (trackState == STATE_FOREGROUND || trackState == STATE_FOCUSED)
						target.onStart();
					if (inSync.latest != null)
						TimeCursor.getInstance().dataTick(inSync.latest.time.getMillis());
					if (queueNotify == null)
						queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
					queueNotify.add(new ListenerList.Notify<TargetsListener>() {
						@Override
						public void fn(TargetsListener listener) {
							listener.onTrackingTargetAdded(target);
						}
					});
					historyRR = null;
				}
				// Listeners are called only after every map change, so they see the final state.
				if (queueNotify != null) {
					for (ListenerList.Notify<TargetsListener> notify : queueNotify)
						targetListeners.call(notify);
				}
				// First sync that gets a reply: collar settings are loaded, polling starts, and
				// the init listeners get their last callback.
				if (!initialTargetSyncDone) {
					PublicLog.i("bbark/Http", "Initial target sync done");
					initialTargetSyncDone = true;
					for (ControlledCollarTarget collar : filterByClass(ControlledCollarTarget.class))
						refreshCollarSettings(collar);

					// Until now setupTargetTimer only recorded the state; this call starts polling
					// with it.
					setupTargetTimer(trackState);
					
					onInitListeners.call(new ListenerList.Notify<TargetManager.OnInitializationDoneListener>() {
						@Override
						public void fn(OnInitializationDoneListener listener) {
							listener.onInitialTargetCloudSyncDone();
						}
					});
					onInitListeners.clear();
					// Set to null, which is why addOnInitializationDoneListener never adds to the
					// list once initialTargetSyncDone is true.
					onInitListeners = null;
				}

				if (!ensureLocalUser())
					throw new RuntimeException("localUser is null!");

				// PIN retries and the history round robin wait until no rerun is pending.
				if (targetSyncRedoNeeded) {
					updateCloudTargets();
				} else {
					for (MobileTarget target : filterByClass(MobileTarget.class)) {
						// A target whose server status is STATUS_PIN_CHANGED is added again with
						// its last working PIN, or an empty PIN if there is none.
						if (Util.equal(target.getStatus(), MobileTarget.STATUS_PIN_CHANGED)) {
							String pin = target.getLastWorkingPin();
							updateTargetPin(target, pin == null ? "" : pin, null);
						}
					}
					startHistoryUpdate(null);
				}
			}
		}.execute();
	}
	
	/**
	 * Marks cloud targets outdated and turns cloud markers back into LOCAL ones, so
	 * updateCloudMarkers uploads any the server lacks when a license returns.
	 */
	private void outlawCloudTargets() {
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		for (MobileTarget target : getCloudTargets())
			target.setStatus("OUTDATED");
		for (MarkerTarget markerTarget : getCloudMarkers())
			markerTarget.setSource("LOCAL");
	}
	
	/**
	 * Throws before initialization, while the other update methods just return.
	 */
	private void updateUserTarget() {
		if (!initialized)
			throw new RuntimeException("Broken");
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		new GetSelfDetailsTransaction() {
			@Override
			protected void onPostExecute(fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse.Tracked result) {
				if (result != null)
					getLocalUser().updateFromSync(result);
			}
		}.execute();
	}

	/**
	 * A failed load leaves the collar's settings as they were.
	 */
	public void refreshCollarSettings(final ControlledCollarTarget collar) {
		new LoadCollarSettingsTransaction(collar) {
			@Override
			protected void onPostExecute(CollarSettings settings) {
				if (settings != null)
					collar.updateSettings(settings);
			}
		}.execute();
	}
	
	public void refreshTargets() {
		updateCloudTargets();
		updateShichiTargets();
	}
	
	/**
	 * Retries adding a target with a PIN. The tracker path updates the tracker that the server's
	 * UUID names, and tells the listener only on failure. The cloud path reports INCORRECT_PIN
	 * through onPinRequired(null). On success it re-keys the target to the server UUID if that
	 * differs, then updates it and remembers the PIN.
	 */
	public void updateTargetPin(final MobileTarget target, final String pin, final OnTargetCreationCompleted listener) {
		if (target instanceof TrackerTarget) {
			new AddTrackerTargetTransaction(target.getPhoneNumber(), pin, target instanceof TrackerClientTarget) {
				@Override
				protected void onPostExecute(AddTrackerTargetTransaction.Response result) {
					int failReason = 0;
					if (result == null) {
						failReason = R.string.new_target_fail_generic;
					}
					else {
						switch (result.status) {
						case "NOT_FOUND":
						case "INVALID_PHONE_NUMBER":
							failReason = R.string.new_target_fail_tracker_share_name;
							break;
						case "INCORRECT_PIN":
							failReason = R.string.new_target_fail_tracker_password;
							break;
						case "ALREADY_ADDED":
						case "ADDED": {
							// The tracker to update is found by the UUID in the server reply, not
							// the one passed in.
							TargetBase target = (result.target == null ? null : targets.get(result.target.uuid));
							if (target == null || !(target instanceof TrackerTarget))
								failReason = R.string.new_target_fail_generic;
							else
								((TrackerTarget)target).updateFromSync(result.target);
							break;
						}
						}
					}
					if (failReason != 0) {
						Snacker.longSnack(failReason);
						if (listener != null)
							listener.onTargetCreationCompleted(null);
					}
				}
			}.execute();
		} else {
			new AddTrackingTargetTransaction(target, pin) {
				@Override
				protected void onPostExecute(fi.brinotra.bbark.network.cloud.AddTrackingTargetTransaction.Response result) {
					if (result != null && Util.equal(result.status,  "INCORRECT_PIN")) {
						if (listener != null)
							listener.onPinRequired(null);
					} else if (result != null && (Util.equal(result.status, "ADDED") || Util.equal(result.status, "ALREADY_ADDED"))) {
						// When the server knows this target under another UUID, listeners see a
						// removal before the map changes and an addition after it.
						if (!result.target.uuid.equals(target.getUUID())) {
							targetListeners.call(new ListenerList.Notify<TargetsListener>() {
								@Override
								public void fn(TargetsListener listener) {
									listener.onTrackingTargetRemoved(target);
								}
							});
							UUID oldUuid = target.getUUID();
							deleteTargetFile(target);
							if (oldUuid.equals(LOCAL_USER_UUID))
								throw new RuntimeException("Local user being removed at updateTargetPin!");

							targets.remove(oldUuid);
							target.resetUUID(result.target.uuid);
							targets.put(target.getUUID(), target);
							writeTargetFile(target);
							
							historyRR = null;
							targetListeners.call(new ListenerList.Notify<TargetsListener>() {
								@Override
								public void fn(TargetsListener listener) {
									listener.onTrackingTargetAdded(target);
								}
							});
						}
						target.updateFromSync(result.target);
						target.setLastWorkingPin(pin);
						if (listener != null)
							listener.onTargetCreationCompleted(target);
					} else {
						// Other outcomes show a snack only when a listener was given.
						if (listener != null)
							Snacker.shortSnack(R.string.target_pin_failed);
					}
				}
			}.execute();
		}
	}

	private Iterable<MobileTarget> getShichiTargets() {
		return TargetManager.filterBySource(filterByClass(MobileTarget.class), "SHICHI");
	}

	/**
	 * Runs the same protocol as updateCloudTargets for SHICHI targets, without device-id matching,
	 * the user check or the first-sync actions. New entries are made by createFromShichiSync, and
	 * ids go into shichiTrackingIdMap.
	 */
	private void updateShichiTargets() {
		if (!initialized)
			return;
		if (!LicenseManager.getInstance().isLicenseValid())
			return;

		if (shichiSyncPending) {
			shichiSyncRedoNeeded = true;
			return;
		}
		shichiSyncPending = true;
		shichiSyncRedoNeeded = false;
		
		final Set<MobileTarget> dirtySet = new HashSet<MobileTarget>();
		ArrayList<TargetSettingsForSync> syncData = new ArrayList<TargetSettingsForSync>();
		for (MobileTarget target: getShichiTargets()) {
			boolean dirty = target.isDirty();
			if (dirty)
				dirtySet.add(target);
			TargetSettingsForSync settingsSync = target.getDataForSync(dirty);
			if (settingsSync != null)
				syncData.add(settingsSync);
		}

		new SyncTrackingTargetsTransaction(syncData, "SHICHI") {
			@Override
			protected void onPostExecute(SyncTrackingTargetsResponse response) {
				// As in the cloud sync, a failed request returns here without a rerun.
				shichiSyncPending = false;

				if (response == null)
					return;
				
				HashMap<UUID, SyncTrackingTargetsResponse.Tracked> mappedTracked = new HashMap<UUID, SyncTrackingTargetsResponse.Tracked>();
				for (SyncTrackingTargetsResponse.Tracked tracked : response.tracked)
					mappedTracked.put(tracked.uuid, tracked);
				
				LinkedList<UUID> queueDelete = null;
				LinkedList<ListenerList.Notify<TargetsListener>> queueNotify = null;
				for (MobileTarget target : getShichiTargets()) {
					SyncTrackingTargetsResponse.Tracked tracked = mappedTracked.get(target.getUUID());
					if (tracked != null) {
						// As in the cloud sync, the id map follows id changes. A tracker read back
						// from its file has id 0 until this sync, and the poll finds it only here.
						if (target.getId() != tracked.id) {
							if (target.getId() > 0)
								shichiTrackingIdMap.remove(target.getId());
							if (tracked.id > 0)
								shichiTrackingIdMap.put(tracked.id, (TrackerTarget) target);
						}
						// A refused update removes the target below, and the entry left in
						// mappedTracked recreates it.
						if (target.updateFromSync(tracked)) {
							PublicLog.v("bbark/Http", "Shichi target updated: " + target);
							mappedTracked.remove(tracked.uuid);
							if (dirtySet.contains(target)) {
								target.setDirty(false);
								writeTargetFile(target);
							}
							if (tracked.latest != null)
								TimeCursor.getInstance().dataTick(tracked.latest.time.getMillis());
						} else {
							PublicLog.v("bbark/Http", "Shichi target recreation needed: " + target);
							tracked = null;
						}
					}
					
					if (tracked == null) {
						PublicLog.v("bbark/Http", "Shichi target removed: " + target);
						target.removeListener(TargetManager.this);
						if (queueDelete == null)
							queueDelete = new LinkedList<UUID>();
						queueDelete.add(target.getUUID());
						if (target.getId() > 0)
							shichiTrackingIdMap.remove(target.getId());
						if (queueNotify == null)
							queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
						queueNotify.add(new ListenerList.Notify<TargetsListener>() {
							@Override
							public void fn(TargetsListener listener) {
								listener.onTrackingTargetRemoved(target);
							}
						});
						deleteTargetFile(target);
					}
				}
				
				// Deletes are applied after the loop, which iterates the live map.
				if (queueDelete != null)
					for (UUID uuid : queueDelete)
						targets.remove(uuid);
				
				for (SyncTrackingTargetsResponse.Tracked inSync : mappedTracked.values()) {
					if (targetDeletionQueue.contains(inSync.uuid))
						continue;
					final MobileTarget target = MobileTarget.createFromShichiSync(inSync);
					if (target == null) {
						PublicLog.w("bbark/Http", "Unable to create target description for " +
								inSync.uuid + " (" + (inSync.settings == null ? null : inSync.settings.name) + ")");
						continue;
					}
					PublicLog.v("bbark/Http", "Target added: " + target);
					target.addListener(TargetManager.this);
					targets.put(target.getUUID(), target);
					if (target.getId() > 0)
						shichiTrackingIdMap.put(target.getId(), (TrackerTarget) target);
					writeTargetFile(target);
					if (trackState == STATE_FOREGROUND || trackState == STATE_FOCUSED)
						target.onStart();
					if (inSync.latest != null)
						TimeCursor.getInstance().dataTick(inSync.latest.time.getMillis());
					if (queueNotify == null)
						queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
					queueNotify.add(new ListenerList.Notify<TargetsListener>() {
						@Override
						public void fn(TargetsListener listener) {
							listener.onTrackingTargetAdded(target);
						}
					});
				}
				if (queueNotify != null) {
					for (ListenerList.Notify<TargetsListener> notify : queueNotify)
						targetListeners.call(notify);
				}
				// The first SHICHI sync is only logged; nothing else waits on it.
				if (!initialShichiSyncDone) {
					PublicLog.i("bbark/Http", "Initial Shichi target sync done");
					initialShichiSyncDone = true;
				}

				if (shichiSyncRedoNeeded) {
					updateShichiTargets();
				}
			}
		}.execute();
	}

	/**
	 * Only marks SHICHI targets outdated; no markers are involved.
	 */
	private void outlawShichiTargets() {
		for (MobileTarget target : getShichiTargets())
			target.setStatus("OUTDATED");
	}

	/**
	 * Keeps the current focus.
	 */
	private void setupTargetTimer(int state) {
		setupTargetTimer(state, focusedTarget);
	}
	
	/**
	 * Until the first cloud sync it only records the state and focus. After that it fits
	 * FOREGROUND or FOCUSED to the focus, and returns if nothing changed while polling is active.
	 * Otherwise it cancels any pending wait, drops a running fetch when entering archives or when
	 * the focus changes within FOCUSED, and starts a poll if none is running.
	 */
	private void setupTargetTimer(int state, MobileTarget focused) {
		PublicLog.v(TAG, "setupTargetTimer: state " + state + " focus " + focused);
		if (!initialTargetSyncDone) {
			trackState = state;
			focusedTarget = focused;
			return;
		}
		
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		// Example: setPollFocus(t) in STATE_FOREGROUND gives STATE_FOCUSED, and setPollFocus(null)
		// while focused falls back to STATE_FOREGROUND.
		if (state == STATE_FOREGROUND && focused != null)
			state = STATE_FOCUSED;
		else if (state == STATE_FOCUSED && focused == null)
			state = STATE_FOREGROUND;
		if (state == trackState && focusedTarget == focused &&
				(trackTimer != null || trackFetch != null)) {
			return;
		}
		
		if (trackTimer != null) {
			trackTimer.cancel(false);
			trackTimer = null;
		}
		if (state == STATE_ARCHIVES) {
			if (trackFetch != null) {
				trackFetch.cancel(true);
				trackFetch = null;
			}
		}
		// Reaching here with both states FOCUSED means the focus changed, so the long poll for the
		// old focus is cancelled.
		if (state == STATE_FOCUSED && trackState == STATE_FOCUSED && trackFetch != null) {
			trackFetch.cancel(true);
			trackFetch = null;
		}
		trackState = state;
		focusedTarget = focused;
		// A fetch still running is left alone, and its completion calls trackFetchPoll, which
		// picks up the new state.
		if (trackState != STATE_STOPPED && trackState != STATE_ARCHIVES && trackFetch == null)
			trackFetchPoll(false);
		// The one-second tick runs only in the foreground or focused state.
		if (trackState == STATE_FOCUSED || trackState == STATE_FOREGROUND) {
			if (secTimer == null)
				scheduleSecTimer();
		} else {
			if (secTimer != null) {
				secTimer.cancel(false);
				secTimer = null;
			}
		}
		
		// The safety decision depends on trackState, so it is re-evaluated after every change.
		updateSafetyTargets();
	}
	
	/**
	 * Fires at the next whole second: the delay is 1000 minus the current millisecond, so at
	 * 12:00:00.250 it is 750 ms. The check of secTimer on the UI thread ends the chain once
	 * setupTargetTimer has cleared it, even if the callback was already queued.
	 */
	private void scheduleSecTimer() {
		secTimer = App.getInstance().getThreadPoolExecutor().schedule(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				App.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (secTimer != null) {
							TimeCursor.getInstance().dataTick(Util.utcNow());
							scheduleSecTimer();
						}
					}
				});
				return null;
			}
		}, 1000 - Util.utcNow().getMillisOfSecond(), TimeUnit.MILLISECONDS);

	}
	
	/**
	 * Runs at each poll completion and each state change, and decides whether to wait or fetch
	 * now. When it fetches, it also starts an upload of the user's positions and a SHICHI track
	 * fetch, if neither is already running.
	 */
	private void trackFetchPoll(boolean skipRestartHistory) {
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		if (trackState == STATE_STOPPED) {
			PublicLog.v(TAG, "trackFetchPoll: stopped");
			return;
		} else if (trackState == STATE_ARCHIVES) {
			PublicLog.v(TAG, "trackFetchPoll: archives");
			return;
		}
			
		if (!LicenseManager.getInstance().isLicenseValid()) {
			PublicLog.v(TAG, "trackFetchPoll: no license");
			return;
		}
		
		// Background always uses 60 s. Otherwise a server interval below 2500 ms, including 0
		// before any configuration arrives, falls back to 10 s. Example: a server interval of 5000
		// gives 5 s polls, and long polls are allowed because 5000 ≤ 10000.
		long wantedInterval =
				(trackState == STATE_BACKGROUND ? TRACK_POLLING_FREQUENCY_BACKGROUND :
					(serverIssuedPollingFrequency < TRACK_POLLING_FREQUENCY_MIN ?
						TRACK_POLLING_FREQUENCY_FOREGROUND :
						serverIssuedPollingFrequency));
		// Long polling applies only to a focused CLOUD target.
		final boolean longPoll = trackState == STATE_FOCUSED &&
				serverIssuedPollingFrequency <= TRACK_POLLING_FREQUENCY_LONG_LIMIT &&
				focusedTarget != null && focusedTarget.getSource().equals("CLOUD");

		// Time left since the last poll started. Example: started at uptime 100000, interval
		// 10000, now 104000, so it waits 6000 ms. A wait under 100 ms, a long poll, or
		// skipRestartHistory being true goes straight to a fetch.
		long interval = latestFetchStart + wantedInterval - SystemClock.uptimeMillis();
		if (interval >= 100 && !longPoll && !skipRestartHistory) {
			PublicLog.v(TAG, "trackFetchPoll: wait for " + interval);
			// The ticket lets a timer that fires after a newer one was scheduled do nothing.
			final int myWait = ++waitTicket;
			trackTimer = App.getInstance().getThreadPoolExecutor().schedule(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					App.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (waitTicket == myWait) {
								trackTimer = null;
								trackFetchPoll(false);
							}
						}
					});
					return null;
				}
			}, interval, TimeUnit.MILLISECONDS);
			return;
		}
		
		trackFetch = new FetchTrackDataTransaction() {
			@Override
			protected void onPostExecute(ArrayList<CloudTrackData> result) {
				if (!ensureLocalUser())
					throw new RuntimeException("localUser is null!");

				// Ignore the results of a transaction that has since been replaced
				if (trackFetch != this)
					return;
				
				trackFetch = null;
				
				boolean catchingUp = false;
				// A failed poll goes back through the wait logic with skipRestartHistory false, so
				// the retry waits out the rest of the interval. The snack appears only on exactly
				// the third failure in a row.
				if (result == null) {
					pollFailures++;
					if (pollFailures == 3)
						Snacker.longSnack(R.string.network_problems);
					trackFetchPoll(catchingUp);
					return;
				}
				pollFailures = 0;
				
				// Finds the smallest and largest point id first, because the points are then
				// sorted by time, and id order and time order need not agree.
				long newLatest = 0, oldest = 0;
				DateTime oldestPoint = null;
				
				int size = result.size();
				if (size > 0) {
					oldest = result.get(0).id;
					newLatest = oldest;
					oldestPoint = result.get(0).time;
					for (CloudTrackData point : result) {
						if (point.id < oldest) {
							oldest = point.id;
							oldestPoint = point.time;
						}
						if (point.id > newLatest)
							newLatest = point.id;
					}
					Collections.sort(result, new CloudTrackData.TimeComparator());
					
					TimeCursor cursor = TimeCursor.getInstance();
					// Groups points by tracking id, so each target gets one addTrackData call; the
					// cursor is ticked for every point.
					LongSparseArray<ArrayList<TrackDataPoint>> bags = new LongSparseArray<ArrayList<TrackDataPoint>>();
					for (CloudTrackData point : result) {
						ArrayList<TrackDataPoint> bag = bags.get(point.targetId);
						if (bag == null) {
							bag = new ArrayList<TrackDataPoint>();
							bags.put(point.targetId, bag);
						}
						bag.add(new TrackDataPoint(point));
						cursor.dataTick(point.time);
					}
					
					int numBags = bags.size();
					boolean unknownTarget = false;
					for (int i = 0; i < numBags; i++) {
						MobileTarget target = trackingIdMap.get(bags.keyAt(i));
						if (target == null)
							unknownTarget = true;
						else
							target.addTrackData(bags.valueAt(i));
					}
					// A point for an unknown tracking id starts a cloud sync, which adds the
					// target and its mapping; the points themselves are not kept.
					if (unknownTarget)
						updateCloudTargets();
					
					latestFetchTimestamp = newLatest;
					
					startHistoryUpdate(null);

					// getAfter and getHistory belong to the transaction. With no after value and a
					// recorded gap start, a first id more than one past trackGapStart means ids
					// were skipped, and every cloud target is told the range may be missing.
					// Example: trackGapStart 500 and oldest 520 report a possible gap from 500 to
					// 520.
					if (getAfter() == 0 && trackGapStart > 0) {
						if (oldest > trackGapStart + 1) {
							Log.v("bbark/Http", "trackFetchPoll: Possible gap between " + oldest + " and " + trackGapStart);
							for (MobileTarget target : getCloudTargets()) {
								target.reportPossibleGap(trackGapStart, oldest, oldestPoint);
							}
						}
					} else if (getAfter() > 0 && result.size() >= getHistory()) {
						DateTime oldWatermark = result.get(0).time;
						DateTime newWatermark = result.get(result.size() - 1).time;
						DateTime currentTime = Util.utcNow();
						
						Duration previousPeriod = new Duration(oldWatermark, newWatermark);
						Duration leftPeriod = new Duration(newWatermark, currentTime);
						Log.v("bbark/Http", "trackFetchPoll: Full buffer of after mode data: left " + leftPeriod.getMillis() + " ms" +
								", packet " + previousPeriod.getMillis() + " ms");

						// If we have to wait for a full buffer without having
						// used half the period before it, we'll request
						// a marker to start a possible gap search and loss
						// of after buffering.
						if (leftPeriod.multipliedBy(2).isLongerThan(previousPeriod) &&
								leftPeriod.isLongerThan(HISTORY_REFRESH_LIMIT)) {
							// Example: a batch spanning 10:00 to 10:02 with now at 10:06 leaves 4
							// min; 8 min is longer than 2 min and 4 min is longer than 3 min. So
							// trackGapStart takes the newest id, and the cursor drops to 0, which
							// makes the next poll an initial one.
							trackGapStart = newLatest;
							latestFetchTimestamp = 0;
						}
						
						// catchingUp makes the next poll run without waiting.
						catchingUp = true;
					}
				}
				else if (latestFetchTimestamp == 0) {
					// Initiate our history cursor once we know we've
					// established a baseline in the time line.
					latestFetchTimestamp = Util.utcNow().getMillis();
					startHistoryUpdate(null);
				}
				
				trackFetchPoll(catchingUp);
			}
		};
		// With a cursor, the poll asks only for newer data and clears any pending gap marker. A
		// long poll waits up to wantedInterval for the focused target.
		if (latestFetchTimestamp > 0) {
			trackGapStart = 0;
			trackFetch.withAfter(latestFetchTimestamp);
		
			if (longPoll) {
				PublicLog.v(TAG, "trackFetchPoll: Long poll of " + wantedInterval + " for " + focusedTarget);
				trackFetch.waitingForTarget(focusedTarget.getUUID(), wantedInterval);
			} else {
				PublicLog.v(TAG, "trackFetchPoll: Normal poll");
			}
		} else {
			PublicLog.v(TAG, "trackFetchPoll: Initial poll");
		}
			
		// Taken at the start of the fetch, so the next interval is measured from start to start.
		latestFetchStart = SystemClock.uptimeMillis();
		trackFetch.execute();
		
		LicenseManager l = LicenseManager.getInstance();
		// The upload of the user's queued positions rides on each poll, one at a time. It is
		// skipped without a valid license or while phone verification is needed. It sends a
		// snapshot, so points queued meanwhile stay in sendQueue.
		if (!sendQueue.isEmpty() && !sendingUserPos && l.isLicenseValid() &&
				!l.isPhoneVerificationNeeded()) {
			sendingUserPos = true;
			final ArrayList<TrackDataPoint> sending = new ArrayList<TrackDataPoint>(sendQueue);
			new SendUserDataTransaction(sending) {
				@Override
				protected void onPostExecute(SimpleResult result) {
					sendingUserPos = false;
					if (result != null && result.isSuccessful()) {
						// Removed by identity: a later fix at the same place equals a sent one.
						Set<TrackDataPoint> sent = Collections.newSetFromMap(new IdentityHashMap<TrackDataPoint, Boolean>());
						sent.addAll(sending);
						for (Iterator<TrackDataPoint> it = sendQueue.iterator(); it.hasNext(); )
							if (sent.contains(it.next()))
								it.remove();
						// An empty queue deletes the cache file; otherwise the remaining points
						// are rewritten. Setting lastSendQueueWrite restarts the write throttle in
						// queueUserPosition. A failed upload keeps every point for the next poll.
						if (sendQueue.isEmpty())
							userPosFile.delete();
						else
							writeUserPositionCache();
						lastSendQueueWrite = SystemClock.elapsedRealtime();
					}
				}
			}.execute();
		}

		// Runs only when some SHICHI target exists and no SHICHI fetch is in flight;
		// shichiLastFetch is its cursor.
		if (getShichiTargets().iterator().hasNext()) {
			if (shichiFetch == null) {
				shichiFetch = new FetchTrackerTrackTransaction() {
					@Override
					protected void onPostExecute(Response response) {
						shichiFetch = null;
						if (response != null) {
							if (response.lastId != null)
								shichiLastFetch = response.lastId;
							
							boolean catchingUp = false;
							TimeCursor cursor = TimeCursor.getInstance();
							for (TargetData point : response.data) {
								if (point.targetId != null && point.position != null) {
									TrackerTarget target = shichiTrackingIdMap.get(point.targetId);
									// A point for an unknown tracker starts a SHICHI sync, and the
									// point itself is dropped.
									if (target == null) {
										catchingUp = true;
									} else {
										target.addTrackData(point.position);
										cursor.dataTick(point.position.time);
									}
								}
							}
							if (catchingUp)
								updateShichiTargets();
						}
					}
				};
				if (shichiLastFetch != null)
					shichiFetch.withAfter(shichiLastFetch);
				shichiFetch.execute();
			}
		}
		
		updateSafetyTargets();
	}
	
	/**
	 * When the user is missing, the whole map is logged; every caller throws on false.
	 */
	private boolean ensureLocalUser() {
		if (getLocalUser() == null) {
			Log.v(TAG, "getLocalUser() ==> null!");
			for (Map.Entry<UUID, TargetBase> e : targets.entrySet())
				Log.v(TAG, "uuid " + e.getKey() + " => " + e.getValue());
			return false;
		}
		
		return true;
	}

	/**
	 * Starts at most one bulk history fetch. With onlyOne it tries that target first. Otherwise it
	 * walks a round robin that starts with the user, by its server UUID, then each cloud target,
	 * and stops at the first that reports a HistoryGap. Each completion takes the next step, so
	 * the walk goes on until a full pass finds nothing.
	 */
	private void startHistoryUpdate(MobileTarget onlyOne) {
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		// Needs a poll baseline and no fetch in flight, and is never used in archive mode.
		if (latestFetchTimestamp == 0 || historyFetch != null || trackState == STATE_ARCHIVES)
			return;
			
		boolean spentLoop = false;
		MobileTarget target = onlyOne;
		UUID uuid;
		for (;;) {
			if (onlyOne != null) {
				uuid = onlyOne.getUUID();
			} else if (historyRR == null) {
				target = getLocalUser();
				if (target == null) {
					for (Map.Entry<UUID, TargetBase> e : targets.entrySet())
						Log.v(TAG, "uuid " + e.getKey() + " => " + e.getValue());
					throw new RuntimeException("getLocalUser() ==> null!");
				}
				uuid = getLocalUser().getServerUUID();
				historyRR = getCloudTargets().iterator();
				spentLoop = true;
			} else if (!historyRR.hasNext()) {
				historyRR = null;
				if (spentLoop)
					return;
				continue;
			} else {
				try {
					target = historyRR.next();
				} catch (ConcurrentModificationException e) {
					historyRR = null;
					continue;
				}
				uuid = target.getUUID();
			}
	
			final MobileTarget who = target;
			final MobileTarget.HistoryGap gap = target.needHistoryData(latestFetchTimestamp);
			if (gap != null) {
				PublicLog.d(TAG, "History fetch for " + who);
				historyFetch = new BulkFetchTrackDataTransaction(uuid) {
					@Override
					protected void onPostExecute(ArrayList<Archive.ArchivedTrackingData> result) {
						if (!ensureLocalUser())
							throw new RuntimeException("localUser is null!");

						historyFetch = null;
						// A failed fetch tries the walk again after 5 s on the UI thread. The
						// round robin has already moved past the failed target, so the retry goes
						// on with the next one.
						if (result == null) {
							PublicLog.d(TAG, "History fetch: no data");
							App.getInstance().getThreadPoolExecutor().schedule(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									App.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											startHistoryUpdate(null);
										}
									});
									return null;
								}
							}, 5000, TimeUnit.MILLISECONDS);
						} else {
							PublicLog.d(TAG, "History fetch: " + result.size() + " points");
							ArrayList<TrackDataPoint> points = new ArrayList<TrackDataPoint>();
							long newLatest = 0;
							TimeCursor cursor = TimeCursor.getInstance();
							
							for (Archive.ArchivedTrackingData point : result) {
								points.add(new TrackDataPoint(point));
								// Archive timestamps are in seconds, hence the factor 1000 for the
								// time cursor.
								cursor.dataTick(point.getTimestamp() * 1000L);
								if (point.getReceivedTimestamp() > newLatest)
									newLatest = point.getReceivedTimestamp();
							}
							
							// The points go to the target together with the gap they were fetched
							// for.
							who.addTrackData(points, gap);
							startHistoryUpdate(null);
						}
					}
				};
				// Each bound is set only when positive; a zero bound is left unset.
				if (gap.getAfter() > 0)
					historyFetch.withAfter(gap.getAfter());
				if (gap.getBefore() > 0)
					historyFetch.withBefore(gap.getBefore());
				if (gap.getCount() > 0)
					historyFetch.withMaxCount(gap.getCount());
				
				historyFetch.execute();
				break;
			}
			// The requested target needs nothing, go on with the round robin
			onlyOne = null;
		}
	}
	
	/**
	 * Called from the package; ignored until a baseline exists or while a history fetch is in
	 * flight.
	 */
	void requestMoreData(MobileTarget target) {
		if (latestFetchTimestamp > 0 && historyFetch == null) {
			startHistoryUpdate(target);
		}
	}
	
	/**
	 * Switches to archive mode. Polling stops, the user and cloud targets enter archive state, and
	 * the time cursor follows the archive. The chosen target gets the initial data at once, and
	 * the others are then queried one at a time.
	 */
	public void startArchived(final MobileTarget target, ArchivedTrack archive, ArrayList<Archive.ArchivedTrackingData> initialData) {
		setupTargetTimer(STATE_ARCHIVES);
		checkingForArchives = null;
		archiveStart = archive.getStart();
		archiveEnd = archive.getEnd();
		getLocalUser().startArchived();
		for (MobileTarget t : getCloudTargets())
			t.startArchived();
		TimeCursor cursor = TimeCursor.getInstance();
		cursor.startArchived(archive);

		ArrayList<TrackDataPoint> points = new ArrayList<TrackDataPoint>();
		for (Archive.ArchivedTrackingData datum : initialData) {
			points.add(new TrackDataPoint(datum));
			cursor.dataTick(datum.getTimestamp() * 1000L);
		}
		target.addTrackData(points);
		target.completeArchived();
		
		checkNextTargetForArchives();
	}

	/**
	 * Picks the user first, then the first cloud target still pending; checkingForArchives allows
	 * only one target to be queried at a time.
	 */
	private void checkNextTargetForArchives() {
		if (checkingForArchives == null && isArchivedSession()) {
			if (!getLocalUser().isHistoryPending()) {
				for (MobileTarget t : getCloudTargets()) {
					if (t.isHistoryPending()) {
						checkingForArchives = t;
						break;
					}
				}
			} else {
				checkingForArchives = getLocalUser();
			}
			
			if (checkingForArchives != null) {
				checkNextPageForArchives(0);
			}
		}
	}
	
	/**
	 * Pages through one target's archived tracks. The first track that overlaps the window is
	 * fetched, and that completes the target; an empty page or a failure completes it with what it
	 * has. Example: in a 08:00–12:00 window a track from 11:30 to 13:00 overlaps, and one from
	 * 06:00 to 08:00 does not, since its end is not after the start.
	 */
	private void checkNextPageForArchives(int page) {
		final MobileTarget target = checkingForArchives;
		final TimeCursor cursor = TimeCursor.getInstance();
		
		new QueryArchivedTargetsTransaction(checkingForArchives, page) {
			@Override
			protected void onPostExecute(ArrayList<ArchivedTrack> result) {
				// Replies that arrive after stopArchived are ignored.
				if (!isArchivedSession())
					return;

				if (result == null || result.isEmpty()) {
					target.completeArchived();
					// Cleared only if it still names this target, so a late reply doesn't clear a
					// check that has moved on.
					if (checkingForArchives == target)
						checkingForArchives = null;
					checkNextTargetForArchives();
					return;
				}
				
				for (ArchivedTrack track : result) {
					if (track.getEnd().isAfter(archiveStart) && track.getStart().isBefore(archiveEnd)) {
						new FetchArchivedTrackTransaction(track, null) {
							@Override
							protected void onPostExecute(FetchArchivedTrackTransaction.Response response) {
								if (!isArchivedSession())
									return;
								
								final String url = (response == null ? null : response.getUrl());
								if (url != null) {
									new FetchArchiveDataTransaction(url) {
										@Override
										protected void onPostExecute(ArrayList<Archive.ArchivedTrackingData> result) {
											if (result != null) {
												ArrayList<TrackDataPoint> points = new ArrayList<TrackDataPoint>();
												for (Archive.ArchivedTrackingData point : result) {
													points.add(new TrackDataPoint(point));
													cursor.dataTick(point.getTimestamp() * 1000L);
												}
												target.addTrackData(points);
											}
											target.completeArchived();
											if (checkingForArchives == target)
												checkingForArchives = null;
											checkNextTargetForArchives();
										}
									}.execute();
								} else {
									target.completeArchived();
									if (checkingForArchives == target)
										checkingForArchives = null;
									checkNextTargetForArchives();
								}
							}
						}.execute();
						// Only one overlapping track is loaded per target.
						return;
					}
				}
				
				// The next page is asked for only while this target is still the one being
				// checked.
				if (checkingForArchives == target) {
					checkNextPageForArchives(page + 1);
				}
			}
		}.execute();
	}

	public boolean isArchivedSession() {
		return trackState == STATE_ARCHIVES;
	}

	/**
	 * Clears archived data, resets the cursor and resyncs cloud targets. Polling then resumes in
	 * STATE_FOREGROUND, whatever the state was before archive mode.
	 */
	public void stopArchived() {
		checkingForArchives = null;
		getLocalUser().clearArchived();
		for (MobileTarget target : getCloudTargets())
			target.clearArchived();
		TimeCursor.getInstance().reset();
		updateCloudTargets();
		setupTargetTimer(STATE_FOREGROUND);
	}

	private Iterable<MarkerTarget> getCloudMarkers() {
		return filterBySource(filterByClass(getTargets(), MarkerTarget.class), "CLOUD");
	}
	
	private Iterable<MarkerTarget> getLocalMarkers() {
		return filterBySource(filterByClass(getTargets(), MarkerTarget.class), "LOCAL");
	}
	
	/**
	 * Uploads LOCAL markers and turns them into CLOUD ones, folders first so markers can refer to
	 * them. It then reconciles cloud markers by modification time: newer here means upload, newer
	 * there means update or recreate, and missing there means upload. Server markers still
	 * unmatched are created.
	 */
	private void updateCloudMarkers() {
		if (!initialized)
			return;

		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		new ListMarkersTransaction() {
			@Override
			protected void onPostExecute(ArrayList<MarkerData> result) {
				if (!ensureLocalUser())
					throw new RuntimeException("localUser is null!");

				if (result == null)
					return;

				HashMap<UUID, MarkerData> mappedCloud = new HashMap<UUID, MarkerData>();
				for (MarkerData data : result)
					mappedCloud.put(data.uuid, data);
				
				// After this pass folders are CLOUD, so the next loop sees only non-folder local
				// markers.
				for (MarkerTarget marker : getLocalMarkers()) {
					if (marker instanceof TargetFolder) {
						marker.setSource("CLOUD");
						if (!mappedCloud.containsKey(marker.getUUID()))
							new UploadMarkerTransaction(marker, true).execute();
					}
				}
				
				for (MarkerTarget marker : getLocalMarkers()) {
					marker.setSource("CLOUD");
					if (!mappedCloud.containsKey(marker.getUUID()))
						new UploadMarkerTransaction(marker, true).execute();
				}
				
				LinkedList<UUID> queueDelete = null;
				LinkedList<ListenerList.Notify<TargetsListener>> queueNotify = null;
				for (MarkerTarget marker : getCloudMarkers()) {
					MarkerData data = mappedCloud.get(marker.getUUID());
					if (data != null) {
						// Example: here 10:05 and cloud 10:00 gives an upload and keep; equal
						// times keep as is; here 09:55 takes the cloud copy.
						if (!marker.getModified().isBefore(data.modified)) {
							if (marker.getModified().isAfter(data.modified)) {
								PublicLog.v("bbark/Http", "update local marker to cloud: " + marker);
								new UploadMarkerTransaction(marker, false).execute();
							}
							mappedCloud.remove(data.uuid);
						} else if (marker.updateFromSync(data)) {
							PublicLog.v("bbark/Http", "marker updated: " + marker);
							mappedCloud.remove(data.uuid);
						} else {
							PublicLog.v("bbark/Http", "marker recreation needed: " + marker);
							if (marker.getUUID().equals(LOCAL_USER_UUID))
								throw new RuntimeException("Local user being removed at updateCloudMarkers!");
							marker.removeListener(TargetManager.this);
							if (queueDelete == null)
								queueDelete = new LinkedList<UUID>();
							queueDelete.add(marker.getUUID());
							if (queueNotify == null)
								queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
							queueNotify.add(new ListenerList.Notify<TargetsListener>() {
								@Override
								public void fn(TargetsListener listener) {
									listener.onTrackingTargetRemoved(marker);
								}
							});
							deleteTargetFile(marker);
							historyRR = null;
						}
					} else {
						// A cloud marker the server doesn't list is uploaded again, not deleted
						// here.
						new UploadMarkerTransaction(marker, true).execute();
					}
				}
				
				if (queueDelete != null) {
					for (UUID uuid : queueDelete)
						targets.remove(uuid);
					historyRR = null;
				}
				
				// What is left is new to this device and is created as CLOUD, persisted and
				// announced.
				for (MarkerData data : mappedCloud.values()) {
					final MarkerTarget target = MarkerTarget.createFromSync(data, "CLOUD");
					if (target == null)
						continue;
					PublicLog.v("bbark/Http", "Marker added: " + target);
					target.addListener(TargetManager.this);
					targets.put(target.getUUID(), target);
					writeTargetFile(target);
					if (queueNotify == null)
						queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
					queueNotify.add(new ListenerList.Notify<TargetsListener>() {
						@Override
						public void fn(TargetsListener listener) {
							listener.onTrackingTargetAdded(target);
						}
					});
					historyRR = null;
				}
				if (queueNotify != null) {
					for (ListenerList.Notify<TargetsListener> notify : queueNotify)
						targetListeners.call(notify);
				}
				
				if (!ensureLocalUser())
					throw new RuntimeException("localUser is null!");
			}
		}.execute();
	}
	
	/**
	 * Imports a shared bundle as new copies. Folders are made again through newFolder, which
	 * uploads them under a license. Markers get random UUIDs and are relinked to the new folders,
	 * falling back to the first imported folder. The callback gets the first marker, or the first
	 * folder if there are none, or null on failure.
	 */
	public void downloadSharedMarker(String token, final OnTargetCreationCompleted completed) {
		new DownloadSharedMarkerTransaction(token) {
			@Override
			protected void onPostExecute(ArrayList<MarkerData> marks) {
				if (marks == null) {
					if (completed != null)
						completed.onTargetCreationCompleted(null);
					return;
				}
				HashMap<UUID, UUID> folderMap = new HashMap<UUID, UUID>();
				UUID defaultFolder = null;
				MarkerTarget defaultTarget = null;
				for (MarkerData data : marks) {
					if (Util.equal(data.type, "FOLDER")) {
						TargetFolder folder = newFolder(data.name, null);
						if (folder != null) {
							folderMap.put(data.uuid, folder.getUUID());
							if (defaultFolder == null)
								defaultFolder = folder.getUUID();
							if (defaultTarget == null)
								defaultTarget = folder;
						}
					}
				}

				for (MarkerData data : marks) {
					if (!Util.equal(data.type, "FOLDER")) {
						// A folder id not in the bundle maps to null here, so the marker falls
						// back to the default folder.
						if (data.folderUuid != null)
							data.folderUuid = folderMap.get(data.folderUuid);
						if (data.folderUuid == null)
							data.folderUuid = defaultFolder;
						MarkerTarget marker = MarkerTarget.createFromSync(data, UUID.randomUUID(), "LOCAL");
						if (marker != null) {
							newMarker(marker);
							if (defaultTarget == null || defaultTarget instanceof TargetFolder)
								defaultTarget = marker;
						}
					}
				}

				if (completed != null)
					completed.onTargetCreationCompleted(defaultTarget);
			}
		}.execute();
	}

	/**
	 * Mirrors the TANGER folder list in memory only. Unknown folders are created with all their
	 * markers, and known ones are renamed and have their markers updated, recreated or removed.
	 * Folders missing from the list go with their contents, so a null list removes every TANGER
	 * folder. Before initialization only the latest list is kept.
	 */
	public void updateTangerMarkers(List<MapsListResponse.MarkerFolder> folders) {
		if (!initialized) {
			pendingTangerMarkers = folders;
			return;
		}

		HashSet<TargetFolder> remainingFolders = new HashSet<TargetFolder>();
		Settings.Section<Settings.BooleanSetting, Boolean> visibilities = Settings.getInstance().tangerTargetVisible;
		
		for (TargetFolder folder : filterBySource(filterByClass(TargetFolder.class), "TANGER"))
			remainingFolders.add(folder);

		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		LinkedList<ListenerList.Notify<TargetsListener>> queueNotify = null;
		if (folders != null) {
			HashMap<UUID, MarkerTarget> remainingMarkers = new HashMap<UUID, MarkerTarget>();
			for (MapsListResponse.MarkerFolder cloudFolder : folders) {
				TargetBase cachedFolder = getTarget(UUID.fromString(cloudFolder.uuid));
				// A UUID held by something other than a folder is treated as new, and the put
				// replaces that map entry.
				if (cachedFolder == null || !(cachedFolder instanceof TargetFolder)) {
					final TargetFolder folder = new TargetFolder(UUID.fromString(cloudFolder.uuid), "TANGER", cloudFolder.name, true);
					targets.put(folder.getUUID(), folder);
					if (queueNotify == null)
						queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
					queueNotify.add(new ListenerList.Notify<TargetsListener>() {
						@Override
						public void fn(TargetsListener listener) {
							listener.onTrackingTargetAdded(folder);
						}
					});
					for (MarkerData data : cloudFolder.markers) {
						data.readonly = true;
						data.folderUuid = folder.getUUID();
						// Visibility comes from settings, where tangerTargetListener stored it.
						data.visible = visibilities.of(data.uuid.toString()).get();
						final MarkerTarget marker = MarkerTarget.createFromSync(data, "TANGER");
						if (marker != null) {
							marker.addListener(tangerTargetListener);
							targets.put(marker.getUUID(), marker);
							queueNotify.add(new ListenerList.Notify<TargetsListener>() {
								@Override
								public void fn(TargetsListener listener) {
									listener.onTrackingTargetAdded(marker);
								}
							});
						}
					}
					historyRR = null;
				} else {
					UUID folderUuid = cachedFolder.getUUID();
					TargetFolder cachedTangerFolder = (TargetFolder)cachedFolder;
					if (!Util.equal(cachedFolder.getName(), cloudFolder.name))
						cachedFolder.setName(cloudFolder.name);
					remainingFolders.remove(cachedFolder);
					
					remainingMarkers.clear();
					for (MarkerTarget marker : filterByFolder(filterByClass(MarkerTarget.class), cachedTangerFolder.getUUID()))
						remainingMarkers.put(marker.getUUID(), marker);
					for (MarkerData data : cloudFolder.markers) {
						data.readonly = true;
						data.folderUuid = folderUuid;
						data.visible = visibilities.of(data.uuid.toString()).get();
						MarkerTarget cached = remainingMarkers.get(data.uuid);
						if (cached != null)
							remainingMarkers.remove(cached.getUUID());
						// A marker that refuses the update is removed, and a new object is built
						// from the same data.
						if (cached == null || !cached.updateFromSync(data)) {
							if (cached != null) {
								if (cached.getUUID().equals(LOCAL_USER_UUID))
									throw new RuntimeException("Local user being removed at updateTangerMarkers/must recreate!");
								targets.remove(cached.getUUID());
								if (queueNotify == null)
									queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
								final MarkerTarget removed = cached;
								queueNotify.add(new ListenerList.Notify<TargetsListener>() {
									@Override
									public void fn(TargetsListener listener) {
										listener.onTrackingTargetRemoved(removed);
									}
								});
								historyRR = null;
								cached = null;
							}
							if (cached == null) {
								final MarkerTarget added = MarkerTarget.createFromSync(data, "TANGER");
								if (added != null) {
									added.addListener(tangerTargetListener);
									targets.put(added.getUUID(), added);
									if (queueNotify == null)
										queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
									queueNotify.add(new ListenerList.Notify<TargetsListener>() {
										@Override
										public void fn(TargetsListener listener) {
											listener.onTrackingTargetAdded(added);
										}
									});
									historyRR = null;
								}
							}
						}
					}
					// Markers still in the folder that the list no longer names.
					for (MarkerTarget removed : remainingMarkers.values()) {
						if (removed.getUUID().equals(LOCAL_USER_UUID))
							throw new RuntimeException("Local user being removed at updateTangerMarkers/removed!");
						targets.remove(removed.getUUID());
						if (queueNotify == null)
							queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
						final MarkerTarget marker = removed;
						queueNotify.add(new ListenerList.Notify<TargetsListener>() {
							@Override
							public void fn(TargetsListener listener) {
								listener.onTrackingTargetRemoved(marker);
							}
						});
						historyRR = null;
					}
				}
			}
		}
		
		ArrayList<MarkerTarget> remainingCloudMarkers = null;
		// Leftover folders were present before but are not in the list; their markers are
		// collected first, then the folder.
		for (TargetFolder removedFolder : remainingFolders) {
			if (remainingCloudMarkers == null)
				remainingCloudMarkers = new ArrayList<MarkerTarget>();
			for (MarkerTarget gone : filterByFolder(removedFolder.getUUID())) {
				if (gone.getUUID().equals(LOCAL_USER_UUID))
					throw new RuntimeException("Local user being removed at updateTangerMarkers/folder contents removed!");
				remainingCloudMarkers.add(gone);
			}
			if (removedFolder.getUUID().equals(LOCAL_USER_UUID))
				throw new RuntimeException("Local user being removed at updateTangerMarkers/folder removed!");
			remainingCloudMarkers.add(removedFolder);
		}
		
		if (remainingCloudMarkers != null) {
			historyRR = null;
			for (final MarkerTarget remainingItem : remainingCloudMarkers) {
				if (queueNotify == null)
					queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
				targets.remove(remainingItem.getUUID());
				queueNotify.add(new ListenerList.Notify<TargetsListener>() {
					@Override
					public void fn(TargetsListener listener) {
						listener.onTrackingTargetRemoved(remainingItem);
					}
				});
			}
		}
		
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		if (queueNotify != null) {
			for (ListenerList.Notify<TargetsListener> notify : queueNotify)
				targetListeners.call(notify);
		}
	}
	
	/**
	 * A team's markers, including its folder, share a source derived from the team UUID.
	 */
	private Iterable<MarkerTarget> getTeamMarkers(Team team) {
		return filterBySource(filterByClass(getTargets(), MarkerTarget.class), TargetBase.getSourceForTeam(team.getUUID()));
	}

	/**
	 * Makes sure a client target exists for each member with a phone. The member's name is applied
	 * only while the target's name is still its phone number, so a name set on this device is
	 * kept.
	 */
	private void updateTeamClients(Team team) {
		for (final Team.Member client : team.getMembers()) {
			if (client.getPhone() == null || client.getPhone().isEmpty())
				continue;
			ClientTarget clientTarget = getClientForPhone(client.getPhone());
			if (clientTarget == null) {
				newTrackedTarget(client.getPhone(), null, ADD_CLIENT, new OnTargetCreationCompleted() {
					@Override
					public void onTargetCreationCompleted(TargetBase target) {
						if (target != null) {
							MobileTarget mobile = (MobileTarget)target;
							if (Util.equal(mobile.getName(), mobile.getPhoneNumber()) && client.getName() != null)
								mobile.setName(client.getName());
						}
					}

					@Override
					public void onPinRequired(String phone) {}
				});
			} else if (Util.equal(clientTarget.getName(), clientTarget.getPhoneNumber()) && client.getName() != null) {
				clientTarget.setName(client.getName());
			}
		}
	}

	/**
	 * Looks only for non-Mptp collars, so a phone known only as an MptpTarget still gets a
	 * followed collar added.
	 */
	private void updateTeamCollars(Team team) {
		for (final Team.Collar collar : team.getCollars()) {
			CollarTarget collarTarget = getCollarForPhone(collar.getPhone(), MPTP_DISALLOW);
			if (collarTarget == null || collarTarget instanceof MptpTarget) {
				newTrackedTarget(collar.getPhone(), null, ADD_FOLLOWED_COLLAR, new OnTargetCreationCompleted() {
					@Override
					public void onTargetCreationCompleted(TargetBase target) {
						if (target != null) {
							MobileTarget mobile = (MobileTarget)target;
							if (Util.equal(mobile.getName(), mobile.getPhoneNumber()) && collar.getName() != null)
								mobile.setName(collar.getName());
						}
					}

					@Override
					public void onPinRequired(String phone) {}
				});
			} else if (Util.equal(collarTarget.getName(), collarTarget.getPhoneNumber()) && collar.getName() != null) {
				collarTarget.setName(collar.getName());
			}
		}
	}
	
	/**
	 * The team folder uses the team's UUID and source and is created on first sight. Server
	 * markers without a folder go into it, and they are read-only unless this user is the team's
	 * author. Modification times are compared with one second of slack.
	 */
	private void updateTeamMarkers(Team team) {
		LinkedList<ListenerList.Notify<TargetsListener>> queueNotify = null;
		
		TargetBase teamFolder = getTarget(team.getUUID());
		if (teamFolder == null || !(teamFolder instanceof TargetFolder)) {
			final TargetBase folder = teamFolder = new TargetFolder(team.getUUID(), TargetBase.getSourceForTeam(team.getUUID()), team.getName(), true);
			teamFolder.addListener(this);
			targets.put(teamFolder.getUUID(), teamFolder);
			queueNotify = new LinkedList<>();
			queueNotify.add(new ListenerList.Notify<TargetsListener>() {
				@Override
				public void fn(TargetsListener listener) {
					listener.onTrackingTargetAdded(folder);
				}
			});
		} else {
			if (!teamFolder.getName().equals(team.getName()))
				teamFolder.setName(team.getName());
		}
		
		HashMap<UUID, MarkerData> remainingServers = new HashMap<>();
		for (MarkerData serverSide : team.getMarkers()) {
			if (!Util.equal(serverSide.type, "FOLDER") && serverSide.folderUuid == null)
				serverSide.folderUuid = teamFolder.getUUID();
			serverSide.readonly = !team.amAuthor();
			remainingServers.put(serverSide.uuid, serverSide);
		}
		
		LinkedList<UUID> queueDelete = null;
		for (final MarkerTarget cachedMarker : getTeamMarkers(team)) {
			MarkerData serverSide = remainingServers.get(cachedMarker.getUUID());
			boolean recreate = false;
			if (serverSide != null) {
				// Server data takes the local visibility, so a sync never changes whether a team
				// marker is shown.
				serverSide.visible = cachedMarker.isShownOnMap();
				// Example: server 10:00:00 and here 10:00:00.5 is within the slack and kept. Here
				// 10:00:02 is pushed if this user is the author, else replaced by the server copy.
				// Here 09:59:58 takes the server copy.
				if (cachedMarker.getModified() != null &&
						(serverSide.modified == null || !cachedMarker.getModified().isBefore(serverSide.modified.minusSeconds(1)))) {
					if (serverSide.modified == null || cachedMarker.getModified().isAfter(serverSide.modified.plusSeconds(1))) {
						if (team.amAuthor()) {
							PublicLog.v(TAG, "update local team marker to cloud: " + cachedMarker);
							new UpdateTeamMarkerTransaction(team, cachedMarker).execute();
						} else if (cachedMarker.updateFromSync(serverSide)) {
							PublicLog.v(TAG, "team marker updated: " + cachedMarker);
						} else {
							recreate = true;
						}
					}
					remainingServers.remove(serverSide.uuid);
				} else if (cachedMarker.updateFromSync(serverSide)) {
					PublicLog.v(TAG, "team marker updated: " + cachedMarker);
					remainingServers.remove(serverSide.uuid);
				} else {
					recreate = true;
				}
				if (recreate) {
					PublicLog.v(TAG, "team marker recreation needed: " + cachedMarker);
					cachedMarker.removeListener(this);
					if (queueDelete == null)
						queueDelete = new LinkedList<>();
					queueDelete.add(cachedMarker.getUUID());
					if (queueNotify == null)
						queueNotify = new LinkedList<>();
					queueNotify.add(new ListenerList.Notify<TargetsListener>() {
						@Override
						public void fn(TargetsListener listener) {
							listener.onTrackingTargetRemoved(cachedMarker);
						}
					});
					deleteTargetFile(cachedMarker);
					historyRR = null;
				}
			} else if (cachedMarker != teamFolder) {
				PublicLog.v(TAG, "team marker removed: " + cachedMarker);
				cachedMarker.removeListener(this);
				if (queueDelete == null)
					queueDelete = new LinkedList<UUID>();
				queueDelete.add(cachedMarker.getUUID());
				if (queueNotify == null)
					queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
				queueNotify.add(new ListenerList.Notify<TargetsListener>() {
					@Override
					public void fn(TargetsListener listener) {
						listener.onTrackingTargetRemoved(cachedMarker);
					}
				});
				deleteTargetFile(cachedMarker);
				historyRR = null;
			}
		}
		if (queueDelete != null) {
			for (UUID uuid : queueDelete)
				targets.remove(uuid);
			historyRR = null;
		}
		for (MarkerData serverSide : remainingServers.values()) {
			// New team markers are always created visible
			serverSide.visible = true;
			
			final MarkerTarget marker = MarkerTarget.createFromSync(serverSide, TargetBase.getSourceForTeam(team.getUUID()));
			if (marker == null)
				continue;
			PublicLog.v(TAG, "Team marker added: " + marker);
			marker.addListener(this);
			targets.put(marker.getUUID(), marker);
			writeTargetFile(marker);
			if (queueNotify == null)
				queueNotify = new LinkedList<ListenerList.Notify<TargetsListener>>();
			queueNotify.add(new ListenerList.Notify<TargetsListener>() {
				@Override
				public void fn(TargetsListener listener) {
					listener.onTrackingTargetAdded(marker);
				}
			});
			historyRR = null;
		}
		if (queueNotify != null)
			for (ListenerList.Notify<TargetsListener> notify : queueNotify)
				targetListeners.call(notify);
	}
			
	/**
	 * Unlike the list form, this call is simply dropped before initialization.
	 */
	public void updateTeamTargets(Team team) {
		if (!initialized)
			return;
		
		updateTeamCollars(team);
		updateTeamClients(team);
		updateTeamMarkers(team);
	}

	/**
	 * Before initialization only the first list is kept. Only changed teams are reconciled, but
	 * every listed team counts as present, and team markers whose team is absent are deleted.
	 */
	public void updateTeamTargets(List<Team> teams) {
		if (!initialized) {
			if (pendingTeamTargets == null)
				pendingTeamTargets = teams;
			return;
		}
		
		HashSet<String> foundTeams = new HashSet<String>();
		for (Team team : teams) {
			if (team.isChanged()) {
				updateTeamCollars(team);
				updateTeamClients(team);
				updateTeamMarkers(team);
			}
			foundTeams.add(TargetBase.getSourceForTeam(team.getUUID()));
		}

		ArrayList<MarkerTarget> loners = null;
		for (MarkerTarget foreigner : filterBySource(filterByClass(MarkerTarget.class), TargetBase.SOURCE_FILTER_TEAM_ANY)) {
			if (!foundTeams.contains(foreigner.getSource())) {
				if (loners == null)
					loners = new ArrayList<MarkerTarget>();
				loners.add(foreigner);
			}
		}
		if (loners != null) {
			historyRR = null;
			for (final MarkerTarget orphan : loners) {
				PublicLog.v(TAG, "Team disappeared, delete marker: " + orphan);
				orphan.removeListener(this);
				targets.remove(orphan.getUUID());
				deleteTargetFile(orphan);
				targetListeners.call(new ListenerList.Notify<TargetsListener>() {
					@Override
					public void fn(TargetsListener listener) {
						listener.onTrackingTargetRemoved(orphan);
					}
				});
			}
		}
	}
	
	/**
	 * safetyOn tells whether safety targets are live. safetyChecked shows that the server status
	 * was read, and safetyPolled holds the time of the last poll.
	 */
	boolean safetyOn = false;
	boolean safetyChecked = false;
	DateTime safetyPolled = null;
	
	/**
	 * With a license, the server status is read once and copied into the setting, and the method
	 * then runs again. Safety runs only with a license, the setting on, a known user position and
	 * polling active. The first call that qualifies only sets safetyOn; later ones poll both
	 * services at most once a minute while the app is in the foreground. Leaving that state
	 * removes every safety target.
	 */
	private void updateSafetyTargets() {
		boolean valid = LicenseManager.getInstance().isLicenseValid();
		boolean shouldBeOn = Settings.getInstance().bbarkSafety.get();
		
		if (valid && !safetyChecked) {
			new QuerySafetyTransaction() {
				@Override
				protected void onPostExecute(SimpleResult result) {
					safetyChecked = true;
					// A failed query counts as inactive. Changing the setting also fires the
					// listener registered at startup, which calls this method again.
					boolean serviceIsOn = result != null && result.getStatus().equals("ACTIVE");
					if (serviceIsOn != Settings.getInstance().bbarkSafety.get())
						Settings.getInstance().bbarkSafety.set(serviceIsOn);
					safetyOn = serviceIsOn;
					updateSafetyTargets();
				}
			}.execute();
			return;
		}
		
		GeoCoordinate position = getLocalUser().getLatest();
		if (position != null && position.isUnknown())
			position = null;
		
		boolean shouldRun = valid && shouldBeOn && position != null &&
			trackState != STATE_STOPPED && trackState != STATE_ARCHIVES;
		if (shouldRun) {
			if (!safetyOn) {
				safetyOn = true;
			} else {
				// Example: last poll at 10:00:30, then at 10:01:10 nothing is fetched and at
				// 10:01:31 both services are polled.
				if (safetyPolled == null || safetyPolled.isBefore(DateTime.now().minus(Minutes.ONE))) {
					if (App.getInstance().isOnForeground()) {
						safetyPolled = DateTime.now();
						new FetchSafetyTargetsTransaction(position) {
							@Override
							protected void onPostExecute(Result result) {
								if (result != null)
									updateSafetyTargets(result.getTargets(), "CLOUD");
							}
						}.execute();
						new FetchTrackerSafetyTargetsTransaction(getLocalUser().getDeviceId(), position) {
							@Override
							protected void onPostExecute(ArrayList<Result> targets) {
								if (targets != null && targets.size() > 0) {
									// The ids of all known trackers are passed to the result's
									// getTargets.
									final ArrayList<Long> trackerIds = new ArrayList<Long>();
									for (TrackerTarget target : filterByClass(TrackerTarget.class)) {
										trackerIds.add(target.getTrackerId());
									}
									updateSafetyTargets(targets.get(0).getTargets(trackerIds), "SHICHI");
								}
							}
						}.execute();
					}
				}
			}
		} else {
			if (safetyOn) {
				safetyOn = false;
				safetyPolled = null;
				// Collected first, because removing entries while iterating the live map view
				// would throw.
				ArrayList<SafetyTarget> deletables = new ArrayList<SafetyTarget>();
				for (final SafetyTarget safetyTarget : filterByClass(SafetyTarget.class))
					deletables.add(safetyTarget);
				for (final SafetyTarget safetyTarget : deletables) {
					PublicLog.v(TAG, "Safety off, delete target: " + safetyTarget);
					targets.remove(safetyTarget.getUUID());
					targetListeners.call(new ListenerList.Notify<TargetsListener>() {
						@Override
						public void fn(TargetsListener listener) {
							listener.onTrackingTargetRemoved(safetyTarget);
						}
					});
				}
			}
		}
	}

	/**
	 * Merges one service's positions: known safety targets move, new UUIDs become SafetyTargets,
	 * and safety targets of the same source missing from data are removed. Each source is handled
	 * on its own, so CLOUD and SHICHI replies don't remove each other's targets. Once safety is
	 * off, late replies are ignored.
	 */
	private void updateSafetyTargets(HashMap<UUID, GeoCoordinate> data, String source) {
		if (!safetyOn)
			return;
		
		for (Map.Entry<UUID, GeoCoordinate> entry : data.entrySet()) {
			TargetBase target = targets.get(entry.getKey());
			if (target instanceof SafetyTarget)
				((SafetyTarget)target).setPosition(entry.getValue());
			else {
				final SafetyTarget safetyTarget = new SafetyTarget(entry.getKey(), source, entry.getValue());
				PublicLog.v(TAG, "New " + source + " safety target: " + safetyTarget);
				targets.put(safetyTarget.getUUID(), safetyTarget);
				targetListeners.call(new ListenerList.Notify<TargetsListener>() {
					@Override
					public void fn(TargetsListener listener) {
						listener.onTrackingTargetAdded(safetyTarget);
					}
				});
			}
		}

		ArrayList<SafetyTarget> deletables = null;
		for (SafetyTarget target : filterBySource(filterByClass(SafetyTarget.class), source)) {
			if (!data.containsKey(target.getUUID())) {
				PublicLog.v(TAG, source + "Safety target removed: " + target);
				if (deletables == null)
					deletables = new ArrayList<SafetyTarget>();
				deletables.add(target);
			}
		}

		if (deletables != null) {
			for (final SafetyTarget safetyTarget : deletables) {
				targets.remove(safetyTarget.getUUID());
				targetListeners.call(new ListenerList.Notify<TargetsListener>() {
					@Override
					public void fn(TargetsListener listener) {
						listener.onTrackingTargetRemoved(safetyTarget);
					}
				});
			}
		}
	}

	/**
	 * Shared path for targets created on this device. It maps a positive id (SHICHI trackers in
	 * their own map), clears any deletion mark and persists the target. It then listens to it,
	 * announces it, starts it in the foreground, and finally calls the completion listener.
	 */
	private void addTarget(final TargetBase target, OnTargetCreationCompleted listener) {
		targets.put(target.getUUID(), target);
		if (target instanceof MobileTarget && ((MobileTarget)target).getId() > 0) {
			if (target instanceof TrackerTarget)
				shichiTrackingIdMap.put(((TrackerTarget)target).getId(), (TrackerTarget)target);
			else
				trackingIdMap.put(((MobileTarget)target).getId(), (MobileTarget)target);
		}
		targetDeletionQueue.remove(target.getUUID());
		writeTargetFile(target);
		target.addListener(this);
		targetListeners.call(new ListenerList.Notify<TargetsListener>() {
			@Override
			public void fn(TargetsListener listener) {
				listener.onTrackingTargetAdded(target);
			}
		});
		if (target instanceof MobileTarget &&
				(trackState == STATE_FOREGROUND || trackState == STATE_FOCUSED))
			((MobileTarget)target).onStart();
		if (listener != null)
			listener.onTargetCreationCompleted(target);
		
		historyRR = null;
	}

	/**
	 * Without a valid license the folder stays LOCAL, and updateCloudMarkers uploads it when a
	 * license arrives.
	 */
	public TargetFolder newFolder(String folderName, Team destination) {
		TargetFolder folder = new TargetFolder(UUID.randomUUID(), "LOCAL");
		folder.setName(folderName);
		if (LicenseManager.getInstance().isLicenseValid()) {
			if (destination == null) {
				folder.setSource("CLOUD");
				new UploadMarkerTransaction(folder, true).execute();
			} else {
				folder.setSource(TargetBase.getSourceForTeam(destination.getUUID()));
				new UpdateTeamMarkerTransaction(destination, folder).execute();
			}
		}
		addTarget(folder, null);
		return folder;
	}
	
	/**
	 * The marker is added here before any reply. A team marker whose team update fails is passed
	 * to moveToTeam(null).
	 */
	public void newMarker(final MarkerTarget marker) {
		if (LicenseManager.getInstance().isLicenseValid()) {
			Team team = marker.getTeam();
			if (team != null) {
				new UpdateTeamMarkerTransaction(team, marker) {
					@Override
					protected void onPostExecute(SimpleResult result) {
						if (result == null || !result.isSuccessful())
							marker.moveToTeam(null);
					}
				}.execute();
			} else {
				marker.setSource("CLOUD");
				new UploadMarkerTransaction(marker, true).execute();
			}
		}
		addTarget(marker, null);
	}
	
	/**
	 * Purely local; no server call is made for an MptpTarget.
	 */
	public MptpTarget newMptpCollar(String phoneNumber) {
		MptpTarget collar = new MptpTarget(UUID.randomUUID(), phoneNumber);
		addTarget(collar, null);
		return collar;
	}
	
	/**
	 * Ownership is set on the server data before the target is built from it.
	 */
	private void createOwnedCollar(SyncTrackingTargetsResponse.Tracked tracked, OnTargetCreationCompleted listener) {
		tracked.ownership = "OWNER";
		MobileTarget collar = MobileTarget.createFromSync(tracked);
		if (collar == null) {
			Snacker.shortSnack(R.string.new_target_fail_generic);
			if (listener != null)
				listener.onTargetCreationCompleted(null);
		} else {
			addTarget(collar, listener);
		}
	}
	
	/**
	 * Asks the server to add the number, then acts on the status. Errors give a snack and a
	 * completion callback, and INCORRECT_PIN goes to onPinRequired. Success reuses an existing
	 * target, taking ownership if asked, or takes ownership of a new collar, or simply creates the
	 * target.
	 */
	public void newTrackedTarget(final String phoneNumber, final String pin, final int addMode, final OnTargetCreationCompleted listener) {
		new AddTrackingTargetTransaction(phoneNumber, addMode == ADD_CLIENT, pin) {
			@Override
			protected void onPostExecute(final Response result) {
				int failReason = 0;
				MobileTarget returnOne = null;
				if (result == null) {
					failReason = R.string.new_target_fail_generic;
				} else {
					switch (result.status) {
					case "NOT_FOUND":
					case "INVALID_PHONE_NUMBER":
						failReason = R.string.new_target_fail_wrong_number;
						break;
					case "INCORRECT_PIN":
						// No failReason is set here, so no completion callback follows.
						if (listener == null)
							Snacker.shortSnack(R.string.new_target_fail_pin_required);
						else
							listener.onPinRequired(phoneNumber);
						break;
					case "ALREADY_ADDED":
					case "ADDED":
						if (result.target == null) {
							failReason = R.string.new_target_fail_generic;
							break;
						}
						
						TargetBase target = targets.get(result.target.uuid);
						if (target != null) {
							// Adding an already known collar as owned: on success the old target
							// is removed without undo and built again as owned from the same
							// server data.
							if (addMode == ADD_OWNED_COLLAR && target instanceof CollarTarget) {
								final TargetBase failTarget = target;
								new TakeOwnershipTransaction(((CollarTarget)target).getDeviceId()) {
									@Override
									protected void onPostExecute(SimpleResult ownership) {
										if (ownership != null && "SUCCESS".equals(ownership.getStatus())) {
											removeTarget(failTarget, false);
											createOwnedCollar(result.target, listener);
										} else {
											Snacker.shortSnack(R.string.new_target_fail_ownership);
											if (listener != null)
												listener.onTargetCreationCompleted(failTarget);
										}
									}
								}.execute();
								// Returns early, since the ownership reply reports completion.
								return;
							}
							if (target instanceof MobileTarget)
								returnOne = (MobileTarget)target;
							failReason = R.string.new_target_fail_already_added;
						} else if (addMode == ADD_OWNED_COLLAR || addMode == ADD_EASY_COLLAR) {
							new TakeOwnershipTransaction(result.target.collarId) {
								@Override
								protected void onPostExecute(SimpleResult ownership) {
									if (ownership != null && "SUCCESS".equals(ownership.getStatus()))
										createOwnedCollar(result.target, listener);
									else {
										if (addMode == ADD_OWNED_COLLAR) {
											Snacker.shortSnack(R.string.new_target_fail_ownership);
											if (listener != null)
												listener.onTargetCreationCompleted(null);
											new RemoveTrackingTargetTransaction(result.target.collarId, false).execute();
										} else {
											MobileTarget collar = MobileTarget.createFromSync(result.target);
											if (collar == null) {
												Snacker.shortSnack(R.string.new_target_fail_generic);
											} else {
												addTarget(collar, listener);
											}
										}
									}
								}
							}.execute();
						} else {
							MobileTarget t = MobileTarget.createFromSync(result.target);
							if (t == null)
								failReason = R.string.new_target_fail_generic;
							else
								addTarget(t, listener);
						}
						break;
					}
				}
				
				if (failReason != 0) {
					Snacker.longSnack(failReason);
					// For an already added target the listener gets the existing one; otherwise it
					// gets null.
					if (listener != null)
						listener.onTargetCreationCompleted(returnOne);
				}
			}
		}.execute();
	}
	
	/**
	 * The SHICHI counterpart of newTrackedTarget, with no ownership step; an already known target
	 * is handed back through the completion callback.
	 */
	public void newShichiTarget(final String phoneNumber, final String pin, final boolean searchForClient,
			final OnTargetCreationCompleted listener) {
		new AddTrackerTargetTransaction(phoneNumber, pin, searchForClient) {
			@Override
			protected void onPostExecute(Response result) {
				int failReason = 0;
				TrackerTarget current = null;

				if (result == null) {
					failReason = R.string.new_target_fail_generic;
				} else {
					switch (result.status) {
					case "NOT_FOUND":
					case "INVALID_PHONE_NUMBER":
						failReason = R.string.new_target_fail_tracker_share_name;
						break;
					case "INCORRECT_PIN":
						failReason = R.string.new_target_fail_tracker_password;
						break;
					case "ALREADY_ADDED":
					case "ADDED":
						if (result.target == null) {
							failReason = R.string.new_target_fail_generic;
							break;
						}
						
						TargetBase target = targets.get(result.target.uuid);
						if (target != null) {
							failReason = R.string.new_target_fail_already_added;
							if (target instanceof TrackerTarget)
								current = (TrackerTarget)target;
						} else {
							MobileTarget t = MobileTarget.createFromShichiSync(result.target);
							if (t == null)
								failReason = R.string.new_target_fail_generic;
							else
								addTarget(t, listener);
						}
						break;
					}
				}
				
				if (failReason != 0) {
					Snacker.longSnack(failReason);
					if (listener != null)
						listener.onTargetCreationCompleted(current);
				}
			}
		}.execute();
	}
	
	/**
	 * Read-only markers and the user are refused with null. Otherwise the target leaves the map
	 * and is announced removed at once, and so do a folder's direct children. Server calls,
	 * listener detaching, id unmapping and file deletion happen in underTheHammer, which runs at
	 * once or after 2 s when undoable, unless undo runs first.
	 */
	public UndoTicket removeTarget(final TargetBase target, boolean undoable) {
		if (target instanceof MarkerTarget && ((MarkerTarget)target).isReadOnly())
			return null;
		else if (target instanceof UserTarget)
			return null;
		
		// Marked so that syncs don't recreate it from server lists while the deletion is pending,
		// or after it.
		targetDeletionQueue.add(target.getUUID());

		if (target.getUUID().equals(LOCAL_USER_UUID))
			throw new RuntimeException("Local user being removed at removeTarget!");
		targets.remove(target.getUUID());

		final ArrayList<MarkerTarget> children = (target instanceof TargetFolder ? new ArrayList<MarkerTarget>() : null);
		if (children != null) {
			for (MarkerTarget marker : filterByFolder(filterByClass(MarkerTarget.class), target.getUUID()))
				children.add(marker);
			for (MarkerTarget marker : children) {
				targetDeletionQueue.add(marker.getUUID());
				if (marker.getUUID().equals(LOCAL_USER_UUID))
					throw new RuntimeException("Local user being removed at removeTarget/folder children!");
				targets.remove(marker.getUUID());
			}
		}
		historyRR = null;
	
		targetListeners.call(new ListenerList.Notify<TargetsListener>() {
			@Override
			public void fn(TargetsListener listener) {
				if (children != null) {
					for (MarkerTarget marker : children)
						listener.onTrackingTargetRemoved(marker);
				}
				listener.onTrackingTargetRemoved(target);
			}
		});
		
		final DeletionUndoTicket undoTicket = (undoable ? new DeletionUndoTicket(target, children) : null);
		Runnable underTheHammer = new Runnable() {
			@Override
			public void run() {
				// undone and committed make undo and commit exclusive: once the deletion commits,
				// undo returns false.
				if (undoTicket != null) {
					if (undoTicket.undone)
						return;
					undoTicket.committed = true;
				}
				target.removeListener(TargetManager.this);
				Team team = target.getTeam();
				// valid only needs a license object; the plain untracking below also needs
				// isLicenseValid.
				boolean valid = LicenseManager.getInstance().getLicense() != null;
				if (target instanceof MarkerTarget) {
					if (children != null) {
						for (MarkerTarget marker : children) {
							marker.removeListener(TargetManager.this);
							if (team != null)
								new DeleteTeamMarkerTransaction(team, marker).execute();
							else if (marker.getSource().equals("CLOUD"))
								new DeleteMarkerTransaction(marker).execute();
						}
					}
					if (team != null)
						new DeleteTeamMarkerTransaction(team, (MarkerTarget)target).execute();
					else if (target.getSource().equals("CLOUD"))
						new DeleteMarkerTransaction((MarkerTarget)target).execute();
				} else if (target instanceof TrackerTarget) {
					((MobileTarget)target).onStop();
					// A tracker's id is removed from shichiTrackingIdMap without checking that it
					// is positive.
					shichiTrackingIdMap.remove(((TrackerTarget)target).getId());
					if (valid)
						new RemoveTrackerTargetTransaction((TrackerTarget) target).execute();
				} else if (target instanceof MobileTarget) {
					((MobileTarget)target).onStop();
					if (((MobileTarget)target).getId() > 0)
						trackingIdMap.remove(((MobileTarget)target).getId());
					// An owned controlled collar gives up ownership first, and is untracked once
					// that reply arrives, whatever its result.
					if (target instanceof ControlledCollarTarget && ((ControlledCollarTarget)target).isOwned()) {
						if (valid) {
							new RemoveOwnershipTransaction(((ControlledCollarTarget)target).getDeviceId()) {
								@Override
								protected void onPostExecute(SimpleResult result) {
									new RemoveTrackingTargetTransaction((MobileTarget) target).execute();
								}
							}.execute();
						}
					} else if (!(target instanceof MptpTarget) &&
							LicenseManager.getInstance().isLicenseValid() &&
							valid) {
						new RemoveTrackingTargetTransaction((MobileTarget) target).execute();
					}
				}
				deleteTargetFile(target);
			}
		};
		
		if (undoable) {
			// new Handler() uses the calling thread's looper, so the delayed deletion runs on that
			// thread.
			new Handler().postDelayed(underTheHammer, 2000);
			return undoTicket;
		} else {
			underTheHammer.run();
			return null;
		}
	}
	
	/**
	 * level 2 or more persists the target. Level 3 or more with a valid license also pushes
	 * upstream: user settings, a cloud sync for cloud mobiles, an upload for cloud markers with
	 * any share token cleared, a SHICHI sync for trackers, or a team update for team markers.
	 */
	@Override
	public void onTargetUpdated(TargetBase target, int level, int flags) {
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		if (level >= 2)
			writeTargetFile(target);
		
		if (level >= 3 && LicenseManager.getInstance().isLicenseValid()) {
			if (target instanceof UserTarget) {
				new SendUserSettingsTransaction((UserTarget)target).execute();
			} else if (target.getSource().equals("CLOUD")) {
				if (target instanceof MobileTarget) {
					// Example: flags of exactly 0x100000 send only the collar settings; 0x100004
					// sends them and also runs a cloud sync.
					if (target instanceof ControlledCollarTarget && (flags & 0x100000) != 0) {
						new SendCollarSettingsTransaction((ControlledCollarTarget)target).execute();
						if (flags == 0x100000)
							return;
					}
					updateCloudTargets();
				} else if (target instanceof MarkerTarget) {
					MarkerTarget marker = (MarkerTarget)target;
					if (marker.getShareToken() != null && !marker.getShareToken().isEmpty())
						marker.setShareToken(null);
					new UploadMarkerTransaction((MarkerTarget)target, false).execute();
				}
			} else if (target instanceof TrackerTarget &&
					target.getSource().equals("SHICHI")) {
				updateShichiTargets();
			} else if (target instanceof MarkerTarget) {
				Team team = target.getTeam();
				if (team != null)
					new UpdateTeamMarkerTransaction(team, (MarkerTarget)target).execute();
			}
		}
		
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");
	}
	
	/**
	 * The user's positions not yet uploaded, oldest first.
	 */
	private ArrayList<TrackDataPoint> sendQueue = new ArrayList<TrackDataPoint>();
	/**
	 * Positions read from the cache file during loading; merged into sendQueue once and then set
	 * to null.
	 */
	private ArrayList<TrackDataPoint> cachedUserPositions = null;
	private long lastSendQueueWrite = 0;
	
	/**
	 * Drops unknown positions and NaN or infinite speeds. File writes are throttled to once per 5
	 * min in the background and once per 10 s otherwise, and none happen before initialization,
	 * when the cached points are not yet merged. Example: in the foreground a point 4 s after the
	 * last write only queues, and one 11 s after also rewrites the file.
	 */
	void queueUserPosition(TrackDataPoint point) {
		if (!ensureLocalUser())
			throw new RuntimeException("localUser is null!");

		if (!point.isUnknown() && !Double.isNaN(point.getSpeed()) && !Double.isInfinite(point.getSpeed())) {
			sendQueue.add(point);
			long now = SystemClock.elapsedRealtime();
			long minWriteInterval = trackState == STATE_BACKGROUND ? 300 * 1000 : 10 * 1000;
			if (initialized && now - lastSendQueueWrite >= minWriteInterval) {
				lastSendQueueWrite = now;
				writeUserPositionCache();
			}
		}
	}
	
	/**
	 * Runs on the loader thread. Any failure deletes the file, and each point gets postDeserialize
	 * before use.
	 */
	private void readUserPositionCache(File location) {
		try {
			FileReader fr = new FileReader(location);
			try {
				BufferedReader reader = new BufferedReader(new BufferedReader(fr));
				ArrayList<TrackDataPoint> cached = Util.getGson().fromJson(reader, new TypeToken<ArrayList<TrackDataPoint>>(){}.getType());
				if (cached != null) {
					for (TrackDataPoint point : cached)
						point.postDeserialize();
					cachedUserPositions = cached;
				}
			} finally {
				try {
					fr.close();
				} catch (IOException e) {}
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to read user position cache: " + e.getMessage());
			location.delete();
		}
	}
	
	private void writeUserPositionCache() {
		BufferedWriter writer = null;
		try {
			for (TrackDataPoint point : sendQueue)
				point.sanitize();
			
			// Walks from newest to oldest and keeps a point only if it is far enough from the last
			// kept one for its age. That is 1 s up to 5 min, 5 s up to 15 min, 15 s up to 1 h, 1
			// min up to 4 h, 5 min up to 12 h and 10 min up to 24 h. Older points and those with
			// negative age are dropped, and times round to whole seconds.
			if (sendQueue.size() > MAX_SEND_QUEUE_SIZE) {
				ArrayList<TrackDataPoint> cleaned = new ArrayList<TrackDataPoint>();
				long now = Util.utcNow().getMillis();
				long lastTime = now + 1000;
				for (int i = sendQueue.size() - 1; i >= 0; --i) {
					TrackDataPoint point = sendQueue.get(i);
					long age = (now - point.getTime() + 500) / 1000;
					// Example: a point 2 h old and 40 s older than the last kept one is dropped,
					// since at that age only a gap of 60 s or more passes.
					long gap = (lastTime - point.getTime() + 500) / 1000;
					if (age >= 0 && ((age <= 5 * 60 && gap >= 1) ||
									(age <= 15 * 60 && gap >= 5) ||
									(age <= 1 * 3600 && gap >= 15) ||
									(age <= 4 * 3600 && gap >= 60) ||
									(age <= 12 * 3600 && gap >= 5 * 60) ||
									(age <= 24 * 3600 && gap >= 10 * 60))) {
						cleaned.add(point);
						lastTime = point.getTime();
					}
				}
				Log.i(TAG, "Cleaned up sendQueue: " + sendQueue.size() + " to " + cleaned.size() + " points");
				sendQueue.clear();
				// The kept points were collected newest first, so they are copied back in reverse
				// to restore the order.
				for (int i = cleaned.size() - 1; i >= 0; --i)
					sendQueue.add(cleaned.get(i));
			}
			
			writer = new BufferedWriter(new FileWriter(userPosFile));
			Util.getGson().toJson(sendQueue, writer);
			Log.i(TAG, "Written " + sendQueue.size() + " locations to file cache");
		} catch (IOException e) {
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Before initialization only the user can be told; the loader applies the state to the others
	 * later.
	 */
	public void onStart() {
		setupTargetTimer(STATE_FOREGROUND);
		if (initialized) {
			for (MobileTarget target : filterByClass(MobileTarget.class))
				target.onStart();
		} else {
			getLocalUser().onStart();
		}
	}
	
	public void onBackground() {
		setupTargetTimer(STATE_BACKGROUND);
		if (initialized) {
			for (MobileTarget target : filterByClass(MobileTarget.class))
				target.onBackground();
		} else {
			getLocalUser().onBackground();
		}
	}

	public void onStop() {
		setupTargetTimer(STATE_STOPPED);
		// Cleared after setupTargetTimer, so a later onStart begins in plain foreground.
		focusedTarget = null;
		if (initialized) {
			for (MobileTarget target : filterByClass(MobileTarget.class))
				target.onStop();
		} else {
			getLocalUser().onStop();	
		}
	}
	
	public void setPollFocus(MobileTarget focus) {
		setupTargetTimer(trackState, focus);
	}
	
	/**
	 * The interval takes effect the next time trackFetchPoll chooses an interval; a failed fetch
	 * keeps the old value.
	 */
	public void updateServerConfiguration() {
		new FetchServerConfigurationTransaction() {
			@Override
			protected void onPostExecute(fi.brinotra.bbark.network.cloud.FetchServerConfigurationTransaction.Response response) {
				if (response != null)
					serverIssuedPollingFrequency = (int)response.pollInterval;
			}
		}.execute();
	}
	
	/**
	 * Puts the target and its children back in the map and announces them again. Listeners and id
	 * maps need no restoring, since the deletion never ran.
	 */
	private class DeletionUndoTicket implements UndoTicket {
		private final TargetBase target;
		private final ArrayList<MarkerTarget> children;
		private boolean undone = false, committed = false;
		
		DeletionUndoTicket(TargetBase target, ArrayList<MarkerTarget> children) {
			this.target = target;
			this.children = children;
		}
		
		@Override
		public boolean undo() {
			if (committed)
				return false;
			
			undone = true;
			
			targetDeletionQueue.remove(target.getUUID());
			targets.put(target.getUUID(), target);
			if (children != null)
				for (MarkerTarget marker : children)
					targets.put(marker.getUUID(), marker);
			
			historyRR = null;

			targetListeners.call(new ListenerList.Notify<TargetsListener>() {
				@Override
				public void fn(TargetsListener listener) {
					listener.onTrackingTargetAdded(target);
					if (children != null) {
						for (MarkerTarget marker : children)
							listener.onTrackingTargetAdded(marker);
					}
				}
			});
			return true;
		}
	}
	
	/**
	 * Names kept back in dataDir; setupAsync treats every other file as a target.
	 */
	private static final String USER_POSITION_FILE = "devpos.json";
	private static final String CHAT_CONFIG_FILE = "chat.json";
	/**
	 * Chat status codes keyed by the chat's start time in milliseconds.
	 */
	private HashMap<Long, Integer> chatStatus = new HashMap<Long, Integer>();
	
	/**
	 * Loads the statuses, then prunes entries more than one month older than the newest start time
	 * and rewrites the file if any went. Example: if the newest key is time T, an entry from five
	 * weeks before T is dropped and one from three weeks before is kept. A parse failure leaves
	 * the empty map in place.
	 */
	private void initChatStatuses(File location) {
		try {
			FileReader fr = new FileReader(location);
			try {
				BufferedReader reader = new BufferedReader(new BufferedReader(fr));
				HashMap<Long, Integer> loaded = Util.getGson().fromJson(reader, new TypeToken<HashMap<Long, Integer>>(){}.getType());
				if (loaded != null)
					chatStatus = loaded;
			} catch (JsonParseException e) {
				Log.w(TAG, "initChatStatuses: failed to read " + location.getAbsolutePath() + ": " + e);
			} finally {
				try {
					fr.close();
				} catch (IOException e) {}
			}

			long latestActivity = 0;
			for (Long id : chatStatus.keySet()) {
				if (id > latestActivity)
					latestActivity = id;
			}
			
			if (latestActivity > 0) {
				long cutOff = new DateTime(latestActivity).minus(Months.ONE).getMillis();
				boolean changed = false;
				for (Iterator<Map.Entry<Long, Integer>> it = chatStatus.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<Long, Integer> entry = it.next();
					if (entry.getKey() < cutOff) {
						it.remove();
						changed = true;
					}
				}
				if (changed)
					writeChatStatuses();
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, "initChatStatuses: file not found: " + location.getAbsolutePath());
		}
	}
	
	/**
	 * Rewrites the whole map; write errors are ignored.
	 */
	private void writeChatStatuses() {
		File location = new File(dataDir, CHAT_CONFIG_FILE);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(location));
			Util.getGson().toJson(chatStatus, writer);
		} catch (IOException e) {
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {}
			}
		}
	}
	
	public int getChatStatus(long startTime) {
		Integer code = chatStatus.get(startTime);
		return code == null ? 0 : code;
	}
	
	/**
	 * Every change rewrites the file at once.
	 */
	public void setChatStatus(long startTime, int status) {
		chatStatus.put(startTime, status);
		writeChatStatuses();
	}
}
