/*
 * Represents one tracked mobile device and keeps its time-sorted track of position points, a list
 * of history gaps still to fetch from the cloud, and the raw MPTP messages received in the last
 * day. Sync responses build instances through createFromSync or createFromShichiSync, and later
 * refresh them through updateFromSync. Every new point goes through an addTrackData overload,
 * which merges it into the track, works out the latest point again and restarts the position-age
 * timer. reportPossibleGap widens the gap list, and the two-argument addTrackData shrinks it as
 * history arrives. The "latest" point always depends on the shared TimeCursor, so replay and
 * realtime modes can show different positions and ages.
 */
package fi.brinotra.bbark.target;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.network.cloud.CloudTrackData;
import fi.brinotra.bbark.network.cloud.PostChatMessageTransaction;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.network.cloud.TargetSettingsForSync;
import fi.brinotra.bbark.util.MptpMessage;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Days;

public abstract class MobileTarget
        extends TargetBase
        implements TimeCursor.Listener {

    /**
     * Status strings as they arrive in sync responses; in this class only STATUS_ACTIVE is
     * compared, in isHistoryPending.
     */
    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_INACTIVE = "INACTIVE";
    public static final String STATUS_OUTDATED = "OUTDATED";
    public static final String STATUS_PIN_CHANGED = "PIN_CHANGED";
    public static final String STATUS_ARCHIVED = "ARCHIVED";
    public static final String STATUS_PREVIOUS = "PREVIOUS";

    /**
     * Change bits start at 0x0100 and are OR-ed into the second argument of changed(); the lower
     * bits 1, 2, 4 and 8 are passed as literals in the calls below.
     */
    public static final int CHANGE_FLAG_STATUS = 0x0100;
    public static final int CHANGE_FLAG_TRACK = 0x0200;
    public static final int CHANGE_FLAG_PHONE_NUMBER = 0x0400;
    public static final int CHANGE_FLAG_POSITION_AGE = 0x0800;
    public static final int CHANGE_FLAG_TAIL_STYLE = 0x1000;

    /**
     * Of the instance fields, only phoneNumber, tailLength, lastWorkingPin, timeComp and
     * mptpHistory lack the transient modifier; everything transient is rebuilt from sync data or
     * from mptpHistory.
     */
    private String phoneNumber = null;
    /**
     * Default tail is 30 minutes; needHistoryDataInternal fetches history back to twice this
     * value, with a floor of 30 minutes.
     */
    private int tailLength = 30; // minutes
    private String lastWorkingPin = null;

    private transient String status = null;
    private transient long id = 0;
    private transient DateTime added = null;
    private transient DateTime lastSeen = null;
    /**
     * Never assigned in this class; getLatest() works out the latest point from the track each
     * time instead.
     */
    private transient TrackDataPoint latest = null;
    private transient double odometerZero = 0;

    private transient boolean timersAllowed = false;
    /**
     * Arrival delay of the latest point, in milliseconds, when that point was at most 30 s old on
     * arrival; otherwise 0 (see resetAgeTimer).
     */
    private transient long ageTimerOffset = 0;
    private transient Runnable ageUpdater = null;
    private transient Handler ageHandler = null;
    private transient boolean started = false;
    /**
     * The point getLatest() returned the last time it was checked, compared by identity so that a
     * new latest point triggers a position-age change and a timer reset.
     */
    private transient TrackDataPoint latestLatest = null;

    /**
     * 0 means no fixed tail start; setTailLength sets it back to 0.
     */
    private transient long fixedTailStart = 0;

    /**
     * Unit labels are read from resources once and shared by all instances.
     */
    private static transient String unitHours = null;
    private static transient String unitMins = null;

    /**
     * Used to sort incoming batches and to search the track by point time.
     */
    private final GeoCoordinate.TimeComparator timeComp = new GeoCoordinate.TimeComparator();

    private transient GeoCoordinateCollection track;
    private transient ArrayList<HistoryGap> trackGaps;
    /**
     * Holds MptpMessage.toString() output, so loadMptpHistory can parse the strings back and
     * replay them into the track.
     */
    private ArrayList<String> mptpHistory;
    private transient boolean preparingArchived;
    private transient boolean initialSync;

    /**
     * Starts empty with initialSync set, so the first sync that carries a latest point seeds a
     * history gap.
     */
    protected MobileTarget() {
        track = new GeoCoordinateCollection();
        trackGaps = new ArrayList<>();
        mptpHistory = new ArrayList<>();
        initialSync = true;
    }

    public MobileTarget(String source, UUID guid, String name, String phone) {
        super(source, guid, name);
        phoneNumber = phone;
        track = new GeoCoordinateCollection();
        trackGaps = new ArrayList<>();
        mptpHistory = new ArrayList<>();
        initialSync = true;
    }

    /**
     * Edits mptpHistory in place: entries that fail to parse, or whose timestamp is not strictly
     * after now minus one day, are removed, and the rest are replayed as track points. For
     * example, a message stamped exactly 24 h ago is dropped.
     */
    void loadMptpHistory() {
        DateTime cutoff = DateTime.now().minus(Days.ONE);
        Iterator<String> it = mptpHistory.iterator();
        while (it.hasNext()) {
            MptpMessage msg = MptpMessage.parse(it.next());
            if (msg == null || !msg.getTimestamp().isAfter(cutoff)) {
                it.remove();
            } else {
                addTrackData(new TrackDataPoint(msg));
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Always notifies, even when the value is unchanged; updateFromSync sets the field itself and
     * only notifies on a real change.
     */
    void setStatus(String status) {
        this.status = status;
        changed(1, CHANGE_FLAG_STATUS);
    }

    /**
     * Falls back to the phone number when no name is set; the result can still be null if the
     * phone number is null too.
     */
    @Override
    public String getName() {
        String name = super.getName();
        if (name == null || name.isEmpty()) {
            return phoneNumber;
        } else {
            return name;
        }
    }

    /**
     * Adds the phone number in brackets only when it is non-empty and differs from the name, e.g.
     * name "Rex" with phone "123" gives "Rex (123)", while name "123" gives just "123".
     */
    @Override
    public String getFullName() {
        String name = super.getName();
        if (name==null || name.isEmpty()) {
            return phoneNumber;
        } else if (phoneNumber==null || phoneNumber.isEmpty() || phoneNumber.equals(name)){
            return name;
        } else {
            return name + " (" + phoneNumber + ")";
        }
    }

    public abstract long getDeviceId();

    /**
     * Without force, only the modified time is sent. With force, all settings are filled in, the
     * bark tail values are fixed constants, and the current UTC time is both sent and stored
     * locally. This means updateFromSync applies remote settings later only when they are strictly
     * newer.
     */
    public TargetSettingsForSync getDataForSync(boolean force) {
        TargetSettingsForSync pos = new TargetSettingsForSync();
        pos.modified = getModified();
        if (force) {
            pos.name = getName();
            pos.icon = getStyle();
            pos.color = getColor();
            pos.tailLenMins = tailLength;
            pos.visible = isShownOnMap();
            pos.barkTailColor = TargetColor.RED;
            pos.barkTailStyle = "THICK_DARK";
            pos.barkLimitBpm = 60;
            pos.modified = Util.utcNow();
            setModified(pos.modified);
        }
        return pos;
    }

    /**
     * Picks the subclass from update.type and returns null for any other type. Settings are copied
     * without any modified-time check, because the object is new. For cloud targets, a gap from id
     * 0 up to the latest point's id is seeded so that all earlier history gets requested.
     */
    static MobileTarget createFromSync(SyncTrackingTargetsResponse.Tracked update) {
        MobileTarget target;
        if (Util.equal(update.type, "COLLAR")) {
            target = CollarTarget.createFromSync(update);
        } else if (Util.equal(update.type, "CLIENT")) {
            target = new ClientTarget(update);
        } else {
            return null;
        }
        target.status = update.status;
        target.id = update.id;
        target.phoneNumber = update.phoneNumber;
        target.added = update.added;
        target.lastSeen = update.lastSeen;
        // In an archived session, the live latest point is not mixed into the archived track.
        if (update.latest != null && !TargetManager.getInstance().isArchivedSession()) {
            if (target.getSource().equals("CLOUD")) {
                target.trackGaps.add(new HistoryGap(0, update.latest.id, update.latest.time));
            }
            target.addTrackData(update.latest);
        }
        target.odometerZero = update.reset;
        if (update.settings != null) {
            target.name = update.settings.name;
            target.style = update.settings.icon;
            target.color = update.settings.color;
            target.showOnMap = update.settings.visible;
            target.setModified(update.settings.modified);
            target.tailLength = update.settings.tailLenMins;
        }
        return target;
    }

    /**
     * A lighter variant of createFromSync: it sets no phone number, added or lastSeen time,
     * odometer zero, modified time or history gap.
     */
    static MobileTarget createFromShichiSync(SyncTrackingTargetsResponse.Tracked update) {
        MobileTarget target;
        if (Util.equal(update.type, "COLLAR")) {
            target = new TrackerCollarTarget(update);
        } else if (Util.equal(update.type, "CLIENT")) {
            target = new TrackerClientTarget(update);
        } else {
            return null;
        }
        target.status = update.status;
        target.id = update.id;
        if (update.latest != null && !TargetManager.getInstance().isArchivedSession()) {
            target.addTrackData(update.latest);
        }
        if (update.settings != null) {
            target.name = update.settings.name;
            target.style = update.settings.icon;
            target.color = update.settings.color;
            target.showOnMap = update.settings.visible;
            target.tailLength = update.settings.tailLenMins;
        }
        return target;
    }

    /**
     * Wraps every field comparison in holdNotifications/resumeNotifications, so a batch of changes
     * is reported together, and each field only notifies when its value really differs. It always
     * returns true.
     */
    boolean updateFromSync(SyncTrackingTargetsResponse.Tracked update) {
        holdNotifications();
        if (!Util.equal(status, update.status)) {
            status = update.status;
            changed(1, CHANGE_FLAG_STATUS);
        }
        // A new server id means a different track, so the old points are dropped; UserTarget
        // instances keep their track.
        if (id != update.id && !(this instanceof UserTarget)) {
            id = update.id;
            track.clear();
            changed(1, CHANGE_FLAG_TRACK | 8);
        }
        if (!Util.equal(phoneNumber, update.phoneNumber)) {
            phoneNumber = update.phoneNumber;
            changed(1, CHANGE_FLAG_PHONE_NUMBER);
        }
        if (!Util.equal(added, update.added)) {
            added = update.added;
            changed(1, CHANGE_FLAG_TRACK);
        }
        if (!Util.equal(lastSeen, update.lastSeen)) {
            lastSeen = update.lastSeen;
            changed(1, CHANGE_FLAG_TRACK);
        }
        if (TargetManager.getInstance().isArchivedSession()) {
            initialSync = false;
        } else if (update.latest != null) {
            // Only the first sync after construction or clearArchived seeds the gap below the
            // latest point; later syncs just add the point.
            if (initialSync && getSource().equals("CLOUD")) {
                trackGaps.add(new HistoryGap(0, update.latest.id, update.latest.time));
                initialSync = false;
            }
            addTrackData(update.latest);
        }
        // A tolerance of 0.001 stops rounding noise in the reset value from firing track changes.
        if (Math.abs(this.odometerZero - update.reset) >= 0.001) {
            odometerZero = update.reset;
            changed(1, CHANGE_FLAG_TRACK);
        }
        // Remote settings win only when no local modified time exists, or when the remote one is
        // strictly later; a null remote time never overrides a local one.
        if (update.settings != null &&
                (getModified() == null ||
                        (update.settings.modified != null && update.settings.modified.isAfter(getModified())))) {
            if (!Util.equal(name, update.settings.name)) {
                name = update.settings.name;
                changed(2, 1);
            }
            if (!Util.equal(style, update.settings.icon) || !Util.equal(color, update.settings.color)) {
                style = update.settings.icon;
                color = update.settings.color;
                changed(2, 2 | CHANGE_FLAG_TAIL_STYLE);
            }
            if (showOnMap != update.settings.visible) {
                showOnMap = update.settings.visible;
                changed(2, 4);
            }
            if (tailLength != update.settings.tailLenMins) {
                tailLength = update.settings.tailLenMins;
                changed(2, CHANGE_FLAG_TAIL_STYLE | CHANGE_FLAG_TRACK);
                // A longer tail may now reach into a known gap, so more history is requested right
                // away.
                if (needHistoryDataInternal() != null) {
                    TargetManager.getInstance().requestMoreData(this);
                }
            }
            setModified(update.settings.modified);
        }
        resumeNotifications();
        return true;
    }

    void addTrackData(CloudTrackData point) {
        addTrackData(new TrackDataPoint(point));
    }

    /**
     * addTimeSorted either inserts this point or returns an object already stored at the same
     * time; in the second case, copyMessage is called on the new point with that existing one.
     * Position-age and 8 are added to the flags only when the latest point changed.
     */
    void addTrackData(TrackDataPoint point) {
        TrackDataPoint existing = (TrackDataPoint) track.addTimeSorted(point);
        if (existing != point) {
            point.copyMessage(existing);
        }
        TrackDataPoint latestNow = getLatest();
        boolean latestChanged = latestLatest != latestNow;
        if (latestChanged) {
            latestLatest = latestNow;
            resetAgeTimer();
        }
        changed(1, CHANGE_FLAG_TRACK | (latestChanged ? CHANGE_FLAG_POSITION_AGE | 8 : 0));
    }

    /**
     * Sorts the caller's list in place, then merges it into the track in one pass, starting at the
     * binary-search position of the first point. For example, track times [10,20,30] with points
     * [15,20,40] start at pos 1: 15 is inserted, 20 matches and calls copyMessage, and 40 passes
     * 30 and is appended. Two points with the same time inside the batch are both inserted.
     */
    void addTrackData(List<TrackDataPoint> points) {
        if (points.isEmpty()) {
            return;
        }
        Collections.sort(points, timeComp);
        int pos = (Collections.binarySearch(track, points.get(0), timeComp));
        if (pos < 0) {
            pos = -pos - 1;
        }
        holdNotifications();
        int i = 0;
        while (i < points.size()) {
            long millis = points.get(i).getTime();
            // Past the end of the track, Long.MAX_VALUE makes every remaining point an insertion
            // at the tail.
            long posMillis = pos < track.size() ? track.get(pos).getTime() : Long.MAX_VALUE;
            if (millis <= posMillis) {
                if (millis < posMillis) {
                    track.add(pos, points.get(i));
                } else {
                    points.get(i).copyMessage((TrackDataPoint) track.get(pos));
                }
                i++;
            }
            // pos moves forward on every step, and i only moves once its point has been placed; an
            // insertion shifts the track, so pos++ then points to the element that followed it.
            pos++;
        }
        TrackDataPoint latestNow = getLatest();
        boolean latestChanged = (latestLatest != latestNow);
        if (latestChanged) {
            latestLatest = latestNow;
            resetAgeTimer();
        }
        changed(1, CHANGE_FLAG_TRACK | (latestChanged ? CHANGE_FLAG_POSITION_AGE | 8 : 0));
        resumeNotifications();
    }

    /**
     * Handles a history response for the requested gap; an empty response means nothing older
     * exists, so every gap is dropped. Otherwise, the smallest point id (beforeLoaded) and its
     * time become the new end of the gap. For example, gap (0,100) loaded with ids 60..99 becomes
     * (0,60), with nextValid set to the time of id 60.
     */
    void addTrackData(List<TrackDataPoint> existing, HistoryGap loaded) {
        if (existing.isEmpty()) {
            Log.v("bbark/Target", "History complete: " + this);
            trackGaps.clear();
            return;
        }
        // The smallest id is searched for instead of taking index 0, because the list is only
        // sorted later, in the call to addTrackData(existing).
        long beforeLoaded = existing.get(0).getId();
        long afterLoaded = existing.get(0).getTime();
        for (TrackDataPoint point : existing) {
            long pid = point.getId();
            if (pid < beforeLoaded) {
                beforeLoaded = pid;
                afterLoaded = point.getTime();
            }
        }
        while (true) {
            // Gaps are found by their end id alone (see GAP_COMPARATOR). The loop repeats after
            // each removal or shrink until no gap at loaded.end needs work.
            int exactGap = Collections.binarySearch(trackGaps, loaded, GAP_COMPARATOR);
            if (exactGap >= 0) {
                HistoryGap gap = trackGaps.get(exactGap);
                // A gap is removed when the loaded points reach down to its start, or when none of
                // them lie below its end.
                if (beforeLoaded - 1 <= gap.start) {
                    trackGaps.remove(exactGap);
                    continue;
                }
                if (gap.end <= beforeLoaded) {
                    trackGaps.remove(exactGap);
                    continue;
                }
                gap.end = beforeLoaded;
                gap.nextValid = new DateTime(afterLoaded);
                continue;
            } else {
                // No gap ends exactly at loaded.end, so the neighbours are fixed instead: the gap
                // sorted just before it (which has a larger end) has its start raised to
                // loaded.end, and the one at the insertion point is removed or cut down to
                // beforeLoaded.
                int gapIndex = -exactGap - 1;
                if (gapIndex > 0) {
                    HistoryGap lesserGap = trackGaps.get(gapIndex - 1);
                    if (lesserGap.start < loaded.end) {
                        lesserGap.start = loaded.end;
                    }
                }
                if (gapIndex < trackGaps.size()) {
                    HistoryGap gap = trackGaps.get(gapIndex);
                    if (beforeLoaded - 1 <= gap.start) {
                        trackGaps.remove(gapIndex);
                        continue;
                    } else {
                        if (gap.end > beforeLoaded) {
                            gap.end = beforeLoaded;
                            gap.nextValid = new DateTime(afterLoaded);
                        }
                    }
                }
            }
            break;
        }
        addTrackData(existing);
    }

    /**
     * Beyond addTrackData, the raw message is also kept for one-day replay, the target file is
     * written, and the TimeCursor is told about the new data time.
     */
    void addMptpTrackData(MptpMessage msg) {
        TrackDataPoint point = new TrackDataPoint(msg);
        addTrackData(point);
        mptpHistory.add(msg.toString());
        TargetManager.getInstance().writeTargetFile(this);
        TimeCursor.getInstance().dataTick(point.getTime());
        resetAgeTimer();
    }

    /**
     * Merges a missing id range into trackGaps, which is kept sorted by end in descending order,
     * and only for cloud targets. For example, gaps [(50,80),(10,30)] with a report of (25,60):
     * (50,80) overlaps, so its start drops to 25, and it then absorbs (10,30), giving [(10,80)].
     */
    void reportPossibleGap(long missingBegin, long missingEnd, DateTime nextValid) {
        if (!getSource().equals("CLOUD")) return;
        HistoryGap missing = new HistoryGap(missingBegin, missingEnd, nextValid);
        int exactGap = Collections.binarySearch(trackGaps, missing, GAP_COMPARATOR);
        // A gap with the same end already exists, so only its start is lowered.
        if (exactGap >= 0) {
            HistoryGap gap = trackGaps.get(exactGap);
            if (missingBegin < gap.start) {
                gap.start = missingBegin;
            }
        } else {
            int gapIndex = -exactGap - 1;
            HistoryGap lesserGap = gapIndex == 0 ? null : trackGaps.get(gapIndex - 1);
            HistoryGap gap = gapIndex >= trackGaps.size() ? null : trackGaps.get(gapIndex);
            if (lesserGap != null && lesserGap.start <= missing.end) {
                if (missing.start < lesserGap.start) {
                    lesserGap.start = missing.start;
                }
                // Every gap that follows and whose end reaches the widened start is merged in, and
                // its start taken over when lower; index gapIndex stays put because each removal
                // shifts the next gap into it.
                while (gap != null && gap.end >= lesserGap.start) {
                    if (gap.start < lesserGap.start) {
                        lesserGap.start = gap.start;
                    }
                    trackGaps.remove(gapIndex);
                    gap = gapIndex >= trackGaps.size() ? null : trackGaps.get(gapIndex);
                }
            } else if (gap != null && gap.end >= missing.start) {
                gap.end = missing.end;
                gap.nextValid = missing.nextValid;
                if (gap.start > missing.start) {
                    gap.start = missing.start;
                }
                int i = gapIndex + 1;
                while (i < trackGaps.size()) {
                    HistoryGap nextGap = trackGaps.get(i);
                    if (nextGap.end < gap.start) break;
                    if (nextGap.start < gap.start) {
                        gap.start = nextGap.start;
                    }
                    trackGaps.remove(i);
                }
            } else {
                trackGaps.add(gapIndex, missing);
            }
        }
    }

    /**
     * Returns the newest gap (index 0, the largest end) unless its nextValid lies before the
     * history window. The window is max(2 × tail, 30) minutes before the cursor time; with a 30
     * min tail that is 3,600,000 ms. A null nextValid always counts as needed.
     */
    private HistoryGap needHistoryDataInternal() {
        if (trackGaps.isEmpty() || !getSource().equals("CLOUD")) {
            return null;
        }
        long grabAfter = Math.max(tailLength * 2, 30) * 60 * 1000L;
        long cutoff = TimeCursor.getInstance().getCurrentTimeMillis() - grabAfter;
        HistoryGap gap = trackGaps.get(0);
        if (gap.nextValid != null && gap.nextValid.getMillis() <= cutoff) {
            return null;
        } else {
            return gap;
        }
    }

    /**
     * Returns a copy, so callers can read the gap without changing the entry kept in trackGaps.
     */
    HistoryGap needHistoryData(long tailLenMins) {
        HistoryGap gap = needHistoryDataInternal();
        return (gap == null) ? null : new HistoryGap(gap);
    }

    /**
     * In an archived session this reflects whether archive loading is still running; live, only an
     * ACTIVE target with a needed gap counts as pending.
     */
    public boolean isHistoryPending() {
        if (TargetManager.getInstance().isArchivedSession()) {
            return preparingArchived;
        } else {
            return Util.equal(status, STATUS_ACTIVE) && (needHistoryDataInternal() != null);
        }
    }

    /**
     * Empties the live track and gaps before archived data is loaded; completeArchived only ends
     * the pending state.
     */
    void startArchived() {
        preparingArchived = true;
        track.clear();
        trackGaps.clear();
        changed(1, 8 | CHANGE_FLAG_TRACK | CHANGE_FLAG_POSITION_AGE);
    }

    void completeArchived() {
        preparingArchived = false;
        changed(1, CHANGE_FLAG_POSITION_AGE);
    }

    /**
     * Leaves archive mode by rebuilding the live track from the last day of MPTP messages and
     * re-arming initialSync, so the next sync seeds a new gap.
     */
    void clearArchived() {
        preparingArchived = false;
        track.clear();
        trackGaps.clear();
        loadMptpHistory();
        changed(1, 8 | CHANGE_FLAG_TRACK | CHANGE_FLAG_POSITION_AGE);
        initialSync = true;
    }

    /**
     * Finds the last point at or before the TimeCursor time by running a binary search with a Long
     * key. For example, times [10,20,30] and cursor 25 give insertion point 2, so index 1 (time
     * 20) is returned; with cursor 5 it returns null, since every point lies in the future.
     */
    public TrackDataPoint getLatest() {
        if (track.isEmpty()) {
            return null;
        } else {
            long positionSeekMillis = TimeCursor.getInstance().getCurrentTimeMillis();
            int positionSeek = Collections.binarySearch(track, positionSeekMillis, TRACK_TIME_COMPARATOR);
            if (positionSeek >= 0) {
                return (TrackDataPoint) track.get(positionSeek);
            }
            positionSeek = -positionSeek - 1;
            if (positionSeek == 0) {
                return null;
            }
            return (TrackDataPoint) track.get(positionSeek - 1);
        }
    }

    protected boolean isInitialSync() {
        return initialSync;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public double getOdometerZero() {
        return odometerZero;
    }

    public void setOdometerZero(double odometerZero) {
        this.odometerZero = odometerZero;
        changed(1, CHANGE_FLAG_TRACK | 8);
    }

    @Override
    public GeoCoordinate getPosition() { return getLatest(); }

    public GeoCoordinateCollection getTrack() { return track; }

    public int getTailLength() { return tailLength; }

    /**
     * The change uses level 3, unlike the sync path, which uses 2. It also clears any fixed tail
     * start and asks for history if the new length reaches a gap.
     */
    public void setTailLength(int minutes) {
        if (tailLength != minutes) {
            tailLength = minutes;
            fixedTailStart = 0;
            changed(3, CHANGE_FLAG_TAIL_STYLE | CHANGE_FLAG_TRACK);
            if (needHistoryDataInternal() != null) {
                TargetManager.getInstance().requestMoreData(this);
            }
        }
    }

    /**
     * Returns -1 when no point exists. In realtime the age is counted from the point's time plus
     * ageTimerOffset; in replay it is counted from the cursor time. Negative ages are clamped to
     * 0.
     */
    public long getPositionAgeMillis() {
        TrackDataPoint latest = getLatest();
        if (latest == null) return -1;
        long nowMillis;
        long dataAgeMillis;
        if (TimeCursor.getInstance().isRealtime()) {
            nowMillis = Util.utcNow().getMillis();
            dataAgeMillis = latest.getTime() + ageTimerOffset;
        } else {
            nowMillis = TimeCursor.getInstance().getCurrentTimeMillis();
            dataAgeMillis = latest.getTime();
        }
        long ageTimerMillis = nowMillis - dataAgeMillis;
        return ageTimerMillis < 0 ? 0 : ageTimerMillis;
    }

    /**
     * Rounds to whole seconds. Short form: under 600 s gives "m:ss", under 60,000 s gives minutes
     * plus "+", and beyond that "--". Long form: under 3600 s gives "m:ss", under one day gives
     * "h:mm:ss", and beyond that "--". For example, 4000 s shows as "66+" in short form and as
     * "1:06:40" in long form.
     */
    public String getPositionAge(boolean shortForm) {
        if (track.isEmpty() && TargetManager.getInstance().isArchivedSession()) {
            if (preparingArchived) {
                return App.getInstance().getString(shortForm
                        ? R.string.target_archives_checking
                        : R.string.target_archives_checking_long);
            } else {
                return App.getInstance().getString(shortForm
                        ? R.string.target_archives_no_data
                        : R.string.target_archives_no_data_long);
            }
        }
        long ageTimerMillis = getPositionAgeMillis();
        if (ageTimerMillis < 0) return "--";
        int ageTimerSec = (int) ((ageTimerMillis + 500) / 1000);
        if (ageTimerSec < 600 || !shortForm && ageTimerSec < 3600) {
            return String.format(Locale.getDefault(), "%d:%02d",
                         ageTimerSec / 60, ageTimerSec % 60);
        } else if (shortForm && ageTimerSec < 6000 * 10) {
            return String.valueOf(ageTimerSec / 60) + '+';
        } else if (!shortForm && ageTimerSec < 3600 * 24) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d",
                         ageTimerSec / 3600, (ageTimerSec / 60) % 60, ageTimerSec % 60);
        } else {
            return "--";
        }
    }

    /**
     * Uses the same thresholds as getPositionAge: it is empty where that method shows "--", gives
     * minutes for every short-form value it shows and for long-form values under an hour, and
     * gives hours otherwise.
     */
    public String getPositionAgeUnits(boolean shortForm) {
        long ageTimerMillis = getPositionAgeMillis();
        if (ageTimerMillis < 0) return "";
        int ageTimerSec = (int) ((ageTimerMillis + 500) / 1000);
        if (ageTimerSec >= 3600 * 24 || (shortForm && ageTimerSec >= 6000 * 10)) {
            return "";
        } else if (shortForm || ageTimerSec < 3600) {
            if (unitMins == null) {
                unitMins = App.getInstance().getString(R.string.unit_minutes);
            }
            return unitMins;
        } else {
            if (unitHours == null) {
                unitHours = App.getInstance().getString(R.string.unit_hours);
            }
            return unitHours;
        }
    }

    /**
     * A point that arrives at most 30 s after its own timestamp gets that delay stored as an
     * offset, so its realtime age starts near zero; an older point shows its full age.
     */
    private void resetAgeTimer() {
        if (getLatest() == null) {
            return;
        }
        long nowMillis = Util.utcNow().getMillis();
        long dataTimestamp = getLatest().getTime();
        long dataAge = nowMillis - dataTimestamp;
        if (dataAge <= 30000) {
            ageTimerOffset = dataAge;
        } else {
            ageTimerOffset = 0;
        }
        // onStart only builds a new updater when none is running, so this re-arms the timer after
        // a stop and leaves a running loop alone.
        if (timersAllowed) {
            onStart();
        }
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread. The
     * first tick runs at once. Each later tick is delayed to the next rounded-second step plus
     * one: for example, age 1200 ms gives rounded 2000, so it posts after 800 ms.
     */
    void onStart() {
        timersAllowed = true;
        if (ageUpdater == null && track.size() > 0) {
            if (ageHandler == null) {
                ageHandler = new Handler();
            }
            ageUpdater = new Runnable() {
                @Override
                public void run() {
                    changed(1, CHANGE_FLAG_POSITION_AGE);
                    // Once timers are no longer allowed, the loop stops by not posting again and
                    // clearing ageUpdater.
                    if (timersAllowed) {
                        long delayMillis = getPositionAgeMillis();
                        long rounded = ((delayMillis + 500) / 1000 + 1) * 1000;
                        ageHandler.postDelayed(ageUpdater, rounded - delayMillis);
                    } else {
                        ageUpdater = null;
                    }
                }
            };
            ageUpdater.run();
        }
        // The started flag keeps the TimeCursor listener from being registered twice.
        if (!started) {
            started = true;
            TimeCursor.getInstance().addListener(this);
        }
    }

    /**
     * Cancels the pending tick and unregisters from the TimeCursor; it does the same as onStop.
     */
    void onBackground() {
        timersAllowed = false;
        if (ageHandler != null && ageUpdater != null) {
            ageHandler.removeCallbacks(ageUpdater);
        }
        ageUpdater = null;
        if (started) {
            started = false;
            TimeCursor.getInstance().removeListener(this);
        }
    }

    void onStop() {
        timersAllowed = false;
        if (ageHandler != null && ageUpdater != null) {
            ageHandler.removeCallbacks(ageUpdater);
        }
        ageUpdater = null;
        if (started) {
            started = false;
            TimeCursor.getInstance().removeListener(this);
        }
    }

    @Override
    public void onTimeRangeChanged(DateTime start, DateTime end) {
    }

    /**
     * Moving the cursor can change which point counts as latest. A new latest point clears the
     * arrival offset and redraws the track; in replay, even an unchanged point needs its age
     * refreshed. More history is requested whenever the window now reaches a gap.
     */
    @Override
    public void onTimeCursorChanged(DateTime when, int direction) {
        TrackDataPoint latestNow = getLatest();
        if (latestNow != latestLatest) {
            latestLatest = latestNow;
            ageTimerOffset = 0;
            changed(1, CHANGE_FLAG_TRACK | CHANGE_FLAG_POSITION_AGE | 8);
        } else {
            if (!TimeCursor.getInstance().isRealtime()) {
                changed(1, CHANGE_FLAG_POSITION_AGE);
            }
        }
        if (needHistoryDataInternal() != null) {
            TargetManager.getInstance().requestMoreData(this);
        }
    }

    /**
     * A missing range of point ids from start to end, plus the time of the first known point after
     * it (nextValid), which needHistoryDataInternal compares against the history window.
     */
    static class HistoryGap {
        private long start;
        private long end;
        private DateTime nextValid;

        private HistoryGap(long missingBegin, long missingEnd, DateTime nextValidPoint) {
            start = missingBegin;
            end = missingEnd;
            nextValid = nextValidPoint;
        }

        private HistoryGap(HistoryGap noAllocation) {
            start = noAllocation.start;
            end = noAllocation.end;
            nextValid = noAllocation.nextValid;
        }

        /**
         * getBefore exposes the gap's end id; getAfter and getCount always return 0.
         */
        long getBefore() { return end; }
        long getAfter() { return 0; }
        int getCount() { return 0; }

    }

    /**
     * Orders gaps by end id in descending order (for example, ends 80 then 30) and ignores start.
     * Gaps with equal ends compare as equal, so binarySearch can find a gap from its end id alone.
     */
    private static Comparator<HistoryGap> GAP_COMPARATOR = new Comparator<HistoryGap>() {
            @Override
            public int compare(HistoryGap gap0, HistoryGap gap1) {
                long result = gap0.end - gap1.end;
                return (result < 0 ? 1 : result > 0 ? -1 : 0);
            }
    };

    /**
     * Accepts both track points and raw Long millis, so getLatest can binary-search the track by
     * time without building a point; any other type throws ClassCastException.
     */
    private static Comparator<Object> TRACK_TIME_COMPARATOR = new Comparator<Object>(){
        @Override
        public int compare(Object o1, Object o2) {
            long t1, t2;
            if (o1 instanceof GeoCoordinate) {
                t1 = ((GeoCoordinate) o1).getTime();
            } else if (o1 instanceof Long) {
                t1 = (Long) o1;
            } else {
                throw new ClassCastException("TRACK_TIME_COMPARATOR can only compare GeoCoordinates and Longs");
            }
            if (o2 instanceof GeoCoordinate) {
                t2 = ((GeoCoordinate) o2).getTime();
            } else if (o2 instanceof Long) {
                t2 = (Long) o2;
            } else {
                throw new ClassCastException("TRACK_TIME_COMPARATOR can only compare GeoCoordinates and Longs");
            }
            return (t1 < t2) ? -1 : (t1 > t2) ? 1 : 0;
        }
    };

    /**
     * Writes the whole stored track, not just the visible tail, as a single GPX track segment; the
     * sat element is left out when the three satellite counts add up to 0.
     */
    @Override
    protected void writeGpxContent(OutputStreamWriter ost) throws IOException {
        ost.write("  <trk>\n");
        ost.write("    <trkseg>\n");
        for (GeoCoordinate coord : getTrack()) {
            TrackDataPoint track = (TrackDataPoint) coord;
            writeGpxCoordinates(ost, "      <trkpt", coord, ">\n");
            ost.write("        <time>");
            ost.write(new DateTime(track.getTime()).toString(ISO_DATETIME));
            ost.write("</time>\n");
            int sats = track.getGpsSatellites() +
                    track.getGlonassSatellites() +
                    track.getGalileoSatellites();
            if (sats > 0) {
                ost.write("        <sat>");
                ost.write(String.valueOf(sats));
                ost.write("</sat>\n");
            }
            ost.write("      </trkpt>\n");
        }
        ost.write("    </trkseg>\n");
        ost.write("  </trk>\n");
    }

    /**
     * Does nothing when there is no latest point at the cursor time, because the message is posted
     * with that point attached. On a result, the message id is marked as the user's own chat, and
     * the returned result is added to the track.
     */
    public void sendMessage(final String message) {
        final TrackDataPoint latest = getLatest();
        if (latest != null) {
            new PostChatMessageTransaction(this, latest, message) {
                @Override
                protected void onPostExecute(PostChatMessageTransaction.Response response) {
                    if (response != null && response.result != null) {
                        TargetManager.getInstance().setChatStatus(response.result.id, TargetManager.CHAT_MINE);
                        addTrackData(response.result);
                    }
                }
            }.execute();
        }
    }

    public String getLastWorkingPin() {
        return lastWorkingPin;
    }

    /**
     * Always notifies at level 2 with no flag bits, even when the PIN is unchanged.
     */
    public void setLastWorkingPin(String lastWorkingPin) {
        this.lastWorkingPin = lastWorkingPin;
        changed(2, 0);
    }

    public long getFixedTailStart() {
        return fixedTailStart;
    }

    public void setFixedTailStart(long fixedTailStart) {
        if (this.fixedTailStart != fixedTailStart) {
            this.fixedTailStart = fixedTailStart;
            changed(1, CHANGE_FLAG_TAIL_STYLE | CHANGE_FLAG_TRACK);
        }
    }

    /**
     * Moves the odometer zero to the current reading before clearing, so distance counts from 0
     * again. The one-day MPTP history is cleared too, so loadMptpHistory cannot bring the old
     * points back.
     */
    public void resetTrack() {
        TrackDataPoint latest = getLatest();
        if (latest != null) {
            setOdometerZero(latest.getOdometer());
        }
        mptpHistory.clear();
        track.clear();
        trackGaps.clear();
        TargetManager.getInstance().writeTargetFile(this);
        changed(1, 8 | CHANGE_FLAG_TRACK | CHANGE_FLAG_POSITION_AGE);
    }

    /**
     * Adds fields only for a known latest point. timeOffset is sent with the raw time so the watch
     * can work out the same realtime age, and the odometer is sent relative to odometerZero.
     */
    @Override
    public void serializeForWearable(DataMap data) {
        super.serializeForWearable(data);
        TrackDataPoint latest = getLatest();
        if (latest != null && !latest.isUnknown()) {
            data.putDouble("latitude", latest.getLatitude());
            data.putDouble("longitude", latest.getLongitude());
            data.putLong("time", latest.getTime());
            data.putLong("timeOffset", ageTimerOffset);
            data.putDouble("speed", latest.getSpeed());
            data.putDouble("heading", latest.getHeading());
            data.putInt("battery", latest.getBattery());
            int satellites = latest.getGpsSatellites() +
                latest.getGlonassSatellites() + latest.getGalileoSatellites();
            data.putInt("satellites", satellites);
            data.putInt("gsm", latest.getGsmQuality());
            data.putDouble("odometer", latest.getOdometer() - odometerZero);
        }
    }
}
