/*
 * Lists the app's targets on swipeable pages: three fixed pages for owned devices, tracked devices
 * and markers, then one marker page per team, then one more page while MapManager reports a
 * Reviiri status of 1. Each page is a TargetListFragment subclass that fills a TargetListAdapter
 * shown in a sticky-header RecyclerView. The floating add button asks the visible page for its
 * target-type choices. The chosen type comes back to the activity, which opens a dialog or
 * activity to collect details, calls TargetManager to create the target, then switches to its page
 * and scrolls to it. The fields typeForNewTarget, numberForNewTarget and updatePinTarget carry
 * state between these dialog steps. Focus, line and area requests go back to the caller through
 * setResult and finish.
 */
package fi.brinotra.bbark.targetui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.FragmentCompat;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.GpxImportActivity;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.MptpTarget;
import fi.brinotra.bbark.target.NewFolderDialog;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetFolderGroup;
import fi.brinotra.bbark.target.TargetGroup;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TrackerTarget;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.BrowseForFileActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.widget.PhoneNumberDialog;
import fi.brinotra.bbark.widget.QrReaderDialog;
import fi.brinotra.bbark.widget.TargetListAdapter;
import fi.brinotra.bbark.widget.TrackerDeviceDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.zakariya.stickyheaders.PatchedStickyHeaderLayoutManager;

/**
 * Implements the listener interfaces of the dialogs it opens and of TeamsManager and MapManager,
 * so every creation step and every page-set change calls back into this activity. The manager
 * listeners are added in onCreate and removed in onDestroy.
 */
public class TargetListActivity extends BBarkActivity implements SelectTargetTypeDialog.TargetTypeListener, NewFolderDialog.FolderListener, PhoneNumberDialog.PhoneNumberListener, TrackerDeviceDialog.TrackerDetailsListener, QrReaderDialog.QrCodeListener, PinEntryDialog.PinListener, TeamsManager.Listener, MapManager.Listener {

    /**
     * Result codes handed back to the caller when the user picks a line or an area to add. The
     * Intent holds a "team" UUID string only when the choice came from a team page.
     */
    public static final int RESULT_NEW_LINE = 3;
    public static final int RESULT_NEW_AREA = 4;

    /**
     * Request code for the GPX file browser. It differs from REQUEST_DETAILS (1) and
     * REQUEST_NEW_TARGET (2), so onActivityResult can tell the three requests apart.
     */
    private static final int REQUEST_BROWSE_GPX = 3;


    /**
     * Base for every page. Subclasses supply populateAdapter, which picks the groups to show, and
     * onAddTarget, which reacts to the add button. It implements the permission callback because
     * the activity forwards permission results to each attached fragment of that type.
     */
    public abstract static class TargetListFragment extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback {
        private TargetListAdapter adapter;
        /**
         * Rebuilt each time a context menu opens, bound to the long-pressed target or folder. It
         * is kept so that the menu item selection and any permission result it triggers reach the
         * same handler.
         */
        private TargetActionHandler actionHandler;
        private TargetRecyclerView view;
        private ContextMenu contextMenu;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is created before the initialization check, so a view is returned even
            // while the activity is being finished.
            view = new TargetRecyclerView(inflater.getContext());
            // Without an initialized TargetManager, the activity is finished and a bare
            // RecyclerView with no adapter is returned.
            if (!TargetManager.getInstance().isInitialized()) {
                getActivity().finish(); // avoid NPEs
                return view;
            }
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            PatchedStickyHeaderLayoutManager layoutManager = new PatchedStickyHeaderLayoutManager();
            view.setLayoutManager(layoutManager);

            adapter = new TargetListAdapter(R.layout.group_target_list, R.layout.item_target_list);
            adapter.setCollapsibleGroups(true);
            adapter.setHaveContextMenu(true);
            // Leaves 72 dp of extra space below the last row of the list.
            adapter.setPaddingBottom((int)Util.dpToPx(72));
            // These IDs are the ones the listener below switches on: group_layout and folder_icon
            // for group headers, target_layout and target_icon for target rows.
            adapter.setInterestingViews(INTERESTING_VIEWS_GROUPS, INTERESTING_VIEWS_TARGETS);

            adapter.addListener(new TargetListAdapter.Listener() {

                @Override
                public void onGroupViewClick(TargetGroup group, int viewId) {
                    // A click on group_layout opens the folder editor only for a folder group that
                    // has a folder. Other groups ignore the click.
                    switch (viewId) {
                        case R.id.group_layout:
                            if (group instanceof TargetFolderGroup) {
                                TargetFolderGroup folderGroup = (TargetFolderGroup) group;
                                if (folderGroup.getFolder() != null) {
                                    Intent i = new Intent(TargetListFragment.this.getActivity(), EditTargetActivity.class);
                                    i.putExtra("target", folderGroup.getFolder().getUUID().toString());
                                    startActivity(i);
                                }
                            }
                            break;
                        case R.id.folder_icon:
                            // Flips the section's collapsed state and saves the new state in
                            // Settings under the group's key. For example, a section that is open
                            // becomes collapsed, and true is stored for that key.
                            int section = adapter.getSectionForGroup(group);
                            boolean collapsed = !adapter.isSectionCollapsed(section);
                            adapter.setSectionIsCollapsed(section, collapsed);
                            Settings.getInstance().targetFolderCollapsed.of(group.getKey()).set(collapsed);
                            break;
                    }
                }

                @Override
                public boolean onGroupLongClick(TargetGroup group) {
                    // Opens the RecyclerView's context menu. Its menu info is whatever
                    // TargetRecyclerView.getContextMenuInfo returns, which is the info field.
                    // Returning true consumes the long click.
                    view.showContextMenu();
                    return true;
                }

                @Override
                public void onTargetViewClick(final TargetBase target, int viewId) {
                    // A MobileTarget whose status is STATUS_PIN_CHANGED sends any click, whatever
                    // the view ID, into the PIN re-entry flow instead of the normal handling.
                    if (target instanceof MobileTarget) {
                        MobileTarget mobileTarget = (MobileTarget)target;
                        if (Util.equal(mobileTarget.getStatus(), MobileTarget.STATUS_PIN_CHANGED)) {
                            ((TargetListActivity)getActivity()).updateTargetPin(mobileTarget);
                            return;
                        }
                    }
                    switch (viewId) {
                        case R.id.target_layout:
                            Intent ti = new Intent(TargetListFragment.this.getActivity(), TargetDetailsActivity.class);
                            ti.putExtra("target", target.getUUID().toString());
                            // Started through the activity rather than the fragment, so the result
                            // reaches TargetListActivity.onActivityResult as REQUEST_DETAILS,
                            // which passes a focus result on to the caller.
                            getActivity().startActivityForResult(ti, REQUEST_DETAILS);
                            break;
                        case R.id.target_icon:
                            // Icon click. A target with no position, or an unknown one, only gets
                            // a snack. A target shown on the map is returned to the caller for
                            // focusing. A hidden target gets a snack whose action first makes it
                            // visible and then returns it the same way.
                            if (target.getPosition() == null || target.getPosition().isUnknown()) {
                                Snacker.shortSnack(R.string.no_position_for_target);
                            } else if (target.isShownOnMap()) {
                                Intent i = new Intent();
                                i.putExtra("target", target.getUUID().toString());
                                getActivity().setResult(RESULT_FOCUS_TARGET, i);
                                getActivity().finish();
                            } else {
                                Snacker.shortSnack(R.string.target_hidden, R.string.action_show, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The target is made visible before the focus result is
                                        // sent, so on this path the caller is never asked to focus
                                        // a hidden target.
                                        target.setShownOnMap(true);
                                        Intent i = new Intent();
                                        i.putExtra("target", target.getUUID().toString());
                                        getActivity().setResult(RESULT_FOCUS_TARGET, i);
                                        getActivity().finish();
                                    }
                                });
                            }
                            break;
                    }
                }

                @Override
                public boolean onTargetLongClick(TargetBase target) {
                    view.showContextMenu();
                    return true;
                }

            });
            // The subclass fills the adapter before it is attached to the view.
            populateAdapter(adapter);

            view.setAdapter(adapter);
            // Registering lets this fragment's onCreateContextMenu and onContextItemSelected
            // receive the RecyclerView's menu.
            registerForContextMenu(view);

            return view;
        }

        @Override
        public void onDestroyView() {
            // Detaches the adapter before the view goes away. The next onCreateView builds a new
            // adapter.
            view.setAdapter(null);
            super.onDestroyView();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Only menu info produced by TargetRecyclerView gets actions. Any other info clears
            // actionHandler, so a later item selection or permission result is ignored.
            if (menuInfo instanceof TargetRecyclerView.MenuItemInfo) {
                TargetBase target = ((TargetRecyclerView.MenuItemInfo) menuInfo).target;
                actionHandler = new TargetActionHandler(this, target);
                actionHandler.createMenu(menu);
                contextMenu = menu;
            } else {
                actionHandler = null;
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Every live page fragment in the pager can be offered the selected context item. The
            // user-visible check lets only the shown page handle it, and only when it built a
            // handler.
            if (getUserVisibleHint() && actionHandler != null && actionHandler.menuItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Reaches here from the activity's forwarding loop. It is acted on only if this
            // fragment has opened a context menu.
            if (actionHandler != null) {
                actionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        /**
         * Scrolls so the target's row sits one row below the top, which keeps the group title
         * above it in view. Example: a target at adapter position 5 scrolls to 4, a target at 0
         * stays at 0, and a target not found (negative position) causes no scroll.
         */
        void scrollTo(TargetBase target) {
            int position = adapter.getItemPosition(target);
            if (position >= 0) {
                RecyclerView.LayoutManager mgr = view.getLayoutManager();
                mgr.scrollToPosition(position == 0 ? 0 : position - 1); // scroll above to show group title
            }
        }

        abstract void populateAdapter(TargetListAdapter adapter);

        abstract void onAddTarget();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only requests 21 and 22 are handled here. On 21, a focus result is passed on to the
            // activity's caller. On 22, it is replayed into the activity as REQUEST_NEW_TARGET,
            // which finds the target's page and scrolls to it.
            switch (requestCode) {
                case 21:
                    if (resultCode == RESULT_FOCUS_TARGET) {
                        getActivity().setResult(RESULT_FOCUS_TARGET, data);
                        getActivity().finish();
                    }
                    break;
                case 22:
                    if (resultCode == RESULT_FOCUS_TARGET) {
                        ((TargetListActivity)getActivity()).onActivityResult(REQUEST_NEW_TARGET, resultCode, data);
                    }
                    break;
            }
        }

    }

    /**
     * Page 0: the user's own devices, with empty groups still shown.
     */
    public static class OwnedListFragment extends TargetListFragment {

        public static OwnedListFragment newInstance() {
            return new OwnedListFragment();
        }

        @Override
        void populateAdapter(TargetListAdapter adapter) {
            adapter.addMyDeviceGroups(TargetListAdapter.ADD_GROUPS_SHOW_EMPTY);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Each choice's string resource ID is the value later switched on in onTargetTypeSelected.
         * The null team means new targets get no team.
         */
        private static final SelectTargetTypeDialog.Choice[] typeChoice = {
                new SelectTargetTypeDialog.Choice(R.drawable.sym_dog_silhouette2, true, R.string.target_type_my_collar),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_dog_silhouette2, true, R.string.target_type_easy),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_dog_silhouette2, true, R.string.target_type_tracked_collar)
        };

        @Override
        void onAddTarget() {
            SelectTargetTypeDialog.newInstance(typeChoice, null).show(getFragmentManager(), "addTarget");
        }
    }

    /**
     * Page 1: tracked devices, with empty groups still shown.
     */
    public static class TrackedListFragment extends TargetListFragment {

        public static TrackedListFragment newInstance() {
            return new TrackedListFragment();
        }

        @Override
        void populateAdapter(TargetListAdapter adapter) {
            adapter.addTrackedDevicesGroups(TargetListAdapter.ADD_GROUPS_SHOW_EMPTY);
        }

        /**
         * Tracked-page choices. The tracker entries lead to the tracker details dialog, the mptp
         * entry leads to the phone number dialog without a license check, and the others lead to
         * the phone number dialog after the license checks.
         */
        private static final SelectTargetTypeDialog.Choice[] typeChoice = {
                new SelectTargetTypeDialog.Choice(R.drawable.sym_dog_silhouette2, true, R.string.target_type_tracked_collar),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_user_cap_m, true, R.string.target_type_tracked_client),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_tracker, true, R.string.target_type_tracker_collar),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_tracker, true, R.string.target_type_tracker_client),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_dog_head2, true, R.string.target_type_mptp_collar)
        };

        @Override
        void onAddTarget() {
            SelectTargetTypeDialog.newInstance(typeChoice, null).show(getFragmentManager(), "addTarget");
        }
    }

    /**
     * Page 2: folders shown as groups, limited to targets of the standard source filter.
     */
    public static class MarkersListFragment extends TargetListFragment {

        public static MarkersListFragment newInstance() {
            return new MarkersListFragment();
        }

        @Override
        void populateAdapter(TargetListAdapter adapter) {
            adapter.addFoldersAsGroups(TargetListAdapter.ADD_GROUPS_SHOW_EMPTY | TargetListAdapter.ADD_GROUPS_FILTER_BY_SOURCE, TargetBase.SOURCE_FILTER_STANDARD);
        }

        /**
         * Marker-page choices. Line and area are returned to the caller. POI, folder, tag download
         * and GPX file are handled inside this activity.
         */
        private static final SelectTargetTypeDialog.Choice[] typeChoice = {
                new SelectTargetTypeDialog.Choice(R.drawable.sym_star, true, R.string.target_type_poi),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_solid, true, R.string.target_type_line),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_filled, true, R.string.target_type_area),
                new SelectTargetTypeDialog.Choice(R.drawable.ic_create_new_folder_black_24dp, false, R.string.target_type_folder),
                new SelectTargetTypeDialog.Choice(R.drawable.ic_cloud_download_black_24dp, false, R.string.target_type_download),
                new SelectTargetTypeDialog.Choice(R.drawable.ic_folder_open, false, R.string.target_type_gpx_file),
        };

        @Override
        void onAddTarget() {
            SelectTargetTypeDialog.newInstance(typeChoice, null).show(getFragmentManager(), "addTarget");
        }
    }

    /**
     * One page per team. It shares the marker page's layout but filters on that team's source and
     * guards adding behind team authorship.
     */
    public static class TeamMarkerListFragment extends MarkersListFragment {

        /**
         * Only the team's UUID is stored in the arguments, so a recreated fragment can find its
         * team again through TeamsManager.
         */
        public static TeamMarkerListFragment newInstance(Team team) {
            Bundle args = new Bundle();
            args.putString("team", team.getUUID().toString());
            TeamMarkerListFragment fragment = new TeamMarkerListFragment();
            fragment.setArguments(args);
            return fragment;
        }

        private Team team = null;

        /**
         * If the UUID is missing or TeamsManager no longer knows the team, team stays null. The
         * page then shows no groups and refuses to add.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            String teamUuid = args.getString("team");
            if (teamUuid != null) {
                team = TeamsManager.getInstance().getTeam(UUID.fromString(teamUuid));
            }
        }

        @Override
        void populateAdapter(TargetListAdapter adapter) {
            if (team != null) {
                // The source filter is derived from the team's UUID, so only that team's markers
                // and folders appear.
                adapter.addFoldersAsGroups(TargetListAdapter.ADD_GROUPS_SHOW_EMPTY | TargetListAdapter.ADD_GROUPS_FILTER_BY_SOURCE, TargetBase.getSourceFilterForTeam(team.getUUID()));
            }
        }

        private static final SelectTargetTypeDialog.Choice[] typeChoice = {
                new SelectTargetTypeDialog.Choice(R.drawable.sym_star, true, R.string.target_type_poi),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_solid, true, R.string.target_type_line),
                new SelectTargetTypeDialog.Choice(R.drawable.sym_filled, true, R.string.target_type_area),
                new SelectTargetTypeDialog.Choice(R.drawable.ic_create_new_folder_black_24dp, false, R.string.target_type_folder),
        };

        @Override
        void onAddTarget() {
            // Only a team author may add. Everyone else, or a page whose team is unknown, gets the
            // unauthorized message.
            if (team == null || !team.amAuthor()) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.prefs_team_unauthorized)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            } else {
                // Passing the team makes onTargetTypeSelected attach the team UUID to new POIs,
                // lines, areas and folders.
                SelectTargetTypeDialog.newInstance(typeChoice, team).show(getFragmentManager(), "addTarget");
            }
        }
    }

    /**
     * Read-only page for Reviiri markers. It is present only while MapManager reports a Reviiri
     * status of 1.
     */
    public static class ReviiriMarkerListFragment extends TargetListFragment {

        public static ReviiriMarkerListFragment newInstance() {
            return new ReviiriMarkerListFragment();
        }

        @Override
        void populateAdapter(TargetListAdapter adapter) {
            // Same grouping as the marker page, but filtered to the Reviiri source.
            adapter.addFoldersAsGroups(TargetListAdapter.ADD_GROUPS_SHOW_EMPTY | TargetListAdapter.ADD_GROUPS_FILTER_BY_SOURCE, TargetBase.SOURCE_FILTER_REVIIRI);
        }

        @Override
        void onAddTarget() {
            // Adding is refused with a read-only message instead of the type chooser.
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.target_reviiri_readonly)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Reads the Reviiri status at construction, so the first getCount already includes or
         * excludes that page.
         */
        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            updateReviiri();
        }

        /**
         * A fixed page: its title string resource and the fragment class whose static newInstance
         * builds it.
         */
        static class Page {
            Page(int title, Class<? extends Fragment> clazz) {
                this.title = title;
                this.clazz = clazz;
            }

            int title;
            Class<? extends Fragment> clazz;
        }

        /**
         * The order is relied on elsewhere: page 0 is owned devices, 1 is tracked devices and 2 is
         * markers, matching the numbers used by focusNewTarget callers, getPageForMarker and the
         * preset-target code in onCreate.
         */
        private static final Page STATIC_PAGES[] = new Page[] {
                new Page(R.string.target_list_section_owned, OwnedListFragment.class),
                new Page(R.string.target_list_section_tracked, TrackedListFragment.class),
                new Page(R.string.target_list_section_markers, MarkersListFragment.class)
        };

        /**
         * Whether the Reviiri page is currently counted. It starts false, and only updateReviiri
         * changes it.
         */
        private boolean haveReviiri;

        /**
         * Notifies only when the status actually changes. Each notification makes the pager, and
         * in easy UI the tabs, rebuild.
         */
        void updateReviiri() {
            boolean newReviiri = MapManager.getInstance().getReviiriStatus() == 1;
            if (newReviiri != haveReviiri) {
                haveReviiri = newReviiri;
                notifyDataSetChanged();
            }
        }

        /**
         * Positions map in order: static pages, then teams, then Reviiri. Example with two teams
         * and Reviiri (6 pages): 0 to 2 are static, 3 maps to teams.get(0), 4 to teams.get(1), and
         * 5 to Reviiri. Static pages are built by calling each class's static newInstance through
         * reflection. A position past all pages gives null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                if (position < STATIC_PAGES.length) {
                    fragment = (Fragment) STATIC_PAGES[position].clazz.getMethod("newInstance").invoke(null);
                } else {
                    position -= STATIC_PAGES.length;
                    List<Team> teams = TeamsManager.getInstance().getTeams();
                    if (position < teams.size()) {
                        fragment = TeamMarkerListFragment.newInstance(teams.get(position));
                    } else {
                        position -= teams.size();
                        if (haveReviiri && position == 0) {
                            fragment = ReviiriMarkerListFragment.newInstance();
                        }
                    }
                }
            } catch (Exception e) {
                // reflection failures yield no fragment
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Three static pages plus one per team, plus one while Reviiri is shown. For example,
            // two teams without Reviiri gives 5.
            int cnt = STATIC_PAGES.length + TeamsManager.getInstance().getTeams().size();
            if (haveReviiri) cnt++;
            return cnt;
        }

        /**
         * Uses the same position mapping as getItem. Team pages are titled with the team's name,
         * and a position beyond all pages gives a null title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            if (position < STATIC_PAGES.length) {
                title = App.getInstance().getString(STATIC_PAGES[position].title);
            } else {
                position -= STATIC_PAGES.length;
                List<Team> teams = TeamsManager.getInstance().getTeams();
                if (position < teams.size()) {

                    title = teams.get(position).getName();
                } else {
                    position -= teams.size();
                    if (haveReviiri && position == 0) {
                        title = App.getInstance().getString(R.string.target_list_section_reviiri);
                    }
                }
            }
            return title;
        }

    }


    /**
     * RecyclerView that records which target or folder a context menu was requested for, and hands
     * it out as the menu info.
     */
    private static class TargetRecyclerView extends RecyclerView {
        public TargetRecyclerView(Context context) {
            super(context);
        }

        public TargetRecyclerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TargetRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Info of the most recent child for which showContextMenuForChild found a target. It stays
         * set until the next successful lookup.
         */
        MenuItemInfo info;

        @Override
        protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
            return info;
        }

        /**
         * Maps the long-pressed child to adapter data. A section header of a folder group yields
         * that folder. Any other row is looked up as an item within its section. If no target is
         * found, or the adapter lookups throw IndexOutOfBoundsException, no menu is shown and
         * false is returned.
         */
        @Override
        public boolean showContextMenuForChild(View originalView) {
            int childIndex = getChildAdapterPosition(originalView);
            if (childIndex >= 0) {
                if (getAdapter() instanceof TargetListAdapter) {
                    try {
                        TargetListAdapter adapter = (TargetListAdapter) getAdapter();
                        int section = adapter.getSectionForAdapterPosition(childIndex);
                        if (section >= 0) {
                            // Only the header row of a folder group is handled here. A header of
                            // another kind of group falls through to the item lookup below.
                            if (adapter.getAdapterPositionForSectionHeader(section) == childIndex) {
                                TargetGroup group = adapter.getGroupBySection(section);
                                if (group instanceof TargetFolderGroup) {
                                    info = new MenuItemInfo(((TargetFolderGroup)group).getFolder());
                                    return super.showContextMenuForChild(originalView);
                                }
                            }
                            int position = adapter.getPositionOfItemInSection(section, childIndex);
                            if (position >= 0) {
                                info = new MenuItemInfo(adapter.getGroupBySection(section).getItem(position));
                                return super.showContextMenuForChild(originalView);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
            return false;
        }

        /**
         * Carries the target, or folder, that the context menu acts on. It is read in
         * TargetListFragment.onCreateContextMenu.
         */
        class MenuItemInfo implements ContextMenu.ContextMenuInfo {
            final TargetBase target;

            MenuItemInfo(TargetBase target) {
                this.target = target;
            }

        }

    }


    /**
     * Clickable view IDs passed to every page's adapter, for group headers and for target rows.
     */
    private static final int[] INTERESTING_VIEWS_GROUPS = { R.id.group_layout, R.id.folder_icon };
    private static final int[] INTERESTING_VIEWS_TARGETS = { R.id.target_layout, R.id.target_icon };

    /**
     * Request codes for the details screen and for flows that create a new target. Their results
     * are handled in this activity's onActivityResult.
     */
    private static final int REQUEST_DETAILS = 1;
    private static final int REQUEST_NEW_TARGET = 2;

    /**
     * The result Intent carries the target UUID as the "target" extra.
     */
    public static final int RESULT_FOCUS_TARGET = 2; // when clicking on the icon on the left

    /**
     * String resource ID of the target type being added, set in onTargetTypeSelected and read by
     * the later dialog callbacks. It starts at 0, which onPinEntered treats as not set.
     */
    private int typeForNewTarget;
    /**
     * Non-null while a creation is waiting for a PIN; null while an existing target's PIN is being
     * updated. onPinEntered picks its branch from this.
     */
    private String numberForNewTarget;


    private ViewPager pager;
    private ActionBar actionBar;
    private SectionsPagerAdapter adapter;

    /**
     * Weak references, so the list does not keep fragments alive after the FragmentManager drops
     * them.
     */
    private ArrayList<WeakReference<Fragment>> fragments = new ArrayList<>();

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        fragments.add(new WeakReference<>(fragment));
    }

    /**
     * Forwards the permission result to every attached fragment that is still alive and implements
     * the callback. Each page then passes it to its actionHandler, if it has one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // forward the result to the attached fragments
        for (WeakReference<Fragment> wfragment : fragments) {
            Fragment fragment = wfragment.get();
            if (fragment != null && fragment instanceof FragmentCompat.OnRequestPermissionsResultCallback) {
                FragmentCompat.OnRequestPermissionsResultCallback callback = (FragmentCompat.OnRequestPermissionsResultCallback)fragment;
                callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_DETAILS:
                // A focus request from the details screen is passed straight through to this
                // activity's caller.
                if (resultCode == RESULT_FOCUS_TARGET) {
                    setResult(resultCode, data);
                    finish();
                }
                break;
            case REQUEST_NEW_TARGET:
                // Looks up the created target by UUID, then shows the page getPageForMarker picks
                // and scrolls to it. A missing or unknown UUID does nothing.
                if (resultCode == RESULT_FOCUS_TARGET) {
                    String targetUuid = data.getStringExtra("target");
                    if (targetUuid != null) {
                        TargetBase target = TargetManager.getInstance().getTarget(UUID.fromString(targetUuid));
                        if (target != null) {
                            focusNewTarget(getPageForMarker(target), target);
                        }
                    }
                }
                break;
            // The chosen path goes to GpxImportActivity. Its result comes back as
            // REQUEST_NEW_TARGET, so an imported target is focused in the same way.
            case REQUEST_BROWSE_GPX:
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("path");
                    if (path != null) {
                        Intent i = new Intent(this, GpxImportActivity.class);
                        i.putExtra("path", path);
                        startActivityForResult(i, REQUEST_NEW_TARGET);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mirrors the fragments' check. Without an initialized TargetManager the activity closes
        // before building any views.
        if (!TargetManager.getInstance().isInitialized()) {
            finish(); // avoid NPEs
            return;
        }

        setContentView(R.layout.activity_target_list);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        adapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.container);
        pager.setAdapter(adapter);

        actionBar = getSupportActionBar();
        if (actionBar == null) {
            // The tab setup below needs an action bar, so without one the activity stops with an
            // exception.
            throw new RuntimeException("Where is my action bar?");
        }
        // Easy UI replaces the title strip with action bar tabs, which are kept in step with the
        // pager in both directions.
        if (Settings.getInstance().easyUi.get()) {
            findViewById(R.id.title_strip).setVisibility(View.GONE);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
                    pager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
                }
            };

            // Tabs are built from the pages that exist at this point, and rebuilt when they change.
            for (int i = 0; i < adapter.getCount(); i++) {
                // Initial tabs, one per page, in the adapter's page order.
                actionBar.addTab(actionBar.newTab().setText(adapter.getPageTitle(i)).setTabListener(tabListener));
            }
            // When the page set changes, for example because teams changed or Reviiri appeared,
            // all tabs are rebuilt without selecting any. The tab for the pager's current page is
            // then selected if that page still exists.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    actionBar.removeAllTabs();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        actionBar.addTab(actionBar.newTab().setText(adapter.getPageTitle(i)).setTabListener(tabListener), false);
                    }
                    if (pager.getCurrentItem() < actionBar.getTabCount()) {
                        actionBar.selectTab(actionBar.getTabAt(pager.getCurrentItem()));
                    }
                }
            });

            // Keeps the selected tab in step when the user swipes the pager.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    actionBar.selectTab(actionBar.getTabAt(position));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        FloatingActionButton fab = findViewById(R.id.fab_add);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The visible page decides which choices the add button offers. The fragment is
                // found by the tag FragmentPagerAdapter gave it.
                TargetListFragment frag = getTargetListFragment(pager.getCurrentItem());
                frag.onAddTarget();
            }
        });

        // An optional preset target picks the starting page. User and controlled-collar targets
        // are checked first and go to page 0, other mobile targets to page 1, and markers to their
        // team page or page 2. Any other type keeps the default page.
        String presetTarget = getIntent().getStringExtra("selectedTarget");
        if (presetTarget != null) {
            UUID uuid = UUID.fromString(presetTarget);
            TargetBase target = TargetManager.getInstance().getTarget(uuid);
            if (target != null) {
                int pageForTarget = -1;
                if (target instanceof UserTarget || target instanceof ControlledCollarTarget) {
                    pageForTarget = 0;
                } else if (target instanceof MobileTarget) {
                    pageForTarget = 1;
                } else if (target instanceof MarkerTarget) {
                    pageForTarget = getPageForMarker(target);
                }
                if (pageForTarget >= 0) {
                    pager.setCurrentItem(pageForTarget);
                }
            }
        }

        // Listeners are registered before the refreshes start, so the refreshed teams and map
        // status arrive through onTeamsChanged and mapsUpdated and update the pages.
        TeamsManager.getInstance().addListener(this);
        MapManager.getInstance().addUpdateListener(this);
        TargetManager.getInstance().refreshTargets();
        TeamsManager.getInstance().refresh();
    }

    @Override
    protected void onDestroy() {
        // Removes the listeners added in onCreate, so the managers stop calling a destroyed
        // activity.
        TeamsManager.getInstance().removeListener(this);
        MapManager.getInstance().removeUpdateListener(this);
        super.onDestroy();
    }

    /**
     * Relies on the "android:switcher:<pager id>:<position>" tag that FragmentPagerAdapter gives
     * the fragments it adds. Returns null for a page whose fragment has not been created.
     */
    TargetListFragment getTargetListFragment(int position) {
        return (TargetListFragment)getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    @Override
    public void onTargetTypeSelected(int page, int targetType, Team team) {
        // Switches on the string resource ID of the chosen type, the same IDs the pages' choice
        // arrays use.
        switch (targetType) {
            case R.string.target_type_download:
                // The tag entered in this dialog goes to onMarkerDownload.
                EnterTagDialog dialog = new EnterTagDialog();
                dialog.show(getFragmentManager(), "downloadTag");
                break;
            case R.string.target_type_easy:
            case R.string.target_type_my_collar:
            case R.string.target_type_tracked_collar:
            case R.string.target_type_tracked_client:
                // These four types need a valid license. My collar also needs a license that
                // allows ownership. The mptp collar enters below the checks and skips them.
                if (! LicenseManager.getInstance().isLicenseValid())
                {
                    Snacker.longSnack(R.string.license_required);
                    return;
                }
                if (targetType == R.string.target_type_my_collar) {
                    if (!LicenseManager.getInstance().getLicense().isOwnershipAllowed()) {
                        Snacker.longSnack(R.string.full_license_required);
                        return;
                    }
                }
                // fall through
            case R.string.target_type_mptp_collar:
                // Remembered so the phone number or QR callback knows which kind of target to
                // create.
                typeForNewTarget = targetType;
                // An Easy collar is added from a QR code. Every other type here asks for a phone
                // number.
                if (targetType == R.string.target_type_easy) {
                    QrReaderDialog.newInstance(R.string.title_read_easy_qr).show(getFragmentManager(), "newEasy");
                } else {
                    PhoneNumberDialog dialog2 = PhoneNumberDialog.newInstance(R.string.title_phone_for_new_target, R.string.action_add, android.R.string.cancel);
                    dialog2.show(getFragmentManager(), "newTarget");
                }
                break;
            case R.string.target_type_tracker_client:
            case R.string.target_type_tracker_collar:
                // The license and ownership checks for tracker types happen in
                // attemptTrackerTargetCreation, after the details are entered.
                typeForNewTarget = targetType;
                TrackerDeviceDialog dialog3 = TrackerDeviceDialog.newInstance(R.string.title_details_for_tracker, R.string.action_add, android.R.string.cancel);
                dialog3.show(getFragmentManager(), "newTrackerTarget");
                break;
            case R.string.target_type_poi:
            {
                Intent i = new Intent(this, EditTargetActivity.class);
                i.putExtra("newTarget", "POI");
                // Coordinates come from this activity's own Intent and are NaN when the caller
                // gave none.
                i.putExtra("latitude", getIntent().getDoubleExtra("latitude", Double.NaN));
                i.putExtra("longitude", getIntent().getDoubleExtra("longitude", Double.NaN));
                if (team != null) {
                    i.putExtra("targetTeam", team.getUUID().toString());
                }
                // Started as REQUEST_NEW_TARGET, so a focus result from the editor leads to its
                // page and a scroll to the new POI.
                startActivityForResult(i, REQUEST_NEW_TARGET);
                break;
            }
            case R.string.target_type_line:
                Intent i = new Intent();
                if (team != null) {
                    i.putExtra("team", team.getUUID().toString());
                }
                // The caller receives RESULT_NEW_LINE, plus the team UUID when the choice came
                // from a team page.
                setResult(RESULT_NEW_LINE, i);
                finish();
                break;
            case R.string.target_type_area:
                // Reuses the Intent variable declared in the line case: switch cases share one
                // scope, while the braces around the POI case keep its own i separate.
                i = new Intent();
                if (team != null) {
                    i.putExtra("team", team.getUUID().toString());
                }
                setResult(RESULT_NEW_AREA, i);
                finish();
                break;
            case R.string.target_type_folder:
                // A null team comes from non-team pages. The created folder comes back through
                // onFolderCreated.
                NewFolderDialog dialog5 = NewFolderDialog.newInstance(team);
                dialog5.show(getFragmentManager(), "newFolder");
                break;
            case R.string.target_type_gpx_file:
                i = new Intent(this, BrowseForFileActivity.class);
                i.putExtra("suffix", ".gpx");
                // The title is passed as a string resource ID, not as text.
                i.putExtra("title", R.string.title_gpx_browse);
                startActivityForResult(i, REQUEST_BROWSE_GPX);

                break;
        }
    }


    /**
     * Switches page first, then looks up its fragment. If the pager has not created that fragment
     * yet, no scroll happens.
     */
    private void focusNewTarget(int page, TargetBase target) {
        pager.setCurrentItem(page);
        TargetListFragment f = getTargetListFragment(page);
        if (f != null) {
            f.scrollTo(target);
        }
    }

    /**
     * Downloads a shared marker by tag. On success the Markers page (2) is shown and scrolled to
     * the marker. A null target shows a failure snack. PIN requests are ignored on this path.
     */
    private void onMarkerDownload(String tag) {
        TargetManager.getInstance().downloadSharedMarker(tag, new TargetManager.OnTargetCreationCompleted() {
            @Override
            public void onTargetCreationCompleted(TargetBase target) {
                if (target != null) {
                    focusNewTarget(2, target);
                } else {
                    Snacker.shortSnack(R.string.marker_download_failed);
                }
            }

            @Override
            public void onPinRequired(String number) {
            }
        });
    }

    /**
     * Counts one page past the three static ones for each team until the target's team is found.
     * Example: teams A, B, C and a target in team B gives 3 and then 4, and 4 is B's page in
     * getItem. Teams are compared by identity, so only the same Team instance TeamsManager holds
     * matches. A team not in the list falls back to page 2.
     */
    private int getPageForMarker(TargetBase target) {
        // static pages Owned=0, Tracked=1 and Markers=2 and then one for each team
        // return Markers page for other cases, e.g. Reviiri
        int page = 2;
        Team team = target.getTeam();
        if (team != null) {
            boolean foundTeam = false;
            for (Team t : TeamsManager.getInstance().getTeams()) {
                page++;
                if (t == team) {
                    foundTeam = true;
                    break;
                }
            }
            if (!foundTeam) {
                page = 2;
            }
        }
        return page;
    }

    @Override
    public void onFolderCreated(TargetFolder folder) {
        // Folders are placed like markers: on their team's page, or on Markers if they have no
        // team.
        focusNewTarget(getPageForMarker(folder), folder);
    }

    @Override
    public void onPhoneNumberEntered(String number) {
        // A null number creates nothing.
        if (number != null) {
            // An mptp collar is created at once, without a PIN or license step, and shown on the
            // Tracked page. Other types go through attemptTargetCreation without a PIN.
            if (typeForNewTarget == R.string.target_type_mptp_collar) {
                MptpTarget target = TargetManager.getInstance().newMptpCollar(number);
                if (target != null) {
                    focusNewTarget(1, target);
                }
            } else {
                attemptTargetCreation(typeForNewTarget, number, null);
            }
        }
    }

    @Override
    public void onDetailsEntered(String number, String pin) {
        attemptTrackerTargetCreation(typeForNewTarget, number, pin);
    }

    @Override
    public void onQrCodeRead(String content) {
        // Only content starting with "TEL:+" is accepted. substring(4) drops "TEL:" and keeps the
        // "+". For example, "TEL:+123" gives "+123".
        if (content == null || !content.startsWith("TEL:+")) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.error_easy_invalid_qr)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        } else {
            attemptTargetCreation(typeForNewTarget, content.substring(4), null);
        }
    }

    /**
     * The license is checked again here because the PIN and QR callbacks reach this method without
     * passing through onTargetTypeSelected.
     */
    private void attemptTargetCreation(final int type, String number, String pin) {
        if (! LicenseManager.getInstance().isLicenseValid())
        {
            Snacker.longSnack(R.string.license_required);
            return;
        }
        int targetType;
        // Every type not listed here, such as the tracked collar, maps to ADD_FOLLOWED_COLLAR.
        switch (type) {
            case R.string.target_type_tracked_client: targetType = TargetManager.ADD_CLIENT; break;
            case R.string.target_type_my_collar: targetType = TargetManager.ADD_OWNED_COLLAR; break;
            case R.string.target_type_easy: targetType = TargetManager.ADD_EASY_COLLAR; break;
            default: targetType = TargetManager.ADD_FOLLOWED_COLLAR; break;
        }
        TargetManager.getInstance().newTrackedTarget(number, pin, targetType, new TargetManager.OnTargetCreationCompleted() {
            @Override
            public void onTargetCreationCompleted(TargetBase target) {
                if (target != null) {
                    // An Easy target is named "EASY", or "EASY n" with the first free n counting
                    // from 2. Example: if "EASY" and "EASY 2" exist, the loop tries both, finds
                    // "EASY 3" free and uses it.
                    if (type == R.string.target_type_easy) {
                        // give the Easy target a unique name
                        int suffix = 2;
                        String name = "EASY";
                        while (true) {
                            boolean existingName = false;
                            for (TargetBase t : TargetManager.getInstance().getTargets()) {
                                if (t.getName().equals(name)) {
                                    existingName = true;
                                    break;
                                }
                            }
                            if (!existingName) break;
                            else {
                                name = "EASY " + Integer.toString(suffix);
                                suffix ++;
                            }
                        }
                        target.setName(name);
                        // If the new Easy target already has a latest position, the list closes
                        // and asks the caller to focus it. Otherwise the list stays open and does
                        // not scroll.
                        MobileTarget mt = (MobileTarget)target;
                        if (mt.getLatest() != null) {
                            // focus the new target on the map
                            Intent i = new Intent();
                            i.putExtra("target", target.getUUID().toString());
                            setResult(RESULT_FOCUS_TARGET, i);
                            finish();
                        }
                    } else {
                        // Other targets show on the Tracked page (1), except controlled collars,
                        // which belong on the Owned page (0).
                        int page = 1;
                        if (target instanceof ControlledCollarTarget) {
                            page = 0;
                        }
                        focusNewTarget(page, target);
                    }
                }
            }

            @Override
            public void onPinRequired(String number) {
                // Keeps the number and clears any PIN-update target, so onPinEntered retries this
                // creation with the entered PIN. typeForNewTarget still holds the type.
                numberForNewTarget = number;
                updatePinTarget = null;
                PinEntryDialog dialog = new PinEntryDialog();
                dialog.show(getFragmentManager(), "pinEntry");
            }
        });
    }

    /**
     * Tracker targets need a valid license that also allows ownership. On success they are shown
     * on the Tracked page. PIN requests are ignored on this path.
     */
    private void attemptTrackerTargetCreation(final int type, String number, String pin) {
        if (! LicenseManager.getInstance().isLicenseValid())
        {
            Snacker.longSnack(R.string.license_required);
            return;
        }
        else if (!LicenseManager.getInstance().getLicense().isOwnershipAllowed())
        {
            Snacker.longSnack(R.string.full_license_required);
            return;
        }
        // The boolean tells TargetManager whether the tracker is a client tracker rather than a
        // collar tracker.
        TargetManager.getInstance().newShichiTarget(number, pin, type == R.string.target_type_tracker_client, new TargetManager.OnTargetCreationCompleted() {
            @Override
            public void onTargetCreationCompleted(TargetBase target) {
                if (target != null) {
                    focusNewTarget(1, target);
                }
            }

            @Override
            public void onPinRequired(String number) {
            }
        });
    }

    /**
     * Target whose PIN is being re-entered. It is set by updateTargetPin and cleared when a
     * creation asks for a PIN.
     */
    private MobileTarget updatePinTarget;

    /**
     * Clears numberForNewTarget so that onPinEntered takes the update branch. The dialog is told
     * whether the target is a TrackerTarget.
     */
    private void updateTargetPin(MobileTarget target) {
        numberForNewTarget = null;
        updatePinTarget = target;
        PinEntryDialog dialog = PinEntryDialog.newInstance(0, target instanceof TrackerTarget);
        dialog.show(getFragmentManager(), "pinEntry");
    }

    @Override
    public void onPinEntered(String pin) {
        // Creation wins when both a number and a type are pending. Otherwise the PIN updates
        // updatePinTarget. If TargetManager asks for the PIN again, the dialog reopens for the
        // same target.
        if (numberForNewTarget != null && typeForNewTarget != 0) {
            attemptTargetCreation(typeForNewTarget, numberForNewTarget, pin);
        } else if (updatePinTarget != null) {
            TargetManager.getInstance().updateTargetPin(updatePinTarget, pin, new TargetManager.OnTargetCreationCompleted() {
                @Override
                public void onTargetCreationCompleted(TargetBase target) {

                }

                @Override
                public void onPinRequired(String number) {
                    updateTargetPin(updatePinTarget);
                }
            });
        }
    }

    @Override
    public void onPinNotEntered() {
    }

    @Override
    public void onTeamsChanged() {
        // Team pages are counted from TeamsManager on every call, so this notification is enough
        // to add, remove or rename pages, and in easy UI to rebuild the tabs.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void mapsUpdated() {
        // May add or remove the Reviiri page, depending on the new map status.
        adapter.updateReviiri();
    }

    /**
     * Asks for a marker tag on one line, typed in capitals without suggestions. OK with a
     * non-empty tag starts the download, and an empty tag is ignored.
     */
    public static class EnterTagDialog extends DialogFragment {
        EditText edit;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding((int)Util.dpToPx(10), 0, (int)Util.dpToPx(10), 0);
            edit = new EditText(getActivity());
            edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            edit.setMaxLines(1);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Showing the keyboard is posted to run after the focus change finishes. The focus
            // itself is requested just before the dialog is returned.
            edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // bring up the keyboard
                    edit.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });
            layout.addView(edit);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.tag_for_marker_download)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String tag = edit.getText().toString();
                            if (!tag.isEmpty()) {
                                ((TargetListActivity)getActivity()).onMarkerDownload(tag);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            // Requests focus so the listener above fires and brings up the keyboard when the
            // dialog opens.
            edit.requestFocus();
            return dialog;
        }

    }

    @Override
    public void onVoiceRecordingCompleted(boolean accepted) {
        // we don't use this
    }
}
