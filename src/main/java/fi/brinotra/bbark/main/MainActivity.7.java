package fi.brinotra.bbark.main;
import android.content.Intent;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.map.MapSourceGroup;
import fi.brinotra.bbark.network.tanger.MapInfoRequest;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetGroup;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.targetui.TargetDetailsActivity;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.widget.MainLayout;
import fi.brinotra.bbark.widget.TargetListAdapter;
import fi.brinotra.bbark.widget.TopBar;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.TileSource;
import fi.brinotra.tilecache.LocalTileCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.zakariya.stickyheaders.PatchedStickyHeaderLayoutManager;

@SuppressWarnings("ConstantConditions")
public class MainActivity extends BBarkActivity implements MapManager.Listener,
                                                           Settings.Listener,
                                                           LicenseManager.Listener,
                                                           Map.Listener,
                                                           Compass.Listener,
                                                           TargetManager.OnInitializationDoneListener,
                                                           TargetManager.TargetsListener,
                                                           LineAreaBar.Listener,
                                                           LocalTileCache.TileCacheEventListener,
						           MapLayerChooserDialog.Listener,
                                                           TeamsManager.Listener,
                                                           TeamChatDialog.Listener {

    private ChatDrawingBar chatDrawingBar;
    private View crosshair;
    private DrawingSensor drawingSensor;
    private TargetInfoBar infoBar;
    MainMenuGroup infoGroup;
    private LineAreaBar lineAreaBar;
    private MainLayout mainLayout;
    private Map map;
    private TargetPane targetPane;
    private boolean targetPaneHandover;
    private final Settings settings = Settings.getInstance();
    private boolean isDestroyed = false;
    private ActiveSource currentBaseSource = null;
    private HashMap<String, Pair<ActiveSource, TileSource>> currentAddedSources = new HashMap<>();
    private TargetBase selectedTarget = null;
    private SparseArray<MapViewFunction> draggables = new SparseArray<>();
    HashMap<String, Integer> mapToId = new HashMap<>();

    /**
     * This takes a snapshot of the source's generation when it is wrapped. Later changes to the
     * source do not update gen.
     */
    private static class ActiveSource {
        MapSource source;
        int gen;
        ActiveSource(MapSource source) {
            this.source = source;
            gen = source.getGeneration();
        }
    }
    void setupTopBars() {
        infoBar.setClosableBySwipe(true);
        infoBar.addVisibilityListener(new TopBar.VisibilityListener() {
            @Override
            public void onShown(TopBar topBar) {}

            @Override
            public void onHidden(TopBar topBar) {
                // Hiding the info bar, whether by swipe or otherwise, clears the selection.
                selectTarget(null, false, false);
            }
        });
        infoBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTarget(selectedTarget, true, true);
            }
        });
        infoBar.findViewById(R.id.target_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTarget != null) {
                    Intent i = new Intent(MainActivity.this,
                                          TargetDetailsActivity.class);
                    i.putExtra("target", selectedTarget.getUUID().toString());
                    startActivityForResult(i, 4);
                }
            }
        });

        infoBar.findViewById(R.id.target_measure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instanceof check also rejects null.
                if (selectedTarget != null && selectedTarget instanceof MobileTarget) {
                    MobileTarget mobile = (MobileTarget)selectedTarget;
                    TrackDataPoint newest = mobile.getLatest();
                    // A fixed tail start of 0 means none is set. Clicking sets it to the newest
                    // track point's time, or clears it. With no track point it stays 0.
                    if (mobile.getFixedTailStart() == 0 && newest != null) {
                        mobile.setFixedTailStart(newest.getTime());
                    } else {
                        mobile.setFixedTailStart(0);
                    }
                }
            }
        });

        lineAreaBar.setClosableBySwipe(true);
        lineAreaBar.addVisibilityListener(new TopBar.VisibilityListener() {
            @Override
            public void onShown(TopBar topBar) {
                // The crosshair adds a line or area point only while this bar is shown. onHidden
                // removes the listener and clickability again.
                crosshair.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLineAreaAddPoint();
                    }
                });
                crosshair.setClickable(true);
                refreshCrosshair(false);
            }

            @Override
            public void onHidden(TopBar topBar) {
                // Both line and area functions must already be registered, because get() returns
                // null for a missing id.
                draggables.get(R.id.func_new_line).setChecked(false);
                draggables.get(R.id.func_new_area).setChecked(false);
                crosshair.setOnClickListener(null);
                crosshair.setClickable(false);
                refreshCrosshair(false);
            }
        });
        lineAreaBar.setListener(this);

        chatDrawingBar.setClosableBySwipe(true);
        chatDrawingBar.addVisibilityListener(new TopBar.VisibilityListener() {
            @Override
            public void onShown(TopBar topBar) {
                // INVISIBLE keeps the line/area bar's layout space while the chat drawing bar is
                // shown.
                if (lineAreaBar.getVisibility() == View.VISIBLE) {
                    lineAreaBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onHidden(TopBar topBar) {
                // Hiding the drawing bar, by swipe included, ends any drawing in progress.
                drawingStop();
            }
        });
        chatDrawingBar.setListener(new ChatDrawingBar.Listener() {
            @Override
            public void onDrawingCompleted() {
                drawingDone();
            }
        });

        drawingSensor = findViewById(R.id.drawing_sensor);
        drawingSensor.setListener(new DrawingSensor.Listener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                drawingEvent(event);
            }
        });
    }

    void setupTargetPane() {
        final TargetManager mgr = TargetManager.getInstance();

        mgr.addOnInitializationDoneListener(new TargetManager.OnInitializationDoneListener() {
            @Override
            public void onInitializationDone() {
                // Initialization can finish after the activity is destroyed. Its views must not be
                // touched then.
                if (isDestroyed) {
                    return;
                }
                targetPane = new TargetPane();
                RecyclerView l = findViewById(R.id.target_list);
                //noinspection ConstantConditions
                l.setLayoutManager(new PatchedStickyHeaderLayoutManager());
                l.setAdapter(targetPane);
                l.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        // Every new gesture starts with the flag cleared, so the list handles
                        // touches normally until a long click sets it. While it is true, the rest
                        // of that gesture is intercepted and dropped, because onTouchEvent is
                        // empty, and the list no longer scrolls under the drag.
                        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            targetPaneHandover = false;
                        }
                        return targetPaneHandover;
                    }
                    @Override
                    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });
                ViewGroup parent = (ViewGroup)l.getParent();
                // The top padding keeps the list below the status bar. The bottom padding is
                // applied inside the adapter for the navigation bar.
                parent.setPadding(0, Util.getStatusBarHeight(), 0, 0);
                targetPane.setPaddingBottom(Util.getBottomNavBarHeight());
                targetPane.setInterestingViews(null, new int[]{R.id.target_layout,
                                                               R.id.target_info});
                targetPane.addListener(new TargetListAdapter.Listener() {
                    @Override
                    public void onTargetViewClick(TargetBase target, int id) {
                        if (id == R.id.target_info && target != null) {
                            // The drawer closes before the details activity opens or a target is
                            // selected, for either kind of click.
                            mainLayout.closeDrawer(GravityCompat.END);
                            Intent i = new Intent(MainActivity.this,
                                                  TargetDetailsActivity.class);
                            i.putExtra("target", target.getUUID().toString());
                            startActivityForResult(i, 4);
                        } else {
                            mainLayout.closeDrawer(GravityCompat.END);
                            selectTarget(target, true, true);
                        }
                    }
                    @Override
                    public boolean onTargetLongClick(TargetBase target) {
                        // In easy UI a long click is not consumed, so no drag starts and the list
                        // keeps its default behaviour.
                        if (Settings.getInstance().easyUi.get()) {
                            return false;
                        }
                        // The flag is raised before the drawer closes, so the move events that
                        // follow in this same gesture go to the dragged function and not to the
                        // list.
                        targetPaneHandover = true;
                        mainLayout.closeDrawer(GravityCompat.END);
                        dropDraggable(target.getUiId());
                        return true;
                    }
                    @Override
                    public void onGroupViewClick(TargetGroup group, int id) {

                    }
                    @Override
                    public boolean onGroupLongClick(TargetGroup group) {
                        return false;
                    }
                });
                boolean needsCompleteUi = false;
                final boolean easyUi = settings.easyUi.get();
                for (final TargetBase target: mgr.getTargets()) {
                    // Folders get no map function. Only concrete targets are registered.
                    if (target instanceof TargetFolder) {
                        continue;
                    }
                    MapViewTargetFunction fun = new MapViewTargetFunction(MainActivity.this, target);
                    registerViewFunction(true, fun);
                    if (easyUi) {
                        setupFunctionForEasyUi(fun);
                    } else {
                        needsCompleteUi = true;
                    }
                    fun.setTriggerListener(new MapViewFunction.SimpleListener() {
                        @Override
                        public void onTrigger(MapViewFunction mpf) {
                            selectTarget(target, true, true);
                        }
                    });
                }
                // The complete UI is set up once after all functions are registered, and only if
                // at least one function was added outside easy UI.
                if (!easyUi && needsCompleteUi) {
                    setupFunctionsForCompleteUi();
                }
                updateTargetCycle();
            }
            @Override
            public void onInitialTargetCloudSyncDone() {}
        });
    }

    void setupMapButtons() {
        updateMapButtons();
    }

    void updateMapButtons() {
        HashSet<Integer> used = new HashSet<>();
        boolean needsCompleteUi = false;
        final boolean easyUi = settings.easyUi.get();
        for (MapSourceGroup mapGroup: MapManager.getInstance().getGroups()) {
            for (final MapSource map: mapGroup.getMaps()) {
                // A map seen in an earlier pass keeps its function and id. Marking the id used
                // stops the cleanup loop from removing it.
                Integer uiId = mapToId.get(map.getId());
                if (uiId != null) {
                    used.add(uiId);
                    continue;
                }
                uiId = Util.generateId();
                mapToId.put(map.getId(), uiId);
                used.add(uiId);

                MapViewMapLayerFunction mlf = new MapViewMapLayerFunction(this, map, uiId, true);
                registerViewFunction(true, mlf);
                // New functions start hidden and are not shown until placed.
                mlf.setViewVisible(false);
                if (easyUi) {
                    setupFunctionForEasyUi(mlf);
                } else {
                    needsCompleteUi = true;
                }
                mlf.setTriggerListener(new MapViewFunction.SimpleListener() {
                    @Override
                    public void onTrigger(MapViewFunction mapViewFunction) {
                        settings.mapBaseLayer.set(map.getId());
                    }
                });
            }
        }
        for (final MapSource map : MapManager.getInstance().getOverlays().getMaps()) {
            Integer uiId = mapToId.get(map.getId());
            if (uiId != null) {
                used.add(uiId);
                MapViewFunction mlf = draggables.get(uiId);
                // Overlays are enabled only over a base source without a transformation. The state
                // is set again for existing overlays each pass, because the base source can change
                // between calls.
                mlf.setEnabled(currentBaseSource != null &&
			       currentBaseSource.source.getTransformation() == null);
                continue;
            }
            uiId = Util.generateId();
            mapToId.put(map.getId(), uiId);
            used.add(uiId);

            MapViewMapLayerFunction mlf = new MapViewMapLayerFunction(this, map, uiId, false);
            registerViewFunction(true, mlf);
            mlf.setViewVisible(false);
            mlf.setEnabled(currentBaseSource != null &&
			   currentBaseSource.source.getTransformation() == null);
            if (easyUi) {
                setupFunctionForEasyUi(mlf);
            } else {
                needsCompleteUi = true;
            }
            mlf.setTriggerListener(new MapViewFunction.SimpleListener() {
                @Override
                public void onTrigger(MapViewFunction mapViewFunction) {
                    // The stored set is copied and never changed in place. A null setting counts
                    // as empty, and the trigger toggles this overlay's id in or out.
                    Set<String> layers = settings.mapAdditionalLayers.get();
                    Set<String> newLayers = new HashSet<>();
                    if (layers != null) {
                        newLayers.addAll(layers);
                    }
                    if (newLayers.contains(map.getId())) {
                        newLayers.remove(map.getId());
                    } else {
                        newLayers.add(map.getId());
                    }
                    settings.mapAdditionalLayers.set(newLayers);
                }
            });
        }
        // This expects a function registered under func_map_layers. get() returns null otherwise.
        MapViewFunction mlf = draggables.get(R.id.func_map_layers);
        mlf.setEnabled(currentBaseSource != null &&
                       currentBaseSource.source.getTransformation() == null);
	ArrayList<String[]> infoSources = new ArrayList<>();
	if (currentBaseSource != null && currentBaseSource.source.hasInfo()) {
	    infoSources.add(new String[] { currentBaseSource.source.getId(),
		    currentBaseSource.source.getInfoTitle(),
		    currentBaseSource.source.getInfoUrl()
	    });
	}
	if (currentBaseSource != null && currentBaseSource.source.getGroup() != null &&
	    currentBaseSource.source.getGroup().hasInfo()) {
	    infoSources.add(new String[] { currentBaseSource.source.getGroup().getId(),
			currentBaseSource.source.getGroup().getInfoTitle(),
			currentBaseSource.source.getGroup().getInfoUrl()
	    });
	}
        for (Pair<ActiveSource, TileSource> active: currentAddedSources.values()) {
            if (active.first.source.hasInfo()) {
                infoSources.add(new String[] { active.first.source.getId(),
                                               active.first.source.getInfoTitle(),
                                               active.first.source.getInfoUrl() });
            }
        }
	for (final String[] info: infoSources) {
	    // Info keys carry the "info-" prefix so they share mapToId with map ids without clashing.
	    // A base source with id "x" has both a layer function under "x" and an info function under
	    // "info-x".
	    Integer uiId = mapToId.get("info-" + info[0]);
	    if (uiId != null) {
		used.add(uiId);
		MapViewFunction mif = draggables.get(uiId);
		// An info function that already exists only gets its title refreshed, since the source's
		// title may have changed.
		if (mif != null && mif instanceof MapViewMapInfoFunction) {
		    ((MapViewMapInfoFunction)mif).setTitle(info[1]);
		}
		continue;
	    }
	    uiId = Util.generateId();
	    mapToId.put("info-" + info[0], uiId);
	    used.add(uiId);

	    MapViewMapInfoFunction mif = new MapViewMapInfoFunction(this, info[1],
								    info[0], uiId);
	    registerViewFunction(true, mif);
	    mif.setViewVisible(false);
	    if (easyUi) {
	    	setupFunctionForEasyUi(mif);
	    } else {
		needsCompleteUi = true;
	    }
	    infoGroup.add(new MainMenuItem(info[1], mif));
	    final String url = info[2];
	    mif.setTriggerListener(new MapViewFunction.SimpleListener() {
		@Override
		public void onTrigger(MapViewFunction function) {
		    // The placeholder sits at the map centre as it was when triggered.
		    final GeoCoordinate location = map.getCenter();
		    final MapInfoBubble bubble = new MapInfoBubble(MainActivity.this, location, true);
		    bubble.setText(R.string.please_wait);
		    bubble.addToMap(map);
		    bubble.inflate();
		    new MapInfoRequest(url, map.getCenter()){
			@Override
			protected void onPostExecute(ArrayList<Info> infoList) {
			    // A null or empty answer removes the "please wait" bubble and shows a short
			    // message instead.
			    if (infoList == null || infoList.isEmpty()) {
				Snacker.shortSnack(R.string.no_info_available);
				map.removeOverlay(bubble);
				return;
			    }
			    // Separate bubbles are shown only when every result has coordinates
			    boolean missingCoord = false;
			    for (Info info: infoList) {
				if (info.lat == null || info.lon == null) {
				    missingCoord = true;
				    break;
				}
			    }
			    // If any result lacks coordinates, all results go into the placeholder bubble as
			    // one text, separated by blank lines. For example, two results give
			    // "type\nname\n\ntype\nname\nnote", with the note line only when it is non-empty.
			    if (missingCoord) {
				StringBuilder sb = new StringBuilder();
				for (Info info: infoList) {
				    // This is a reference comparison with the first element, so no separator is
				    // written before the first entry.
				    if (info != infoList.get(0)) {
					sb.append("\n\n");
				    }
				    sb.append(info.type);
				    sb.append("\n");
				    sb.append(info.name);
				    if (info.note != null && !info.note.isEmpty()) {
					sb.append("\n");
					sb.append(info.note);
				    }
				}
				String resultStr = sb.toString();
				bubble.setText(resultStr);
                        	final InfoBubbleManager.InfoBubble ib =
                                    InfoBubbleManager.getInstance().addBubble(location, resultStr);
				bubble.setBubbleTrashedListener(new MapInfoBubble.OnBubbleTrashedListener() {
				    @Override
				    public void onBubbleTrashed(MapInfoBubble b) {
					InfoBubbleManager.getInstance().removeBubble(ib);
				    }
				});
				return;
			    }
			    // When every result has coordinates, the placeholder is replaced by one bubble per
			    // result at that result's position, and the map is centred on the first one.
			    bubble.remove();
			    for (Info info: infoList) {
				StringBuilder sb = new StringBuilder();
				sb.append(info.type);
				sb.append("\n");
				sb.append(info.name);
				if (info.note != null && !info.note.isEmpty()) {
				    sb.append("\n");
				    sb.append(info.note);
				}
				String resultStr = sb.toString();
				GeoCoordinate itemLoc = new GeoCoordinate(info.lat, info.lon);
				MapInfoBubble bubble =
				    new MapInfoBubble(MainActivity.this, itemLoc, true);
				bubble.setText(resultStr);
				bubble.addToMap(MainActivity.this.map);
				bubble.inflate();
				final InfoBubbleManager.InfoBubble ib =
				    InfoBubbleManager.getInstance().addBubble(location, resultStr);
				bubble.setBubbleTrashedListener(new MapInfoBubble.OnBubbleTrashedListener() {
				    @Override
				    public void onBubbleTrashed(MapInfoBubble b) {
					InfoBubbleManager.getInstance().removeBubble(ib);
				    }
				});
				if (info == infoList.get(0)) {
				    MainActivity.this.map.setCenter(itemLoc);
				}
			    }
			}
		    }.execute();
		}
	    });
	}
	// Drop functions whose map or info source is no longer present
	for (Iterator<java.util.Map.Entry<String, Integer>> itr = mapToId.entrySet().iterator(); itr.hasNext(); ) {
	    java.util.Map.Entry<String, Integer> entry = itr.next();
	    if (!used.contains(entry.getValue())) {
		MapViewFunction old = draggables.get(entry.getValue());
		for (int i = 0; i < infoGroup.getItemCount(); ++i) {
		    MainMenuItem mi = infoGroup.getItem(i);
		    if (mi.getFunction() == old) {
			infoGroup.remove(mi);
			break;
		    }
		}
		// Only layer and info functions are unregistered here. A missing function, where get
		// returned null, just loses its key.
		if (old != null &&
		   (old instanceof MapViewMapLayerFunction ||
		    old instanceof MapViewMapInfoFunction)) {
		    unregisterViewFunction(entry.getValue(), true);
		}
		itr.remove();
	    }
	}
        // This is the same rule as for targets. It runs once per update and only when this pass
        // created a function while not in easy UI.
        if (!easyUi && needsCompleteUi) {
            setupFunctionsForCompleteUi();
        }
    }

}
