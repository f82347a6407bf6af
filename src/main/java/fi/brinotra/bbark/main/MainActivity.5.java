package fi.brinotra.bbark.main;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.barkvision.BarkVisionActivity;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.network.ResultWithUrl;
import fi.brinotra.bbark.network.tanger.CreateMapLinkTransaction;
import fi.brinotra.bbark.network.tanger.MapSearchTransaction;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.settings.AboutBBarkFragment;
import fi.brinotra.bbark.settings.TeamPreferencesFragment;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TimeCursor;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.targetui.EditTargetActivity;
import fi.brinotra.bbark.targetui.TargetListActivity;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.widget.CurrentCoordinateView;
import fi.brinotra.bbark.widget.DragHelper;
import fi.brinotra.bbark.widget.MapScaleView;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.tilecache.LocalTileCache;

public class MainActivity extends BBarkActivity
        implements MapManager.Listener, Settings.Listener, LicenseManager.Listener, Map.Listener,
        Compass.Listener, TargetManager.OnInitializationDoneListener, TargetManager.TargetsListener,
        LineAreaBar.Listener, LocalTileCache.TileCacheEventListener,
        MapLayerChooserDialog.Listener, TeamsManager.Listener, TeamChatDialog.Listener {

    private Map map;
    private CurrentCoordinateView coordinateView;
    private MapScaleView scale;
    private ChatDrawingBar chatDrawingBar;
    private LineAreaBar lineAreaBar;
    private TimelineBar timelineBar;
    MainMenu mainMenu;

    private final Settings settings = Settings.getInstance();

    private Compass compass;

    private boolean positionShareOn = false;
    private String positionShareTitle = null;

    private TargetBase selectedTarget = null;

    /**
     * Keyed by the R.id value of each function. The setup code below dereferences most lookups
     * without a null check, so every id used there must have been registered first. The compass is
     * the exception.
     */
    private SparseArray<MapViewFunction> draggables = new SparseArray<>();

    MapViewFunction cycle;
    MobileTarget cycleNext;
    private MapViewFunction dbCompass;
    private MapViewFunction dbMapNorth;

    /**
     * type selects the chooser's list. 1 is passed for the base map and 2 for map layers. The
     * dialog goes on the back stack, so Back closes it.
     */
    private class MapListTriggerListener implements MapViewFunction.SimpleListener {
        final int type;

        MapListTriggerListener(int t) {
            type = t;
        }

        public void onTrigger(MapViewFunction f) {
            MapLayerChooserDialog d = MapLayerChooserDialog.newInstance(type);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_main, d, "mapSelectDialog")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("mapSelectDialog")
                    .commit();
        }
    }

    /**
     * Positions are in pixels from the screen's top-left corner. m is the drag margin, d = 3m is
     * the gap between buttons and bs is a 40dp button. For example, with m = 8, bs = 120 and a
     * 1080x1920 screen with a 72 px status bar: row = 1792, mapLeft = 952, right = 808 and zt = 72
     * + (1920 - 72 - 120) / 2 = 936. The bottom row then holds GPS at x = 664, targets at 808 and
     * more at 952, one bs + d = 144 step apart.
     */
    private void registerStandardViewFunctions() {
        int screenHeight = Util.getScreenHeight();
        int screenWidth = Util.getScreenWidth();
        int headerHeight = Util.getStatusBarHeight();

        int m = Math.round(DragHelper.DRAG_MARGIN);
        int d = 3 * m;
        int bs = Math.round(Util.dpToPx(40));

        int row = screenHeight - m - bs;
        int mapLeft = screenWidth - m - bs;
        int right = screenWidth - m - 2 * bs - d;
        int compassLeft = screenWidth - m - bs;

        int zt = headerHeight + (screenHeight - headerHeight - bs) / 2;

        ViewFunctionRegistry r = ViewFunctionRegistry.getInstance();
        // Reset first so functions from an earlier call are not kept next to the new ones.
        r.reset();

        // The cycle button has no drawable. It sits one step (bs + d) above zoom in, and zoom out
        // sits one step below it.
        registerViewFunction(true, new MapViewFunction(
                R.id.func_cycle_targets, R.string.func_group_main,
                R.string.func_cycle_targets, this, false, 0,
                mapLeft, zt - bs - d).setDefault(true));

        // standard map functions

        registerViewFunction(true, new MapViewFunction(
                R.id.func_zoom_in, R.string.func_group_main,
                R.string.func_zoom_in, this, false, R.drawable.ic_zoom_in_black_24dp,
                mapLeft, zt).setDefault(true));
        registerViewFunction(true, new MapViewFunction(
                R.id.func_zoom_out, R.string.func_group_main,
                R.string.func_zoom_out, this, false,
                R.drawable.ic_zoom_out_black_24dp, mapLeft, zt + bs+d)
                .setDefault(true));

        // The compass function exists only when a compass is present. dbCompass can therefore be
        // null, and every use below checks for that.
        if (compass != null)
            registerViewFunction(true, new MapViewFunction(
                R.id.func_compass, R.string.func_group_main,
                R.string.func_compass, this, true, R.drawable.ic_compass_c,
                compassLeft, headerHeight + m).setDefault(true));

        registerViewFunction(true, new MapViewFunction(
                R.id.func_map_north, R.string.func_group_main,
                R.string.func_map_north, this, false, R.drawable.ic_map_north,
                right, headerHeight + m).setDefault(false, true));
        registerViewFunction(true, new MapViewFunction(
                R.id.func_gps, R.string.func_group_main,
                R.string.func_gps_toggle, this, false,
                R.drawable.ic_gps_on, screenWidth - m - 2 * d - 3 * bs, row)
                .setDefault(true));
        registerViewFunction(true, new MapViewFunction(
                R.id.func_targets, R.string.func_group_main,
                R.string.func_target_list, this, false,
                R.drawable.ic_target_list, right, row).setDefault(true));
        registerViewFunction(true, new MapViewFunction(
                R.id.func_more, R.string.func_group_main,
                R.string.func_show_menu, this, false,
                R.drawable.ic_more_vert_black_24dp, compassLeft, row).setDefault(true));

        // The scale is centred on the bottom button row (row + bs / 2) and raised by 16dp.
        registerViewFunction(false, new MapViewFunction(
                R.id.info_scale, R.string.func_group_main,
                R.string.func_map_scale, scale, m, screenHeight - m -
                bs + bs / 2 - (int)Util.dpToPx(16)).setDefault(true));
        // The coordinates sit above the bottom row, one margin plus 12sp higher.
        registerViewFunction(false, new MapViewFunction(
                R.id.info_coordinates, R.string.func_group_main,
                R.string.func_map_coordinates, coordinateView, m,
                row - m - (int)Util.spToPx(12)));

        // Each row is {function id, drawable, title}. The constructor takes the title before the
        // drawable, so aMi[2] is passed ahead of aMi[1].
        int mi[][] = {
                { R.id.func_feedback, R.drawable.ic_feedback_black_24dp, R.string.menu_item_feedback
                },
                { R.id.func_timeline, R.drawable.ic_timelapse_black_24dp, R.string.menu_item_timeline },
                { R.id.func_bark_vision, R.drawable.ic_camera_alt_black_24dp,
                    R.string.menu_item_bark_vision
                },

                { R.id.func_new_poi, R.drawable.ic_place_black_24dp, R.string.menu_item_new_poi },
                { R.id.func_new_line, R.drawable.ic_timeline_black_24dp, R.string.menu_item_measure_line },
                { R.id.func_new_area, R.drawable.ic_panorama_horizontal_black_24dp,
                    R.string.menu_item_new_area
                }, { R.id.func_map_search, R.drawable.ic_magnify, R.string.menu_item_search_map
                }, { R.id.func_share_position, R.drawable.ic_share_black_24dp,
                    R.string.menu_item_share_position
                },

                { R.id.func_base_map, R.drawable.ic_earth, R.string.menu_item_base_map },
                { R.id.func_map_layers, R.drawable.ic_layers_black_24dp, R.string.menu_item_map_layers
                },

                { R.id.func_teams, R.drawable.ic_group_black_24dp, R.string.title_preferences_teams
                }, { R.id.func_settings, R.drawable.ic_settings_black_24dp,
                    R.string.menu_item_settings
                },

                { R.id.func_marker_migration, R.drawable.ic_transform_black_24dp,
                        R.string.menu_item_migrate_markers }
        };

        // Menu functions are registered at position 0,0.
        for (int[] aMi : mi) {
            registerViewFunction(true,
                    new MapViewFunction(aMi[0], R.string.func_group_main_menu,
                            aMi[2], this, false, aMi[1], 0, 0));
        }

        if (settings.easyUi.get())
            setupFunctionsForEasyUi();
        else
            setupFunctionsForCompleteUi();

        // Looked up after all registrations. dbCompass is null when no compass was registered.
        dbCompass = draggables.get(R.id.func_compass);
        dbMapNorth = draggables.get(R.id.func_map_north);

        // standard zoom functions

        draggables.get(R.id.func_zoom_in).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        // Math.round snaps a fractional zoom to a whole level, so a step can move
                        // more or less than one level. For example, 12.6 + 1 rounds to 14, and
                        // 12.4 + 1 rounds to 13.
                        map.setZoomLevel(Math.round(map.getZoomLevel() + 1.0));
                    }
                });

        draggables.get(R.id.func_zoom_out).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        map.setZoomLevel(Math.round(map.getZoomLevel() - 1.0));
                    }
                });

        // The initial rotation mode follows the map-north button's visibility. When it is hidden,
        // the heading is set to zero at once. Later visibility changes animate instead.
        if (dbMapNorth.isViewVisible())
            map.setRotationEnabled(true);
        else {
            map.setRotationEnabled(false);
            map.setHeading(0.0);
        }

        dbMapNorth.addStateListener(new MapViewFunction.StateListener() {
            public void onViewVisibleChanged(MapViewFunction f, boolean v) {
                map.setRotationEnabled(v);
                if (!v)
                    animateMapRotationToZero();
            }

            public void onCheckedChanged(MapViewFunction f, boolean v) {
            }

            public void onEnabledChanged(MapViewFunction f, boolean v) {
            }
        });
        // Unchecks both map-north and compass following before animating. Otherwise a compass
        // reading could turn the map away from north again.
        dbMapNorth.setTriggerListener(new MapViewFunction.SimpleListener() {
            public void onTrigger(MapViewFunction f) {
                if (f.isChecked())
                    f.setChecked(false);
                if (dbCompass != null)
                    dbCompass.setChecked(false);
                animateMapRotationToZero();
            }
        });

        if (dbCompass != null) {
            dbCompass.setTriggerListener(new MapViewFunction.SimpleListener() {
                public void onTrigger(MapViewFunction v) {
                    v.toggle();
                }
            });
            dbCompass.addStateListener(new MapViewFunction.StateListener() {
                public void onCheckedChanged(MapViewFunction v, boolean c) {
                    if (c) {
                        float a = compass.getAngle();
                        // The compass can report NaN or infinity before it has a reading. In that
                        // case the heading is left as it is. Otherwise the map is turned by the
                        // negative of the device angle.
                        if (!Float.isNaN(a) && !Float.isInfinite(a))
                            map.setHeading(-a);
                    } else {
                        // When compass following stops, the map is turned back to north only if
                        // the map-north button is hidden, because without it the user has no way
                        // to reset the rotation.
                        if (!dbMapNorth.isViewVisible())
                            animateMapRotationToZero();
                    }
                    // Saved so the checked state can be restored the next time these functions are
                    // set up.
                    settings.mapHeadingFollowsCompass.set(c);
                }

                public void onViewVisibleChanged(MapViewFunction v, boolean b) {
                    // Hiding the compass button also ends compass following.
                    if (!b)
                        v.setChecked(false);
                }

                public void onEnabledChanged(MapViewFunction v, boolean b) {
                }
            });
            // The saved follow setting is restored only while the compass button is visible. A
            // hidden button would uncheck it anyway in onViewVisibleChanged.
            if (settings.mapHeadingFollowsCompass.get()
                    && dbCompass.isViewVisible())
                dbCompass.setChecked(true);
        }

        final MapViewFunction timeline = draggables.get(R.id.func_timeline);
        timeline
                .setTriggerListener(new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        f.toggle();
                    }
                });
        timeline.addStateListener(new MapViewFunction.StateListener() {
            public void onCheckedChanged(MapViewFunction v, boolean c) {
                // mi is null when the timeline is not in the main menu.
                MainMenuItem mi = mainMenu.getItemByFunction(R.id.func_timeline);
                if (c) {
                    timelineBar.setVisibility(View.VISIBLE);
                    if (mi != null) {
                        if (TargetManager.getInstance().isArchivedSession())
                            mi.setTitle(R.string.menu_item_close_archives);
                        else
                            mi.setTitle(R.string.menu_item_close_timeline);
                    }
                } else {
                    timelineBar.setVisibility(View.INVISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_timeline);
                    // Closing the timeline during an archived session stops the archive and clears
                    // the selection. Otherwise it only returns the time cursor to real time.
                    if (TargetManager.getInstance().isArchivedSession()) {
                        TargetManager.getInstance().stopArchived();
                        selectTarget(null, false, false);
                    } else
                        TimeCursor.getInstance().setRealtime();
                }
            }

            public void onViewVisibleChanged(MapViewFunction v, boolean b) {
            }

            public void onEnabledChanged(MapViewFunction v, boolean b) {
            }
        });

        final UserTarget user = TargetManager.getInstance().getLocalUser();

        final MapViewFunction barkV = draggables.get(R.id.func_bark_vision);
        // Bark vision is enabled only if it is supported and GPS is on at setup. This method does
        // not re-evaluate it when GPS changes.
        barkV.setEnabled(BarkVisionActivity.isSupported() && user.isGpsOn());
        barkV.setTriggerListener(new MapViewFunction.SimpleListener() {
            public void onTrigger(MapViewFunction f) {
                Intent i = new Intent(MainActivity.this, BarkVisionActivity.class);
                startActivity(i);
            }
        });

        final MapViewFunction gps = draggables.get(R.id.func_gps);
        // The initial checked state and icon are set before the state listener below is added, so
        // setup does not run that listener or change the menu title.
        gps.setChecked(user.isGpsOn());
        gps.getButton().setImageResource(
                user.isGpsOn() ? R.drawable.ic_gps_on : R.drawable.ic_gps_off);

        gps.addStateListener(new MapViewFunction.StateListener() {
            public void onEnabledChanged(MapViewFunction v, boolean e) {
                v.getButton().setImageResource(R.drawable.ic_gps_off,
                        false);
            }

            public void onCheckedChanged(MapViewFunction v, boolean c) {
                v.getButton().setImageResource(
                        c ? R.drawable.ic_gps_on
                                : R.drawable.ic_gps_off, false);
                MainMenuItem mi = mainMenu.getItemByFunction(R.id.func_gps);
                if (mi != null)
                    mi.setTitle(c ? R.string.menu_item_turn_gps_off
                            : R.string.menu_item_turn_gps_on);
            }

            public void onViewVisibleChanged(MapViewFunction v, boolean b) {
            }
        });

        gps.setTriggerListener(new MapViewFunction.SimpleListener() {
            public void onTrigger(MapViewFunction g) {
                if (g.isChecked())
                    user.setGpsOn(false);
                else {
                    // Permission is tri-state. FALSE means it was refused earlier, so the real
                    // permission is checked again and stored if it has since been granted. null
                    // means it was never asked, so it is requested after GPS is switched on.
                    if (Util.equal(user.isGpsPermission(), Boolean.FALSE)
                            && checkGpsPermission())
                        user.setGpsPermission(true);
                    user.setGpsOn(true);
                    if (user.isGpsPermission() == null)
                        requestGpsPermission();
                }
            }
        });

        draggables.get(R.id.func_teams).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        startSettings(TeamPreferencesFragment.class, -1);
                    }
                });

        draggables.get(R.id.func_settings).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        startSettings(null, -1);
                    }
                });

        draggables.get(R.id.func_marker_migration).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction g) {
                       migrateMarkers();
                    }
                });

        draggables.get(R.id.func_base_map).setTriggerListener(new MapListTriggerListener(1));
        draggables.get(R.id.func_map_layers).setTriggerListener(new MapListTriggerListener(2));

        cycle = draggables.get(R.id.func_cycle_targets);
        // The cycle button has no icon, so its size is set explicitly to 40dp, truncated to whole
        // pixels.
        int bs2 = (int) Util.dpToPx(40);
        cycle.getButton().getLayoutParams().width = bs2;
        cycle.getButton().getLayoutParams().height = bs2;

        cycle.setTriggerListener(new MapViewFunction.SimpleListener() {
            public void onTrigger(MapViewFunction v) {
                // Does nothing until a next target has been set.
                if (cycleNext != null)
                    selectTarget(cycleNext, true, true);
            }
        });

        // The target list starts disabled.
        draggables.get(R.id.func_targets).setEnabled(false);
        draggables.get(R.id.func_targets).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction g) {
                        Intent i = new Intent(MainActivity.this, TargetListActivity.class);
                        // The selected target's UUID and the known map centre are passed as
                        // extras. The result comes back under request code 3.
                        if (selectedTarget != null)
                            i.putExtra("selectedTarget", selectedTarget.getUUID().toString());
                        GeoCoordinate c = map.getCenter();
                        // The centre is left out when the map has no known position.
                        if (c != null && !c.isUnknown()) {
                            i.putExtra("latitude", c.getLatitude());
                            i.putExtra("longitude", c.getLongitude());
                        }
                        startActivityForResult(i, 3);
                    }
                });

        draggables.get(R.id.func_new_poi).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        Intent i = new Intent(MainActivity.this, EditTargetActivity.class);
                        i.putExtra("newTarget", "POI");
                        GeoCoordinate c = map.getCenter();
                        if (c != null && !c.isUnknown()) {
                            i.putExtra("latitude", c.getLatitude());
                            i.putExtra("longitude", c.getLongitude());
                        }
                        // The new POI opens at the map centre when that is known. The result comes
                        // back under request code 5.
                        startActivityForResult(i, 5);
                    }
                });

        final MapViewFunction funcLineMarker = draggables.get(R.id.func_new_line);
        final MapViewFunction funcAreaMarker = draggables.get(R.id.func_new_area);
        funcLineMarker
                .setTriggerListener(new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        f.toggle();
                    }
                });
        funcAreaMarker
                .setTriggerListener(new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        f.toggle();
                    }
                });
        // Line and area measuring exclude each other. Checking one disables the other and stops
        // any open chat drawing first. Unchecking re-enables the other and ends the line/area
        // session.
        funcLineMarker.addStateListener(new MapViewFunction.StateListener() {
            public void onCheckedChanged(MapViewFunction v, boolean c) {
                MainMenuItem mi = mainMenu.getItemByFunction(R.id.func_new_line);
                if (c) {
                    if (chatDrawingBar.getVisibility() == View.VISIBLE)
                        drawingStop();
                    lineAreaBar.setVisibility(View.VISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_close_line_marker);
                    funcAreaMarker.setEnabled(false);
                    startLineArea(false);
                } else {
                    lineAreaBar.setVisibility(View.INVISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_measure_line);
                    funcAreaMarker.setEnabled(true);
                    stopLineArea();
                }
            }

            public void onEnabledChanged(MapViewFunction v, boolean b) {
            }

            public void onViewVisibleChanged(MapViewFunction v, boolean b) {
            }
        });

        funcAreaMarker.addStateListener(new MapViewFunction.StateListener() {
            public void onCheckedChanged(MapViewFunction v, boolean c) {
                MainMenuItem mi = mainMenu.getItemByFunction(R.id.func_new_area);
                if (c) {
                    if (chatDrawingBar.getVisibility() == View.VISIBLE)
                        drawingStop();
                    lineAreaBar.setVisibility(View.VISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_close_area_marker);
                    funcLineMarker.setEnabled(false);
                    startLineArea(true);
                } else {
                    lineAreaBar.setVisibility(View.INVISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_new_area);
                    funcLineMarker.setEnabled(true);
                    stopLineArea();
                }
            }

            public void onEnabledChanged(MapViewFunction v, boolean b) {
            }

            public void onViewVisibleChanged(MapViewFunction v, boolean b) {
            }
        });

        // Search is enabled only if MapSearchTransaction.doable() is true at setup.
        draggables.get(R.id.func_map_search).setEnabled(MapSearchTransaction.doable());
        draggables.get(R.id.func_map_search).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        onSearchRequested();
                    }
                });

        draggables.get(R.id.func_share_position).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        LinearLayout v = new LinearLayout(MainActivity.this);
                        v.setOrientation(LinearLayout.HORIZONTAL);
                        v.setPadding((int) Util.dpToPx(10), 0, (int) Util.dpToPx(10), 0);
                        final EditText edit = new EditText(MainActivity.this);
                        edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        edit.setMaxLines(1);
                        edit.setInputType(InputType.TYPE_CLASS_TEXT);
                        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                // The keyboard request is posted so that it runs after the focus
                                // change has finished.
                                edit.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) MainActivity.this
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });
                            }
                        });
                        // Every edit is copied to positionShareTitle, so the field always holds
                        // the current text while the dialog is open.
                        edit.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                positionShareTitle = s.toString();
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
                            }

                            public void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
                            }
                        });
                        // Restores a title that was typed earlier. Dismissal clears the field, so
                        // the box starts empty after a completed dialog.
                        if (positionShareTitle != null)
                            edit.setText(positionShareTitle);
                        v.addView(edit);
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                .setMessage(R.string.name_for_position).setView(v)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int w) {
                                                // The name is read when OK is pressed, not when the
                                                // dialog was built.
                                                final String name = edit.getText().toString();
                                                new CreateMapLinkTransaction(map.getCenter(), name,
                                                        null) {
                                                    protected void onPostExecute(
                                                            ResultWithUrl result) {
                                                        // With no result or no URL, nothing is shared and no
                                                        // message is shown.
                                                        if (result != null && result.url != null) {
                                                            Intent send = new Intent();
                                                            send.setAction(Intent.ACTION_SEND);
                                                            send.putExtra(Intent.EXTRA_TEXT, name
                                                                    + " – " + result.url);
                                                            send.setType("text/plain");
                                                            startActivity(Intent.createChooser(send,
                                                                    getString(R.string.share_to)));
                                                        }
                                                    }
                                                }.execute();
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface arg0) {
                                        releaseHintGuard();
                                        positionShareTitle = null;
                                        positionShareOn = false;
                                    }
                                }).create();
                        // Focus is requested after the focus listener is attached, so the keyboard
                        // is asked for as the dialog opens.
                        edit.requestFocus();
                        // The hint guard reserved here is released in onDismiss. Dismissal follows
                        // OK, cancel or any other way the dialog closes, so the two calls stay
                        // paired. positionShareOn is true only while the dialog is up.
                        reserveHintGuard();
                        dialog.show();
                        positionShareOn = true;
                    }
                });

        draggables.get(R.id.func_feedback).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        AboutBBarkFragment.sendFeedback(MainActivity.this);
                    }
                });
    }

}
