/*
 * Builds the team settings screen from scratch each time it is shown or when the team list, a
 * team, or the license changes. Without a valid license it shows a link to the license screen,
 * disabled join and create entries, and an empty-state category. With a license, it adds one
 * category per team with entries for status, username, speech, autoplay, members, collars and
 * resigning. When a watch is present, it also adds a list for choosing which team's voice goes to
 * the watch. Join and create go through a dialog built in code, and on success they can lead to
 * the team's collar screen.
 */
package fi.brinotra.bbark.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.main.WearableManager;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Team, team-list and license change callbacks each trigger a full rebuild through updateScreen,
 * while the message, drawing, send and recording callbacks do nothing here.
 */
public class TeamPreferencesFragment extends BBarkPreferenceFragment
        implements TeamsManager.Listener, LicenseManager.Listener, Team.Listener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_team);
        // The XML-defined preferences are kept in fields because updateScreen removes everything
        // from the screen and re-adds these same objects on each rebuild.
        prefLicense = findPreference("dummy.team.no_license");
        prefJoin = findPreference("dummy.team.join");
        prefCreate = findPreference("dummy.team.create");
        prefWatchVoice = (ListPreference) findPreference("team.watch.voice");
        catNone = (PreferenceCategory) findPreference("category.team.none");
        manager = TeamsManager.getInstance();
        // Refreshed again in onResume, so data is re-requested every time the fragment comes back
        // into view.
        manager.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        manager.refresh();
        // Listeners are registered before updateScreen, so a change reported during or after the
        // first build triggers another rebuild.
        manager.addListener(this);
        LicenseManager.getInstance().addListener(this);
        updateScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        manager.removeListener(this);
        LicenseManager.getInstance().removeListener(this);
        // Each team this fragment subscribed to in the last rebuild is unsubscribed, so hidden
        // screens are not rebuilt by team changes.
        for (Team team : subscriptions)
            team.removeListener(this);
        subscriptions.clear();
    }

    private void updateScreen() {
        PreferenceScreen screen = getPreferenceScreen();
        // Every rebuild starts from an empty screen, so all per-team preferences and their
        // anonymous listeners are created anew each time.
        screen.removeAll();

        // The previous rebuild's team registrations are dropped before the loop below registers
        // the current teams again; without this the subscription list would keep growing with
        // every rebuild.
        for (Team team : subscriptions)
            team.removeListener(this);
        subscriptions.clear();

        // Unlicensed branch: join and create stay visible but disabled, and no per-team categories
        // or watch list are shown even if teams exist.
        if (!LicenseManager.getInstance().isLicenseValid()) {
            screen.addPreference(prefLicense);
            prefLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((SettingsActivity)getActivity()).replaceFragment(R.string.title_preferences_license,
                            LicensePreferencesFragment.class,true);
                    return true;
                }
            });
            screen.addPreference(prefJoin);
            prefJoin.setEnabled(false);
            // The same join/create Preference objects are reused across rebuilds, so the click
            // listeners set in the licensed branch must be cleared here or they would still be
            // attached.
            prefJoin.setOnPreferenceClickListener(null);
            screen.addPreference(prefCreate);
            prefCreate.setEnabled(false);
            prefCreate.setOnPreferenceClickListener(null);
            screen.addPreference(catNone);
        } else {
            screen.addPreference(prefJoin);
            prefJoin.setEnabled(true);
            prefJoin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    joinOrCreate(false);
                    return true;
                }
            });
            screen.addPreference(prefCreate);
            prefCreate.setEnabled(true);
            prefCreate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    joinOrCreate(true);
                    return true;
                }
            });

            List<Team> teams = manager.getTeams();
            // A null or empty team list shows only the empty-state category, and the watch voice
            // list is not added in that case.
            if (teams == null || teams.isEmpty()) {
                screen.addPreference(catNone);
            } else {
                // These two parallel lists feed the watch list: teamUuidList receives the display
                // entries (the none label, then each team name) and teamNameList the stored values
                // ("NONE", then each UUID string), matched by index. For teams A and B the entries
                // are [none, A, B] and the values are ["NONE", uuidA, uuidB].
                ArrayList<String> teamUuidList = new ArrayList<>();
                ArrayList<String> teamNameList = new ArrayList<>();
                teamUuidList.add(getString(R.string.prefs_team_watch_voice_none));
                teamNameList.add("NONE");
                for (final Team team : teams) {
                    teamUuidList.add(team.getName());
                    teamNameList.add(team.getUUID().toString());

                    final PreferenceCategory cat = new PreferenceCategory(getActivity());
                    cat.setTitle(team.getName());
                    screen.addPreference(cat);

                    Preference prefStatus = new Preference(getActivity());
                    // The manager check comes first, so a team for which both amManager and
                    // amAuthor are true is shown with manager status.
                    if (team.amManager()) {
                        prefStatus.setTitle(R.string.prefs_team_status_manager);
                        String token = team.getJoinToken();
                        String txt = "";
                        // The join-token line and its newline are prepended only when a token
                        // exists; otherwise the summary is just the edit hint.
                        if (token != null)
                            txt = String.format(getString(R.string.prefs_team_info_join_token), token) + "\n";
                        prefStatus.setSummary(txt + getString(R.string.prefs_team_info_edit));
                    } else if (team.amAuthor()) {
                        prefStatus.setTitle(R.string.prefs_team_status_author);
                        prefStatus.setSummary(R.string.prefs_team_info_view);
                    } else {
                        prefStatus.setTitle(R.string.prefs_team_status_follower);
                        prefStatus.setSummary(R.string.prefs_team_info_view);
                    }
                    prefStatus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Bundle args = new Bundle();
                            // The team is passed to the details screen as its UUID string under
                            // the "team" key, which is the same key the members and collars
                            // screens receive.
                            args.putString("team", team.getUUID().toString());
                            ((SettingsActivity)getActivity()).replaceFragment(R.string.title_preferences_team_details,
                                    TeamDetailsFragment.class,args,true);
                            return true;
                        }
                    });
                    cat.addPreference(prefStatus);

                    Preference prefUsername = new EditTextPreference(getActivity());
                    prefUsername.setTitle(R.string.prefs_team_username);
                    prefUsername.setSummary(String.format(getString(R.string.prefs_team_username_summary),
                            team.getUsername()));
                    prefUsername.setDefaultValue(team.getUsername());
                    prefUsername.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Returning true lets the preference accept the new value after the
                            // team has been updated.
                            team.setUsername((String)newValue);
                            return true;
                        }
                    });
                    cat.addPreference(prefUsername);

                    TwoStatePreference prefSpeak;
                    // SwitchPreference is used from API 21 and CheckBoxPreference below that; both
                    // are TwoStatePreference, so the code after this does not depend on which one
                    // was chosen.
                    if (Build.VERSION.SDK_INT >= 21)
                        prefSpeak = new SwitchPreference(getActivity());
                    else
                        prefSpeak = new CheckBoxPreference(getActivity());
                    prefSpeak.setTitle(R.string.prefs_team_speak_messages);
                    prefSpeak.setDefaultValue(team.isSpeechOn());
                    // The switch starts disabled and is enabled only from the speechDone callback
                    // when speech is available; otherwise it stays disabled and only its summary
                    // changes to the cannot-speak text.
                    prefSpeak.setEnabled(false);
                    prefSpeak.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            team.setSpeechOn((Boolean)newValue);
                            return true;
                        }
                    });
                    cat.addPreference(prefSpeak);
                    // The final copy lets the anonymous SpeechListener capture this team's switch.
                    final TwoStatePreference speak = prefSpeak;
                    App.getInstance().isSpeechAvailable(new App.SpeechListener() {
                        @Override
                        public void speechDone(boolean available) {
                            if (available) {
                                speak.setSummaryOn(R.string.prefs_team_speak_messages_on);
                                speak.setSummaryOff(R.string.prefs_team_speak_messages_off);
                                speak.setEnabled(true);
                            } else {
                                speak.setSummary(R.string.prefs_team_speak_cannot);
                            }
                        }
                    });

                    TwoStatePreference prefAutoVoice;
                    if (Build.VERSION.SDK_INT >= 21)
                        prefAutoVoice = new SwitchPreference(getActivity());
                    else
                        prefAutoVoice = new CheckBoxPreference(getActivity());
                    prefAutoVoice.setTitle(R.string.prefs_team_autoplay_voice);
                    prefAutoVoice.setDefaultValue(team.isAutoVoiceOn());
                    prefAutoVoice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            team.setAutoVoiceOn((Boolean)newValue);
                            return true;
                        }
                    });
                    prefAutoVoice.setSummaryOn(R.string.prefs_team_autoplay_voice_on);
                    prefAutoVoice.setSummaryOff(R.string.prefs_team_autoplay_voice_off);
                    cat.addPreference(prefAutoVoice);

                    Preference prefMembers = new Preference(getActivity());
                    prefMembers.setTitle(R.string.prefs_team_members);
                    // The count is one more than getMembers().size() and is used both as the
                    // number and to choose the plural form. For example, two listed members are
                    // shown as 3 with the plural for 3.
                    prefMembers.setSummary(String.format(Locale.getDefault(),
                            getString(R.string.prefs_team_items_summary),team.getMembers().size()+1,
                            getResources().getQuantityString(R.plurals.unit_members,team.getMembers().size()+1)));
                    prefMembers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Bundle args = new Bundle();
                            args.putString("team",team.getUUID().toString());
                            ((SettingsActivity)getActivity()).replaceFragment(R.string.title_preferences_team_members,
                                    TeamMembersFragment.class,args,true);
                            return true;
                        }
                    });
                    cat.addPreference(prefMembers);

                    Preference prefCollars = new Preference(getActivity());
                    prefCollars.setTitle(R.string.prefs_team_collars);
                    // Unlike members, the collar count is used as is, so a team with no collars
                    // shows 0 with the plural form for 0.
                    prefCollars.setSummary(String.format(Locale.getDefault(),
                            getString(R.string.prefs_team_items_summary),team.getCollars().size(),
                            getResources().getQuantityString(R.plurals.unit_collars,team.getCollars().size())));
                    prefCollars.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            openTeamCollars(team,false);
                            return true;
                        }
                    });
                    cat.addPreference(prefCollars);

                    Preference prefResign = new Preference(getActivity());
                    prefResign.setTitle(R.string.prefs_team_resign);
                    prefResign.setSummary(R.string.prefs_team_resign_summary);
                    prefResign.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Resigning happens only through the positive button of this
                            // confirmation dialog; the cancel button has a null listener and only
                            // closes it.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.prefs_team_resign_confirm)
                                    .setPositiveButton(R.string.prefs_team_resign, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            manager.resignFrom(team);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel,null)
                                    .create()
                                    .show();
                            return true;
                        }
                    });
                    cat.addPreference(prefResign);

                    // Subscribing lets onTeamChanged rebuild the screen when this team changes,
                    // and recording the team in subscriptions lets onPause and the next rebuild
                    // unsubscribe it.
                    team.addListener(this);
                    subscriptions.add(team);
                }

                // The watch voice list is added only when a watch is present, and only in this
                // branch, so it needs a valid license and at least one team.
                if (WearableManager.getInstance().isThereWatch()) {
                    String[] teamUuids = teamUuidList.toArray(new String[0]);
                    prefWatchVoice.setEntries(teamUuids);
                    String[] teamNames = teamNameList.toArray(new String[0]);
                    prefWatchVoice.setEntryValues(teamNames);
                    screen.addPreference(prefWatchVoice);
                    prefWatchVoice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String uuid = newValue == null ? null : (String)newValue;
                            Team team = null;
                            // A null, empty or "NONE" value leaves team null. Any other value is
                            // parsed with UUID.fromString, which throws IllegalArgumentException
                            // if the string is not a valid UUID.
                            if(uuid != null && !uuid.isEmpty() && !uuid.equals("NONE"))
                                team = TeamsManager.getInstance().getTeam(UUID.fromString(uuid));
                            // The summary falls back to the none text whenever no team was
                            // resolved, including when getTeam gives back null for the UUID.
                            if (team == null)
                                prefWatchVoice.setSummary(R.string.prefs_team_watch_voice_none);
                            else
                                prefWatchVoice.setSummary(team.getName());
                            return true;
                        }
                    });
                    // The listener is called directly with the stored setting so that the summary
                    // shows the current choice as soon as the screen is built, not only after the
                    // user picks a value.
                    prefWatchVoice.getOnPreferenceChangeListener().onPreferenceChange(prefWatchVoice,
                            Settings.getInstance().teamForWatchVoice.get());
                }
            }
        }
    }

    /**
     * showTip is passed on to the collars screen as an argument; it is true after a successful
     * create or join and false when the collars entry is opened from this screen.
     */
    private void openTeamCollars(Team team, boolean showTip) {
        Bundle args = new Bundle();
        args.putString("team",team.getUUID().toString());
        args.putBoolean("showTip", showTip);
        ((SettingsActivity)getActivity()).replaceFragment(R.string.title_preferences_team_collars,
                TeamCollarsFragment.class,args,true);
    }

    /**
     * The dialog serves both actions: create asks for a team name, join asks for a join token, and
     * both ask for a username.
     */
    @SuppressLint("InlinedApi")
    private void joinOrCreate(final boolean create) {
        // Set up a few elements and actions
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText tokenOrName = new EditText(getActivity());
        tokenOrName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int inputType = InputType.TYPE_CLASS_TEXT;
        // For create, the name field capitalises each word; for join, suggestions are turned off
        // for the token field.
        if (create)
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        else
            inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        tokenOrName.setInputType(inputType);
        tokenOrName.setMaxLines(1);
        tokenOrName.setHint(create ? R.string.prefs_team_details_name : R.string.prefs_team_join_token);
        root.addView(tokenOrName);

        final EditText username = new EditText(getActivity());
        username.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        username.setMaxLines(1);
        username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        username.setHint(R.string.prefs_team_join_username);
        root.addView(username);

        // The positive button gets a null listener here because its real handler is attached in
        // onShow, after the button exists.
        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setMessage(create ? R.string.prefs_team_create_title : R.string.prefs_team_join_title)
                .setView(root)
                .setPositiveButton(create ? R.string.action_create_team : R.string.action_join,null)
                .setNegativeButton(android.R.string.cancel,null)
                .create();

        // getButton returns a button only once the dialog is shown. Replacing its click listener
        // stops the dialog's usual dismiss on click, so invalid input leaves the dialog open with
        // an error shown.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String token = tokenOrName.getText().toString();
                        final String user = username.getText().toString();
                        // The first field is checked before the username, so one tap flags at most
                        // one empty field.
                        if (token.isEmpty()) {
                            tokenOrName.setError(getString(create ? R.string.prefs_team_create_missing_name : R.string.prefs_team_join_missing_token));
                        } else if (user.isEmpty()) {
                            username.setError(getString(R.string.prefs_team_join_missing_username));
                        } else {
                            // The dialog is closed before the request starts, and the result comes
                            // back only through the NewTeamListener callback.
                            dlg.dismiss();
                            if (create) {
                                TeamsManager.getInstance().createTeam(token, user, new TeamsManager.NewTeamListener() {
                                    @Override
                                    public void onComplete(Team team) {
                                        // A null team means the create failed and a snackbar is
                                        // shown; otherwise the new team's collar screen opens with
                                        // the tip.
                                        if (team == null)
                                            Snacker.longSnack(R.string.prefs_team_create_failed);
                                        else
                                            openTeamCollars(team,true);
                                    }
                                });
                            } else {
                                TeamsManager.getInstance().joinTeam(token, user, new TeamsManager.NewTeamListener() {
                                    @Override
                                    public void onComplete(Team team) {
                                        if (team == null) {
                                            Snacker.longSnack(R.string.prefs_team_join_wrong_token);
                                        } else {
                                            // After a successful join, the collar screen opens
                                            // only if at least one ControlledCollarTarget is
                                            // owned; otherwise the user stays on this screen.
                                            boolean controls = false;
                                            for (ControlledCollarTarget target : TargetManager.getInstance()
                                                    .filterByClass(ControlledCollarTarget.class)) {
                                                if (target.isOwned()) {
                                                    controls = true;
                                                    break;
                                                }
                                            }
                                            if (controls)
                                                openTeamCollars(team,true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
        dlg.show();

        tokenOrName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // showSoftInput is posted to the view's queue so it runs after the focus change
                // has been handled. It runs on both focus gain and focus loss, because the boolean
                // is ignored.
                tokenOrName.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE
                        );
                        inputManager.showSoftInput(tokenOrName, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        // Focus is requested after show so that the focus listener fires and raises the keyboard
        // on the first field.
        tokenOrName.requestFocus();
    }

    @Override
    public void onTeamsChanged() {
        updateScreen();
    }

    @Override
    public void onTeamChanged(Team team) {
        updateScreen();
    }

    @Override
    public void onLicenseChanged(boolean is, boolean will) {
        updateScreen();
    }

    /**
     * Message, drawing, send and recording events do not change this screen, so these callbacks
     * are left empty.
     */
    @Override
    public void onTeamMessagesReceived(Team team, int from, int to) {
    }

    @Override
    public void onTeamDrawingReceived(Team team, Team.Message message) {

    }

    @Override
    public void onSendCompleted(Team team, Team.Message message, boolean ok, int code) {
    }

    @Override
    public void onVoiceRecordingCompleted(boolean success) {
    }

    private TeamsManager manager;
    /**
     * Holds the teams this fragment is currently registered on. updateScreen fills it, and onPause
     * and each rebuild empty it.
     */
    private ArrayList<Team> subscriptions = new ArrayList<>();
    private Preference prefLicense;
    private Preference prefJoin;
    private Preference prefCreate;
    private ListPreference prefWatchVoice;
    private PreferenceCategory catNone;
}
