/*
 * Keeps a paired watch in step with the phone by writing Wearable data items: the current map
 * source and center, non-folder targets shown on the map, the followed target and whether voice
 * recording is offered. getInstance builds the single instance, and start wires it up once: it
 * registers map, settings, team and target listeners and asks whether a reachable node has the
 * watch capability. Each listener callback rebuilds the matching item and puts it on the
 * DataClient, so the watch holds the latest state for each path. In the other direction,
 * onDataChanged picks up audio recorded on the watch and hands it to the teams code.
 */
package fi.brinotra.bbark.main;

import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.LocationRectangle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class WearableManager implements TargetManager.TargetsListener, TargetUpdateListener, TeamsManager.Listener,
        Settings.Listener, DataClient.OnDataChangedListener
{
    /**
     * Created lazily by getInstance under the class lock; the constructor is private.
     */
    private static WearableManager instance;

    /**
     * Minimum gap in milliseconds between two center reports sent by setCurrentPosition.
     */
    private static final long POSITION_REPORT_FREQUENCY = 10000;

    /**
     * Set by the first start call so that later calls return at once; nothing here clears it.
     */
    private boolean started;
    /**
     * Stays false until the capability query in start succeeds with at least one reachable node; a
     * failed query leaves it false.
     */
    private boolean haveWatch = false;

    /**
     * Time in milliseconds of the last accepted setCurrentPosition call; null makes the next call
     * report at once.
     */
    private Long lastPositionReport = null;
    /**
     * Null until the first accepted position; after that the same object is updated in place.
     */
    private GeoCoordinate currentPosition = null;
    private int currentZoom = 0;


    private WearableManager() {

    }

    public static synchronized WearableManager getInstance() {
        if (instance == null) instance = new WearableManager();
        return instance;
    }

    public void start()
    {
        // Keeps a second start call from registering every listener twice.
        if (started) return;
        started = true;

        listenToMaps();
        listenToTargets();
        listenToTeams();

        // Lets onDataChanged receive data item events, including audio recorded on the watch.
        Wearable.getDataClient(App.getInstance()).addListener(this);

        // Runs asynchronously, so isThereWatch returns false until this success callback has run.
        Wearable.getCapabilityClient(App.getInstance())
                .getCapability("b-bark-watch", CapabilityClient.FILTER_REACHABLE)
                .addOnSuccessListener(new OnSuccessListener<CapabilityInfo>() {
                    @Override
                    public void onSuccess(CapabilityInfo capabilityInfo) {
                        Set<Node> nodes = capabilityInfo.getNodes();
                        haveWatch = !nodes.isEmpty();
                    }
                });

    }

    public void stop()
    {

    }

    public boolean isThereWatch()
    {
        return haveWatch;
    }

    //
    // Map handling

    private void listenToMaps()
    {
        // The base layer setting gets its own anonymous listener, so the class-level
        // settingChanged, which is registered only for the voice team setting, deals only with
        // voice info.
        Settings.Setting baseSetting = Settings.getInstance().mapBaseLayer;
        baseSetting.addListener(new Settings.Listener() {
            @Override
            public void settingChanged(Settings.Setting<?> setting) {
                postMapDetails();
            }
        });

        MapManager.getInstance().addUpdateListener(new MapManager.Listener() {
            @Override
            public void mapsUpdated()
            {
                postMapDetails();
            }
        });

        // And let's do a first pass right away (at start).
        postMapDetails();
    }


    /**
     * Publishes the selected map source at /map/current. An empty or unset base layer id falls
     * back to the default map, and if neither lookup finds a map nothing is sent.
     */
    private void postMapDetails()
    {
        String id = Settings.getInstance().mapBaseLayer.get();
        MapSource mapSource;
        if (id == null || id.isEmpty())
        {
            // No map selected yet; use the default map.
            mapSource = MapManager.getInstance().getDefaultMap();
        }
        else
        {
            mapSource = MapManager.getInstance().getMapById(id);
        }

        if (mapSource == null)
        {
            // We really haven't got a map. OK, we will deal with that later.
            return;
        }

        // Sends the last known center again along with the new map details, so the watch has both.
        if (currentPosition != null)
        {
            postCurrentPosition();
        }

        PutDataMapRequest request = PutDataMapRequest.create("/map/current");
        DataMap dataMap = request.getDataMap();

        dataMap.putString("id", mapSource.getId());
        dataMap.putInt("generation", mapSource.getGeneration());
        dataMap.putString("format", mapSource.getFormat());
        dataMap.putString("url", mapSource.getUrl(false));
        dataMap.putInt("minZ", mapSource.getMinZ());
        dataMap.putInt("maxZ", mapSource.getMaxZ());

        // The bound keys are written only when the source has bounds, so the watch has to cope
        // when they are missing.
        LocationRectangle bounds = mapSource.getBounds();
        if (bounds != null)
        {
            dataMap.putDouble("boundsNorth", bounds.getNorth());
            dataMap.putDouble("boundsWest", bounds.getWest());
            dataMap.putDouble("boundsSouth", bounds.getSouth());
            dataMap.putDouble("boundsEast", bounds.getEast());
        }
        dataMap.putIntegerArrayList("sizes", new ArrayList<Integer>(Arrays.asList(mapSource.getAllSizes())));

        // After this put, lastPositionReport is cleared so that the next setCurrentPosition call
        // reports at once instead of waiting out the ten second gap.
        Wearable.getDataClient(App.getInstance()).putDataItem(request.asPutDataRequest());

        // Make sure we cause an immediate center update.
        lastPositionReport = null;
    }


    /**
     * Writes currentPosition and currentZoom to /map/center; both callers first make sure
     * currentPosition is non-null.
     */
    private void postCurrentPosition()
    {
        PutDataMapRequest request = PutDataMapRequest.create("/map/center");
        DataMap dataMap = request.getDataMap();
        dataMap.putDouble("latitude", currentPosition.getLatitude());
        dataMap.putDouble("longitude", currentPosition.getLongitude());
        dataMap.putInt("zoom", Math.round(currentZoom));
        Wearable.getDataClient(App.getInstance()).putDataItem(request.asPutDataRequest());
    }


    /**
     * Throttled to one report per POSITION_REPORT_FREQUENCY. With the last report at 1000 ms, a
     * call at 9000 ms (gap 8000) is dropped whole, position included, while a call at 11001 ms
     * (gap 10001) is stored and sent.
     */
    public void setCurrentPosition(GeoCoordinate origin, double zoomValue)
    {
        long now = Util.utcNow().getMillis();

        boolean doReport = lastPositionReport == null || (now-lastPositionReport) > POSITION_REPORT_FREQUENCY;
        if (!doReport) return;
        lastPositionReport = now;

        if (currentPosition == null)
        {
            currentPosition = new GeoCoordinate(origin);
        }
        else
        {
            currentPosition.set(origin);
        }
        // Zoom is rounded half up, so 12.5 becomes 13 and 12.4 becomes 12.
        currentZoom = (int) Math.round(zoomValue);

        postCurrentPosition();
    }


    //
    // Target handling

    private void listenToTargets()
    {
        final TargetManager mgr = TargetManager.getInstance();
        // Nothing is sent for targets until the manager has finished initializing; only then are
        // stale items cleared and the current ones posted.
        mgr.addOnInitializationDoneListener(new TargetManager.OnInitializationDoneListener() {
            @Override
            public void onInitializationDone()
            {
                // We first delete any old target data on the watch.
                Uri deleteUri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).path("/target/").authority("*").build();
                // Deletes every item under /target/ on all nodes (authority *, prefix filter) so
                // that old targets vanish from the watch. The completion callback runs whether or
                // not the delete succeeded.
                Wearable.getDataClient(App.getInstance()).deleteDataItems(deleteUri, DataClient.FILTER_PREFIX)
                        .addOnCompleteListener(new OnCompleteListener<Integer>() {
                            @Override
                            public void onComplete(Task<Integer> task)
                            {
                                // Once deleted, we can add the new info.
                                for (TargetBase target : mgr.getTargets())
                                {
                                    // Folders are never sent and never subscribed to.
                                    if (target instanceof TargetFolder) continue;

                                    if (target.isShownOnMap())
                                    {
                                        postTarget(target);
                                    }

                                    // Hidden targets are subscribed too, so onTargetUpdated can
                                    // post them once they become shown.
                                    target.addListener(WearableManager.this);
                                }

                                // Registered only after the initial pass, so add and remove events
                                // start arriving after the existing targets have been posted.
                                mgr.addTargetsListener(WearableManager.this);
                            }
                        });
            }

            @Override
            public void onInitialTargetCloudSyncDone()
            {

            }
        });
    }


    /**
     * Each target gets its own item path keyed by its UUID, so posting the same UUID again
     * replaces the earlier item.
     */
    private void postTarget(TargetBase target)
    {
        PutDataMapRequest dataRequest = PutDataMapRequest.create("/target/" + target.getUUID().toString()) ;
        DataMap dataMap = dataRequest.getDataMap();
        target.serializeForWearable(dataMap);
        Wearable.getDataClient(App.getInstance()).putDataItem(dataRequest.asPutDataRequest());
    }


    /**
     * Deletes the item at this exact path on any node; no prefix filter is given.
     */
    private void postDeleteTarget(String uuid)
    {
        Uri deleteTargetUri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).path("/target/" + uuid).authority("*").build();
        Wearable.getDataClient(App.getInstance()).deleteDataItems(deleteTargetUri);
    }




    //TargetManager.TargetsListener

    @Override
    public void onTrackingTargetAdded(TargetBase target)
    {
        // Follows the same rule as the initial pass: folders are skipped, shown targets are posted
        // and non-folders are subscribed.
        if (target instanceof TargetFolder) return;

        if (target.isShownOnMap())
        {
            postTarget(target);
        }

        target.addListener(WearableManager.this);
    }


    @Override
    public void onTrackingTargetRemoved(TargetBase target)
    {
        // The delete and the unsubscribe happen for any target type, folders included.
        String uuid = target.getUUID().toString();
        postDeleteTarget(uuid);
        target.removeListener(this);
    }


    @Override
    public void onTrackingTargetIdentityChanged(TargetBase target, UUID oldIdentity)
    {
        // The item under the old UUID is removed before posting under the new one, so the watch
        // keeps no copy under the old identity. The listener subscription is left as it is.
        postDeleteTarget(oldIdentity.toString());

        if (!(target instanceof TargetFolder) && target.isShownOnMap())
        {
            postTarget(target);
        }
    }


    // TargetUpdateListener

    @Override
    public void onTargetUpdated(TargetBase target, int wasNew, int changeFlags)
    {
        // Flags in 0x1a00 don't affect what the watch shows.
        if ((changeFlags & ~0x1a00) == 0)
        {
            // Nothing of interest for map changed here.
            return;
        }

        // Reached when any bit outside 0x1a00 is set. For example, flags 0x0200 masked with
        // ~0x1a00 give 0 and are ignored, while 0x0201 leaves 0x0001, so the target is posted
        // again or, if it is now hidden, deleted from the watch.
        if (target.isShownOnMap())
        {
            postTarget(target);
        }
        else
        {
            postDeleteTarget(target.getUUID().toString());
        }
    }

    /**
     * Posts the followed target's UUID at /map/following; null is written as an empty string.
     */
    public void onFollowingChanged(TargetBase following)
    {
        PutDataMapRequest request = PutDataMapRequest.create("/map/following");
        DataMap dataMap = request.getDataMap();
        dataMap.putString("target", following==null ? "" : following.getUUID().toString());
        request.asPutDataRequest();
        Wearable.getDataClient(App.getInstance()).putDataItem(request.asPutDataRequest());
    }

    /// Teams and voice recording

    private void listenToTeams()
    {
        // The class itself listens both for team changes and for the watch voice team setting;
        // both lead into updateTeamVoiceInfo.
        TeamsManager.getInstance().addListener(this);
        Settings.getInstance().teamForWatchVoice.addListener(this);
    }

    @Override
    public void onTeamsChanged()
    {
        updateTeamVoiceInfo();
    }

    @Override
    public void onVoiceRecordingCompleted(boolean isCanceled)
    {
        // not interesting here
    }


    @Override
    public void settingChanged(Settings.Setting<?> setting)
    {
        updateTeamVoiceInfo();
    }


    /**
     * Tells the watch whether the voice recording UI should be visible,
     * based on the team chosen for watch voice messages.
     */
    private void updateTeamVoiceInfo()
    {
        String id = Settings.getInstance().teamForWatchVoice.get();
        Team team;
        boolean isVisible;

        // An empty, unset or NONE id means no team. Any other value must parse as a UUID, or
        // UUID.fromString throws IllegalArgumentException.
        if (id == null || id.isEmpty() || id.equals("NONE"))
        {
            team = null;
        }
        else
        {
            team = TeamsManager.getInstance().getTeam(UUID.fromString(id));
        }
        isVisible = team != null;

        // With exactly one team and no explicit NONE, the recorder is shown anyway. An empty id or
        // an unknown UUID with one team gives true; NONE with one team stays false, and so does an
        // empty id with two teams.
        if (team == null && !"NONE".equals(id) && TeamsManager.getInstance().getTeams().size() == 1)
        {
            // There is only one team anyway, so we might as well have a recorder visible.
            isVisible = true;
        }

        PutDataMapRequest request = PutDataMapRequest.create("/team/voice");
        DataMap dataMap = request.getDataMap();
        dataMap.putBoolean("visible", isVisible);
        Wearable.getDataClient(App.getInstance()).putDataItem(request.asPutDataRequest());
    }


    // DataClient.OnDataChangedListener

    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        // Only changed items at the exact path /recorded-audio are acted on; delete events and
        // other paths are passed over.
        for (DataEvent dataEvent : dataEvents)
        {
            DataItem dataItem = dataEvent.getDataItem();
            if (dataItem == null) continue;
            String path = dataItem.getUri().getPath();
            if (path == null) continue;

            if (dataEvent.getType() == DataEvent.TYPE_CHANGED)
            {
                DataMapItem.fromDataItem(dataItem).getDataMap();

                if (path.compareTo("/recorded-audio") == 0)
                {
                    // Voice recording from the watch; send it to the default team.
                    Asset asset = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap().getAsset("audio");
                    // The asset's contents are fetched asynchronously, and the stream reaches
                    // TeamsManager only on success; nothing here handles a failure.
                    Task<DataClient.GetFdForAssetResponse> fdTask = Wearable.getDataClient(App.getInstance()).getFdForAsset(asset);
                    fdTask.addOnSuccessListener(new OnSuccessListener<DataClient.GetFdForAssetResponse>() {
                        @Override
                        public void onSuccess(DataClient.GetFdForAssetResponse getFdForAssetResponse) {
                            InputStream is = getFdForAssetResponse.getInputStream();
                            TeamsManager.getInstance().voiceRecordingSendDefault(is);
                        }
                    });

                }
            }
        }
    }
}
