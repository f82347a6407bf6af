/*
 * Sets up the map tile cache settings: the cache size, clearing of ordinary and of preloaded
 * tiles, and links to the preload and private maps screens. onCreate builds the size choices from
 * a fixed table and wires listeners that act on the LocalTileCache singleton. updateSummaries
 * reads the cache state back into the row texts; it runs on resume, after each clear action, and
 * after a size change through a call posted to the view.
 */
package fi.brinotra.bbark.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.tilecache.LocalTileCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapPreferencesFragment extends BBarkPreferenceFragment
{
    /**
     * Pairs of count and shift; the stored value is count shifted left by shift bytes, e.g. 500,
     * 20 gives 524288000 and 4, 30 gives 4294967296.
     */
    private static final int[] cacheSizes = {
            // value, bit shift to bytes (20 = megabytes, 30 = gigabytes)
            1, 20,
            10, 20,
            20, 20,
            50, 20,
            100, 20,
            200, 20,
            500, 20,
            1, 30,
            2, 30,
            4, 30,
            16, 30,
    };

    private ListPreference cacheSize;
    private Preference preload;
    private Preference privates;
    private Preference clearCache;
    private Preference clearPreloads;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_map);

        final App app = App.getInstance();

        cacheSize = (ListPreference) findPreference("cache.size");
        List<String> localizedSizes = new ArrayList<>();
        List<String> cacheSizeValues = new ArrayList<>();

        for (int i=0; i<cacheSizes.length; i+=2)
        {
            // A shift of 20 is labelled in megabytes and any other in gigabytes; the count picks
            // the plural form, e.g. 1 versus 10.
            int unitId = cacheSizes[i+1] == 20 ? R.plurals.unit_mbytes_full : R.plurals.unit_gbytes_full;
            localizedSizes.add(String.valueOf(cacheSizes[i]) + " " + app.getResources().getQuantityString(unitId, cacheSizes[i]));
            // Widened to long before shifting, since 2 << 30 and larger values exceed the int
            // range.
            cacheSizeValues.add(String.valueOf(((long) cacheSizes[i]) << cacheSizes[i+1]));
        }
        cacheSize.setEntries(localizedSizes.toArray(new String[localizedSizes.size()]));
        cacheSize.setEntryValues(cacheSizeValues.toArray(new String[cacheSizeValues.size()]));
        // A value that is not a String, or that parses to zero or less, is rejected, and returning
        // false keeps the previous size.
        cacheSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                long newSize = 0;
                if (newValue instanceof String)
                {
                    newSize = Long.parseLong((String) newValue);
                }

                if (newSize > 0)
                {
                    LocalTileCache.getInstance().setMaxSize(newSize);
                    // Deferred because the ListPreference stores the new value only after this
                    // listener returns true, so an immediate update would still show the old
                    // entry.
                    deferredUpdate();
                    return true;
                }
                return false;
            }
        });

        clearCache = findPreference("dummy.cache.clear");
        clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                LocalTileCache.getInstance().flushCache();
                updateSummaries();
                return true;
            }
        });

        preload = findPreference("dummy.cache.preload");
        preload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The host must be a SettingsActivity; the preload screen replaces this one.
                SettingsActivity activity = (SettingsActivity) getActivity();
                activity.replaceFragment(R.string.prefs_map_preload, MapPreloadFragment.class, true);
                return true;
            }
        });

        clearPreloads = findPreference("dummy.cache.clear.preload");
        clearPreloads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                LocalTileCache.getInstance().flushPreloads();
                updateSummaries();
                return true;
            }
        });

        privates = findPreference("dummy.privateMaps");
        privates.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                SettingsActivity activity = (SettingsActivity) getActivity();
                activity.replaceFragment(R.string.prefs_map_private, PrivateMapsFragment.class, true);
                return true;
            }
        });

        // In easy UI mode the private maps row is removed; otherwise it is added to the screen.
        if (Settings.getInstance().easyUi.get())
        {
            getPreferenceScreen().removePreference(privates);
        } else
        {
            getPreferenceScreen().addPreference(privates);
        }

        updateSummaries();
    }

    private void deferredUpdate()
    {
        // getView is null before the view is created and after it is destroyed; no update is
        // scheduled then.
        View view = getView();
        if (view != null)
        {
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateSummaries();
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateSummaries();
    }

    private void updateSummaries()
    {
        App app = App.getInstance();

        // Shows the label of the chosen size; getEntry returns null when the stored value matches
        // none of the entries.
        cacheSize.setSummary(cacheSize.getEntry());

        // Until the cache is ready, only the clear-cache row is updated and the preload row keeps
        // its earlier state.
        if (LocalTileCache.getInstance().isReady())
        {
            long used = LocalTileCache.getInstance().getCacheUsed();
            // Clearing is offered only when the cache holds something.
            clearCache.setEnabled(used > 0);

            long preloadsUsed = LocalTileCache.getInstance().getCacheUsedPreloads();

            clearCache.setSummary(String.format(Locale.getDefault(), app.getString(R.string.prefs_map_cache_used), NumberFormatter.formatBytes(used, true)));

            // While preloading or cancelling, clearing preloads is disabled and the summary shows
            // progress instead of the size.
            if (LocalTileCache.getInstance().isPreloading() || LocalTileCache.getInstance().isCancelling())
            {
                clearPreloads.setSummary(R.string.prefs_map_preload_progress);
                clearPreloads.setEnabled(false);
            } else
            {
                clearPreloads.setSummary(String.format(Locale.getDefault(), app.getString(R.string.prefs_map_cache_used_preloads), NumberFormatter.formatBytes(preloadsUsed, true)));
                clearPreloads.setEnabled(preloadsUsed > 0);
            }
        } else
        {
            clearCache.setEnabled(false);
            clearCache.setSummary(app.getString(R.string.prefs_map_cache_initializing));
        }
    }
}
