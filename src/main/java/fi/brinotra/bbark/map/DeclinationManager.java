/*
 * Supplies a magnetic declination correction for a coordinate from a small cache of looked-up
 * values kept in a file in the app cache directory. getCorrectionAt uses the nearest cached entry.
 * When no entry is close or fresh enough, it starts one network lookup whose result replaces that
 * entry, trims the cache and rewrites the file. The shared instance loads the file once. It seeds
 * an empty cache from the local user's latest position on creation and on each target update or
 * setting change.
 */
package fi.brinotra.bbark.map;

import android.util.Log;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.network.GetDeclinationTransaction;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.Years;

public class DeclinationManager implements Settings.Listener, TargetUpdateListener {
    private static final String TAG = "DeclMgr";

    /**
     * Entries fetched more than this long ago trigger a new lookup, but their value is still
     * returned until one arrives.
     */
    private static final Period MAX_AGE = Years.ONE.toPeriod();
    private static final Period MIN_QUERY_TIME_OK = Seconds.seconds(30).toPeriod();
    private static final Period MIN_QUERY_TIME_FAIL = Minutes.minutes(10).toPeriod();
    /**
     * Half-axes, in degrees, of the ellipse around a cached point inside which that point's value
     * is reused.
     */
    private static final double RES_LAT = 0.5;
    private static final double RES_LON = 0.5;

    private static final int MAX_ENTRIES = 20;

    private static class CacheEntry implements Serializable {
        CacheEntry() {}

        CacheEntry(GeoCoordinate c, double corr) {
            // UTC epoch milliseconds at fetch time; MAX_AGE is measured from this.
            timestamp = Util.utcNow().toInstant().getMillis();
            lat = c.getLatitude();
            lon = c.getLongitude();
            value = corr;
        }

        long timestamp;
        double lat;
        double lon;
        double value;
    }

    private final String CACHE_FILE = "declination.cache";

    private ArrayList<CacheEntry> cache = new ArrayList<>();
    /**
     * Earliest time another lookup may start; null until the first lookup finishes, so nothing is
     * throttled before then.
     */
    private DateTime nextRequest = null;
    /**
     * Set while a lookup is in flight, so repeated misses start only one.
     */
    private boolean requestPending = false;

    private static DeclinationManager instance = null;

    public static synchronized DeclinationManager get() {
        if(instance == null) {
            instance = new DeclinationManager();
        }

        return instance;
    }

    /**
     * Listeners are registered before the first seed attempt so that a later position fix or
     * enabling the setting can still fill an empty cache.
     */
    private DeclinationManager() {
        readCache();

        Settings.getInstance().useDeclination.addListener(this);
        TargetManager.getInstance().getLocalUser().addListener(this);

        initialRequest();
    }

    public double getCorrectionAt(GeoCoordinate p) {
        if(p == null || p.isUnknown())
            return 0;

        CacheEntry height = null;
        double heightDist = 0;

        for(CacheEntry e : cache) {
            // Scaling by the resolution makes dist <= 1 mean inside the ellipse: offsets of 0.4
            // and 0.3 degrees give 0.8² + 0.6² = 1.0 and are accepted, while 0.5 and 0.5 give 2.0.
            double difflat = (p.getLatitude() - e.lat) / RES_LAT;
            double difflon = (p.getLongitude() - e.lon) / RES_LON;
            double dist = difflat*difflat + difflon*difflon;

            if(height == null || heightDist > dist) {
                height = e;
                heightDist = dist;
            }
        }

        // A miss is an empty cache, a nearest entry outside the ellipse, or one older than a year;
        // throttling may still skip the lookup.
        if(height == null || heightDist > 1 ||
                Util.utcNow().withPeriodAdded(MAX_AGE, -1).toInstant().isAfter(height.timestamp)) {
            // no suitable entry found in the cache
            requestDeclination(p, height);
        }

        // While a lookup runs, the nearest value is returned even if far or stale; an empty cache
        // gives 0.
        return height == null ? 0 : height.value;
    }

    private void requestDeclination(GeoCoordinate p, CacheEntry retire) {
        if(requestPending)
            return;

        if(nextRequest != null && nextRequest.isAfter(Util.utcNow()))
            return;

        requestPending = true;

        // The next allowed time is 30 s after a success and 10 min after a failure; the value is
        // cached at p, where the lookup was made.
        GetDeclinationTransaction conn = new GetDeclinationTransaction(p) {
            @Override
            protected void onPostExecute(Double result) {
                if(result == null) {
                    nextRequest = Util.utcNow().withPeriodAdded(MIN_QUERY_TIME_FAIL, 1);
                } else {
                    nextRequest = Util.utcNow().withPeriodAdded(MIN_QUERY_TIME_OK, 1);
                    if(retire != null)
                        cache.remove(retire);

                    // Entries are appended at the end, so index 0 is the oldest; after this loop,
                    // adding the new entry leaves at most MAX_ENTRIES.
                    while(cache.size() >= MAX_ENTRIES)
                        cache.remove(0);

                    cache.add(new CacheEntry(p, result));
                    writeCache();
                    Log.d(TAG, "Declination at " + p + ": " + result);
                }
                // Cleared on both paths, so after a failure only the throttle delays the next
                // lookup.
                requestPending = false;
            }
        };

        conn.execute();
    }

    @SuppressWarnings("unchecked")
    private void readCache() {
        ObjectInputStream stream = null;
        FileInputStream fileStream = null;

        try {
            File prefsFile = new File(FileStorage.getCacheDirectory(App.getInstance()), CACHE_FILE);
            fileStream = new FileInputStream(prefsFile);
            stream = new ObjectInputStream(fileStream);
            cache = (ArrayList<CacheEntry>)stream.readObject();
            Log.d(TAG, "Declination cache has " + cache.size() + " entries");

        } catch(Exception e) {
            Log.d(TAG, "No declination cache present");
        } finally {
            try {
                // Closing the object stream also closes the file stream under it; the file stream
                // is closed alone only when the object stream could not be built.
                if(stream != null) {
                    stream.close();
                } else if(fileStream != null) {
                    fileStream.close();
                }
            } catch(IOException e) {
                // ignore
            }
        }
    }

    private void writeCache() {
        ObjectOutputStream stream = null;

        try {
            File prefsFile = new File(FileStorage.getCacheDirectory(App.getInstance()), CACHE_FILE);
            stream = new ObjectOutputStream(new FileOutputStream(prefsFile));
            stream.writeObject(cache);

        } catch(Exception e) {
            Log.d(TAG, "Error writing cache!");
        } finally {
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch(IOException e) {
                // ignore
            }
        }
    }

    private void initialRequest() {
        // Seeds only an empty cache with the setting on; after that, lookups come from
        // getCorrectionAt.
        if(!cache.isEmpty() || !Settings.getInstance().useDeclination.get()) {
            return;
        }

        TrackDataPoint tdp = TargetManager.getInstance().getLocalUser().getLatest();
        if(tdp == null || tdp.isUnknown())
            return;

        requestDeclination(tdp, null);
    }

    @Override
    public void onTargetUpdated(TargetBase target, int target_changed, int target_update_type) {
        initialRequest();
    }

    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        initialRequest();
    }
}
