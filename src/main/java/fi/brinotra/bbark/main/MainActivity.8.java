package fi.brinotra.bbark.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapMeasureLine;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.targetui.EditTargetActivity;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.widget.MainLayout;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;
import fi.brinotra.mapview.Map;
import fi.brinotra.tilecache.LocalTileCache;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Main map screen. It handles the crosshair and measurement line, line and area drawing, help
 * cards, target cycling, and the per-team chat, draw and voice functions.
 */
public class MainActivity extends BBarkActivity
        implements TargetManager.OnInitializationDoneListener, Settings.Listener,
        Map.Listener, Compass.Listener, TargetManager.TargetsListener, LineAreaBar.Listener,
        MapLayerChooserDialog.Listener, TeamsManager.Listener,
        TeamChatDialog.Listener, LicenseManager.Listener, LocalTileCache.TileCacheEventListener,
        MapManager.Listener {
    
    /**
     * One dp, converted to pixels for the current screen density.
     */
    private static final float MEASUREMENT_LINE_WIDTH = Util.dpToPx(1.0f);
    
    private static HelpCard cardsInitialUpgraded[] = {
            new HelpCard("b-bark.png", R.string.card_upgrade_welcome, 0),
            new HelpCard("dev-list-arrows.jpg", R.string.card_initial_drawers, 0),
            new HelpCard(R.string.card_initial_easy_mode, 0),
    };
    private static HelpCard cardsInitialFresh[] = {
            new HelpCard("b-bark.png", R.string.card_fresh_welcome, 0),
            new HelpCard("dev-list-arrows.jpg", R.string.card_initial_drawers, 0),
            new HelpCard(R.string.card_initial_easy_mode, 0),
    };
    private static HelpCard cardsFullMode[] = {
            new HelpCard("dragging-bark-vision.jpg", R.string.card_full_mode_customize, 0),
            new HelpCard("gesture-rotate.jpg", R.string.card_full_mode_gestures, 0),
            new HelpCard("isoniemi.jpg", R.string.card_full_mode_private_maps, 0),
    };
    private static HelpCard cardsTargetInfoBar[] = {
            new HelpCard("swipe-infobar.jpg", R.string.card_infobar_swipe, 0),
    };
    private static HelpCard cardsSafety[] = {
            new HelpCard("bbark-safety.jpg", R.string.card_safety, 2),
    };
    
    private final Settings settings = Settings.getInstance();
    
    private boolean autoCenterToMe = false;
    private boolean autoMapPending = false;
    
    /**
     * Hints are blocked while hintGuard is above 0. It starts at 1, so nothing shows until a
     * matching releaseHintGuard. hintTicket lets reserveHintGuard cancel hints that are already
     * posted.
     */
    private int hintGuard = 1;
    private int hintTicket = 1;
    private TargetBase selectedTarget = null;
    
    private MainLayout mainLayout;
    private Map map;
    private View crosshair;
    
    private TargetPane targetPane;
    private SparseArray<MapViewFunction> draggables = new SparseArray<>();
    MapViewFunction cycle;
    MobileTarget cycleNext;
    
    private LineAreaBar lineAreaBar;
    MainMenuGroup chatGroup;
    
    /**
     * Crosshair state as the code uses it: 0 hidden, 1 fading in, 2 shown, 3 fading out.
     */
    private int chState = 2;
    private ScheduledFuture<Void> chHide = null;
    private int chHideTicket = 0;
    
    private MapMeasureLine measureLine = null;
    private ValueAnimator measureAnim = null;
    
    /**
     * Maps a team UUID to the view-function id of that team's chat, draw or voice function.
     */
    HashMap<UUID, Integer> teamChatDraggables = new HashMap<>();
    HashMap<UUID, Integer> teamDrawDraggables = new HashMap<>();
    HashMap<UUID, Integer> teamVoiceDraggables = new HashMap<>();
    private String drawingTarget = null;
    MapMeasureLine newLineArea;
    Team newLineAreaTeam;

    /**
     * Rebuilds the measurement line from the current positions. Unless calledByItself is set, it
     * also shows the crosshair and restarts its hide timer; with calledByItself only the line is
     * updated.
     */
    void refreshCrosshair(final boolean calledByItself) {
        // While drawing, the crosshair is hidden at once and marked 0, so the next normal refresh
        // fades it back in.
        if (drawingTarget != null) {
            crosshair.setAlpha(0f);
            chState = 0;
            return;
        }
        // The measurement line is not updated while a new line or area is being drawn, and it is
        // removed when the setting is off.
        if (settings.showMeasurementLines.get() && newLineArea == null) {
            if (measureLine == null) {
                measureLine = new MapMeasureLine(this, 1, map);
                measureLine.setStrokeWidth(MEASUREMENT_LINE_WIDTH);
            }
            GeoCoordinateCollection measurePoints = measureLine.getPoints();
            GeoCoordinate mapCenter = map.getCenter();
            if (mapCenter == null || mapCenter.isUnknown()) {
                measurePoints.clear();
            } else {
                MobileTarget me = TargetManager.getInstance().getLocalUser();
                GeoCoordinate myPos = me.getPosition();
                GeoCoordinate selectedPos =
                        selectedTarget == null ? null : selectedTarget.getPosition();
                // Point 0 is my position when it is known and shown on the map, otherwise the
                // selected target. Point 1 is always the map center. The list is edited in place
                // rather than rebuilt.
                if (myPos == null || myPos.isUnknown() || !me.isShownOnMap()) {
                    if (selectedPos == null || selectedPos.isUnknown()) {
                        measurePoints.clear();
                    } else {
                        int c = measurePoints.size();
                        if (c == 0) {
                            measurePoints.add(selectedPos);
                            measurePoints.add(mapCenter);
                        } else if (c == 1) {
                            measurePoints.set(0, selectedPos);
                            measurePoints.add(mapCenter);
                        } else {
                            measurePoints.set(0, selectedPos);
                            measurePoints.set(1, mapCenter);
                        }
                        // Without my position there is no third leg, so a selected-target point
                        // left over from an earlier refresh is dropped.
                        if (measurePoints.size() > 2) {
                            measurePoints.remove(2);
                        }
                    }
                } else {
                    int c = measurePoints.size();
                    if (c == 0) {
                        measurePoints.add(myPos);
                        measurePoints.add(mapCenter);
                    } else if (c == 1) {
                        measurePoints.set(0, myPos);
                        measurePoints.add(mapCenter);
                    } else {
                        measurePoints.set(0, myPos);
                        measurePoints.set(1, mapCenter);
                    }
                    // A third point at the selected target is added only when that position is
                    // known and the target is not the local user, for example me, then center,
                    // then the selected target.
                    if (selectedPos == null || selectedPos.isUnknown() || selectedTarget == me) {
                        if (measurePoints.size() > 2) {
                            measurePoints.remove(2);
                        }
                    } else {
                        if (measurePoints.size() == 2) {
                            measurePoints.add(selectedPos);
                        } else {
                            measurePoints.set(2, selectedPos);
                        }
                    }
                }
            }
        } else if (measureLine != null) {
            measureLine.remove();
            measureLine = null;
        }
        
        if (calledByItself) return;

        // From hidden, alpha is reset to 0 so the fade starts from transparent. A running fade-out
        // is cancelled, and the fade-in continues from the current alpha.
        if (chState == 0) {
            crosshair.setAlpha(0f);
        } else if (chState == 3) {
            crosshair.animate().cancel();
        }
        if (chState == 0 || chState == 3) {
            crosshair.animate()
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            chState = 2;
                        }})
                    .alpha(1f)
                    .start();
            if (measureAnim != null) {
                measureAnim.cancel();
                measureAnim = null;
            }
            measureAnim = ValueAnimator.ofFloat(0f, 1f);
            measureAnim.setDuration(500);
            measureAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The field is read rather than the callback argument, so updates are ignored
                    // once the field has been cleared. At value 0.5 the line alpha is (int)(255 *
                    // 0.5) = 127.
                    if (measureAnim == null || measureLine == null) return;
                    int alpha = (int)(255 * (float)measureAnim.getAnimatedValue());
                    measureLine.setAlpha(alpha);
                }
            });
            measureAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    measureAnim = null;
                }});
            measureAnim.start();
            chState = 1;
        }
        // Every refresh cancels the pending hide, so the crosshair stays up as long as refreshes
        // keep arriving within the timeout.
        if (chHide != null) {
            chHide.cancel(false);
            chHide = null;
        }
        // Auto-hide is off when the timeout is 0 or less, or when the crosshair has a click
        // listener.
        if (settings.crosshairTimeout.get() > 0 && !crosshair.hasOnClickListeners()) {
            // Each scheduled hide takes a new ticket. cancel(false) cannot stop a task that is
            // already running, so this check on the UI thread drops any hide that a later refresh
            // has replaced.
            final int myTicket = ++chHideTicket;
            chHide = App.getInstance().getThreadPoolExecutor().schedule(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    App.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The timeout is read again here because it may have been set to 0
                            // after scheduling. In that case the crosshair stays visible.
                            if (myTicket == chHideTicket &&
                                    settings.crosshairTimeout.get() > 0) {
                                chHide = null;
                                if (chState == 1) {
                                    crosshair.animate().cancel();
                                }
                                // A fade-out starts only from state 1 or 2. A crosshair that is
                                // already hidden or fading out is left as it is.
                                if (chState == 1 || chState == 2) {
                                    crosshair.animate()
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override public void onAnimationEnd(Animator animation) {
                                                    chState = 0;
                                                }})
                                            .alpha(0f)
                                            .start();
                                    if (measureAnim != null) {
                                        measureAnim.cancel();
                                        measureAnim = null;
                                    }
                                    measureAnim = ValueAnimator.ofFloat(1f, 0f);
                                    measureAnim.setDuration(500);
                                    measureAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            if (measureAnim == null || measureLine == null) return;
                                            int alpha = (int)(255 * (float)measureAnim.getAnimatedValue());
                                            measureLine.setAlpha(alpha);
                                        }
                                    });
                                    measureAnim.addListener(new AnimatorListenerAdapter() {
                                        @Override public void onAnimationEnd(Animator animation) {
                                            measureAnim = null;
                                        }});
                                    measureAnim.start();
                                    chState = 3;
                                }
                            }
                        }
                    });
                    return null;
                }
            }, settings.crosshairTimeout.get(), TimeUnit.MILLISECONDS);
        }
    }
    
    void updateTargetCycle() {
        // Centering on me happens once, at zoom 15, the first time my position is known. If
        // switchToRecommendedMap returns false, autoMapPending is set.
        if (autoCenterToMe) {
            GeoCoordinate myPos =
                    TargetManager.getInstance().getLocalUser().getPosition();
            if (myPos != null && !myPos.isUnknown()) {
                map.setView(myPos, 15.0);
                autoCenterToMe = false;
                if (!switchToRecommendedMap(myPos, null)) {
                    autoMapPending = true;
                }
            }
        }
        // Without a target pane there is no next target. The cycle button then has no image and is
        // disabled.
        MobileTarget next =
                targetPane == null ? null :
                        targetPane.getNextMobile(
                                selectedTarget instanceof MobileTarget ? ((MobileTarget)selectedTarget) : null);
    
        if (next == null) {
            cycle.getButton().setImageResource(0);
            cycle.setEnabled(false);
        } else if (next == TargetManager.getInstance().getLocalUser()) {
            cycle.getButton().setImageResource(R.drawable.ic_my_location_black_24dp, false);
            cycle.setEnabled(true);
        } else {
            cycle.getButton().setImageResource(next.getStyle().getDrawable(),
                    next.getColor().getFilter());
            cycle.setEnabled(true);
        }
        
        cycleNext = next;
    }
    
    void startLineArea(boolean isArea) {
        newLineArea = new MapMeasureLine(this,
                isArea ? 4 : 1,
                map);
        newLineArea.setStrokeWidth(MEASUREMENT_LINE_WIDTH);
        // ARGB colour: white at alpha 0x60, about 38% opaque.
        newLineArea.setFillColor(0x60ffffff);
        newLineAreaTeam = null;
        if (isArea) {
            lineAreaBar.startArea(newLineArea.getPoints());
        } else {
            lineAreaBar.startLine(newLineArea.getPoints());
        }
    }
    
    void stopLineArea() {
        if (newLineArea != null) {
            lineAreaBar.stop();
            newLineArea.remove();
            newLineArea = null;
            newLineAreaTeam = null;
        }
    }
    
    @Override
    public void onLineAreaAddPoint() {
        // A point is added only when the map center is known and a line or area is being drawn.
        GeoCoordinate mapCenter = map.getCenter();
        if (mapCenter == null || mapCenter.isUnknown()) return;
        if (newLineArea == null) return;
        GeoCoordinateCollection pts = newLineArea.getPoints();
        if (pts.isEmpty()) {
            pts.add(mapCenter);
        }
        // The last point always follows the map center (see updateLineArea), so each new fixed
        // point is inserted just before it. On an empty list the center is added first, giving two
        // points: one fixed and one live.
        pts.add(pts.size() - 1, mapCenter);
    }
    
    @Override
    public void onLineAreaRemovePoint() {
        if (newLineArea == null) return;
        GeoCoordinateCollection pts = newLineArea.getPoints();
        // With one or two points there is at most one fixed point besides the live one, so
        // everything is cleared. Otherwise the last fixed point, at size - 2, is removed and the
        // live point stays last.
        switch (pts.size()) {
            case 0:
                return;
            case 1:
            case 2:
                pts.clear();
                return;
            default:
                pts.remove(pts.size() - 2);
                return;
        }
    }
    
    private void updateLineArea() {
        if (newLineArea != null) {
            GeoCoordinateCollection pts = newLineArea.getPoints();
            if (!pts.isEmpty()) {
                GeoCoordinate mapCenter = map.getCenter();
                if (mapCenter != null && !mapCenter.isUnknown()) {
                    pts.set(pts.size() - 1, mapCenter);
                }
            }
        }
    }
    
    @Override
    public void onLineAreaSave() {
        if (newLineArea != null && !newLineArea.getPoints().isEmpty()) {
            Intent intent = new Intent(this, EditTargetActivity.class);
            intent.putExtra("newTarget",
                    lineAreaBar.forArea() ? "AREA" : "LINE");
            if (newLineAreaTeam != null) {
                intent.putExtra("targetTeam",
                        newLineAreaTeam.getUUID().toString());
            }
            // Coordinates are flattened as latitude, longitude pairs, including the live last
            // point. Three points give an array of 6 doubles.
            double[] pts = new double[2 * newLineArea.getPoints().size()];
            int i = 0;
            for (GeoCoordinate pt : newLineArea.getPoints()) {
                pts[i++] = pt.getLatitude();
                pts[i++] = pt.getLongitude();
            }
            intent.putExtra("points", pts);
            startActivityForResult(intent, 5);
        }
        // The bar is hidden even when nothing was saved.
        lineAreaBar.setVisibility(View.INVISIBLE);
    }

    private void reserveHintGuard() {
        // Bumping the ticket makes any pending delayed showNextHints return without showing cards.
        ++ hintGuard;
        ++ hintTicket;
    }

    private void releaseHintGuard() {
        --hintGuard;
        triggerHints();
    }

    private void triggerHints() {
        if (hintGuard == 0) {
            // Only the latest trigger fires. A reserve during the 2000 ms delay changes
            // hintTicket, and this run is then dropped.
            final int myTicket = hintTicket;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (myTicket != hintTicket) return;
                    showNextHints();
                }
            }, 2000);
        }
    }

    /**
     * Shows at most one set of cards per call, in this priority order. Each flag is set before its
     * cards are shown, so a set is never shown twice.
     */
    private void showNextHints() {
        if (!settings.hintsInitial.get()) {
            settings.hintsInitial.set(true);
            if (settings.upgradeWasDone.get()) { // upgrade from old version
                showHelpCards(cardsInitialUpgraded);
            } else {
                showHelpCards(cardsInitialFresh);
            }
        } else if (!settings.easyUi.get() && !settings.hintsFullMode.get()) {
            settings.hintsFullMode.set(true);
            showHelpCards(cardsFullMode);
        } else if (selectedTarget != null && !settings.hintsInfobar.get()) {
            settings.hintsInfobar.set(true);
            showHelpCards(cardsTargetInfoBar);
        } else if (!settings.hintsSafety.get() && settings.hintsSafetyCounter.get() >= 10) {
            settings.hintsSafety.set(true);
            showHelpCards(cardsSafety);
        }
    }

    @Override
    protected void setupAlarmDialog(AlertDialog.Builder builder) {
        super.setupAlarmDialog(builder);
        builder.setPositiveButton(R.string.action_show, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The alarm target is taken before the alarm is stopped. When there is none,
                // nothing is selected.
                MobileTarget alarmTarget = App.getInstance().getAlarmTarget();
                App.getInstance().stopAlarm();
                if (alarmTarget != null) {
                    selectTarget(alarmTarget, true, true);
                }
            }
        });
    }

    @Override
    public void onTeamsChanged() {
        updateTeamDraggables();
    }

    private void openTeamChat(Team team) {
        TeamChatDialog dialog = TeamChatDialog.newInstance(team);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_main, dialog, "teamChatDialog")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("teamChatDialog")
                .commit();
    }

    /**
     * Adds chat, draw and voice functions for each team not yet known, and removes the chat entry
     * of teams that are no longer listed. Only chat ids go into found, so a team is recognised by
     * its chat id.
     */
    private void updateTeamDraggables() {
        HashSet<Integer> found = new HashSet<>();
        boolean newFunctionForCompleteUi = false;
        boolean easyUi = settings.easyUi.get();

        for (final Team team: TeamsManager.getInstance().getTeams()) {
            Integer id = teamChatDraggables.get(team.getUUID());
            if (id != null) {
                found.add(id);
            } else {
                id = Util.generateId();
                teamChatDraggables.put(team.getUUID(), id);
                found.add(id);
                TeamChatFunction fn = new TeamChatFunction(this, team, id);
                registerViewFunction(true, fn);
                if (easyUi) {
                    setupFunctionForEasyUi(fn);
                } else {
                    newFunctionForCompleteUi = true;
                }
                chatGroup.add(new MainMenuItem(fn.getTitle(), fn));
                fn.setTriggerListener(new MapViewFunction.SimpleListener() {
                    @Override
                    public void onTrigger(MapViewFunction fn) {
                        openTeamChat(team);
                    }
                });
                fn.addStateListener(teamChatListener);
                team.addListener(new Team.Listener() {
                    @Override
                    public void onTeamDrawingReceived(Team team, Team.Message msg) {
                        drawingVisualize(team, msg,false, false);
                    }

                    @Override public void onTeamChanged(Team team) {}
                    @Override public void onTeamMessagesReceived(Team team, int fromIdx, int n) {}
                    @Override public void onSendCompleted(Team team, Team.Message msg, boolean success, int responseCode) {}
                });

                // Draw and voice functions get their own ids, kept in teamDrawDraggables and
                // teamVoiceDraggables for dropDraggable.
                id = Util.generateId();
                teamDrawDraggables.put(team.getUUID(), id);
                TeamDrawFunction drawFunction = new TeamDrawFunction(this, team, id);
                registerViewFunction(true, drawFunction);
                if (easyUi) {
                    setupFunctionForEasyUi(drawFunction);
                } else {
                    newFunctionForCompleteUi = true;
                }
                drawFunction.setTriggerListener(new MapViewFunction.SimpleListener() {
                    @Override
                    public void onTrigger(MapViewFunction fn) {
                        drawingStart(team.getUUID().toString());
                    }
                });

                id = Util.generateId();
                teamVoiceDraggables.put(team.getUUID(), id);
                MapViewFunction voiceFunction = new MapViewFunction(id, R.string.func_group_teams, 0,
                        MainActivity.this, false, R.drawable.ic_radio_handheld_black_24dp, 0, 0) {
                            @Override
                            public String getKeyName() {
                                return "teamvoice-" + team.getUUID();
                            }

                            @Override
                            public String getTitle() {
                                return String.format(getString(R.string.menu_item_team_voice),
                                        team.getName());
                            }
                        };
                registerViewFunction(true, voiceFunction);
                if (easyUi) {
                    setupFunctionForEasyUi(voiceFunction);
                } else {
                    newFunctionForCompleteUi = true;
                }
                voiceFunction.setTriggerListener(new MapViewFunction.SimpleListener() {
                    @Override
                    public void onTrigger(MapViewFunction fn) {
                        voiceStart(team);
                    }
                });
            }
        }

        for (Iterator<java.util.Map.Entry<UUID, Integer>> i = teamChatDraggables.entrySet().iterator(); i.hasNext(); ) {
            java.util.Map.Entry<UUID, Integer> entry = i.next();
            if (!found.contains(entry.getValue())) {
                MapViewFunction fn = draggables.get(entry.getValue());
                for (int j = 0; j < chatGroup.getItemCount(); ++j) {
                    MainMenuItem item = chatGroup.getItem(j);
                    if (item.getFunction() == fn) {
                        chatGroup.remove(item);
                        break;
                    }
                }
                // The lookup may give null or another function type, and only a TeamChatFunction
                // is unregistered. The map entry is removed either way.
                if (fn != null && fn instanceof TeamChatFunction) {
                    unregisterViewFunction(entry.getValue(), true);
                    fn.removeStateListener(teamChatListener);
                }
                i.remove();
            }
        }

        // The complete-UI layout is rebuilt once after the loop, not once per added function.
        if (!easyUi && newFunctionForCompleteUi) {
            setupFunctionsForCompleteUi();
        }
    }

    @Override
    public void onTeamChatStart() {
        mainLayout.setDrawerLockMode(1);
    }

    @Override
    public void onTeamChatStop() {
        mainLayout.setDrawerLockMode(0);
    }

    @Override
    public void onTeamChatRequestDismiss() {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the "teamChatDialog" entry itself
        // is popped as well.
        getSupportFragmentManager().popBackStack("teamChatDialog", 1);
    }

    @Override
    public void onTeamChatShowDrawing(Team team, Team.Message message) {
        drawingVisualize(team, message, false, true);
        onTeamChatRequestDismiss();
    }

    @Override
    public void onTeamChatStartDrawing(Team team) {
        onTeamChatRequestDismiss();
        drawingStart(team.getUUID().toString());
    }

    @Override
    public void onTeamChatDropDrawButton(Team team) {
        dropDraggable(teamDrawDraggables.get(team.getUUID()));
        onTeamChatRequestDismiss();
    }

    @Override
    public void onTeamChatVoiceRecordingStart(Team team) {
        voiceStart(team);
    }

    @Override
    public void onTeamChatDropVoiceButton(Team team) {
        dropDraggable(teamVoiceDraggables.get(team.getUUID()));
        onTeamChatRequestDismiss();
    }
}
