/*
 * Builds a settings screen for preloading map tiles over an area whose four corners arrive in the
 * fragment arguments. onCreate gathers the preloadable layers from settings and asks the shared
 * LocalTileCache for a PreloadSet over that area; if either step fails, the controls are disabled
 * and nothing else runs. updateScreen rebuilds the screen in one of three layouts, depending on
 * whether the cache is preloading, cancelling, or idle. Progress and completion callbacks from the
 * cache are moved onto the UI thread. The detached flag stops those callbacks from updating the
 * screen once onDetach has run.
 */
package fi.brinotra.bbark.settings;

import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.TileSource;
import fi.brinotra.tilecache.LocalTileCache;
import fi.brinotra.tilecache.PreloadSet;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.Weeks;
import org.joda.time.Years;

/**
 * This class shows the map preload settings and preload progress.
 *
 * When started it shows a description  of the preload feature, and controls to configure the
 * preloading. After preload starts it shows a progress meter and a cancel button instead.
 */
public class MapPreloadFragment extends BBarkPreferenceFragment implements LocalTileCache
                                                                .PreloadListener {

  /**
   * Pairs of (count, plural resource id); pair i labels EXPIRY_VALUES[i], so both arrays must keep
   * the same order, and this one must be exactly twice as long. For example, the pair (1,
   * unit_weeks) sits beside Weeks.ONE.
   */
  private static final int[] EXPIRY_ENTRIES = {
    1, R.plurals.unit_days,
    3, R.plurals.unit_days,
    1, R.plurals.unit_weeks,
    2, R.plurals.unit_weeks,
    1, R.plurals.unit_months,
    3, R.plurals.unit_months,
    6, R.plurals.unit_months,
    1, R.plurals.unit_years,
  };

  /**
   * Joda ISO-8601 period strings (Days.ONE gives "P1D"), stored in the preloadExpiry setting and
   * parsed back with Period.parse when a preload starts.
   */
  private static final String EXPIRY_VALUES[] = {
    Days.ONE.toString(),
    Days.THREE.toString(),
    Weeks.ONE.toString(),
    Weeks.TWO.toString(),
    Months.ONE.toString(),
    Months.THREE.toString(),
    Months.SIX.toString(),
    Years.ONE.toString(),
  };

  private Preference description;
  private Preference layers;
  private ListPreference expiry;
  private ZoomLimitPreference zoomLimit;
  private Preference start;
  private ProgressPreference progress;
  private Preference cancel;

  /**
   * Base layer first, then overlays; index 0 is treated as the base layer by the zoom preview.
   * sources holds each layer's tile source in the same order.
   */
  private ArrayList<MapSource> layerList;
  private ArrayList<TileSource> sources;
  private PreloadSet preloadSet;
  /**
   * Set in onDetach; cache callbacks may still arrive afterwards and must not touch the
   * preferences.
   */
  private boolean detached;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_map_preload);
    description = findPreference("dummy.preload.description");
    layers = findPreference("dummy.preload.layers");
    expiry = (ListPreference) findPreference("dummy.preload.expiry");
    zoomLimit = (ZoomLimitPreference) findPreference("dummy.preload.zoomLimit");
    start = findPreference("dummy.preload.start");
    progress = (ProgressPreference) findPreference("dummy.preload.progress");
    cancel = findPreference("dummy.preload.cancel");

    // Order matters: setupCorners builds tile sources from layerList, and the short-circuit skips
    // it when there are no layers.
    if(setupLayers() && setupCorners()) {
      updateScreen();
      updateControls();
    } else {
      // Disable controls if layers or corners are missing
      description.setSummary(R.string.prefs_map_preload_summary_no_layers);
      layers.setEnabled(false);
      expiry.setEnabled(false);
      zoomLimit.setEnabled(false);
      start.setEnabled(false);

      // These come from the XML resource, so they must be removed explicitly in the disabled
      // state.
      getPreferenceScreen().removePreference(progress);
      getPreferenceScreen().removePreference(cancel);
    }
  }

  /**
   * Uses the configured base layer if it exists and is preloadable, otherwise the default map.
   * Returns false when neither qualifies. Overlays that are unknown or not preloadable are
   * silently dropped, and the layer summary becomes a bulleted list.
   */
  private boolean setupLayers() {
    Settings settings = Settings.getInstance();
    MapManager manager = MapManager.getInstance();
    layerList = new ArrayList<>();
    String baseLayerName = settings.mapBaseLayer.get();
    if(baseLayerName != null) {
      MapSource baseLayer = manager.getMapById(baseLayerName);
      if (baseLayer != null && baseLayer.isPreloadable()) {
        layerList.add(baseLayer);
      }
    }
    if(layerList.isEmpty()) {
      MapSource baseLayer = manager.getDefaultMap();
      if (baseLayer != null && baseLayer.isPreloadable()) {
        layerList.add(baseLayer);
      }
    }
    if(layerList.isEmpty()) {
      return false; // No baselayer, not even a fallback
    }

    Set<String> overlays = settings.mapAdditionalLayers.get();
    if(overlays != null) {
      for (String overlayName : overlays) {
        MapSource overlay = manager.getMapById(overlayName);
        if (overlay != null && overlay.isPreloadable()) {
          layerList.add(overlay);
        }
      }
    }

    StringBuilder b = new StringBuilder();
    for(MapSource layer : layerList) {
      // Puts a newline before every entry except the first, so the list has no leading blank line.
      if(layer != layerList.get(0)) b.append("\n");
      b.append("• ");
      b.append(layer.getFullName());
    }
    layers.setSummary(b.toString());
    return true;
  }

  /**
   * Reads the argument as four latitude/longitude pairs ([lat0, lon0, lat1, lon1, ...], matching
   * GeoCoordinate(lat, lon) below), so it needs at least 8 values. Returns false if the argument
   * is absent.
   */
  private boolean setupCorners() {
    double[] corners = getArguments().getDoubleArray("mapCorners");
    if(corners == null) return false;
    ArrayList<GeoCoordinate> coords = new ArrayList<>();
    for(int i=0; i<4; i++) {
      coords.add(new GeoCoordinate(corners[2*i], corners[2*i + 1]));
    }

    sources = new ArrayList<>();
    for(MapSource layer : layerList) {
      TileSource ts = layer.getTileSource();
      ts.getTileSize(Map.getPreferredTileSize());
      sources.add(ts);
    }
    // The PreloadSet spans all layers and later supplies the minimum zoom, tile counts and size
    // estimates.
    preloadSet = LocalTileCache.getInstance().initializePreload(coords, sources);
    return true;
  }

  /**
   * Holds the polling runnable so it can reschedule itself; it is null once cancellation has
   * finished.
   */
  private Runnable cancelTick;

  /**
   * Watch cancellation of existing if it is not yet complete.
   */
  private void watchCancel() {
    // The Handler binds to the calling (UI) thread and checks every 500 ms until the cache stops
    // cancelling. It then reports the cancellation and drops the progress bar.
    final Handler h = new Handler();
    h.postDelayed(cancelTick = new Runnable() {
      @Override public void run() {
        if(LocalTileCache.getInstance().isCancelling()) {
          h.postDelayed(cancelTick, 500);
        } else {
          cancelTick = null;
          description.setSummary(R.string.prefs_map_preload_cancelled);
          getPreferenceScreen().removePreference(progress);
        }
      }
    }, 500);
  }

  /**
   * Change contents to show a) a description of the preload feature (= this dialog) with
   * layer selection and updated area size,
   * b) an ongoing preload with progress meter and controls to cancel, or
   * c) an aborted preload that is completing.
   */
  private void updateScreen() {
    // Clearing everything first lets each call swap cleanly between layouts, for example after the
    // start button is pressed.
    PreferenceScreen root = getPreferenceScreen();
    root.removeAll();
    root.addPreference(description);
    // A true return is treated as "a preload is running", which also registers this fragment for
    // its callbacks.
    if(LocalTileCache.getInstance().setPreloadListener(this)) {
      // A case b) above: an ongoing preload activity.
      root.addPreference(progress);
      root.addPreference(cancel);
      description.setSummary(R.string.prefs_map_preload_ongoing);
      cancel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference) {
          LocalTileCache.getInstance().cancelPreload();
          cancel.setEnabled(false);
          description.setSummary(R.string.prefs_map_preload_cancelling);
          watchCancel();
          return true;
        }
      });
    } else if(!LocalTileCache.getInstance().isCancelling()) {
      // Case a), the usual initial state of this fragment:
      root.addPreference(layers);
      root.addPreference(expiry);
      root.addPreference(zoomLimit);
      root.addPreference(start);
      description.setSummary(R.string.prefs_map_preload_summary);
      // Builds labels such as "3 " followed by the days plural; the count also selects the plural
      // form.
      String[] lines = new String[EXPIRY_ENTRIES.length/2];
      for(int i=0; i<EXPIRY_ENTRIES.length/2; i++) {
        lines[i] = String.valueOf(EXPIRY_ENTRIES[i*2]) + " " +
            getResources().getQuantityString(EXPIRY_ENTRIES[i*2 + 1], EXPIRY_ENTRIES[i*2]);
      }
      expiry.setEntries(lines);
      expiry.setEntryValues(EXPIRY_VALUES);
      expiry.setValue(Settings.getInstance().preloadExpiry.get());
      expiry.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
          // Deferred with a 1 ms delay because the ListPreference stores newValue only after this
          // listener returns true. Once deferred, getValue and getEntry reflect the new choice.
          new Handler().postDelayed(new Runnable() {
            @Override public void run() {
              updateControls();
              Settings.getInstance().preloadExpiry.set(expiry.getValue());
            }
          }, 1);
          return true;
        }
      });
      // The limit ranges from the set's minimum zoom to 20 and defaults to five levels deeper,
      // capped at 20. For example, a minimum of 8 gives 13, and a minimum of 17 gives 20.
      zoomLimit.setRange(preloadSet.getMinZoom(), 20);
      zoomLimit.setValue(Math.min(preloadSet.getMinZoom() + 5, 20));
      // With no stored map position, the sample falls back to the map's preview location.
      Double lat = Settings.getInstance().mapLatitude.get(), lon = Settings.getInstance().mapLongitude.get();
      zoomLimit.setMapSource(layerList.get(0), lat == null || lon == null ? null : new GeoCoordinate(lat, lon));
      zoomLimit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
          updateControls();
          return true;
        }
      });
      start.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference) {
          // Expiry is now plus one chosen period, in epoch milliseconds; "P1W" gives a time seven
          // days ahead.
          LocalTileCache.getInstance().startPreload(preloadSet, sources, zoomLimit.getValue(),
              DateTime.now().withPeriodAdded(Period.parse(expiry.getValue()), 1).getMillis(),
              MapPreloadFragment.this);
          // Re-run so the screen switches to the progress layout once the cache reports the
          // preload.
          updateScreen();
          return true;
        }
      });
    } else {
      // Case c) above: the user pressed cancel awhile ago but the old preloading is still
      // shutting down.
      description.setSummary(R.string.prefs_map_preload_cancelling);
      watchCancel();
    }
  }

  /**
   * Refreshes the expiry summary and the tile count and estimated byte size at the chosen zoom
   * limit. It is skipped while preloading, when those controls are not shown.
   */
  private void updateControls() {
    if(!LocalTileCache.getInstance().isPreloading()) {
      expiry.setSummary(String.format(Locale.getDefault(),
          getString(R.string.pref_map_preload_expiration_summary), expiry.getEntry()));

      int zoom = zoomLimit.getValue();
      zoomLimit.setZ(zoom);
      zoomLimit.setSummary(String.format(Locale.getDefault(),
          getString(R.string.pref_map_preload_total), zoom, preloadSet.getTileCount(zoom),
          NumberFormatter.formatBytes(preloadSet.getEstimatedSize(zoom), false)));
    }
  }

  /**
   * May be called off the UI thread, so the work is posted to it. ProgressPreference takes ints,
   * so both values are halved until the maximum fits, which keeps their ratio. For example, a
   * total of 5,000,000,000 needs two shifts to reach 1,250,000,000. The summary still shows the
   * unscaled numbers.
   */
  @Override public void onPreloadProgress(final long tiles, final long tilesTotal, final long
      size) {
    App.runOnUiThread(new Runnable() {
      @Override public void run() {
        if(!detached) {
          long max = tilesTotal;
          long val = tiles;
          while(max > Integer.MAX_VALUE) {
            max >>= 1;
            val >>= 1;
          }
          progress.setMax((int) max);
          progress.setProgress((int) val);
          progress.setSummary(String.format(Locale.getDefault(), getString(R.string
              .prefs_map_preload_progress_summary), tiles, tilesTotal, NumberFormatter
              .formatBytes(size, false)));
        }
      }
    });
  }

  @Override public void onPreloadCompleted() {
    if(!detached) {
      App.runOnUiThread(new Runnable() {
        @Override public void run() {
          progress.setTitle(R.string.prefs_map_preload_progress_done);
          cancel.setEnabled(false);
        }
      });
    }
  }

  /**
   * Unregistering stops the cache from calling back into this fragment.
   */
  @Override public void onDetach() {
    super.onDetach();
    detached = true;
    LocalTileCache.getInstance().setPreloadListener(null);
  }

}
