/*
 * A map screen that works in two modes, chosen by the "reference" intent extra. In calibration
 * mode, it shows a private map picked by its UUID. The user centers the map on a spot and presses
 * set point, then chooses where that spot's real coordinates come from: the primary map, a POI, or
 * manual entry. An existing point can also be removed. For the primary map choice, the activity
 * relaunches itself in reference mode. In that mode it shows the normal base map and returns the
 * center's latitude and longitude as its result. A chosen coordinate is paired with the pending
 * image point in referenceChosen, and each calibration point gets a clickable overlay. Map
 * position, zoom, the pending point and dialog visibility survive recreation through
 * onSaveInstanceState and onCreate.
 */
package fi.brinotra.bbark.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.map.PrivateMap;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.CoordinateFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.LocationRectangle;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapOverlay;
import fi.brinotra.mapview.Point;

import java.util.HashMap;
import java.util.UUID;

public class CalibrateMapActivity extends BBarkActivity {

    /**
     * Request codes that onActivityResult uses to tell the two child activities apart.
     */
    private static final int POINT_ON_MAP = 1;
    private static final int PICK_POI = 2;

    private Map mapView;
    private PrivateMap map;
    private TextView instructions;
    /**
     * At most one of these two is set at a time: editCalibPt for an existing point, newCalibPt for
     * an image position waiting for its real coordinates. referenceChosen consumes and clears them
     * both.
     */
    private PrivateMap.CalibrationPoint editCalibPt;
    private Point newCalibPt;
    /**
     * Lets the removal choice find a point's marker so it can take it off the map.
     */
    private HashMap<PrivateMap.CalibrationPoint, MapOverlay> ovlMap = new HashMap<>();
    /**
     * Saved with the instance state so the reference dialog can be reopened after recreation.
     */
    private boolean refDialogShowing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When App does not report the ui_started_up flag, the activity closes before inflating
        // anything.
        if (!App.getInstance().onlyCheckUiFlag(R.id.ui_started_up)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_calibrate_map);
        setupTranslucentBars();

        mapView = findViewById(R.id.map_view);
        instructions = findViewById(R.id.instructions);

        // NaN marks a value that was not saved. In reference mode, the intent extras and then the
        // stored settings fill these in.
        double lat = savedInstanceState == null ? Double.NaN : savedInstanceState.getDouble("latitude", Double.NaN);
        double lon = savedInstanceState == null ? Double.NaN : savedInstanceState.getDouble("longitude", Double.NaN);
        double zoom = savedInstanceState == null ? Double.NaN : savedInstanceState.getDouble("zoom", Double.NaN);

        boolean reference = getIntent().getBooleanExtra("reference", false);

        if (reference) {
            map = null;
            String baseMap = Settings.getInstance().mapBaseLayer.get();
            // Falls back to the default map when no base layer is stored or its id is not found.
            MapSource selectedMap = baseMap == null ? null : MapManager.getInstance().getMapById(baseMap);
            if (selectedMap == null)
                selectedMap = MapManager.getInstance().getDefaultMap();
            mapView.setBaseSource(selectedMap.getTileSource(), MapManager.getInstance().getDefaultMap().getTileSource());
            if (Double.isNaN(lat))
                lat = getIntent().getDoubleExtra("latitude", Double.NaN);
            if (Double.isNaN(lon))
                lon = getIntent().getDoubleExtra("longitude", Double.NaN);
            // Zoom 14 is used when none was saved.
            if (Double.isNaN(zoom))
                zoom = 14d;

            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                Double storedLat = Settings.getInstance().mapLatitude.get();
                Double storedLon = Settings.getInstance().mapLongitude.get();
                if (storedLat != null && storedLon != null) {
                    lat = storedLat;
                    lon = storedLon;
                }
            }
            // With no coordinates at all, only the zoom level is applied.
            if (!Double.isNaN(lat) && !Double.isNaN(lon))
                mapView.setView(new GeoCoordinate(lat, lon), zoom);
            else
                mapView.setZoomLevel(zoom);

        } else {
            // The "map" extra must be a UUID string; a missing or malformed value makes
            // UUID.fromString throw.
            map = MapManager.getInstance().getPrivateMap(UUID.fromString(getIntent().getStringExtra("map")));

            mapView.setBaseSource(map, null);

            if (map == null)
                finish();
            else if (Double.isNaN(lat) || Double.isNaN(lon) || Double.isNaN(zoom)) {
                // On a fresh start, the view is fitted to the whole image, from the bitmap corner
                // (0,0) to (1,1) converted into virtual coordinates.
                LocationRectangle rc = new LocationRectangle(map.bitmapToVirtual(0, 0), map.bitmapToVirtual(1, 1));
                mapView.setView(rc);
            } else
                mapView.setView(new GeoCoordinate(lat, lon), zoom);

            double x = savedInstanceState == null ? Double.NaN : savedInstanceState.getDouble("new.x", Double.NaN);
            double y = savedInstanceState == null ? Double.NaN : savedInstanceState.getDouble("new.y", Double.NaN);
            // An edited point is restored by its index in the list, with a range check, because
            // the object itself is not saved. A saved new point takes precedence over it.
            int idx = savedInstanceState == null ? -1 : savedInstanceState.getInt("edit.index", -1);
            if (!Double.isNaN(x) && !Double.isNaN(y))
                newCalibPt = new Point(x, y);
            else if (idx >= 0 && idx < map.getCalibrationPoints().size())
                editCalibPt = map.getCalibrationPoints().get(idx);

            // Passing restored=true keeps the restored pending point rather than recomputing one
            // from the current map center.
            if ((newCalibPt != null || editCalibPt != null) && savedInstanceState != null && savedInstanceState.getBoolean("dialogVisible", false))
                showRefDialog(null, true);
        }

        findViewById(R.id.zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.setZoomLevel(mapView.getZoomLevel() + 1);
            }
        });
        findViewById(R.id.zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.setZoomLevel(mapView.getZoomLevel() - 1);
            }
        });
        // In calibration mode this starts a new point at the map center. In reference mode it
        // sends the center back to the caller, which reads it in its POINT_ON_MAP branch.
        findViewById(R.id.set_point).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null)
                    showRefDialog(null, false);
                else {
                    GeoCoordinate pos = mapView.getCenter();
                    Intent intent = new Intent();
                    intent.putExtra("latitude", pos.getLatitude());
                    intent.putExtra("longitude", pos.getLongitude());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * With cpt null, the dialog is for a new point at the map center; otherwise it edits cpt. When
     * restored is true, the pending point fields are left as onCreate set them.
     */
    private void showRefDialog(final PrivateMap.CalibrationPoint cpt, boolean restored) {
        if (!restored) {
            if (cpt == null) {
                newCalibPt = map.virtualToBitmap(mapView.getCenter());

                // Check that none of the existing calibration points is close by
                for (PrivateMap.CalibrationPoint pCpt : map.getCalibrationPoints()) {
                    double dx = pCpt.imageX - newCalibPt.getX();
                    double dy = pCpt.imageY - newCalibPt.getY();
                    double d2 = dx * dx + dy * dy;
                    // Squared distances are compared to avoid a square root. For example, dx =
                    // 0.006 and dy = 0.007 give d2 = 0.000085, which is below 0.0001, so the point
                    // is refused as too close.
                    if (d2 < 0.01 * 0.01) {
                        Snacker.longSnack(R.string.private_map_calib_too_close);
                        newCalibPt = null;
                        return;
                    }
                }

                editCalibPt = null;
            } else {
                newCalibPt = null;
                editCalibPt = cpt;
            }
        }

        // The list order must match the switch cases below. The fourth item, remove, exists only
        // when editing an existing point.
        String[] strings;
        if (newCalibPt != null) {
            strings = new String[3];
        } else {
            strings = new String[4];
            strings[3] = getString(R.string.private_map_calib_ref_remove);
        }
        strings[0] = getString(R.string.private_map_calib_ref_primary_map);
        strings[1] = getString(R.string.private_map_calib_ref_poi);
        strings[2] = getString(R.string.private_map_calib_ref_manual);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.private_map_calib_choose_reference)
                .setSingleChoiceItems(strings, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The reference map opens at the point's current real position if
                                // one is known. When bitmapToReal returns null, no coordinates are
                                // passed and the reference map uses the stored position.
                                Intent intent = new Intent(CalibrateMapActivity.this, CalibrateMapActivity.class);
                                intent.putExtra("reference", true);
                                if (cpt != null) {
                                    intent.putExtra("latitude", cpt.latitude);
                                    intent.putExtra("longitude", cpt.longitude);
                                } else if (newCalibPt != null) {
                                    GeoCoordinate pos = map.bitmapToReal(newCalibPt.getX(), newCalibPt.getY());
                                    if (pos != null) {
                                        intent.putExtra("latitude", pos.getLatitude());
                                        intent.putExtra("longitude", pos.getLongitude());
                                    }
                                }
                                startActivityForResult(intent, POINT_ON_MAP);
                                break;

                            case 1:
                                intent = new Intent(CalibrateMapActivity.this, SelectPoiActivity.class);
                                startActivityForResult(intent, PICK_POI);
                                break;

                            case 2:
                                // cpt only prefills the text field; it is null for a new point and
                                // also after a restored dialog.
                                manualCoordinates(cpt);
                                break;

                            case 3:
                                // Removal takes off the marker, drops the point, recalculates the
                                // calibration and refreshes the instructions.
                                if (editCalibPt != null) {
                                    MapOverlay ovl = ovlMap.get(editCalibPt);
                                    if (ovl != null)
                                        mapView.removeOverlay(ovl);
                                    map.getCalibrationPoints().remove(editCalibPt);
                                    editCalibPt = null;
                                    map.updateCalibration();
                                    updateInstructions();
                                }
                                break;
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Cancel and outside taps also land here, so the flag is cleared whichever way the dialog
        // closes.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                refDialogShowing = false;
            }
        });
        refDialogShowing = true;
        dlg.show();
    }

    /**
     * Lets the user type a coordinate. It is parsed with CoordinateFormatter, and OK is disabled
     * while the text does not parse.
     */
    private void manualCoordinates(final PrivateMap.CalibrationPoint cpt) {

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding((int) Util.dpToPx(10), 0, (int) Util.dpToPx(10), 0);

        final EditText edit = new EditText(this);
        edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        edit.setMaxLines(1);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posted so the keyboard request runs after the current focus change has been
                // handled.
                edit.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        // Prefilled with the edited point's coordinates, or else the stored map position when that
        // is known.
        if (cpt != null)
            edit.setText(CoordinateFormatter.print(new GeoCoordinate(cpt.latitude, cpt.longitude)));
        else {
            Double lat = Settings.getInstance().mapLatitude.get();
            Double lon = Settings.getInstance().mapLongitude.get();
            if (lat != null && lon != null) {
                GeoCoordinate cr = new GeoCoordinate(lat, lon);
                if (!cr.isUnknown())
                    edit.setText(CoordinateFormatter.print(cr));
            }
        }

        layout.addView(edit);
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.private_map_calib_manual_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Parsed again here; a null result is silently ignored.
                        GeoCoordinate pt = CoordinateFormatter.parse(edit.getText().toString());
                        if (pt != null)
                            referenceChosen(pt);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The prefill above is set before this watcher is attached, so the button lookup only runs
        // after dlg.show(), when getButton returns the button.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(CoordinateFormatter.parse(editable.toString()) != null);
            }
        });

        edit.requestFocus();
        dlg.show();
    }

    /**
     * Gives the pending point its real coordinates. A new point is added to the list with its own
     * marker. An edited point is updated in place, and its marker stays where it is because its
     * image position does not change. Both pending fields are cleared afterwards.
     */
    private void referenceChosen(GeoCoordinate pt) {
        if (newCalibPt != null) {
            PrivateMap.CalibrationPoint cpt = new PrivateMap.CalibrationPoint(newCalibPt, pt);
            map.getCalibrationPoints().add(cpt);
            map.updateCalibration();
            makeOverlayForPoint(cpt);
            updateInstructions();
        } else if (editCalibPt != null) {
            editCalibPt.latitude = pt.getLatitude();
            editCalibPt.longitude = pt.getLongitude();
            map.updateCalibration();
        }
        newCalibPt = null;
        editCalibPt = null;
    }

    /**
     * The marker is placed at the point's image position converted to virtual coordinates. Tapping
     * it reopens the reference dialog for that point.
     */
    private void makeOverlayForPoint(final PrivateMap.CalibrationPoint pt) {
        MapOverlay ovl = new MapOverlay();
        ovl.setPosition(map.bitmapToVirtual(pt.imageX, pt.imageY));

        AppCompatImageView view = new AppCompatImageView(this);
        view.setImageResource(R.drawable.ic_calibration_point);

        ovl.setContent(view);
        mapView.addOverlay(ovl);
        ovlMap.put(pt, ovl);

        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRefDialog(pt, false);
            }
        });
    }

    /**
     * Three or more points count as done.
     */
    private void updateInstructions() {
        int cptCount = map.getCalibrationPoints().size();
        switch (cptCount) {
            case 0:
                instructions.setText(R.string.private_map_calib_no_points);
                break;
            case 1:
                instructions.setText(R.string.private_map_calib_one_point);
                break;
            case 2:
                instructions.setText(R.string.private_map_calib_two_points);
                break;
            default:
                instructions.setText(R.string.private_map_calib_done);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (map != null) {
            updateInstructions();

            // All markers are rebuilt on every resume so they match the current list; ovlMap is
            // cleared with them so it holds no stale overlays.
            mapView.removeAllOverlays();
            ovlMap.clear();
            for (PrivateMap.CalibrationPoint cpt : map.getCalibrationPoints())
                makeOverlayForPoint(cpt);

        } else
            instructions.setText(R.string.private_map_calib_ref);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case POINT_ON_MAP:
                if (resultCode == RESULT_OK) {
                    // The POINT_ON_MAP result is the latitude and longitude sent back by the
                    // reference-mode instance. Missing values become NaN, and the position is
                    // skipped if GeoCoordinate reports it as unknown.
                    GeoCoordinate pos = new GeoCoordinate(data.getDoubleExtra("latitude", Double.NaN), data.getDoubleExtra("longitude", Double.NaN));
                    if (!pos.isUnknown())
                        referenceChosen(pos);
                }
                break;

            case PICK_POI:
                if (resultCode == RESULT_OK) {
                    String item = data.getStringExtra("uuid");
                    if (item != null) {
                        TargetBase tgt = TargetManager.getInstance().getTarget(UUID.fromString(item));
                        // Only a POI target with a known position is accepted as a reference.
                        if (tgt != null && tgt instanceof PoiTarget && tgt.getPosition() != null && !tgt.getPosition().isUnknown())
                            referenceChosen(tgt.getPosition());
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GeoCoordinate pos = mapView.getCenter();
        outState.putDouble("latitude", pos.getLatitude());
        outState.putDouble("longitude", pos.getLongitude());
        outState.putDouble("zoom", mapView.getZoomLevel());
        outState.putBoolean("dialogVisible", refDialogShowing);
        // A new point is saved by its image coordinates. An edited point is saved by its index,
        // and only while it is still in the list.
        if (newCalibPt != null) {
            outState.putDouble("new.x", newCalibPt.getX());
            outState.putDouble("new.y", newCalibPt.getY());
        } else if (editCalibPt != null) {
            int idx = map.getCalibrationPoints().indexOf(editCalibPt);
            if (idx >= 0)
                outState.putInt("edit.index", idx);
        }
    }

}
