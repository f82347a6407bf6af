/*
 * Edits one private map, whose UUID string arrives in the "map" argument and is looked up through
 * MapManager; a malformed id leaves map null. The fragment listens to the map between onResume and
 * onPause, and every update rebuilds the preference screen from the map's state. Each rebuild ends
 * by invalidating the options menu, so the delete and use actions are redrawn to match the map's
 * current usability. Name edits are written to the map at once, and choosing use stores the map as
 * the base layer and closes the activity.
 */
package fi.brinotra.bbark.settings;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.PrivateMap;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;

import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class EditPrivateMapFragment extends BBarkPreferenceFragment implements PrivateMap.Listener {
    /**
     * The preferences are kept in fields because onPrivateMapUpdated removes all of them from the
     * screen and adds back only those that suit the current state.
     */
    EditTextPreference name;
    Preference progress;
    Preference tag;
    Preference calibration;
    
    PrivateMap map;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_private_map);
        
        name = (EditTextPreference)findPreference("dummy.name");
        progress = findPreference("dummy.progress");
        calibration = findPreference("dummy.calibration");
        tag = findPreference("dummy.tag");
        
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed string, and the
            // catch below turns that into a null map.
            UUID uuid = UUID.fromString(getArguments().getString("map"));
            map = MapManager.getInstance().getPrivateMap(uuid);
        } catch (IllegalArgumentException ex) {
            // Malformed map id
            map = null;
        }
        
        name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (map != null) {
                    map.setName((String)newValue);
                    name.setSummary((String)newValue);
                }
                
                return true;
            }
        });
        
        tag.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An upload starts only in state 6 and only with a valid license; otherwise a
                // snackbar explains that a license is required. In other states the click does
                // nothing.
                int state = map.getState();
                if (state == 6) {
                    if (LicenseManager.getInstance().isLicenseValid())
                        map.startUpload();
                    else Snacker.longSnack(R.string.license_required);
                }
                
                return true;
            }
        });
        
        calibration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (map != null) {
                    Intent intent = new Intent(getActivity(), CalibrateMapActivity.class);
                    
                    // The calibration activity receives the map id as the same UUID string format
                    // that this fragment reads from its own arguments.
                    intent.putExtra("map", map.getUUID().toString());
                    
                    startActivity(intent);
                }
                
                return true;
            }
        });
        
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.private_map, menu);
        
        // Each icon is mutated before it is tinted, so the color filter does not change other
        // users of the shared drawable. The use icon gets the disabled color whenever the item is
        // disabled.
        int fgColor = ContextCompat.getColor(getActivity(), R.color.colorForeground);
        Drawable dr = menu.findItem(R.id.action_delete).getIcon();
        if (dr != null)
            dr.mutate().setColorFilter(fgColor, PorterDuff.Mode.SRC_ATOP);
        
        MenuItem use = menu.findItem(R.id.action_use);
        use.setEnabled(map != null && map.isUsable());
        dr = use.getIcon();
        if (dr != null) {
            if (map != null && map.isUsable())
                dr.mutate().setColorFilter(fgColor, PorterDuff.Mode.SRC_ATOP);
            else {
                int disabled = ContextCompat.getColor(getActivity(), R.color.colorDisabled);
                dr.mutate().setColorFilter(disabled, PorterDuff.Mode.SRC_ATOP);
            }
        }
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                if (map != null)
                    map.setDeletionPending(true);
                // Deletion is only flagged as pending, and the fragment leaves the back stack
                // straight away.
                getFragmentManager().popBackStack();
                return true;
            case R.id.action_use:
                if (map.isUsable()) {
                    // The map's UUID string becomes the base layer setting, and finishing the
                    // activity returns to the screen that opened it.
                    Settings.getInstance().mapBaseLayer.set(map.getUUID().toString());
                    
                    getActivity().finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (map != null)
            map.addListener(this);
        
        // Builds the screen at once instead of waiting for a change. For a null map this leaves
        // the screen empty.
        onPrivateMapUpdated(map);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (map != null)
            map.removeListener(this);
    }
    
    /**
     * Clears the screen first, so each call starts from nothing. In states 5, 6 and 7 a usable map
     * shows the tag and a calibrated summary, while an unusable one shows only calibration with a
     * not-calibrated summary. Any other state shows the progress status. A tagged map is labelled
     * shared if owned, downloaded and modified if changed locally, and downloaded otherwise. An
     * untagged map shows its status in state 7 and is labelled local otherwise.
     */
    @Override
    public void onPrivateMapUpdated(PrivateMap map) {
        getPreferenceScreen().removeAll();
        if (map == null) return;
        
        PreferenceScreen screen = getPreferenceScreen();
        
        name.setSummary(map.getName());
        name.setText(map.getName());
        // The name preference is shown in every state.
        screen.addPreference(name);
        
        switch (map.getState()) {
            case 5:
            case 6:
            case 7:
                if (map.isUsable()) {
                    if (map.getTag() != null) {
                        if (map.isOwned())
                            tag.setSummary(String.format(Locale.getDefault(), getString(R.string.prefs_private_map_tag_shared), map.getTag()));
                        else if (map.isLocallyModified())
                            tag.setSummary(String.format(Locale.getDefault(), getString(R.string.prefs_private_map_tag_downloaded_modified), map.getTag()));
                        else tag.setSummary(String.format(Locale.getDefault(), getString(R.string.prefs_private_map_tag_downloaded), map.getTag()));
                    } else if (map.getState() == 7)
                        tag.setSummary(map.getStatus());
                    else tag.setSummary(R.string.prefs_private_map_tag_local);
                    screen.addPreference(tag);
                    
                    calibration.setSummary(R.string.prefs_private_map_calibrated_summary);
                    screen.addPreference(calibration);
                } else {
                    calibration.setSummary(R.string.prefs_private_map_not_calibrated_summary);
                    screen.addPreference(calibration);
                }
                break;
            default:
                progress.setSummary(map.getStatus());
                
                screen.addPreference(progress);
                break;
        }
        
        // The menu's enabled state depends on isUsable, so invalidating the menu makes
        // onCreateOptionsMenu run again with the new state.
        getActivity().invalidateOptionsMenu();
    }
}
