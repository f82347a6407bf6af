/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees and pushes it to
 * registered listeners. A single shared instance listens to both sensors only while at least one
 * listener is registered: the first addListener resets the filter state and registers with the
 * SensorManager, and removing the last listener unregisters again. Each sensor reading is accepted
 * only if its accuracy reaches a threshold that slowly decays while readings are rejected. Once
 * both sensors have a fresh accepted reading, the azimuth is smoothed over the last four headings
 * and then broadcast.
 */
package fi.brinotra.bbark.sensor;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import fi.brinotra.bbark.App;

import java.util.ArrayList;

public class Compass implements SensorEventListener {

    private static final String TAG = "bbark/Comp";

    private static Compass instance;

    /**
     * These static fields are set when the class is first loaded, including by isAvailable(), so
     * App.getInstance() must already return a usable context by then.
     */
    private static final SensorManager sensorManager = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
    private static final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    private static final Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    /**
     * Each rejected reading lowers the required accuracy by 2.5%. For example, after a reading of
     * accuracy 3, it takes 17 lower readings (3 × 0.975^17 ≈ 1.96) before a reading of accuracy 2
     * is accepted again.
     */
    private static final float ACCURACY_DECAY_RATE = 0.975f;
    /**
     * Number of recent heading vectors that are averaged together.
     */
    private static final int FILTER_LENGTH = 4;

    /**
     * Both flags are cleared after every heading, so each new heading needs a fresh accepted
     * reading from both sensors.
     */
    private boolean accelerometerSet;
    private boolean magnetometerSet;

    /**
     * Minimum accuracy a reading must have to be accepted. It starts at 0 so the first reading is
     * always taken, then it becomes that reading's accuracy.
     */
    private float magAccRequired;
    private float accAccRequired;

    private float[] accelerometerValue = new float[3];
    private float[] magnetometerValue = new float[3];
    private float[] orientation = new float[3];
    private float[] rotationMatrix = new float[9];

    /**
     * Ring buffer of unit heading vectors, with vecSum as their running sum and vecIdx as the slot
     * to overwrite next.
     */
    private PointF[] vectors = new PointF[FILTER_LENGTH];
    private int vecIdx = 0;
    private PointF vecSum = new PointF();

    private ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Heading in degrees in [0, 360), or NaN until the first heading is computed or after the last
     * listener is removed.
     */
    private float current = Float.NaN;


    /**
     * Throws rather than returning null when either sensor is missing, so callers are expected to
     * check isAvailable() first.
     */
    public static Compass getInstance() {
        if (instance == null) {
            if (!isAvailable())
                throw new RuntimeException("Attempt to use Compass when not supported by hardware");
            instance = new Compass();
        }
        return instance;
    }

    public static boolean isAvailable() {
        return accelerometer != null && magnetometer != null;
    }

    private Compass() {
    }

    /**
     * Only the first listener resets the filter and registers with the sensors; later ones just
     * join. The list allows duplicates, so adding the same listener twice notifies it twice and
     * needs two removals.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
        if (listeners.size() > 1)
            return;
        vecIdx = 0;
        accelerometerSet = false;
        magnetometerSet = false;
        for (int i = 0; i < FILTER_LENGTH; i++)
            vectors[i] = null;
        vecSum.set(0, 0);
        current = Float.NaN;
        accAccRequired = 0;
        magAccRequired = 0;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, magnetometer);
            current = Float.NaN;
        }
    }

    public float getAngle() {
        return current;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // A primitive sensor filter. When sensor is providing low accuracy readings it is decayed in
        // confidence until there are more accurate readings. At this point the values from the gauge
        // are reset.
        if (sensorEvent.sensor == accelerometer) {
            if (sensorEvent.accuracy >= accAccRequired) {
                System.arraycopy(sensorEvent.values, 0, accelerometerValue, 0, sensorEvent.values.length);
                accelerometerSet = true;
                accAccRequired = sensorEvent.accuracy;
            } else
                accAccRequired *= ACCURACY_DECAY_RATE;
        } else if (sensorEvent.sensor == magnetometer) {
            if (sensorEvent.accuracy >= magAccRequired) {
                System.arraycopy(sensorEvent.values, 0, magnetometerValue, 0, sensorEvent.values.length);
                magnetometerSet = true;
                magAccRequired = sensorEvent.accuracy;
            } else
                magAccRequired *= ACCURACY_DECAY_RATE;
        }

        if (accelerometerSet && magnetometerSet) {
            // orientation[0] is the azimuth in radians.
            SensorManager.getRotationMatrix(rotationMatrix, null,
                    accelerometerValue, magnetometerValue);
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Headings are averaged as unit vectors to avoid the wrap-around problem: 350° and 10°
            // average to 0°, where averaging the angles directly would give 180°.
            float nx = (float) Math.cos(orientation[0]);
            float ny = (float) Math.sin(orientation[0]);

            // During the first pass the slots are empty. After that, the outgoing vector is
            // subtracted from the sum before its slot is reused.
            if (vectors[vecIdx] == null)
                vectors[vecIdx] = new PointF(nx, ny);
            else {
                vecSum.offset(-vectors[vecIdx].x, -vectors[vecIdx].y);
                vectors[vecIdx].set(nx, ny);
            }

            // When the index wraps, the sum is rebuilt from all four slots, which drops the float
            // rounding built up by the incremental updates; the new vector is already in its slot.
            if (++vecIdx >= FILTER_LENGTH) {
                vecSum.set(0, 0);
                for (int i = 0; i < FILTER_LENGTH; i++)
                    vecSum.offset(vectors[i].x, vectors[i].y);
                vecIdx = 0;
            } else
                vecSum.offset(nx, ny);

            // atan2 returns a value in (-180°, 180°], so negative results are shifted up; for
            // example, -90° becomes 270°.
            float rads = (float) Math.atan2(vecSum.y, vecSum.x);
            current = (float) Math.toDegrees(rads);
            if (current < 0)
                current += 360;

            accelerometerSet = false;
            magnetometerSet = false;

            for (Listener listener : listeners)
                listener.onCompassChanged(current);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }



    /**
     * Receives the smoothed heading in degrees, in [0, 360).
     */
    public interface Listener {
        void onCompassChanged(float angle);
    }
}
