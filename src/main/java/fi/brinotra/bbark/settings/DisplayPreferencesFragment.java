/*
 * Builds the display settings screen from an XML resource and keeps each preference's summary in
 * step with its stored value. A shared change listener posts updateSummaries to the fragment's
 * view, so summaries are recomputed after the new value has been stored, while the language list
 * recreates the activity instead. The crosshair timeout list is generated in code, and its
 * negative entry opens a dialog that asks for a custom number of seconds. updateSummaries also
 * removes or restores a fixed set of preferences when the easy switch flips, and uses wasEasy to
 * remember which layout is currently shown.
 */
package fi.brinotra.bbark.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.main.MapViewFunction;
import fi.brinotra.bbark.main.ViewFunctionRegistry;
import fi.brinotra.bbark.util.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class DisplayPreferencesFragment extends BBarkPreferenceFragment {
    
    /**
     * Preset crosshair timeouts in seconds. Each becomes a list entry whose stored value is the
     * same time in milliseconds, so 5 is stored as "5000".
     */
    private static final int [] crosshairTimeouts = new int[] {1, 2, 3, 5, 10};
    
    private TwoStatePreference easy;
    /**
     * Preferences taken off the screen while the easy switch is on. The draggables entry is
     * removed and restored together with them.
     */
    private TwoStatePreference [] nonEasy = new TwoStatePreference[2];
    private ListPreference language;
    private Preference draggables;
    private ListPreference targetsSize;
    private ListPreference crosshairTimeout;
    private ListPreference coordinateFormat;
    private ListPreference angleFormat;
    
    /**
     * Records whether the screen currently lacks the nonEasy preferences and draggables.
     * updateSummaries compares it with the switch so that it adds or removes them only when the
     * state changes, never twice in a row.
     */
    private boolean wasEasy;
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_display);
        
        // Change listeners run before the new value is stored, so reading the preferences here
        // would still show the old values. Posting to the view defers updateSummaries until after
        // the store. Every value is accepted, and if the view does not exist yet no refresh is
        // scheduled.
        Preference.OnPreferenceChangeListener defUpd = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                View v = getView();
                if (v != null)
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSummaries();
                        }
                    });
                return true;
            }
        };
        
        easy = (TwoStatePreference)findPreference("ui.easy");
        easy.setOnPreferenceChangeListener(defUpd);
        language = (ListPreference)findPreference("ui.language");
        language.setEntries(R.array.language_names);
        language.setEntryValues(R.array.languages);
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Recreating the activity reloads its resources, so the newly chosen language is
                // applied at once.
                getActivity().recreate();
                
                return true;
            }
        });
        targetsSize = (ListPreference)findPreference("view.targets.size");
        targetsSize.setOnPreferenceChangeListener(defUpd);
        
        crosshairTimeout = (ListPreference)findPreference("view.crosshair.timeout");
        {
            ArrayList<String> entries = new ArrayList<>();
            ArrayList<String> entryValues = new ArrayList<>();
            
            // For example, timeout 2 yields the entry "2" followed by the plural seconds word for
            // 2, with the stored value "2000".
            for (int timeout : crosshairTimeouts) {
                entries.add(String.valueOf(timeout) + " " + getResources().getQuantityString(R.plurals.unit_seconds_full, timeout));
                entryValues.add(String.valueOf(timeout * 1000));
            }
            
            entries.add(getString(R.string.choice_custom));
            // The negative value marks the custom choice. The listener below intercepts it and
            // rejects it, so it is never stored as the timeout.
            entryValues.add("-1000");
            
            entries.add(getString(R.string.prefs_map_crosshair_no_timeout));
            // Zero means the crosshair never times out, and updateSummaries gives it a separate
            // summary.
            entryValues.add("0");
            
            crosshairTimeout.setEntries((CharSequence[])entries.toArray(new String[entries.size()]));
            crosshairTimeout.setEntryValues((CharSequence[])entryValues.toArray(new String[entryValues.size()]));
        }
        crosshairTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Any negative value opens the custom dialog instead of being stored. Non-negative
                // values fall through to the shared listener.
                if (newValue instanceof String && Integer.parseInt((String)newValue) < 0) {
                    final EditText edit;
                    edit = new EditText(getActivity());
                    edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    edit.setHint(R.string.time_in_seconds);
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    edit.setMaxLines(1);
                    
                    final DialogInterface.OnClickListener okay =  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Non-numeric input and values outside 1 to 86399 seconds are
                                // silently ignored, which keeps the old value. Input 90 is stored
                                // as "90000".
                                int seconds = Integer.parseInt(edit.getText().toString());
                                if (seconds > 0 && seconds < 86400) {
                                    // setValue called from code does not run the change listener,
                                    // so the summary is refreshed explicitly on the next line.
                                    crosshairTimeout.setValue(String.valueOf(seconds * 1000));
                                    updateSummaries();
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                    };
                    
                    final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.prefs_map_crosshair_custom_title)
                    .setView(edit)
                    .setPositiveButton(android.R.string.ok, okay)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    ;
                    
                    // Pressing Enter in the field emulates the dialog's OK click.
                    edit.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                okay.onClick(dlg, 0);
                                dlg.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                    
                    dlg.show();
                    // The focus listener is attached after the dialog is shown, and requestFocus
                    // then triggers it. Posting the call defers showSoftInput until the field can
                    // take input.
                    edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            edit.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });
                        }
                    });
                    edit.requestFocus();
                    
                    // Rejecting the "-1000" marker leaves the stored value untouched until the
                    // dialog's OK handler sets a real one.
                    return false;
                }
                
                return defUpd.onPreferenceChange(preference, newValue);
            }
        });
        
        coordinateFormat = (ListPreference)findPreference("ui.coordinateFormat");
        coordinateFormat.setOnPreferenceChangeListener(defUpd);
        
        angleFormat = (ListPreference)findPreference("ui.angleFormat");
        angleFormat.setOnPreferenceChangeListener(defUpd);
        
        {
            Set<String> visible = Settings.getInstance().draggablesVisible.get();
            
            // A dummy preference with no stored value of its own. Clicking it opens
            // DraggablePreferencesFragment through SettingsActivity and adds that step to the back
            // stack.
            draggables = findPreference("dummy.draggables");
            draggables.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((SettingsActivity)getActivity()).replaceFragment(R.string.prefs_display_draggables,
                                                                    DraggablePreferencesFragment.class,
                                                                    true);
                    return true;
                }
            });
            
            nonEasy[0] = (TwoStatePreference)findPreference("ui.confirmDeleteTarget");
            nonEasy[1] = (TwoStatePreference)findPreference("view.measurements");
        }
        
        // False matches the freshly inflated screen, where every preference is present. If easy
        // mode is already on, the first updateSummaries call therefore removes the nonEasy
        // preferences and draggables.
        wasEasy = false;
        
        updateSummaries();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        updateSummaries();
    }
    
    /**
     * Reconciles the screen with easy mode, then rewrites the summaries of language, draggables,
     * target size, crosshair timeout and both formats from their current values. It is called from
     * onCreate and onResume, from the posted change refresh and from the custom timeout dialog.
     */
    private void updateSummaries() {
        if (easy.isChecked() && !wasEasy) {
            for (TwoStatePreference pref : nonEasy)
                getPreferenceScreen().removePreference(pref);
            getPreferenceScreen().removePreference(draggables);
        } else if (!easy.isChecked() && wasEasy) {
            for (TwoStatePreference pref : nonEasy)
                getPreferenceScreen().addPreference(pref);
            getPreferenceScreen().addPreference(draggables);
        }
        wasEasy = easy.isChecked();
        
        // A null or empty language value stands for the phone's own language.
        if (language.getValue() == null || language.getValue().isEmpty())
            language.setSummary(R.string.prefs_display_language_phone);
        else
            language.setSummary(language.getEntry());
        
        Set<String> visible = Settings.getInstance().draggablesVisible.get();
        
        ArrayList<String> visibleTitles = new ArrayList<>();
        
        // Keys that no registered view function matches are skipped, so they never appear in the
        // summary.
        if (visible != null)
            for (String key : visible) {
                MapViewFunction func = ViewFunctionRegistry.getInstance().findFunction(key);
                if (func != null)
                    visibleTitles.add(func.getTitle());
            }
        
        if (visibleTitles.isEmpty())
            draggables.setSummary(R.string.prefs_display_draggables_none);
        else {
            // The titles are sorted and joined with commas after a prefix, so titles B and A give
            // the prefix, then "A, B.".
            Collections.sort(visibleTitles);
            StringBuilder sb = new StringBuilder(getString(R.string.prefs_display_draggables_list));
            sb.append(" ");
            int k = 0;
            for (String title : visibleTitles) {
                if (k > 0)
                    sb.append(", ");
                sb.append(title);
                
                ++k;
            }
            sb.append(".");
            draggables.setSummary(sb.toString());
        }
        
        targetsSize.setSummary(targetsSize.getEntry());
        
        // The value is stored in milliseconds and integer division turns it into whole seconds.
        // For example, "90000" becomes 90, which is formatted with the plural for 90.
        int seconds = Integer.parseInt(crosshairTimeout.getValue()) / 1000;
        if (seconds == 0)
            crosshairTimeout.setSummary(R.string.prefs_map_crosshair_no_timeout_summary);
        else {
            crosshairTimeout.setSummary(String.format(Locale.getDefault(), getString(R.string.prefs_map_crosshair_timeout_sumary),
                                                    seconds, getResources().getQuantityString(R.plurals.unit_seconds_full, seconds)));
        }
        
        // getEntry returns the label that matches the stored value, so each summary shows the
        // option the user chose.
        coordinateFormat.setSummary(coordinateFormat.getEntry());
        angleFormat.setSummary(angleFormat.getEntry());
    }
}
