/*
 * Shows one target as a preference screen and writes edits straight back to it. onCreate finds the
 * target (an existing one from TargetManager, or a new marker built from the extras or kept across
 * recreation), listens to it and adds the Prefs fragment. That fragment calls setup, which wires
 * listeners, sets ranges and removes the preferences the target's type lacks, then calls refresh
 * to copy the target's values in. onPreferenceChange hands each edit to the target and returns
 * false, so the display changes only when onTargetUpdated calls refresh again. Allowed callers are
 * edited in dialogs from showNumbers through a NumberEditor.
 */
package fi.brinotra.bbark.targetui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.network.cloud.CollarSettings;
import fi.brinotra.bbark.target.AreaTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.LineTarget;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.PathTarget;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TrackerCollarTarget;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.EditTextAlertDialogBuilder;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Edits a target (extra "target", its uuid) or makes a new marker (extra "newTarget": POI, LINE or
 * AREA, placed by "latitude"/"longitude" or by "points", lat,lon pairs, and shared with the team
 * "targetTeam"). Changes to a target apply at once, collar settings through changeSettings. A new
 * marker is added only when saved, and the result RESULT_FOCUS_TARGET carries its uuid in "target".
 */
@SuppressWarnings("deprecation")
public class EditTargetActivity extends BBarkActivity implements TargetUpdateListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Each key gets both listeners in setup before any preference is removed, so every key here
     * must exist in preferences_edit_target, whatever the target's type. The collar group, wait
     * and info entries are left out and get no listeners.
     */
    private static final String[] KEYS = {"edit.name", "edit.symbol", "edit.description",
            "edit.tail_length", "edit.bark_tail", "edit.bark_limit", "edit.sms", "edit.sensitivity",
            "edit.frequency", "edit.callers"};

    /**
     * Null only when onCreate finished early; a new marker is not known to TargetManager until it
     * is saved.
     */
    private TargetBase target;
    /**
     * True when the intent has no "target" extra; it decides the title, the save menu and whether
     * the target is kept across recreation.
     */
    private boolean isNew;
    /**
     * Null until Prefs calls setup; onTargetUpdated checks it so updates that come before the
     * fragment exists are ignored.
     */
    private PreferenceFragment prefs;

    /** The screen's preferences. The activity fills them once it has its target. */
    public static class Prefs extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // setup looks preferences up by key, so the XML must be loaded before it runs.
            addPreferencesFromResource(R.xml.preferences_edit_target);
            ((EditTargetActivity) getActivity()).setup(this);
        }
    }

    /** Adds or removes a phone number of a list that showNumbers shows. */
    private interface NumberEditor {
        void add(String number);
        /**
         * index is a position in the list that showNumbers was given.
         */
        void remove(int index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized manager no target can be looked up or saved, so the screen
        // closes.
        if (!TargetManager.getInstance().isInitialized()) {
            finish();
            return;
        }
        String uuid = getIntent().getStringExtra("target");
        isNew = uuid == null;
        // After a configuration change the unsaved marker from
        // onRetainCustomNonConfigurationInstance is reused, keeping its edits and random UUID;
        // otherwise newMarker builds a fresh one.
        Object retained = getLastCustomNonConfigurationInstance();
        target = isNew ? (retained instanceof MarkerTarget ? (MarkerTarget) retained : newMarker())
                : TargetManager.getInstance().getTarget(UUID.fromString(uuid));
        // Null when the uuid names no known target or "newTarget" is not POI, LINE or AREA.
        if (target == null) {
            finish();
            return;
        }
        // Paired with removeListener in onDestroy.
        target.addListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(isNew ? R.string.edit_target_title_new : R.string.edit_target_title);
        // After recreation the fragment manager restores Prefs itself; adding another would put
        // two on the screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new Prefs()).commit();
        }
        // Settings that are not loaded yet show "please wait" until the collar reports them.
        if (target instanceof ControlledCollarTarget && collar().getSettings() == null) {
            TargetManager.getInstance().refreshCollarSettings(collar());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate can finish before target is set, leaving it null.
        if (target != null) {
            target.removeListener(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only a new marker needs keeping; an existing target is found again by its uuid.
        return isNew ? target : null;
    }

    /**
     * Returns null for an unknown type. A POI with no latitude or longitude extra gets NaN there.
     */
    private MarkerTarget newMarker() {
        Intent intent = getIntent();
        String type = intent.getStringExtra("newTarget");
        MarkerTarget marker;
        if ("POI".equals(type)) {
            PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
            poi.setPosition(new GeoCoordinate(intent.getDoubleExtra("latitude", Double.NaN),
                    intent.getDoubleExtra("longitude", Double.NaN)));
            marker = poi;
        } else if ("LINE".equals(type) || "AREA".equals(type)) {
            PathTarget path = "LINE".equals(type) ? new LineTarget(UUID.randomUUID(), "LOCAL")
                    : new AreaTarget(UUID.randomUUID(), "LOCAL");
            double[] points = intent.getDoubleArrayExtra("points");
            ArrayList<GeoCoordinate> list = new ArrayList<>();
            // Reads pairs while both halves exist: with no "points" the list is empty, and an odd
            // trailing value is dropped, e.g. {60.1, 24.9, 60.2} gives one point.
            for (int i = 0; points != null && i + 1 < points.length; i += 2) {
                list.add(new GeoCoordinate(points[i], points[i + 1]));
            }
            path.setPoints(list);
            marker = path;
        } else {
            return null;
        }
        String teamUuid = intent.getStringExtra("targetTeam");
        // An unknown or missing team leaves the marker where its constructor put it.
        Team team = teamUuid == null ? null : TeamsManager.getInstance().getTeam(UUID.fromString(teamUuid));
        if (team != null) {
            marker.moveToTeam(team);
        }
        return marker;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isNew) {
            getMenuInflater().inflate(R.menu.edit_target, menu);
        }
        // Returning false shows no menu, so Save exists only for new markers.
        return isNew;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Reached only for a new target, whose menu alone holds Save, and a new target is
                // always a MarkerTarget.
                TargetManager.getInstance().newMarker((MarkerTarget) target);
                Intent result = new Intent();
                result.putExtra("target", target.getUUID().toString());
                setResult(TargetListActivity.RESULT_FOCUS_TARGET, result);
                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once by Prefs after its XML is loaded. Listeners go on every key first; the removals
     * below then hide what the type has no use for, and refresh repeats the same type tests so it
     * never looks up a removed preference.
     */
    void setup(PreferenceFragment fragment) {
        prefs = fragment;
        for (String key : KEYS) {
            find(key).setOnPreferenceChangeListener(this);
            find(key).setOnPreferenceClickListener(this);
        }
        ((SymbolPreference) find("edit.symbol")).setSymbolType(target.getClass());
        CustomNumberListPreference tail = (CustomNumberListPreference) find("edit.tail_length");
        // A tail length below one minute cannot be entered.
        tail.setMinValue(1);
        tail.setCustomDialogTitle(R.string.edit_target_tail_length_custom);
        ((SeekBarPreference) find("edit.bark_limit")).setRange(5, 120);
        CustomNumberListPreference frequency = (CustomNumberListPreference) find("edit.frequency");
        frequency.setMinValue(1);
        frequency.setCustomDialogTitle(R.string.edit_collar_frequency_custom);

        PreferenceGroup screen = fragment.getPreferenceScreen();
        if (target instanceof TargetFolder) {
            screen.removePreference(find("edit.symbol"));
        }
        if (!(target instanceof MarkerTarget)) {
            screen.removePreference(find("edit.description"));
        }
        if (!(target instanceof MobileTarget)) {
            screen.removePreference(tail);
        }
        // Both collar kinds have bark tail settings, but they are checked as separate types here
        // and in refresh and onPreferenceChange.
        if (!(target instanceof CollarTarget || target instanceof TrackerCollarTarget)) {
            screen.removePreference(find("edit.bark_tail"));
            screen.removePreference(find("edit.bark_limit"));
        }
        if (!(target instanceof ControlledCollarTarget)) {
            screen.removePreference(find("edit.collar"));
        }
        refresh();
    }

    private Preference find(String key) {
        return prefs.findPreference(key);
    }

    private ControlledCollarTarget collar() {
        return (ControlledCollarTarget) target;
    }

    /** Shows the target's current values in the preferences that setup kept. */
    private void refresh() {
        EditTextPreference name = (EditTextPreference) find("edit.name");
        name.setText(target.getName());
        name.setSummary(target.getName());
        // Folders lost their symbol preference in setup, where find would now return null.
        if (!(target instanceof TargetFolder)) {
            ((SymbolPreference) find("edit.symbol")).setSymbol(target.getStyle(), target.getColor());
        }
        if (target instanceof MarkerTarget) {
            EditTextPreference description = (EditTextPreference) find("edit.description");
            description.setText(((MarkerTarget) target).getDescription());
            description.setSummary(((MarkerTarget) target).getDescription());
        }
        if (target instanceof MobileTarget) {
            int minutes = ((MobileTarget) target).getTailLength();
            // The list stores strings, so the number is passed as text and parsed back in
            // onPreferenceChange; the summary reads e.g. "30" in the minutes string.
            showNumber("edit.tail_length", minutes, getString(R.string.edit_target_minutes, minutes));
        }
        if (target instanceof CollarTarget) {
            CollarTarget collar = (CollarTarget) target;
            showBarkTail(collar.getBarkTailColor(), collar.isBarkTailDark(), collar.isBarkTailThick(),
                    collar.getBarkLimit());
        } else if (target instanceof TrackerCollarTarget) {
            TrackerCollarTarget collar = (TrackerCollarTarget) target;
            showBarkTail(collar.getBarkTailColor(), collar.isBarkTailDark(), collar.isBarkTailThick(),
                    collar.getBarkLimit());
        }
        if (target instanceof ControlledCollarTarget) {
            refreshCollar();
        }
    }

    private void showNumber(String key, int value, String summary) {
        CustomNumberListPreference pref = (CustomNumberListPreference) find(key);
        pref.setValue(String.valueOf(value));
        pref.setSummary(summary);
    }

    private void showBarkTail(TargetColor color, boolean dark, boolean thick, int limit) {
        ((BarkTailPreference) find("edit.bark_tail")).setStyle(target.getColor(), color, dark, thick);
        SeekBarPreference barkLimit = (SeekBarPreference) find("edit.bark_limit");
        barkLimit.setValue(limit);
        barkLimit.setSummary(String.valueOf(limit));
    }

    /**
     * Runs on every refresh, so settings that arrive later replace the waiting state: the wait
     * entry is removed on the first refresh that has settings.
     */
    private void refreshCollar() {
        ControlledCollarTarget collar = collar();
        CollarSettings settings = collar.getSettings();
        Preference wait = find("edit.collar_wait");
        // After the first removal find returns null, hence the check.
        if (settings != null && wait != null) {
            ((PreferenceGroup) find("edit.collar")).removePreference(wait);
        }
        for (String key : new String[] {"edit.sms", "edit.sensitivity", "edit.frequency", "edit.callers"}) {
            // While settings are null these stay disabled, so their handlers, which read
            // getSettings() and use the result, get no input.
            find(key).setEnabled(settings != null);
        }
        if (settings != null) {
            ((SwitchPreference) find("edit.sms")).setChecked(settings.isSmsPositioningOn());
            SeekBarPreference sensitivity = (SeekBarPreference) find("edit.sensitivity");
            sensitivity.setValue(settings.getBarkSensitivity());
            sensitivity.setSummary(String.valueOf(settings.getBarkSensitivity()));
            showNumber("edit.frequency", settings.getUpdateFrequency(),
                    getString(R.string.edit_collar_seconds, settings.getUpdateFrequency()));
            // An empty list shows the "none" text; otherwise numbers are joined, e.g. "123, 456".
            find("edit.callers").setSummary(settings.getAllowedCallers().isEmpty()
                    ? getString(R.string.edit_collar_callers_none)
                    : TextUtils.join(", ", settings.getAllowedCallers()));
        }
        // A version not yet reported is shown as "?".
        String info = getString(R.string.edit_collar_info, known(collar.getHardwareVersion()), known(collar.getFirmwareVersion()));
        if (collar.getEasyStatus() != null) {
            info += "\n" + getString(R.string.edit_collar_easy, collar.getEasyStatus());
        }
        find("edit.collar_info").setSummary(info);
    }

    private static String known(String version) {
        return version != null ? version : "?";
    }

    /** Level 1 notices other than collar settings are track and status updates: not shown here. */
    @Override
    public void onTargetUpdated(TargetBase target, int level, int flags) {
        // Levels of 2 and above, and any notice carrying the collar settings flag, redraw the
        // screen.
        if (prefs != null && (level >= 2 || (flags & ControlledCollarTarget.CHANGE_FLAG_COLLAR_SETTINGS) != 0)) {
            refresh();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        switch (preference.getKey()) {
            case "edit.name":
                // Leading and trailing spaces are dropped from names.
                target.setName(((String) value).trim());
                break;
            case "edit.symbol":
                Pair<TargetStyle, TargetColor> symbol = (Pair<TargetStyle, TargetColor>) value;
                target.setStyle(symbol.first, symbol.second);
                break;
            case "edit.description":
                ((MarkerTarget) target).setDescription((String) value);
                break;
            // The list preference hands over its value as a string.
            case "edit.tail_length":
                ((MobileTarget) target).setTailLength(Integer.parseInt((String) value));
                break;
            case "edit.bark_tail":
                BarkTailPreference.Value tail = (BarkTailPreference.Value) value;
                // Only the two collar types keep this preference after setup, so anything that is
                // not a CollarTarget is a TrackerCollarTarget.
                if (target instanceof CollarTarget) {
                    ((CollarTarget) target).setBarkTailStyle(tail.barkColor, tail.isDark, tail.isThick);
                } else {
                    ((TrackerCollarTarget) target).setBarkTailStyle(tail.barkColor, tail.isDark, tail.isThick);
                }
                break;
            case "edit.bark_limit":
                if (target instanceof CollarTarget) {
                    ((CollarTarget) target).setBarkLimit((Integer) value);
                } else {
                    ((TrackerCollarTarget) target).setBarkLimit((Integer) value);
                }
                break;
            case "edit.sms":
                // Each with... call builds the settings to send from the current ones; setup and
                // refreshCollar only enable these once settings exist.
                collar().changeSettings(collar().getSettings().withSmsPositioning((Boolean) value));
                break;
            case "edit.sensitivity":
                collar().changeSettings(collar().getSettings().withBarkSensitivity((Integer) value));
                break;
            case "edit.frequency":
                collar().changeSettings(collar().getSettings().withUpdateFrequency(Integer.parseInt((String) value)));
                break;
        }
        // The change reaches onTargetUpdated, whose refresh() shows the value as the target took it.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the callers entry is handled here; false lets the others open their own dialogs.
        switch (preference.getKey()) {
            case "edit.callers":
                // The dialog gets the list as it is now.
                showNumbers(R.string.edit_collar_callers, collar().getSettings().getAllowedCallers(), new NumberEditor() {
                    @Override
                    public void add(String number) {
                        collar().changeSettings(collar().getSettings().withAllowedCaller(number));
                    }

                    @Override
                    public void remove(int index) {
                        CollarSettings settings = collar().getSettings();
                        // The index is looked up in the settings read at tap time and removed by
                        // its number.
                        collar().changeSettings(settings.withoutAllowedCaller(settings.getAllowedCallers().get(index)));
                    }
                });
                return true;
        }
        return false;
    }

    /** A list of phone numbers: tapping one offers to remove it, the add button asks for a new one. */
    private void showNumbers(final int title, final List<String> numbers, final NumberEditor editor) {
        // The numbers show as they were when the dialog opened; after an add or remove it has to
        // be opened again to show the new list.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(numbers.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // Asks before removing the tapped number.
                        new AlertDialog.Builder(EditTargetActivity.this)
                                .setMessage(getString(R.string.edit_collar_remove_confirm, numbers.get(which)))
                                .setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        editor.remove(which);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                })
                .setPositiveButton(R.string.action_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new EditTextAlertDialogBuilder(EditTargetActivity.this)
                                .setTitle(title)
                                .setHint(R.string.edit_collar_phone_hint)
                                .setInputType(InputType.TYPE_CLASS_PHONE)
                                .setPositiveButton(R.string.action_add, new EditTextAlertDialogBuilder.OnClickWithTextListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, Editable text) {
                                        // The number is added trimmed, as onValidate checked it.
                                        editor.add(text.toString().trim());
                                    }

                                    @Override
                                    public CharSequence onValidate(Editable text) {
                                        // Blank input gets the hint text back as a message; null
                                        // accepts the text.
                                        return text.toString().trim().isEmpty() ? getString(R.string.edit_collar_phone_hint) : null;
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel)
                                .show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
