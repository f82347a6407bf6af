/*
 * Shows and edits the settings of one team, found by the UUID string passed in the fragment's
 * "team" argument. onCreate looks up the preference objects once, and updateScreen rebuilds the
 * screen from them each time it runs. It runs on resume and on each onTeamChanged callback, and
 * the listener is only registered between onResume and onPause. Managers can rename the team,
 * toggle joining, renew the join token and manage the team's shared map credentials. Other members
 * can only copy those credentials into their personal Settings.
 */
package fi.brinotra.bbark.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TeamDetailsFragment extends BBarkPreferenceFragment implements Team.Listener {
	/**
	 * Null when the argument is missing or is not a valid UUID string; updateScreen then leaves
	 * the screen empty.
	 */
	Team team;
	/**
	 * Recomputed at the start of every updateScreen, so it follows the team's current state
	 * instead of the state at creation.
	 */
	boolean amManager;
	TeamsManager manager;
	
	/**
	 * The preference objects are kept in fields because updateScreen removes them all from the
	 * screen and adds back only the ones that fit the current role and state.
	 */
	Preference prefToken;
	Preference prefOmaRiista;
	TwoStatePreference prefJoining;
	EditTextPreference prefName;
	Preference prefReviiriSimple;
	ListPreference prefReviiriList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_team_details);

		prefName = (EditTextPreference)findPreference("dummy.team.name");
		prefJoining = (TwoStatePreference)findPreference("dummy.team.joining");
		prefToken = findPreference("dummy.team.token");
		prefReviiriSimple = findPreference("dummy.team.reviiri.simple");
		prefReviiriList = (ListPreference)findPreference("dummy.team.reviiri");
		prefOmaRiista = findPreference("dummy.team.omariista");
		
		manager = TeamsManager.getInstance();
		// UUID.fromString throws IllegalArgumentException for a malformed id, which is caught here
		// and leaves the team null.
		try {
			String teamId = getArguments().getString("team");
			if (teamId == null) {
				team = null;
			} else {
				UUID uuid = UUID.fromString(teamId);
				team = manager.getTeam(uuid);
			}
		} catch (IllegalArgumentException ex) {
			team = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered before updateScreen, so a change arriving during the first
		// build still triggers another rebuild.
		if (team != null) {
			team.addListener(this);
		}
		updateScreen();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Removing the listener here means a paused fragment never rebuilds its screen from
		// onTeamChanged.
		if (team != null) {
			team.removeListener(this);
		}
	}

	/**
	 * Builds the screen from scratch: removeAll, then re-adding the preferences, keeps repeated
	 * calls from duplicating entries.
	 */
	private void updateScreen() {
		if (team == null) {
			amManager = false;
			getPreferenceScreen().removeAll();
			return;
		} else {
			amManager = team.amManager();
			if (amManager) {
				prefName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String newName = (String)newValue;
						// Returning false rejects an empty or null name, so the edit is not stored
						// and team.setName is not called.
						if (newName == null || newName.isEmpty())
							return false;
						team.setName(newName);
						return true;
					}
				});
				
				prefJoining.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						team.setJoiningEnabled((Boolean)newValue);
						return true;
					}
				});
			}
		}
		
		PreferenceScreen screen = getPreferenceScreen();
		screen.removeAll();

		// The name is shown to everyone but enabled only for managers; joining and token are added
		// only for managers.
		screen.addPreference(prefName);
		if (amManager) {
			screen.addPreference(prefJoining);
			screen.addPreference(prefToken);
		}

		prefName.setSummary(team.getName());
		prefName.setDefaultValue(team.getName());
		prefName.setEnabled(amManager);
		prefJoining.setChecked(team.isJoinable());
		prefToken.setEnabled(team.isJoinable());
		// When joining is on, clicking the token entry asks the team for a new token; when off,
		// the click listener is cleared as well as the entry disabled.
		if (team.isJoinable()) {
			prefToken.setSummary(String.format(getString(R.string.prefs_team_details_token_on), team.getJoinToken()));
			prefToken.setEnabled(true);
			prefToken.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					team.getNewToken();
					return true;
				}
			});
		} else {
			prefToken.setSummary(R.string.prefs_team_details_join_off);
			prefToken.setEnabled(false);
			prefToken.setOnPreferenceClickListener(null);
		}

		// Case-insensitive match between this team's UUID and the team id stored when credentials
		// were last copied from a team; true means the personal credentials currently come from
		// this team.
		boolean revUsingTeam =
			team.getUUID().toString().equalsIgnoreCase(Settings.getInstance().reviiriFromTeam.get());
		// Credentials count as available only when both user id and password are non-null.
		boolean revAvail =
			team.getReviiriUserid() != null && team.getReviiriPassword() != null;
		if (team.getReviiriUserid() != null && team.getReviiriPassword() != null) {
			String str = String.format(getString(R.string.prefs_team_details_reviiri_on), team.getReviiriUserid());
			if (revUsingTeam) {
				str += "\n";
				str += getString(R.string.prefs_team_details_reviiri_using);
			}
			prefReviiriSimple.setSummary(str);
			prefReviiriList.setSummary(str);
		} else {
			prefReviiriSimple.setSummary(R.string.prefs_team_details_reviiri_off);
			prefReviiriList.setSummary(R.string.prefs_team_details_reviiri_off);
		}

		if (amManager) {
			// entries and entryValues are always appended in pairs, so index i of one matches
			// index i of the other.
			final ArrayList<String> entries = new ArrayList<>();
			final ArrayList<String> entryValues = new ArrayList<>();

			// Managers get a list of actions
			
			if (!revUsingTeam && revAvail) {
				entries.add(getString(R.string.prefs_team_reviiri_use));
				entryValues.add("USE");
			}
			entries.add(getString(R.string.prefs_team_reviiri_specify));
			entryValues.add("SET");
			if (!revUsingTeam) {
				String persoLogin = Settings.getInstance().reviiriLogin.get();
				String persoPw = Settings.getInstance().reviiriPassword.get();
				if (persoLogin != null && persoLogin.endsWith(reviiriSuffix) && persoPw != null && !persoPw.isEmpty()) {
					entries.add(String.format(getString(R.string.prefs_team_reviiri_use_my), persoLogin));
					entryValues.add("SET_MY");
				}
			}
			if (revAvail) {
				entries.add(getString(R.string.prefs_team_reviiri_remove));
				entryValues.add("REMOVE");
			}
			
			// SET is always added, so the size is at least 1. A size of 1 happens, for example,
			// for a team without credentials whose manager has no eligible personal login, and
			// then the simple entry is shown and its click does nothing.
			if (entries.size() == 1) {
				screen.addPreference(prefReviiriSimple);
				prefReviiriSimple.setEnabled(true);
				prefReviiriSimple.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						return true;
					}
				});
			} else {
				// Append a list with multiple selections..
				screen.addPreference(prefReviiriList);
				prefReviiriList.setEnabled(true);
				prefReviiriList.setEntries(entries.toArray(new String[entries.size()]));
				// The array is sized from entries, which has the same length as entryValues.
				prefReviiriList.setEntryValues(entryValues.toArray(new String[entries.size()]));
				prefReviiriList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// USE copies the team's credentials into personal Settings, records this
						// team as their source, and refreshes maps so they load with the new
						// login.
						if ("USE".equals(newValue)) {
							Settings.getInstance().reviiriLogin.set(team.getReviiriUserid());
							Settings.getInstance().reviiriPassword.set(team.getReviiriPassword());
							Settings.getInstance().reviiriFromTeam.set(team.getUUID().toString());
							MapManager.getInstance().refreshMaps(null);
						} else if ("SET".equals(newValue)) {
							// The dialog shows the account name without the fixed suffix, the
							// suffix itself in a disabled field, and a password field.
							LinearLayout layoutVertical = new LinearLayout(getActivity());
					        layoutVertical.setOrientation(LinearLayout.VERTICAL);
					        layoutVertical.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					        LinearLayout layoutHorizontal = new LinearLayout(getActivity());
					        layoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
					        layoutHorizontal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					        final EditText editAccount = new EditText(getActivity());
					        editAccount.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					        editAccount.setMaxLines(1);
					        editAccount.setHint(R.string.prefs_team_reviiri_account_hint);
					        String userid = team.getReviiriUserid();
					        // An existing id such as "abc" plus the suffix is shown as "abc",
					        // because the suffix is appended again on OK.
					        if (userid != null && userid.endsWith(reviiriSuffix)) {
					        	userid = userid.substring(0, userid.length() - reviiriSuffix.length());
					        }
					        editAccount.setText(userid);
					        layoutHorizontal.addView(editAccount);
					        final EditText editSuffix = new EditText(getActivity());
					        editSuffix.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					        editSuffix.setText(reviiriSuffix);
					        editSuffix.setEnabled(false);
					        editSuffix.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorForeground));
					        layoutHorizontal.addView(editSuffix);
					        layoutVertical.addView(layoutHorizontal);
					        final EditText editPassword = new EditText(getActivity());
					        editPassword.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					        editPassword.setMaxLines(1);
					        editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					        editPassword.setHint(R.string.reviiri_hint_password);
					        editPassword.setText(team.getReviiriPassword());
					        layoutVertical.addView(editPassword);
							new AlertDialog.Builder(getActivity())
								.setMessage(R.string.prefs_team_reviiri_note_club_id)
								.setView(layoutVertical)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String userid = editAccount.getText().toString();
										String password = editPassword.getText().toString();
										// Leaving either field empty closes the dialog without
										// changing the team's credentials.
										if (userid.isEmpty() || password.isEmpty()) {
											return;
										}
										userid += reviiriSuffix;
										team.setReviiri(userid, password);
									}
								})
								.setNegativeButton(android.R.string.cancel, null)
								.create()
								.show();
							// Show the keyboard whenever the account field's focus changes
							editAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									editAccount.post(new Runnable() {
										@Override
										public void run() {
											InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.showSoftInput(editAccount, InputMethodManager.SHOW_IMPLICIT);
										}
									});
								}
							});
							editAccount.requestFocus();
						} else if ("SET_MY".equals(newValue)) {
							// SET_MY copies the personal login and password to the team, the
							// opposite direction to USE.
							team.setReviiri(Settings.getInstance().reviiriLogin.get(), Settings.getInstance().reviiriPassword.get());
						} else if ("REMOVE".equals(newValue)) {
							team.setReviiri(null, null);
						}
						// Returning false keeps the ListPreference from storing the chosen value,
						// so it stays an action menu and the same action can be picked again.
						return false;
					}
				});
			}

		} else {
			
			// Non-managers get the simple preference
			screen.addPreference(prefReviiriSimple);

			// For non-managers the entry is disabled when the team has no complete credentials.
			prefReviiriSimple.setEnabled(revAvail);
			prefReviiriSimple.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// If this team is already the source, only an information dialog is shown and
					// nothing is copied.
					if (revUsingTeam) {
						new AlertDialog.Builder(getActivity())
							.setMessage(R.string.prefs_team_reviiri_already)
							.setPositiveButton(android.R.string.ok, null)
							.create()
							.show();
					} else if (revAvail) {
						new AlertDialog.Builder(getActivity())
							.setMessage(R.string.prefs_team_reviiri_confirm)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// One-way setter: team -> settings
									Settings.getInstance().reviiriLogin.set(team.getReviiriUserid());
									Settings.getInstance().reviiriPassword.set(team.getReviiriPassword());
									Settings.getInstance().reviiriFromTeam.set(team.getUUID().toString());
									MapManager.getInstance().refreshMaps(null);
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.create()
							.show();
					}
					return true;
				}
			});
		}
		
		// Opens the team's Oma Riista map list in a new fragment, passing the same team id
		// argument format this fragment reads.
		prefOmaRiista.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Bundle arguments = new Bundle();
				arguments.putString("team", team.getUUID().toString());
				((SettingsActivity)getActivity())
					.replaceFragment(R.string.title_preferences_team_omariista, TeamOmaRiistaFragment.class, arguments, true);
				return true;
			}
		});
		int count = 0;
		List<String> omaRiistaMaps = team.getOmaRiistaMaps();
		// A null map list counts as zero maps in the summary.
		if (omaRiistaMaps != null) {
			count = omaRiistaMaps.size();
		}
		prefOmaRiista.setSummary(String.format(Locale.getDefault(),
				getString(R.string.prefs_team_items_summary), count, getResources().getQuantityString(R.plurals.unit_oma_riista_maps, count)));
		screen.addPreference(prefOmaRiista);
	}

	@Override
	public void onTeamChanged(Team team) {
		// Every team change rebuilds the whole screen, which also refreshes summaries such as the
		// token and credential status.
		updateScreen();
	}

	@Override
	public void onTeamMessagesReceived(Team team, int firstNum, int count) {
		// N/A
	}

	@Override
	public void onTeamDrawingReceived(Team team, Team.Message message) {
		// N/A
	}

	@Override
	public void onSendCompleted(Team team, Team.Message message, boolean ok,
			int errorMsgRes) {
		// N/A
	}
	
	/**
	 * Appended to the account name typed in the dialog, stripped before it is shown there, and
	 * required at the end of a personal login before SET_MY is offered.
	 */
	private static final String reviiriSuffix = "@reviiri.org";
}
