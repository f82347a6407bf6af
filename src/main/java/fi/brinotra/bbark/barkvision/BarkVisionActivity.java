/*
 * Shows a live camera preview with floating markers for mobile and point-of-interest targets,
 * placed where each target would appear through the lens. Rotation-vector sensor events give a
 * device rotation matrix, and at most one screen update is queued on the UI thread at a time. Each
 * update rebuilds the marker map from TargetManager's targets, projects every marker through the
 * user's position and the rotation, and sends batched elevation lookups, one request in flight at
 * a time. The camera is opened from onCreate, onResume or the permission result and released in
 * onPause or onDestroy, and the sensor listener is only registered while a camera is open.
 */
package fi.brinotra.bbark.barkvision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.network.tanger.HeightData;
import fi.brinotra.bbark.network.tanger.QueryHeightDataTransaction;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BarkVisionActivity
        extends BBarkActivity
        implements SensorEventListener
{
    private final static String TAG = "bbark/Vision";
    /**
     * Movement, in the units of getDistanceTo, beyond which a position is queued for a new
     * elevation lookup; smaller moves keep the last fetched elevation.
     */
    private final static double ELEVATION_QUERY_LIMIT = 25.0;
    /**
     * Mean Earth radius in metres; updateDogemon treats the Earth as a sphere of this radius.
     */
    private final static double EARTH_RADIUS = 6371000.0;

    private SensorManager sensorManager;
    private Sensor sensor;
    private TextView complaintView;

    private CoordinatorLayout rootLayout;

    private Camera camera;
    private CameraPreview preview;

    // UI properties
    private int screenWidthPix;
    private int screenHeightPix;
    /**
     * Distance in metres from the eye to a virtual screen plane, chosen so that the physical
     * screen width spans the camera's horizontal view angle; set by initFov.
     */
    private double projZ;
    /**
     * Pixels per metre of physical screen width, used to turn projected plane offsets into view
     * translations.
     */
    private double projMtoPix;

    /**
     * Per-marker state: the view, the current position, the position at the last queued elevation
     * lookup, and the elevation used for projection.
     */
    private static class Dogemon {
        LinearLayout layout;
        GeoCoordinate position;
        GeoCoordinate lastElevQuery;
        double elevation;

        Dogemon(LinearLayout layout, GeoCoordinate position, double elevation) {
            this.layout = layout;
            this.position = position;
            this.lastElevQuery = position;
            this.elevation = elevation;
        }
    }

    /**
     * Replaced on each update by a new map that holds only the mobile and POI targets seen in that
     * pass.
     */
    private HashMap<TargetBase, Dogemon> dogemons = new HashMap<>();
    /**
     * The user's own entry; it has no layout, and its null position and lastElevQuery make the
     * first user fix always queue an elevation lookup. Its elevation stays 0 until a lookup
     * returns.
     */
    private Dogemon self;
    /**
     * Markers waiting for an elevation lookup, filled during updates and drained in batches of up
     * to ten.
     */
    private ArrayList<Dogemon> elevQ = new ArrayList<>();
    /**
     * Non-null while a height request is running; a new batch is only sent once onPostExecute has
     * cleared it.
     */
    private QueryHeightDataTransaction elevTransaction;
    /**
     * Set when an update runnable has been posted and cleared when it starts, so sensor events
     * arriving in between are dropped rather than piling up on the UI thread.
     */
    private boolean updatePending = false;

    public static boolean isSupported() {
        App app = App.getInstance();
        // Needs API 19 for the four-argument registerListener used in onResume, plus a rotation
        // vector sensor and a camera.
        if (Build.VERSION.SDK_INT >= 19) {
            SensorManager sensorManager =
                    (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            PackageManager packageManager = app.getPackageManager();
            return (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) &&
                    packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Make sure we're running normally
        App app = App.getInstance();
        // Closes the screen at once unless the app's startup flag is set.
        if (!app.onlyCheckUiFlag(R.id.ui_started_up)) {
            finish();
            return;
        }

        // Set layout
        setContentView(R.layout.activity_bark_vision);
        rootLayout = (CoordinatorLayout) findViewById(R.id.bark_vision_root);
        complaintView = (TextView) findViewById(R.id.complaints);

        // Create camera preview
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, the camera is opened later by onRequestPermissionsResult or
            // by onResume once the permission has been granted.
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.CAMERA },
                    PERMISSION_QUERY_CAMERA);
        } else {
            initCamera();
        }

        // Get access to rotation vector sensor
        sensorManager =
                (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // Init self target
        self = new Dogemon(null, null, 0);

        // Draw the layout under a transparent status bar
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void initCamera() {
        try {
            // Open camera
            camera = Camera.open();

            // Show preview
            preview = new CameraPreview(this, camera);
            // Index 0 puts the preview beneath the markers, which createMarker adds later, and
            // bringToFront keeps the complaint text above it.
            rootLayout.addView(preview, 0);
            complaintView.bringToFront();

            // Get FOV
            double fovH = camera.getParameters().getHorizontalViewAngle();
            initFov(fovH);

        } catch (RuntimeException e) {
            complaintView.bringToFront();
            complaintView.setText(R.string.barkvision_no_camera);
            complaintView.setVisibility(View.VISIBLE);
        }
    }

    private void initFov(double fovH) {
        // Get screen dimensions
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenHeightPix = metrics.heightPixels;
        screenWidthPix = metrics.widthPixels;
        // Physical width in metres: pixels divided by dots per inch gives inches, times 0.0254 m
        // per inch. For example, 1080 px at 420 dpi gives 2.571 in, or about 0.0653 m.
        double screenWidth = ((double)metrics.widthPixels / (double)metrics.xdpi) * 0.0254;

        // Camera ==> screen projection
        projZ = screenWidth / (2.0 * Math.tan(Math.toRadians(fovH * 0.5)));
        projMtoPix = screenWidthPix / screenWidth;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_QUERY_CAMERA: {
                // An empty grantResults, as when the request is cancelled, is handled as a denial;
                // the snackbar links to the app's system settings.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCamera();
                } else {
                    Snacker.longSnack(this,
                            R.string.barkvision_no_camera,
                            R.string.action_settings,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    App app = App.getInstance();
                                    app.startAppSettings();
                                }
                            }
                    );
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause releases the camera and drops the preview, so a resumed activity reopens the
        // camera and builds a new preview here.
        if (camera == null && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        }
        if (camera != null) {
            // The final argument is the maximum report latency in microseconds; events are only
            // wanted while a camera preview exists.
            sensorManager.registerListener(
                    this, sensor, SensorManager.SENSOR_DELAY_GAME, 2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The sensor is unregistered together with the camera because onResume only registered it
        // when a camera was open.
        if (camera != null) {
            sensorManager.unregisterListener(this);
            camera.release();
            camera = null;
        }
        if (preview != null) {
            rootLayout.removeView(preview);
            preview = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor != sensor) {
            return;
        }
        float[] rotation = new float[9];
        // Computed on the sensor thread for this event; the posted runnable captures this matrix,
        // so a dropped event's rotation is never used.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        synchronized (this) {
            if (updatePending) {
                return;
            }
            updatePending = true;
        }

        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (BarkVisionActivity.this) {
                    // Cleared first, so an event arriving while this update runs can queue the
                    // next one.
                    updatePending = false;
                }
                boolean foundUser = false;

                Iterable<TargetBase> targets =
                        TargetManager.getInstance().getTargets();
                HashMap<TargetBase, Dogemon> updated = new HashMap<>();

                for (TargetBase t : targets) {
                    GeoCoordinate pos = t.getPosition();
                    if (pos == null || pos.isUnknown())
                        continue;
                    pos = new GeoCoordinate(pos);
                    // The user target only moves self; a lookup is queued on the first fix or
                    // after moving more than ELEVATION_QUERY_LIMIT since the last queued position.
                    if (t instanceof UserTarget) {
                        foundUser = true;
                        if (self.lastElevQuery == null ||
                                self.lastElevQuery.getDistanceTo(pos) > ELEVATION_QUERY_LIMIT)
                        {
                            elevQ.add(self);
                            self.lastElevQuery = pos;
                        }
                        self.position = pos;
                    } else if (t instanceof MobileTarget || t instanceof PoiTarget) {
                        // Find / create marker
                        Dogemon d = dogemons.get(t);
                        if (d == null) {
                            // A new marker starts at the user's current elevation until its own
                            // lookup returns, and is queued straight away.
                            d = new Dogemon(createMarker(t), pos, self.elevation);
                            elevQ.add(d);
                        } else if (d.lastElevQuery.getDistanceTo(pos) > ELEVATION_QUERY_LIMIT) {
                            elevQ.add(d);
                            d.lastElevQuery = pos;
                        }
                        d.position = pos;
                        updated.put(t, d);
                    }
                }

                // Remove markers without matching targets
                for (Map.Entry<TargetBase, Dogemon> e : dogemons.entrySet()) {
                    if (!updated.containsKey(e.getKey())) {
                        rootLayout.removeView(e.getValue().layout);
                    }
                }
                dogemons = updated;

                // Update markers positions (or hide them)
                if (!foundUser) {
                    hideAllDogemons();
                    complaintView.setText(R.string.barkvision_no_user_position);
                    complaintView.setVisibility(View.VISIBLE);
                } else if (dogemons.size() == 0) {
                    hideAllDogemons();
                    complaintView.setText(R.string.barkvision_no_targets);
                    complaintView.setVisibility(View.VISIBLE);
                } else {
                    complaintView.setVisibility(View.GONE);

                    for (Map.Entry<TargetBase, Dogemon> e : dogemons.entrySet()) {
                        TargetBase t = e.getKey();
                        Dogemon d = e.getValue();
                        updateDogemon(rotation, t, d);
                    }

                    // Fetch elevations, if needed
                    synchronized (BarkVisionActivity.this) {
                        if (elevTransaction == null && !elevQ.isEmpty()) {
                            final ArrayList<Dogemon> running = elevQ;
                            elevQ = new ArrayList<>();
                            ArrayList<GeoCoordinate> positions = new ArrayList<>();
                            int count = 0;
                            for (Dogemon d : running) {
                                // Only the first ten queued entries are sent; the rest go back
                                // into the new queue. For example, 13 queued markers send 10
                                // positions now, and 3 wait for a later update after this request
                                // completes.
                                if (++count > 10) {
                                    elevQ.add(d);
                                } else {
                                    positions.add(d.position);
                                }
                            }
                            elevTransaction = new QueryHeightDataTransaction(positions)
                            {
                                @Override
                                protected void onPostExecute(HeightData data) {
                                    synchronized (BarkVisionActivity.this) {
                                        if (data != null) {
                                            // Heights are matched to running by index, which lines
                                            // up with positions for the first ten entries. A null
                                            // result leaves all elevations unchanged, and null,
                                            // non-Double or NaN entries leave the matching marker
                                            // unchanged. Markers whose lookup fails are not queued
                                            // again until they move further.
                                            for (int i = 0;
                                                 i < running.size() && i < data.heights.size();
                                                 i++)
                                            {
                                                Object el = data.heights.get(i);
                                                if (el == null) continue;
                                                if (el instanceof Double && !Double.isNaN((Double)el)) {
                                                    running.get(i).elevation = (Double)el;
                                                }
                                            }
                                        }
                                        // Cleared whether or not data arrived, so the next update
                                        // can send the remaining queue.
                                        elevTransaction = null;
                                    }
                                }
                            };
                            elevTransaction.execute();
                        }
                    }
                }
            }
        });
    }

    private void updateDogemon(float[] rotation, TargetBase t, Dogemon d) {
        // Converts latitude, longitude and elevation to Earth-centred coordinates on a sphere: Y
        // toward the north pole, Z toward latitude 0 at longitude 0, and X toward 90° east.
        double dLatRad = Math.toRadians(d.position.getLatitude());
        double dLonRad = Math.toRadians(d.position.getLongitude());
        double dR = d.elevation + EARTH_RADIUS;
        double dX = dR * Math.cos(dLatRad) * Math.sin(dLonRad);
        double dY = dR * Math.sin(dLatRad);
        double dZ = dR * Math.cos(dLatRad) * Math.cos(dLonRad);

        double uLatRad = Math.toRadians(self.position.getLatitude());
        double uLonRad = Math.toRadians(self.position.getLongitude());
        double uR = self.elevation + EARTH_RADIUS;
        double uX = uR * Math.cos(uLatRad) * Math.sin(uLonRad);
        double uY = uR * Math.sin(uLatRad);
        double uZ = uR * Math.cos(uLatRad) * Math.cos(uLonRad);

        // Translate so that user sits at the origin
        dX -= uX;
        dY -= uY;
        dZ -= uZ;

        // Rotate so that model X axis points east, Y axis north
        // and Z axis up at the user position
        double rotY = -uLatRad;
        double rotZ = uLonRad;
        // Columns are the local east, north and up unit vectors at the user's position in the
        // Earth-centred frame. Transposing makes them rows, so the product gives the vector's
        // east, north and up components.
        double[] rotToModel = {
            Math.cos(rotZ),
            Math.sin(rotY) * Math.sin(rotZ),
            Math.cos(rotY) * Math.sin(rotZ),

            0.0,
            Math.cos(rotY),
            -Math.sin(rotY),

            -Math.sin(rotZ),
            Math.cos(rotZ) * Math.sin(rotY),
            Math.cos(rotY) * Math.cos(rotZ)};

        // Translate to modeling coordinates
        matTranspose(rotToModel);
        double[] point = mulMatVec(rotToModel, new double[]{dX, dY, dZ});

        // Rotate into device coordinates with the transposed sensor rotation matrix
        point = mulMatVec(new double[] {
                rotation[0], rotation[3], rotation[6],
                rotation[1], rotation[4], rotation[7],
                rotation[2], rotation[5], rotation[8]},
            point);

        // Only targets at least 10 m in front of the screen plane are drawn. Nearer or behind ones
        // are hidden, which also keeps the division by -point[2] away from zero.
        if (point[2] <= -10.0) {

            // Perspective projection onto the plane at projZ. For example, with the earlier projZ,
            // a point 10 m along device Y at Z = -100 gives 0.1 · 0.0566 m, about 94 px at 16535
            // px/m.
            double projY = point[1] * projZ / (-point[2]);
            double projX = point[0] * projZ / (-point[2]);
            double dist = Math.sqrt(point[0] * point[0] +
                point[1] * point[1] +
                point[2] * point[2]);

            // Index 2 is the distance label because createMarker adds the icon, name and distance
            // views in that order.
            TextView distView = (TextView) d.layout.getChildAt(2);
            String text = NumberFormatter.formatDistance(dist);
            if (t instanceof MobileTarget) {
                text = text + ", " + ((MobileTarget) t).getPositionAge(false);
            }
            distView.setText(text);

            LinearLayout ll = d.layout;
            // Device Y sets the horizontal placement and device X the vertical, both measured from
            // the screen centre. Subtracting half the marker's size centres the marker on the
            // projected point, so a point at (0, 0, -100) sits in the middle of the screen.
            d.layout.setTranslationX((float) (
                ((double) (screenWidthPix / 2)) -
                        (projMtoPix * projY) -
                        ll.getWidth() * 0.5));
            d.layout.setTranslationY((float) (
                ((double) (screenHeightPix / 2)) -
                        (projMtoPix * projX) -
                        ll.getHeight() * 0.5));
            d.layout.setVisibility(View.VISIBLE);
        } else {
            d.layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Transposes a row-major 3×3 matrix in place by swapping the three off-diagonal pairs (0,1),
     * (0,2) and (1,2).
     */
    private static void matTranspose(double[] mat) {
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                double t = mat[i * 3 + j];
                mat[i * 3 + j] = mat[j * 3 + i];
                mat[j * 3 + i] = t;
            }
        }
    }

    /**
     * Multiplies a row-major 3×3 matrix by a column vector into a new array, leaving both inputs
     * unchanged.
     */
    private static double[] mulMatVec(double[] mat, double[] vec) {
        double[] ret = new double[3];
        for (int j = 0; j < 3; j++) {
            double t = 0.0;
            for (int i = 0; i < 3; i++) {
                t += mat[j * 3 + i] * vec[i];
            }
            ret[j] = t;
        }
        return ret;
    }

    /**
     * Markers are only made invisible, not removed, so the next update that projects them in front
     * of the camera shows them again.
     */
    private void hideAllDogemons() {
        for (Dogemon d : dogemons.values()) {
            d.layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a vertical icon, name and distance stack tinted from the target's style and colour,
     * and adds it to the root layout right away. updateDogemon relies on this child order.
     */
    private LinearLayout createMarker(TargetBase t) {
        LinearLayout ll;
        AppCompatImageView icon;
        TextView nameView;
        TextView distView;

        ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        icon = new AppCompatImageView(this);
        icon.setImageResource(t.getStyle().getDrawable());
        icon.setColorFilter(t.getColor().getFilter());
        ll.addView(icon);

        nameView = new TextView(this);
        nameView.setTextColor(Color.WHITE);
        nameView.setText(t.getName());
        nameView.setShadowLayer(4, 1, 1, Color.BLACK);
        nameView.setPadding(3, 3, 6, 6);
        nameView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(nameView);

        distView = new TextView(this);
        distView.setTextColor(Color.WHITE);
        distView.setShadowLayer(4, 1, 1, Color.BLACK);
        distView.setPadding(3, 3, 6, 6);
        distView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(distView);

        rootLayout.addView(ll);

        return ll;
    }

    /**
     * Surface that shows the camera feed; it starts the preview once the surface exists and
     * restarts it when the surface changes.
     */
    private static class CameraPreview extends SurfaceView
            implements SurfaceHolder.Callback
    {
        private SurfaceHolder holder;
        private Camera camera;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;

            // Install callback
            holder = getHolder();
            holder.addCallback(this);
            // Push buffers were needed for camera previews on old platform versions; newer
            // versions set this type automatically and ignore the call.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "Error opening camera preview: " + e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            if (surfaceHolder.getSurface() == null){
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                camera.stopPreview();
            } catch (Exception e){
                // ignore: tried to stop a non-existent preview
            }

            // start preview with new settings
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "Error opening camera preview: " + e);
            }
        }

        /**
         * The camera is released in onPause and onDestroy, not here.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    }

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_QUERY_CAMERA = 1;
    private static final int SHADOW_RADIUS = 4;
    private static final int SHADOW_DX = 1;
    private static final int SHADOW_DY = 1;
}
