/*
 * Hosts the settings screens: a drawer and header list of pages built by SettingsMenu, and a
 * content pane that shows one page fragment at a time. onCreate chooses the layout mode. It is
 * two-pane when a settings_list view exists and single-pane with a back stack otherwise. It then
 * restores or reads the requested page and shows it. replaceFragment is the shared path for later
 * navigation from the drawer or other code in the package. The current page class, title,
 * arguments and fragment are kept in fields so they survive recreation through onSaveInstanceState
 * and so PIN results reach the visible page.
 */
package fi.brinotra.bbark.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.targetui.PinEntryDialog;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Util;

public class SettingsActivity extends BBarkActivity implements PinEntryDialog.PinListener {

	private static final String TAG = "bbark/SetAct";

	/**
	 * True in the two-pane layout. It is set in onCreate before any navigation, and decides
	 * whether titles go to the action bar and whether navigation uses the back stack.
	 */
	private boolean wide = false;

	private Class<?> currentPage = null;
	private Fragment currentFragment = null;
	private String currentTitle = null;
	private Bundle currentPageArgs = null;
	/**
	 * When true, the page opened at start is not pushed on the back stack in single-pane mode.
	 * Read from the intent extra noBack, or from saved state under noBackstack.
	 */
	private boolean noBack = false;

	/**
	 * Limits which classes can be instantiated as pages; page names that arrive as strings from
	 * the intent or saved state are used only when listed here.
	 */
	private static boolean isLegalFragment(Class<?> frag) {
		for (Class<?> f : legalFragments) {
			if (f.equals(frag)) {
				return true;
			}
		}
		return false;
	}

	private static final Class<?>[] legalFragments =
			{
					EmptyFragment.class,
					HeadersFragment.class,
					MapPreferencesFragment.class,
					DisplayPreferencesFragment.class,
					LicensePreferencesFragment.class,
					TeamPreferencesFragment.class,
					TeamDetailsFragment.class,
					TeamMembersFragment.class,
					TeamCollarsFragment.class,
					TeamOmaRiistaFragment.class,
					ReviiriPreferencesFragment.class,
					OmaRiistaPreferencesFragment.class,
					AboutBBarkFragment.class,
					AboutMapsFragment.class,
					MapPreloadFragment.class,
					PrivateMapsFragment.class,
					EditPrivateMapFragment.class,
					DraggablePreferencesFragment.class,
			};

	/**
	 * Builds the menu used for the drawer; with getFromHome the first row (position 0) is a home
	 * entry, which the drawer click handler relies on. Invisible entries never show as rows but
	 * supply titles for sub-pages through getTitleForFragment.
	 */
	static SettingsMenu makeHeadersAdapter(Context context, boolean getFromHome) {
		SettingsMenu.Builder builder = new SettingsMenu.Builder(context);

		if (getFromHome) {
			builder = builder.addItem(R.drawable.ic_home_black_24dp, R.string.prefs_home, HeadersFragment.class);
		}

		builder.beginGroup(R.string.prefs_category_bbark)
				.addItem(R.drawable.ic_earth, R.string.title_preferences_map,
						MapPreferencesFragment.class)
				.addItem(R.drawable.ic_touch_app_black_24dp, R.string.title_preferences_display,
						DisplayPreferencesFragment.class)
				.addItem(R.drawable.ic_book_black_24dp, R.string.title_preferences_license,
						LicensePreferencesFragment.class)
				.addItem(R.drawable.ic_group_black_24dp, R.string.title_preferences_teams,
						TeamPreferencesFragment.class)
				.endGroup()
				.beginGroup(R.string.prefs_category_connections)
				.addItem(R.drawable.ic_reviiri_small, R.string.title_preferences_reviiri,
						ReviiriPreferencesFragment.class)
				.addItem(R.drawable.ic_oma_riista_small, R.string.title_preferences_oma_riista,
						OmaRiistaPreferencesFragment.class)
				.endGroup()
				.beginGroup(R.string.prefs_category_about)
				.addItem(R.drawable.ic_info_outline_black_24dp, R.string.title_about_bbark,
						AboutBBarkFragment.class)
				.addItem(R.drawable.ic_layers_black_24dp, R.string.title_about_maps,
						AboutMapsFragment.class)
				.endGroup()
				.addInvisible(R.string.prefs_map_preload, MapPreloadFragment.class)
				.addInvisible(R.string.prefs_map_private, PrivateMapsFragment.class)
				.addInvisible(R.string.prefs_map_private_edit, EditPrivateMapFragment.class)
				.addInvisible(R.string.prefs_display_draggables, DraggablePreferencesFragment.class)
				.addInvisible(R.string.title_preferences_team_details, TeamDetailsFragment.class)
				.addInvisible(R.string.title_preferences_team_members, TeamMembersFragment.class)
				.addInvisible(R.string.title_preferences_team_collars, TeamCollarsFragment.class)
				.addInvisible(R.string.title_preferences_team_omariista, TeamOmaRiistaFragment.class);
		return builder.build();
	}

	void replaceFragment(int titleId, Class<? extends Fragment> frag, boolean forward) {
		replaceFragment(App.getInstance().getString(titleId), frag, null, forward);
	}

	void replaceFragment(String title, Class<? extends Fragment> frag, boolean forward) {
		replaceFragment(title, frag, null, forward);
	}

	void replaceFragment(int titleId, Class<? extends Fragment> frag, Bundle args, boolean forward) {
		replaceFragment(App.getInstance().getString(titleId), frag, args, forward);
	}

	/**
	 * Shows frag in the content pane. Arguments are the intent extras with args laid over them, so
	 * args win on key clashes; e.g. extras {tapRow=2} and args {id=5} give {tapRow=2, id=5}. Only
	 * forward moves in single-pane mode go on the back stack, so backward moves and two-pane
	 * navigation do not grow it. A null or unlisted class only updates the title; if instantiation
	 * fails the error is logged and the page fields keep their old values.
	 */
	void replaceFragment(String title, Class<? extends Fragment> frag, Bundle args, boolean forward) {
		currentTitle = title;
		ActionBar ab = getSupportActionBar();
		// In two-pane mode the title is not set here, since the header list stays visible beside
		// the page.
		if (ab != null && !wide) {
			ab.setTitle(title);
		}
		if (frag != null && isLegalFragment(frag)) {
			try {
				Fragment fragment = frag.newInstance();
				if (args == null) {
					fragment.setArguments(getIntent().getExtras());
					currentPageArgs = getIntent().getExtras();
				} else {
					Bundle allArgs = new Bundle();
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						allArgs.putAll(extras);
					}
					allArgs.putAll(args);
					fragment.setArguments(allArgs);
					currentPageArgs = allArgs;
				}
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction()
						.replace(R.id.settings_content, fragment)
						.setTransition(forward ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN :
								FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				if (!wide && forward) {
					ft.addToBackStack(null);
				}
				ft.commit();
				currentPage = frag;
				currentFragment = fragment;
			} catch (Exception e) {
				Log.e(TAG, "Error creating settings fragment: " + e);
			}
		}
	}

	/**
	 * Pops one entry per stacked transaction so the content returns to its base fragment.
	 */
	private void clearBackstack() {
		int back = getFragmentManager().getBackStackEntryCount();
		for (int i = 0; i < back; i++) {
			getFragmentManager().popBackStack();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Closes at once, before any layout is set, when App reports the ui_started_up flag as
		// unset.
		if (!App.getInstance().onlyCheckUiFlag(R.id.ui_started_up)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_settings);

		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.settings_layout);
		final ListView drawerList = (ListView) findViewById(R.id.settings_drawer);
		// Before Lollipop the drawer list is padded by the status bar height so its rows start
		// below the status bar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			drawerList.setPadding(0, Util.getStatusBarHeight(), 0, 0);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		final SettingsMenu dmenu = makeHeadersAdapter(this, true);
		drawerList.setAdapter(dmenu);
		drawerList.setOnItemClickListener(
				new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						drawer.closeDrawer(Gravity.START);
						// Position 0 is the home entry added by makeHeadersAdapter(this, true). It
						// clears the stack; in two-pane mode it blanks the content, in single-pane
						// mode it shows the headers again. Other rows navigate forward.
						if (position == 0) {
							clearBackstack();
							if (wide) {
								replaceFragment(R.string.title_activity_settings, EmptyFragment.class, false);
							} else {
								replaceFragment(dmenu.getTitle(position), dmenu.getFragment(position), false);
							}
						} else {
							replaceFragment(dmenu.getTitle(position), dmenu.getFragment(position), true);
						}
					}
				}
		);

		clearBackstack();

		String page = getIntent().getStringExtra("page");
		// Saved state takes priority over the intent for the page, the back-stack setting and the
		// title, so a recreated activity reopens what was showing.
		if (savedInstanceState != null) {
			page = savedInstanceState.getString("currentPage");
		}
		if (savedInstanceState != null) {
			noBack = savedInstanceState.getBoolean("noBackstack", false);
		} else{
			noBack = getIntent().getBooleanExtra("noBack", false);
		}

		String currentTitle = null;
		if (savedInstanceState != null) {
			currentTitle = savedInstanceState.getString("currentTitle");
		}
		// The tapRow extra is copied into the page arguments only on first creation; after
		// recreation the saved arguments already carry it.
		Bundle currentPageArgs = savedInstanceState != null ?
				savedInstanceState.getBundle("currentPageArgs") :
				new Bundle();
		if (savedInstanceState == null) {
			int tapRow = getIntent().getIntExtra("tapRow", -1);
			if (tapRow >= 0) {
				currentPageArgs.putInt("tapRow", tapRow);
			}
		}

		currentPage = null;
		// An unknown or unlisted class name leaves currentPage null, which the branches below
		// treat as no page.
		if (page != null) {
			try {
				currentPage = Class.forName(page);
				if (!isLegalFragment(currentPage)) {
					currentPage = null;
				}
			} catch (ClassNotFoundException e) {
				currentPage = null;
			}
		}

		// Special case for wide layouts: If the content frame is available,
		// show both the list of headers and the selected settings fragment.
		if (findViewById(R.id.settings_list) != null) {
			wide = true;
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			// Add the list fragment, which will be always present.
			getFragmentManager().beginTransaction()
					.replace(R.id.settings_list, new HeadersFragment())
					.commit();

			// If current page was specified, switch to that; if not, replace with empty placeholder.
			Fragment frag = null;
			// When currentPage is null or cannot be instantiated, the catch falls back to an empty
			// placeholder page.
			try {
				frag = (Fragment) currentPage.newInstance();
				frag.setArguments(currentPageArgs);
				this.currentPageArgs = currentPageArgs;
			} catch (Exception e) {
				frag = new EmptyFragment();
			}
			getFragmentManager().beginTransaction()
					.replace(R.id.settings_content, frag)
					.commit();
			currentFragment = frag;
		} else {
			wide = false;
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			// Normal case: Add in the list fragment, and the page fragment (if any) to the backstack.
			Fragment frag = null;
			try {
				frag = (Fragment) currentPage.newInstance();
				frag.setArguments(currentPageArgs);
				this.currentPageArgs = currentPageArgs;
			} catch (Exception e) {
				frag = null;
			}
			// The header list is committed first without a back stack entry, so going back from
			// the page lands on it.
			getFragmentManager().beginTransaction()
					.replace(R.id.settings_content, new HeadersFragment())
					.commit();
			if (frag != null) {
				if (actionBar != null && !wide) {
					// A restored title wins; otherwise it is looked up from the menu, which also
					// covers sub-pages added with addInvisible. The local currentTitle shadows the
					// field until it is copied into it below.
					if (currentTitle != null) {
						actionBar.setTitle(currentTitle);
					} else if (this.currentPage != null) {
						currentTitle = dmenu.getTitleForFragment(this.currentPage);
						if (currentTitle != null) {
							actionBar.setTitle(currentTitle);
						}
					}
				}
				this.currentTitle = currentTitle;
				FragmentTransaction ft =
						getFragmentManager().beginTransaction()
								.replace(R.id.settings_content, frag);
				if (!noBack) {
					ft.addToBackStack(null);
				}
				ft.commit();
				currentFragment = frag;
			}
		}

		// Only single-pane mode keeps a back stack, so only it needs the title refreshed when
		// entries are popped.
		if (!wide) {
			FragmentManager fm = getFragmentManager();
			fm.addOnBackStackChangedListener(
					new FragmentManager.OnBackStackChangedListener() {
						@Override
						public void onBackStackChanged() {
							Fragment frag = getFragmentManager().findFragmentById(R.id.settings_content);
							if (frag != null) {
								// Headers show the default settings title; any other page gets its
								// menu title, or the default when the menu has none.
								SettingsActivity.this.currentTitle = (frag instanceof HeadersFragment) ?
										null :
										dmenu.getTitleForFragment(frag.getClass());
								ActionBar ab = getSupportActionBar();
								if (ab != null) {
									if (SettingsActivity.this.currentTitle != null) {
										ab.setTitle(SettingsActivity.this.currentTitle);
									} else {
										ab.setTitle(R.string.title_activity_settings);
									}
								}
							}
						}
					}
			);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Nothing is saved when no page is open, so a recreated activity then starts at the
		// headers or the empty placeholder.
		if (currentPage != null) {
			state.putString("currentPage", currentPage.getName());
			state.putBundle("currentPageArgs", currentPageArgs);
			if (currentTitle != null) {
				state.putString("currentTitle", currentTitle);
			}
			state.putBoolean("noBackstack", noBack);
		}
	}

	@Override
	public void onPinEntered(String pin) {
		// Passes the PIN on to the page on screen when it accepts PINs; otherwise the PIN is
		// dropped.
		if (currentFragment != null && currentFragment instanceof PinEntryDialog.PinListener) {
			((PinEntryDialog.PinListener) currentFragment).onPinEntered(pin);
		}
	}

	@Override
	public void onPinNotEntered() {
	}
}
