/*
 * Keeps one in-memory catalogue of map layers. The catalogue holds base-map groups and overlays
 * merged from a server map list, plus a trailing group of private maps read from local files. The
 * last list response is written to a private file and merged again at construction. Fresh lists
 * are fetched by background transactions and re-fetched on a scheduled executor; each merge
 * reconciles existing objects in place, and listeners hear about it only when something changed.
 * Private maps come from .primap files, a one-time conversion of legacy .bmap files, user imports
 * and cloud downloads, and each one reports back through onPrivateMapUpdated. Login outcomes per
 * provider are also derived from each response.
 */
package fi.brinotra.bbark.map;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.cloud.ListPrivateMapsTransaction;
import fi.brinotra.bbark.network.tanger.FetchMapsListTransaction;
import fi.brinotra.bbark.network.tanger.MapsListResponse;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * MapManager is here to bring order to the chaos that map metadata from multiple sources
 * always tends to be
 */
public class MapManager implements PrivateMap.Listener, Settings.Listener {

    /**
     * Told after a merge or a private-map change actually altered the groups or overlays;
     * refreshMaps also takes one as a one-off completion callback, separate from the registered
     * listeners.
     */
    public interface Listener {
        void mapsUpdated();
    }

    /**
     * Name of the app-private file that holds the last successful list response as JSON; the
     * constructor reads it and refreshTangerMaps rewrites it.
     */
    private static final String STORED_MAP_CONFIG = "maps.json";
    /**
     * 10 * 60 * 1000 = 600000 ms, the interval between background list fetches once base maps have
     * loaded.
     */
    private static final int MAP_REFRESH_FREQUENCY = 10 * 60 * 1000;

    private static MapManager instance = null;

    /**
     * Checks without a lock first, and only on a null instance falls into getInstanceSync, which
     * checks again under the class lock before constructing.
     */
    public static MapManager getInstance() {
        if(instance == null) {
            getInstanceSync();
        }
        return instance;
    }

    private static synchronized void getInstanceSync() {
        if(instance == null) {
            instance = new MapManager();
        }
    }

    /**
     * The private group is added before anything else so that merged server groups are always
     * inserted in front of it, keeping it last. mergeMapsResponse depends on that, so the cached
     * response can only be merged after that add. A missing cache file or malformed JSON just
     * leaves no server groups until a fetch succeeds. The language listener makes a language
     * change trigger a fresh fetch through settingChanged.
     */
    private MapManager() {
        groups.add(privateGroup);
        try {
            MapsListResponse stored = FetchMapsListTransaction.processFromStream(App.getInstance().openFileInput(STORED_MAP_CONFIG));
            if(stored != null)
                mergeMapsResponse(stored);
        } catch(FileNotFoundException | JsonSyntaxException ignored) {}
        initPrivateMaps();
        Settings.getInstance().language.addListener(this);
    }


    /**
     * URL templates copied from each merged response, overwritten every time, even with null.
     */
    private String licenseUrl;
    private String searchUrl;
    private String recommendMapUrl;
    private String mapLinkUrl;

    /**
     * Wall-clock time of the last successful fetch in this process; it is not restored from the
     * cache, so it stays null until a fetch succeeds, and onStart uses it to work out how long to
     * wait.
     */
    private Date lastMapListFetch = null;

    /**
     * Non-null while a refresh is queued, which stops refreshTangerMaps from queuing a second one;
     * cleared when the task fires or in onStop.
     */
    private ScheduledFuture fetchSchedule = null;
    /**
     * Server base-map groups in response order, followed by privateGroup as the final element.
     */
    private List<MapSourceGroup> groups = new ArrayList<>();
    private MapSourceGroup overlays = new MapSourceGroup();
    private MapSourceGroup privateGroup = new MapSourceGroup(null, App.getInstance().getString(R.string.private_map_group), null);
    /**
     * Maps each restriction key from the response to display labels of the maps it guards; rebuilt
     * from scratch on every merge.
     */
    private HashMap<String, ArrayList<String>> restricted = new HashMap<>();

    private ListenerList<Listener> listeners = new ListenerList<>();

    public static final int LOGIN_MISSING = 0;
    public static final int LOGIN_OK = 1;
    public static final int LOGIN_FAILED = 2;

    /**
     * Login states hold one of the LOGIN_ constants, recomputed on every merge.
     */
    private int bbarkLogin = LOGIN_MISSING;
    private int reviiriLogin = LOGIN_MISSING;
    private HashMap<String, OmaRiistaInfo> omaRiistaLogins = new HashMap<>();


    /**
     * Elapsed-realtime timestamp of the last fetch start, used only by tangerMapsNeedRefreshing to
     * throttle.
     */
    private Long lastTangerUpdate = null;

    public List<MapSourceGroup> getGroups() {
        return groups;
    }

    public MapSourceGroup getOverlays() {
        return overlays;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    /**
     * An empty template counts as absent, so callers only have to check for null.
     */
    public String getSearchUrl() {
        return (searchUrl != null && !searchUrl.isEmpty()) ? searchUrl : null;
    }

    /**
     * Fills the template, for example "...?lat={LAT}&lon={LON}{CB}" with 60.17 and 24.94 becomes
     * "...?lat=60.17&lon=24.94"; {CB} is always removed.
     */
    public String getRecommendMapUrl(GeoCoordinate location) {
        if(recommendMapUrl == null || (recommendMapUrl.isEmpty()))
            return null;
        return recommendMapUrl
                .replaceAll("\\{LAT\\}", String.valueOf(location.getLatitude()))
                .replaceAll("\\{LON\\}", String.valueOf(location.getLongitude()))
                .replaceAll("\\{CB\\}", "");
    }

    /**
     * With no map given, the base layer saved in settings is used, then getDefaultMap; a null
     * marker type becomes an empty {TAG}.
     */
    public String getMapLinkUrl(GeoCoordinate location, String markerType, MapSource mapSource) {
        if(mapLinkUrl == null || (mapLinkUrl.isEmpty()))
            return null;
        if(mapSource == null) {
            String useMap = Settings.getInstance().mapBaseLayer.get();
            if(useMap != null)
                mapSource = getMapById(useMap);
            if(mapSource == null)
                mapSource = getDefaultMap();
        }
        return mapLinkUrl
                .replaceAll("\\{LAYER\\}", mapSource.getId())
                .replaceAll("\\{LAT\\}", String.valueOf(location.getLatitude()))
                .replaceAll("\\{LON\\}", String.valueOf(location.getLongitude()))
                .replaceAll("\\{TAG\\}", markerType != null ? markerType : "")
                .replaceAll("\\{CB\\}", "");
    }

    /**
     * Searches every group, the private group included, before the overlays, so a base map wins
     * over an overlay with the same id; null when nothing matches.
     */
    public MapSource getMapById(String id) {
        Iterator<MapSourceGroup> iter = groups.iterator();
        while(iter.hasNext()) {
            Iterator<MapSource> iterSrc = iter.next().getMaps().iterator();
            while(iterSrc.hasNext()) {
                MapSource map = iterSrc.next();
                if(map.getId().equals(id))
                    return map;
            }
        }
        for(MapSource overlay : overlays.getMaps()) {
            if(overlay.getId().equals(id))
                return overlay;
        }
        return null;
    }

    /**
     * A size of 1 or less means only the private group exists, so there is no server base map to
     * default to; otherwise the first map of the first server group is the default.
     */
    public MapSource getDefaultMap() {
        if(groups.size() <= 1 || groups.get(0).getMaps().isEmpty())
            return null;
        return groups.get(0).getMaps().get(0);
    }

    /**
     * Returns null, not an empty list, for a key that guards nothing.
     */
    public List<String> getRestrictedMaps(String id) {
        return restricted.get(id);
    }

    public void addUpdateListener(Listener l) {
        listeners.add(l);
    }

    public void removeUpdateListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Records the start time, then fetches the list. A non-null result is time-stamped, merged and
     * written back as JSON for the next startup; write failures are ignored.
     */
    private void refreshTangerMaps(final Listener notifyOnComplete) {
        lastTangerUpdate = SystemClock.elapsedRealtime();
        (new FetchMapsListTransaction() {
            protected void onPostExecute(MapsListResponse result) {
                try {
                    if(result != null) {
                        lastMapListFetch = new Date();
                        mergeMapsResponse(result);
                        try {
                            // Store the response so it can be loaded on next application startup
                            FileOutputStream out = App.getInstance().openFileOutput(STORED_MAP_CONFIG, Context.MODE_PRIVATE);
                            try {
                                out.write(Util.getGson().toJson(result).getBytes(Util.UTF_8));
                            } finally {
                                out.close();
                            }
                        } catch(IOException ignored) {}
                    }
                } finally {
                    // The finally block runs even for a null result, so the next fetch is always
                    // queued and the callback still fires. If only the private group exists, the
                    // first load failed, so the retry comes after 5000 ms; otherwise it waits the
                    // full 600000 ms.
                    if(fetchSchedule == null) {
                        int delay = 5000;
                        if(groups.size() > 1) {
                            // if the base maps loaded ok, this is a scheduled background refresh -> 10 minutes
                            delay = MAP_REFRESH_FREQUENCY;
                        }
                        fetchSchedule = App.getInstance().getThreadPoolExecutor().schedule(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                // Cleared before the refresh runs, so the refreshTangerMaps it
                                // leads to can queue the next one.
                                fetchSchedule = null;
                                // This runs on the background executor, so switch back to the ui thread
                                App.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshMaps(null);
                                    }
                                });
                                return null;
                            }
                        }, delay, TimeUnit.MILLISECONDS);
                    }
                    // Called whether or not the fetch succeeded, so a caller waiting on it is
                    // never left hanging.
                    if(notifyOnComplete != null) {
                        notifyOnComplete.mapsUpdated();
                    }
                }
            }
        }).execute();
    }

    /**
     * Starts the list fetch and, with a valid license, an independent query of the user's cloud
     * private maps; any owned map that has no local copy is downloaded by checkOwnedPrivateMaps.
     */
    public void refreshMaps(final Listener notifyOnComplete) {
        refreshTangerMaps(notifyOnComplete);

        if(LicenseManager.getInstance().isLicenseValid()) {
            // check if the user owns private maps in the cloud that are missing locally
            (new ListPrivateMapsTransaction() {
                @Override
                protected void onPostExecute(ArrayList<PrivateMap> result) {
                    if(result != null && !result.isEmpty())
                        checkOwnedPrivateMaps(result);
                }
            }).execute();
        }
    }

    /**
     * Fetches only if none has started yet or the last one started more than 60000 ms ago; for
     * example, a start at 100000 and now at 150000 gives 50000, so nothing is fetched.
     */
    void tangerMapsNeedRefreshing() {
        long now = SystemClock.elapsedRealtime();
        if (lastTangerUpdate == null || ((now - lastTangerUpdate) > 60000)) {
            refreshTangerMaps(null);
        }
    }

    private void notifyUpdate() {
        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener l) {
                l.mapsUpdated();
            }
        });
    }

    /**
     * Replaces the URLs and rebuilds the restriction index, labelling base maps "group short name,
     * map name" and overlays by name alone; groups are then reconciled in place.
     */
    private void mergeMapsResponse(MapsListResponse result) {
        licenseUrl = result.license;
        searchUrl = result.searchUri;
        mapLinkUrl = result.mapLinkUri;
        recommendMapUrl = result.mapRecommendUri;

        restricted.clear();
        for(MapsListResponse.Group newGroup : result.baseMapGroups) {
            for(MapsListResponse.Map newMap : newGroup.maps) {
                if(newMap.restricted != null && !newMap.restricted.isEmpty()) {
                    ArrayList<String> groupMaps = restricted.get(newMap.restricted);
                    if(groupMaps == null) {
                        groupMaps = new ArrayList<>();
                        restricted.put(newMap.restricted, groupMaps);
                    }
                    groupMaps.add(newGroup.nameShort + ", " + newMap.name);
                }
            }
        }
        for(MapsListResponse.Map newMap : result.overlayMaps) {
            if (newMap.restricted != null && ! newMap.restricted.isEmpty()) {
                ArrayList<String> groupMaps = restricted.get(newMap.restricted);
                if (groupMaps == null) {
                    groupMaps = new ArrayList<>();
                    restricted.put(newMap.restricted, groupMaps);
                }
                groupMaps.add(newMap.name);
            }
        }

        // Runs a two-pointer merge, where a walks the existing server groups (every group but the
        // final private one) and b walks the response. Example: existing [A,B,C,P] with response
        // [B,D]. B mismatches A but is found at index 1, so A is dropped. B then matches; D is not
        // found, so it is inserted before C. The trailing loop then drops C, leaving [B,D,P].
        int groupCount = groups.size();
        int newGroupCount = (result.baseMapGroups == null) ? 0 : result.baseMapGroups.size();
        int a = 0; // groups
        int b = 0; // newGroups
        boolean notify = false;
        while(b < newGroupCount) {
            // Recomputed on every pass because removals and inserts change groupCount.
            int reuseCount = groupCount - 1; // don't count the 'private' group
            MapSourceGroup group = a < reuseCount ? groups.get(a) : null;
            MapsListResponse.Group newGroup = result.baseMapGroups.get(b);
            if(a < reuseCount && group.getId().equals(newGroup.id)) {
                // group matches
                if(!group.getTitle().equals(newGroup.name) || !group.shortTitle.equals(newGroup.nameShort)) {
                    group.setTitle(newGroup.name, newGroup.nameShort);
                    group.setInfo(newGroup.info != null ? newGroup.info.name : null,
                                  newGroup.info != null ? newGroup.info.url : null);
                    notify = true;
                }
                // The merge call comes first so it always runs; with notify on the left it would
                // be skipped by short-circuiting once notify was true.
                if(mergeMapsResponseMaps(group, newGroup.maps) || notify)
                    notify = true;
                ++a;
                ++b;
            } else {
                // check if the group appears later in the list -> delete the groups before it
                boolean deleteFound = false;
                // Starts past a, which already failed to match, and stops before the private group
                // so that group is never matched or removed.
                for(int j = a + 1; j < reuseCount; ++j) {
                    if(groups.get(j).getId().equals(newGroup.id)) {
                        // delete all groups so 'newGroup' will match next group
                        for(int k = a; k < j; ++k) {
                            // Always removes at index a because each removal shifts the next group
                            // down; j - a groups go in total.
                            groups.remove(a);
                            --groupCount;
                            notify = true;
                        }
                        deleteFound = true;
                        break;
                    }
                }
                if(!deleteFound) {
                    group = new MapSourceGroup(newGroup.id, newGroup.name, newGroup.nameShort);
                    groups.add(a, group);
                    if(newGroup.info != null)
                        group.setInfo(newGroup.info.name, newGroup.info.url);
                    mergeMapsResponseMaps(group, newGroup.maps);
                    ++groupCount;
                    ++a;
                    ++b;
                    notify = true;
                }
            }
        }

        // group a is out of sync, consume groups a..groups.size()-1
        // since the private group is last in the list, we need to always preserve the last item
        while(a < groupCount - 1) {
            groups.remove(a);
            --groupCount;
            notify = true;
        }

        // Overlays go through the same map merge, with the call first for the same short-circuit
        // reason.
        if(mergeMapsResponseMaps(overlays, result.overlayMaps) || notify)
            notify = true;

        // A valid license reports failure only if "b-bark" is among the failed logins; without one
        // the state is missing.
        if(LicenseManager.getInstance().isLicenseValid()) {
            if(result.failedLogins != null && result.failedLogins.contains("b-bark"))
                bbarkLogin = LOGIN_FAILED;
            else
                bbarkLogin = LOGIN_OK;
        } else
            bbarkLogin = LOGIN_MISSING;
        {
            // Only a stored username and password, both non-empty, can yield OK or FAILED;
            // otherwise the state is missing.
            String username = Settings.getInstance().reviiriLogin.get();
            String password = Settings.getInstance().reviiriPassword.get();
            if(username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                if(result.failedLogins != null && result.failedLogins.contains("reviiri"))
                    reviiriLogin = LOGIN_FAILED;
                else
                    reviiriLogin = LOGIN_OK;
            } else
                reviiriLogin = LOGIN_MISSING;
        }


        // The id is the key after the 11-character "oma-riista/" prefix. Among overlays sharing an
        // id, the one with the shortest name is kept, and on equal length the earlier one; for
        // example "Area X" (6 chars) wins over "Area X map".
        omaRiistaLogins.clear();
        for(MapsListResponse.Map map : result.overlayMaps) {
            if(map.restricted != null && map.restricted.startsWith("oma-riista/")) {
                String id = map.restricted.substring(11);
                if(omaRiistaLogins.containsKey(id) && omaRiistaLogins.get(id).getMapName().length() <= map.name.length())
                    continue;
                omaRiistaLogins.put(id, new OmaRiistaInfo(LOGIN_OK, map.name));
            }
        }
        // Failed logins are applied after the overlays, so they override any OK entry for the same
        // id and leave its map name null.
        if(result.failedLogins != null) {
            for(String item : result.failedLogins) {
                if(item.startsWith("oma-riista/")) {
                    omaRiistaLogins.put(item.substring(11), new OmaRiistaInfo(LOGIN_FAILED, null));
                }
            }
        }

        // One notification covers every change found above, group, map and overlay alike.
        if(notify)
            notifyUpdate();

        // Update Tanger markers
        final List folders = result.markerFolders;
        // Marker folders go to TargetManager through its initialization-done callback rather than
        // directly; a new callback is registered on every merge.
        TargetManager.getInstance().addOnInitializationDoneListener(new TargetManager.OnInitializationDoneListener() {
            @Override
            public void onInitializationDone() {
                TargetManager.getInstance().updateTangerMarkers(folders);
            }

            @Override
            public void onInitialTargetCloudSyncDone() {}
        });
    }

    /**
     * mergeMapsResponseMaps brings the maps of a group in line with the response, matching the maps by id
     * and deleting, adding or updating them as needed.
     *
     * @param group The group to operate on
     * @param newMaps The new map list
     * @return true if maps were added, removed or changed
     */
    private boolean mergeMapsResponseMaps(MapSourceGroup group, List<MapsListResponse.Map> newMaps) {
        // Reconciles maps with the same two-pointer scheme as groups. A new map whose widths lack
        // 256 is skipped by advancing only b, so nothing is inserted for it. Example: existing [Y]
        // with response [X(512 only), Y]: X is not found later and is skipped, then Y matches. A
        // matched map gets a full update when its generation differs; otherwise updateTransient
        // decides whether anything changed.
        int mapCount = group.getMaps().size();
        int newMapCount = newMaps.size();
        int a = 0;
        int b = 0;
        boolean notify = false;
        while(b < newMapCount) {
            MapSource map = (a < mapCount) ? group.getMaps().get(a) : null;
            MapsListResponse.Map newMap = newMaps.get(b);

            if(a >= mapCount || !map.getId().equals(newMap.id)) {
                boolean deleteFound = false;
                for(int j = a + 1; j < mapCount; ++j) {
                    if(group.getMaps().get(j).getId().equals(newMap.id)) {
                        for (int k = a; k < j; ++k) {
                            group.getMaps().remove(a);
                            --mapCount;
                            notify = true;
                        }
                        deleteFound = true;
                        break;
                    }
                }
                if(!deleteFound) {
                    if(newMap.widths.indexOf(256) >= 0) {
                        // only maps that support 256 wide tiles are used
                        map = new MapSource(newMap, group);
                        group.getMaps().add(a, map);
                        ++mapCount;
                        ++a;
                        ++b;
                        notify = true;
                    } else {
                        // skip this map
                        ++b;
                    }
                }
            } else {
                if(map.getGeneration() != newMap.generation) {
                    map.update(newMap, group);
                    notify = true;
                } else if(map.updateTransient(newMap))
                    notify = true;

                ++a;
                ++b;
            }
        }
        // Existing maps left past a are absent from the response and are removed.
        while (a < mapCount) {
            group.getMaps().remove(a);
            --mapCount;
            notify = true;
        }
        return notify;
    }

    /**
     * Directory for .primap files and images, set in initPrivateMaps.
     */
    private File privateMapDir;
    private Object privateLock = new Object();
    /**
     * Every registered private map, usable or not; privateGroup holds a MapSource only for the
     * usable ones.
     */
    private ArrayList<PrivateMap> privateMaps = new ArrayList<>();

    /**
     * Shape of a legacy .bmap JSON file: calibration carries the map data, and localMapName names
     * its image in the old directory.
     */
    private static class OldPrivateMapData {
        PrivateMap calibration;
        @SerializedName("localMapName") String localMapName;
        boolean owned;
        boolean modified;
    }

    /**
     * The upgrade runs once and its flag is set even when it throws, so a failed upgrade is not
     * retried. Each .primap file that cannot be opened, parsed or initialised is deleted.
     */
    private void initPrivateMaps() {
        privateMapDir = FileStorage.getPersistentMapDataDirectory(App.getInstance());
        if(!Settings.getInstance().upgradeDonePrivateMaps.get()) {
            try {
                maybeUpgradePrivateMaps();
            } catch(Exception ignored) {}
            Settings.getInstance().upgradeDonePrivateMaps.set(true);
        }

        for(File f : privateMapDir.listFiles()) {
            if(f.getName().endsWith(".primap")) {
                try {
                    FileReader fr = new FileReader(f);
                    try {
                        BufferedReader reader = new BufferedReader(new BufferedReader(fr));
                        PrivateMap map = Util.getGson().fromJson(reader, PrivateMap.class);
                        if(map.init(privateMapDir, f)) {
                            privateMaps.add(map);
                            map.addListener(this);
                            // Only usable maps get an entry in the private group at load time.
                            if(map.isUsable())
                                onPrivateMapUpdated(map);
                        } else {
                            f.delete();
                        }
                    } catch(JsonParseException e) {
                        f.delete();
                    } finally {
                        try {
                            fr.close();
                        } catch(IOException ignored) {}
                    }
                } catch(FileNotFoundException e) {
                    f.delete();
                }
            }
        }
    }

    /**
     * A fresh random UUID names both the map and its "<uuid>.primap" file; returns null when init
     * fails, leaving nothing registered.
     */
    public PrivateMap addPrivateMap(InputStream stream, String name) {
        UUID newuuid = UUID.randomUUID();
        PrivateMap newPrivateMap = new PrivateMap(newuuid, name);
        if(newPrivateMap.init(privateMapDir, new File(privateMapDir, newuuid.toString() + ".primap"), stream)) {
            privateMaps.add(newPrivateMap);
            newPrivateMap.addListener(this);
            if(newPrivateMap.isUsable())
                onPrivateMapUpdated(newPrivateMap);
            return newPrivateMap;
        }
        return null;
    }

    /**
     * Keeps an existing UUID, for example from the cloud, or assigns one. The map is registered as
     * soon as the download starts; while it is not usable it gets a group entry only when a later
     * onPrivateMapUpdated finds it usable.
     */
    public boolean downloadPrivateMap(PrivateMap newPrivateMap) {
        if(newPrivateMap.getUUID() == null)
            newPrivateMap.setUUID(UUID.randomUUID());
        if(newPrivateMap.startDownload(privateMapDir, new File(privateMapDir, newPrivateMap.getUUID().toString() + ".primap"))) {
            privateMaps.add(newPrivateMap);
            newPrivateMap.addListener(this);
            if(newPrivateMap.isUsable())
                onPrivateMapUpdated(newPrivateMap);
            return true;
        }
        return false;
    }

    /**
     * The listener is removed before nuke so this map no longer reaches onPrivateMapUpdated. The
     * group entry is removed here directly, without notifyUpdate.
     */
    public void deletePrivateMap(final PrivateMap privateMap) {
        privateMaps.remove(privateMap);
        privateMap.removeListener(this);
        privateMap.nuke();

        String id = privateMap.getUUID().toString();
        for(MapSource map : privateGroup.getMaps()) {
            if(map.getId().equals(id)) {
                // The break matters: iterating on after removing from the list would throw
                // ConcurrentModificationException.
                privateGroup.getMaps().remove(map);
                break;
            }
        }
    }

    public List<PrivateMap> getPrivateMaps() {
        // Read-only view over the live list, so later additions show through it.
        return Collections.unmodifiableList(privateMaps);
    }

    /**
     * Linear search by UUID; null if none matches.
     */
    public PrivateMap getPrivateMap(UUID uuid) {
        for (PrivateMap m : privateMaps) {
            if(m.getUUID().equals(uuid)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Finds the map's group entry by UUID string. A usable map without an entry is inserted in
     * case-insensitive name order, before the first entry whose name sorts after it; for example
     * "Charlie" goes between "Alpha" and "delta" at position 1. An unusable map with an entry is
     * removed. Every change notifies listeners.
     */
    @Override
    public void onPrivateMapUpdated(PrivateMap privateMap) {
        final int NOT_IN_LIST = -1;
        int index = 0;
        String id = privateMap.getUUID().toString();
        for(MapSource usablePrivateMap : privateGroup.getMaps()) {
            if(usablePrivateMap.getId().equals(id))
                break;
            ++index;
        }
        // The search loop leaves index equal to the size when nothing matched, which is turned
        // into the sentinel here.
        if(index >= privateGroup.getMaps().size())
            index = NOT_IN_LIST;

        if(privateMap.isUsable()) {
            if(index == NOT_IN_LIST) {
                int pos = 0;
                for(MapSource usablePrivateMap : privateGroup.getMaps()) {
                    if(usablePrivateMap.getName().compareToIgnoreCase(privateMap.getName()) > 0)
                        break;
                    ++pos;
                }
                MapSource np = new MapSource(privateMap, privateGroup);
                privateGroup.getMaps().add(pos, np);
                notifyUpdate();
            } else if(!privateGroup.getMaps().get(index).getName().equals(privateMap.getName())) {
                // A renamed map keeps its place and takes its new name.
                privateGroup.getMaps().get(index).setName(privateMap.getName());
                notifyUpdate();
            }
        } else {
            if(index != NOT_IN_LIST) {
                privateGroup.getMaps().remove(index);
                notifyUpdate();
            }
        }
    }

    /**
     * Matches cloud maps to local ones by tag; each cloud map with no local match is marked owned
     * and downloaded.
     */
    private void checkOwnedPrivateMaps(List<PrivateMap> networkPrivateMaps) {
        for(PrivateMap networkMap : networkPrivateMaps) {
            boolean found = false;
            for(PrivateMap localMap : privateMaps) {
                // is map found in local list?
                if(Util.equal(networkMap.getTag(), localMap.getTag())) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                // if map is not found, download it
                networkMap.setOwned();
                downloadPrivateMap(networkMap);
            }
        }
    }

    /**
     * Converts each legacy .bmap that names an image: it gets a fresh UUID and .primap file, the
     * image is copied in 16384-byte chunks, the new metadata is written, and both old files are
     * deleted. Files without an image name stay in place. An IOException skips just that file,
     * while any other exception ends the whole pass in initPrivateMaps.
     */
    private void maybeUpgradePrivateMaps() {
        File oldMapDir = FileStorage.getOldPrivateMapsDirectory(App.getInstance());
        if(oldMapDir == null)
            return;

        // One buffer is reused for every copied image.
        byte [] buffer = new byte[16384];
        for(String f : oldMapDir.list()) {
            if(f.endsWith(".bmap")) {
                File old = new File(oldMapDir, f);
                try {
                    FileReader fr = new FileReader(old);
                    OldPrivateMapData data;
                    try {
                        data = Util.getGson().fromJson(new BufferedReader(new BufferedReader(fr)), OldPrivateMapData.class);
                    } finally {
                        fr.close();
                    }
                    if(data.localMapName != null) {
                        UUID newuuid = UUID.randomUUID();
                        data.calibration.setUUID(newuuid);
                        data.calibration.initQuiet(privateMapDir, new File(privateMapDir, newuuid.toString() + ".primap"));

                        File outMap = data.calibration.getImageFile();
                        File oldMap = new File(oldMapDir, data.localMapName);
                        FileInputStream fis = new FileInputStream(oldMap);
                        try {
                            FileOutputStream fos = new FileOutputStream(outMap);
                            try {
                                int count;
                                // read returns -1 at end of file, so the loop stops on any count
                                // that is not positive.
                                while((count = fis.read(buffer)) > 0) {
                                    fos.write(buffer, 0, count);
                                }
                            } finally {
                                fos.close();
                            }
                        } finally {
                            fis.close();
                        }

                        data.calibration.write();

                        // the map is now converted, delete the old files
                        old.delete();
                        oldMap.delete();
                    }
                } catch(IOException e) {}
            }
        }
    }


    /**
     * Remaining wait is 600000 ms minus the time since the last fetch; fetched 420000 ms ago gives
     * 180000. The list is refreshed now if it is due within 1000 ms, or if only the private group
     * exists and licenseId is non-null. Otherwise a delayed refresh is queued, but only after at
     * least one fetch in this process.
     */
    public void onStart() {
        long updateDelay = 0;
        if(lastMapListFetch != null) {
            updateDelay = MAP_REFRESH_FREQUENCY - ((new Date()).getTime() - lastMapListFetch.getTime());
        }
        if((lastMapListFetch != null && updateDelay <= 1000) || (groups.size() <= 1 && Settings.getInstance().licenseId != null)) {
            refreshMaps(null);
        } else if(lastMapListFetch != null) {
            fetchSchedule = App.getInstance().getThreadPoolExecutor().schedule(new Callable() {
                @Override
                public Object call() throws Exception {
                    fetchSchedule = null;
                    // This runs on the background executor, so switch back to the ui thread
                    App.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMaps(null);
                        }
                    });
                    return null;
                }
            }, updateDelay, TimeUnit.MILLISECONDS);
        }
    }
    /**
     * cancel(false) lets a task that is already running finish; clearing the field lets the next
     * fetch queue a new one.
     */
    public void onStop() {
        if(fetchSchedule != null) {
            fetchSchedule.cancel(false);
            fetchSchedule = null;
        }
    }

    /**
     * Registered only for the language setting in the constructor; each call fetches at once,
     * without the 60000 ms throttle.
     */
    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        refreshTangerMaps(null);
    }

    public int getReviiriStatus() {
        return reviiriLogin;
    }

    /**
     * Login state and map name for one domain; the name is null for a failed login.
     */
    public static class OmaRiistaInfo {
        private int loginState;
        private String mapName;
        private OmaRiistaInfo(int loginState, String mapName) {
            this.loginState = loginState;
            this.mapName = mapName;
        }
        public int getLoginState() {
            return loginState;
        }
        public String getMapName() {
            return mapName;
        }
    }

    /**
     * The domain is the part after "oma-riista/"; null when the last merge saw no such domain.
     */
    public OmaRiistaInfo getOmaRiistaStatus(String domain) {
        return omaRiistaLogins.containsKey(domain) ? omaRiistaLogins.get(domain) : null;
    }
}
