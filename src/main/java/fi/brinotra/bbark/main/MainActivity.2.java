package fi.brinotra.bbark.main;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapMeasureLine;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.network.GetLatestAppVersionTransaction;
import fi.brinotra.bbark.network.tanger.MapSearchTransaction;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TimeCursor;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.widget.MainLayout;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollectionCollection;
import fi.brinotra.mapview.LocationRectangle;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapElement;
import fi.brinotra.mapview.TileSource;
import fi.brinotra.tilecache.LocalTileCache;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BBarkActivity implements MapManager.Listener, Settings.Listener,
        LicenseManager.Listener, Map.Listener, Compass.Listener,
        TargetManager.OnInitializationDoneListener, TargetManager.TargetsListener, LineAreaBar.Listener,
        LocalTileCache.TileCacheEventListener, MapLayerChooserDialog.Listener, TeamsManager.Listener,
        TeamChatDialog.Listener {

    /**
     * Accepts names that start with three dot-separated numbers and ignores anything after the
     * third, so "2.10.3-rc" and "2.10.3" compare as equal. The groups are later compared as
     * integers, not as strings.
     */
    private static final Pattern versionPattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+).*$");

    private final Settings settings = Settings.getInstance();
    private boolean userExit = false;
    private LinkedList<Runnable> pendingUIOperations = new LinkedList<>();


    private boolean autoMapPending = false;
    private long centerToMessage = -1, playVoiceMessage = -1;
    private String openChat = null;
    private boolean positionShareOn = false;
    private String positionShareTitle = null;
    private LineAreaBar lineAreaBar;
    private ActiveSource currentBaseSource = null;

    private static class ActiveSource {
        ActiveSource(MapSource source) {
            this.source = source;
            this.gen = source.getGeneration();
        }

        MapSource source;
        int gen;
    }

    private HashMap<String, Pair<ActiveSource, TileSource>> currentAddedSources =
            new HashMap<>();

    private TargetBase selectedTarget = null;
    private SparseArray<MapViewFunction> draggables = new SparseArray<>();
    private MainLayout mainLayout;
    private Map map;
    private View infoCards;
    private Compass compass;
    private ChatDrawingBar chatDrawingBar;
    private MapElement drawing, drawingShadow;
    private String drawingTarget = null;
    private ScheduledFuture saveStateSchedule;
    private boolean currentlyRunning;
    private boolean voiceDialogShowing;
    MapMeasureLine newLineArea;
    Team newLineAreaTeam;
    private CoordinatorLayout coordLayout;

    @Override
    protected void onResume() {
        super.onResume();

        if (!App.getInstance().checkUiFlag(R.id.ui_started_up)) {
            LicenseManager.getInstance().onStart();
            if (LicenseManager.getInstance().isLicensePresent() || actOnLicenseState()) {
                if (!App.getInstance().checkUiFlag(R.id.ui_gps_query_shown) &&
                        TargetManager.getInstance().getLocalUser().isGpsDesired())
                    requestGpsPermission();
                  // The update check runs asynchronously, only before the started-up UI flag is
                  // set, and only when a license is present or actOnLicenseState() returns true.
                  new GetLatestAppVersionTransaction() {
                    @Override
                    protected void onPostExecute(String serverVersionName) {
                        try {
                            final String pkg = MainActivity.this.getPackageName();
                            Matcher matcher = versionPattern.matcher(serverVersionName);
                            boolean have_update = false;
                            PackageManager pm = MainActivity.this.getPackageManager();
                            String currentVersionName = pm.getPackageInfo(pkg, 0).versionName;
                            Matcher current = versionPattern.matcher(currentVersionName);
                            if (matcher.matches() && matcher.groupCount() == 3) {
                                if (current.matches() && current.groupCount() == 3) {
                                    // Compare major, minor and patch in that order, and the first
                                    // component that differs decides. For server 1.10.0 against
                                    // installed 1.9.5, 10 > 9 sets have_update; for 1.8.9 against
                                    // 1.9.0, 8 < 9 stops without an update. Equal versions leave
                                    // have_update false.
                                    for (int i = 1; i <= 3; i++) {
                                        int server_num = Integer.parseInt(matcher.group(i));
                                        int current_num = Integer.parseInt(current.group(i));
                                        if (server_num > current_num) {
                                            have_update = true;
                                            break;
                                        } else if (server_num < current_num)
                                            break;
                                    }

                                    if (have_update)
                                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.new_version_title)
                                                .setMessage(R.string.new_version_text)
                                                .setPositiveButton(R.string.action_upgrade,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    // The market: scheme opens the store app. If no
                                                                    // activity handles it, the same package is opened
                                                                    // through the web URL instead.
                                                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                                                                } catch (ActivityNotFoundException anfe) {
                                                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                                                                }
                                                            }
                                                        })
                                                .setNegativeButton(R.string.action_no_thanks, null).create().show();
                                }
                            }
                        } catch (Exception ignored) {

                        }
                    }
                }.execute();

                // With the safety setting on, hints are forced on. Otherwise, while hints stay
                // off, each qualifying start-up raises the counter by one.
                if (settings.bbarkSafety.get()) {
                    settings.hintsSafety.set(true);
                } else if (!settings.hintsSafety.get()) {
                    settings.hintsSafetyCounter.set(settings.hintsSafetyCounter.get() + 1);
                }
            }

            new AlertDialog.Builder(this).setTitle(R.string.new_version_title)
                    .setMessage(R.string.new_version_t7)
                    .setPositiveButton(R.string.action_upgrade,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fi.tracker.trabbent")));
                                    } catch (ActivityNotFoundException anfe) {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=fi.tracker.trabbent")));
                                    }
                                }
                            })
                    .setNegativeButton(R.string.action_no_thanks, null).create().show();


        } else if (!App.getInstance().checkUiFlag(R.id.ui_gps_query_shown) &&
                TargetManager.getInstance().getLocalUser().isGpsDesired())
            requestGpsPermission();

        // Saves the map position every 15 s while resumed, with the first save at 15 s. The task
        // runs on a pool thread, so it posts the save to the UI thread. onPause cancels it.
        saveStateSchedule = App.getInstance().getThreadPoolExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveMapPosition();
                    }
                });
            }
        }, 15000, 15000, TimeUnit.MILLISECONDS);
        // The flag is set before draining, so a queued operation that calls runWhenActive runs at
        // once instead of being queued again. The loop rechecks the flag, so the drain stops if an
        // operation clears it, and the rest stay queued in order.
        currentlyRunning = true;
        while (!pendingUIOperations.isEmpty() && currentlyRunning)
            pendingUIOperations.removeFirst().run();

        if (compass != null)
            compass.addListener(this);

        if (selectedTarget instanceof MobileTarget)
            TargetManager.getInstance().setPollFocus((MobileTarget) selectedTarget);

        requestMapInfoUpdate();
        updateTargetCycle();
        refreshCrosshair(false);
        // An archived session always opens with the timeline shown.
        if (TargetManager.getInstance().isArchivedSession())
            draggables.get(R.id.func_timeline).setChecked(true);

        // A forced position is used once. Both settings are cleared before use, and any selected
        // target is deselected first. Below zoom 10 the map also zooms to 15; otherwise only the
        // centre moves and the zoom is kept.
        Double forceLat = settings.mapForceLatitude.get(), forceLon = settings.mapForceLongitude.get();
        if (forceLat != null && forceLon != null) {
            settings.mapForceLatitude.set(null);
            settings.mapForceLongitude.set(null);
            selectTarget(null, false, false);
            GeoCoordinate forcePos = new GeoCoordinate(forceLat, forceLon);
            if (map.getZoomLevel() < 10)
                map.setView(forcePos, 15);
            else
                map.setCenter(forcePos);
        }

        TeamsManager.getInstance().addListener(this);
        updateTeamDraggables();
        drawingSetup();
        releaseHintGuard();
        // 2: this activity acts as the motion helper
        TargetManager.getInstance().getLocalUser().setHelperActivity(this, 2);

        // A message id above zero is a pending request, and -1 means none. Each team is checked
        // once its initial messages are ready, and the id is reset once a team holds the message,
        // so only the first team that has it acts.
        if (centerToMessage > 0 || playVoiceMessage > 0) {
            for (final Team team : TeamsManager.getInstance().getTeams()) {
                team.whenInitialMessagesReady(new Runnable() {
                    @Override
                    public void run() {
                        if (centerToMessage > 0L) {
                            Team.Message m_found = team.getMessage(centerToMessage);
                            if (m_found != null) {
                                drawingVisualize(team, m_found, false, false);
                                centerToMessage = -1L;
                            }
                        }
                        if (playVoiceMessage > 0L) {
                            Team.Message m_found = team.getMessage(playVoiceMessage);
                            if (m_found != null) {
                                App.getInstance().playAudioUrl(m_found.getData());
                                playVoiceMessage = -1L;
                            }
                        }
                    }
                });
            }
        }

        // openChat holds a team UUID string. It is cleared whether or not the team exists, so an
        // unknown id is tried only once.
        if (openChat != null) {
            Team t = TeamsManager.getInstance().getTeam(UUID.fromString(openChat));
            if (t != null)
                openTeamChat(t);
            openChat = null;
        }

        WearableManager.getInstance().start();
        Log.i("bbark/Main", "Resumed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume. Once currentlyRunning is false, runWhenActive queues work instead of
        // running it.
        TargetManager.getInstance().getLocalUser().setHelperActivity(null, 0);
        TeamsManager.getInstance().removeListener(this);
        reserveHintGuard();

        if (compass != null)
            compass.removeListener(this);
        currentlyRunning = false;
        if (saveStateSchedule != null) {
            // cancel(false) lets a save already in progress finish. The explicit save below covers
            // the time since the last scheduled run.
            saveStateSchedule.cancel(false);
            saveStateSchedule = null;
        }
        saveMapPosition();
        TargetManager.getInstance().setPollFocus(null);
        WearableManager.getInstance().stop();
        Log.i("bbark/Main", "Paused");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saveHelpCardState(outState);
        outState.putBoolean("timelineVisible", draggables.get(R.id.func_timeline).isChecked());

        if (newLineArea != null) {
            // Points are flattened as lat,lon pairs, so two points become [lat0, lon0, lat1,
            // lon1]. The key records which mode was checked, so the restore reopens the same mode.
            double[] toSave = new double[newLineArea.getPoints().size() * 2];
            for (int ct = 0; ct < newLineArea.getPoints().size(); ++ct) {
                GeoCoordinate gc = newLineArea.getPoints().get(ct);
                toSave[ct * 2] = gc.getLatitude();
                toSave[ct * 2 + 1] = gc.getLongitude();
            }
            outState.putDoubleArray(draggables.get(R.id.func_new_area).isChecked() ? "areaPoints" : "linePoints", toSave);
        }

        if (positionShareOn) {
            outState.putBoolean("positionShare", true);
            if (positionShareTitle != null)
                outState.putString("positionShareTitle", positionShareTitle);
        }

        // drawing is expected to be non-null whenever drawingTarget is set.
        if (drawingTarget != null) {
            outState.putString("drawingTarget", drawingTarget);
            outState.putParcelable("drawingCoordinates", drawing.getPointLists());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        restoreHelpCardState(savedInstanceState);

        // The timeline is shown again if it was visible before, or if the time cursor is not in
        // realtime.
        final boolean showTimeline = savedInstanceState.getBoolean("timelineVisible") ||
                !TimeCursor.getInstance().isRealtime();
        final double[] linePoints = savedInstanceState.getDoubleArray("linePoints"),
                areaPoints = savedInstanceState.getDoubleArray("areaPoints");
        // Checking the draggables and filling newLineArea wait for the first layout pass. The
        // listener removes itself, so this runs once. A saved line takes precedence over an area,
        // and an odd trailing element is dropped by length / 2.
        coordLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                draggables.get(R.id.func_timeline).setChecked(showTimeline);
                if (linePoints != null) {
                    draggables.get(R.id.func_new_line).setChecked(true);
                    for (int ct = 0; ct < linePoints.length / 2; ++ct)
                        newLineArea.getPoints().add(new GeoCoordinate(
                                linePoints[ct * 2], linePoints[ct * 2 + 1]));
                } else if (areaPoints != null) {
                    draggables.get(R.id.func_new_area).setChecked(true);
                    for (int ct = 0; ct < areaPoints.length / 2; ++ct)
                        newLineArea.getPoints().add(new GeoCoordinate(
                                areaPoints[ct * 2], areaPoints[ct * 2 + 1]));
                }
                coordLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Replays the share-position click so that sharing restarts with the restored title.
        if (savedInstanceState.getBoolean("positionShare")) {
            positionShareTitle = savedInstanceState.getString("positionShareTitle");
            draggables.get(R.id.func_share_position).onClick(null);
        }

        if (TeamsManager.getInstance().isVoiceRecordingOn())
            showVoiceRecordingDialog();
        String drawingTarget = savedInstanceState.getString("drawingTarget");
        GeoCoordinateCollectionCollection drawingCoordinates = savedInstanceState.getParcelable("drawingCoordinates");
        // The drawing is restored only when both the target and its points were saved.
        // drawingStart runs before the point lists are set.
        if (drawingTarget != null && drawingCoordinates != null) {
            drawingStart(drawingTarget);
            drawing.setPointLists(drawingCoordinates);
            drawingShadow.setPointLists(drawingCoordinates);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Target selection, map search, new area and report activities
            case 3:
            case 4:
            case 5:
                switch (resultCode) {
                    // A target was selected
                    case 2:
                        String targetId = data.getStringExtra("target");
                        if (targetId != null) {
                            TargetBase newTarget = TargetManager.getInstance().getTarget(UUID.fromString(targetId));
                            if (newTarget != null)
                                selectTarget(newTarget, true, true);
                        }
                        break;

                    // A line was selected
                    case 3:
                        draggables.get(R.id.func_new_line).setChecked(true);
                        String teamId = data.getStringExtra("team");
                        if (teamId != null)
                            newLineAreaTeam = TeamsManager.getInstance().getTeam(UUID.fromString(teamId));
                        break;

                    // An area was selected
                    case 4:
                        draggables.get(R.id.func_new_area).setChecked(true);
                        teamId = data.getStringExtra("team");
                        if (teamId != null)
                            newLineAreaTeam = TeamsManager.getInstance().getTeam(UUID.fromString(teamId));
                        break;
                }
                break;

            // License activity
            case 1:
                licenseActivityDone(resultCode);
                break;

            // GPS settings activity
            case 2:
                TargetManager.getInstance().getLocalUser().gpsActivityCompleted(resultCode, data);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs r immediately while resumed. Otherwise r is queued until the next onResume drains the
     * queue in FIFO order. Returns whether r ran now.
     */
    private boolean runWhenActive(Runnable r) {
        if (currentlyRunning) {
            r.run();
            return true;
        } else {
            pendingUIOperations.add(r);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (mainLayout.isDrawerOpen(Gravity.START))
            mainLayout.closeDrawer(Gravity.START);
        else if (mainLayout.isDrawerOpen(Gravity.END))
            mainLayout.closeDrawer(Gravity.END);
        else {
            // Back closes things in this order: drawers, then the fragment back stack, help cards,
            // the drawing bar, the timeline, the line/area bar, and finally asks to confirm exit.
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                // Popping the voice dialog also cancels the recording in progress.
                if (entry.getName().equals("teamVoiceDialog")) {
                    voiceDialogShowing = false;
                    TeamsManager.getInstance().voiceRecordingCancel();
                }
                fm.popBackStack();
            } else if (infoCards.getVisibility() == View.VISIBLE)
                hideHelpCards();
            else if (chatDrawingBar.getVisibility() == View.VISIBLE)
                drawingStop();
            else if (draggables.get(R.id.func_timeline).isChecked())
                draggables.get(R.id.func_timeline).setChecked(false);
            else if (lineAreaBar.getVisibility() == View.VISIBLE)
                lineAreaBar.setVisibility(View.INVISIBLE);
            else {
                //Closing the app from the back button is quite easy, confirm the closing with the user
                Snacker.longSnack(R.string.confirm_exit, R.string.action_exit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before finish() to mark that the user chose to exit.
                        userExit = true;
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Location permission request
            case 2:
                permissionsForLocation(grantResults);
                break;

            // Voice recording permission request
            case 4:
                voicePermissions(grantResults);
                break;
        }
    }

    @Override
    public void mapsUpdated() {
        MapManager manager = MapManager.getInstance();

        draggables.get(R.id.func_map_search).setEnabled(MapSearchTransaction.doable());
        // The automatic map choice is one-shot. It is cleared even when the position is unknown,
        // so it is not retried.
        if (autoMapPending) {
            autoMapPending = false;
            GeoCoordinate pos = TargetManager.getInstance().getLocalUser().getPosition();
            if (pos != null && !pos.isUnknown())
                switchToRecommendedMap(pos, null);
        }

        boolean dirty = false;

        Map.Transformation baseTransformation = null;
        String baseId = settings.mapBaseLayer.get();
        if (currentBaseSource != null)
            baseTransformation = currentBaseSource.source.getTransformation();
        // The base is switched when none is active or when settings name a different id. A null
        // setting keeps the current base.
        if (currentBaseSource == null || (baseId != null && !Util.equal(currentBaseSource.source.getId(), baseId))) {
            MapSource newBaseSource = settings.mapBaseLayer.get() != null ?
                    manager.getMapById(baseId) : null;
            if (newBaseSource == null)
                newBaseSource = manager.getDefaultMap();
            // With no usable base at all, the base is cleared and the method returns before any
            // overlay handling.
            if (newBaseSource == null) {
                map.setBaseSource(null, null);
                return;
            } else {
                LocationRectangle oldView = map.getView();
                map.setBaseSource(newBaseSource.getTileSource(), manager.getDefaultMap().getTileSource());

                currentBaseSource = new ActiveSource(newBaseSource);
                baseTransformation = newBaseSource.getTransformation();
                // This is a reference comparison. The view is reset to the new world bounds if the
                // old centre falls outside them; otherwise the old view is restored only when the
                // transformation object changed.
                boolean transformationChanged = baseTransformation != map.getTransformation();
                map.setTransformation(baseTransformation);
                GeoCoordinate oldCenter = map.getCenter();
                LocationRectangle newBounds = newBaseSource.getWorldBounds();
                if (newBounds != null && oldCenter != null && !oldCenter.isUnknown() && !newBounds.inBounds(oldCenter))
                    map.setView(newBounds);
                else if (transformationChanged && oldView != null)
                    map.setView(oldView);

                // Each source's disclaimer is shown at most once.
                if (!newBaseSource.getDisclaimerShown()) {
                    showHelpCard(newBaseSource.getDisclaimer());
                    newBaseSource.setDisclaimerShown();
                }
            }
        } else {
            MapSource activeBase = manager.getMapById(baseId);
            // The same base is still active. A higher generation only marks the layers dirty, so
            // tiles refresh without resetting the base or the view.
            if (activeBase != null && currentBaseSource.gen < activeBase.getGeneration()) {
                currentBaseSource.gen = activeBase.getGeneration();
                dirty = true;
            }
        }

        // Overlays exist only while the base has no transformation. A transformed base removes
        // every overlay, and none are added below. An overlay is also removed when it is no longer
        // wanted or no longer known. Removing through the iterator keeps the loop valid.
        Set<String> desiredLayers = settings.mapAdditionalLayers.get();
        for (Iterator<java.util.Map.Entry<String, Pair<ActiveSource, TileSource>>> it = currentAddedSources.entrySet().iterator();
             it.hasNext(); ) {
            java.util.Map.Entry<String, Pair<ActiveSource, TileSource>> cas = it.next();
            MapSource active = manager.getMapById(cas.getKey());
            if (desiredLayers == null || !desiredLayers.contains(cas.getKey()) || active == null ||
                    baseTransformation != null) {
                map.removeOverlaySource(cas.getValue().second);
                it.remove();
            } else if (cas.getValue().first.gen < active.getGeneration()) {
                cas.getValue().first.gen = active.getGeneration();
                dirty = true;
            }
        }

        // Adds each newly wanted layer. Ids the manager does not know are skipped and tried again
        // on the next update.
        if (desiredLayers != null && baseTransformation == null) for (String layerId : desiredLayers)
            if (!currentAddedSources.containsKey(layerId)) {
                MapSource newSource = manager.getMapById(layerId);
                if (newSource != null) {
                    TileSource addedSource = newSource.getTileSource();
                    map.addOverlaySource(addedSource);
                    currentAddedSources.put(layerId, Pair.create(new ActiveSource(newSource), addedSource));

                    if (!newSource.getDisclaimerShown()) {
                        showHelpCard(newSource.getDisclaimer());
                        newSource.setDisclaimerShown();
                    }
                }
            }

        // Layers are refreshed only when an active source's generation rose.
        if (dirty)
            map.layersUpdated();
        updateMapButtons();
    }

}
