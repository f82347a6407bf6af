/*
 * Pages through tracking targets in a ViewPager, with one details fragment per target. The inner
 * adapter rebuilds a sorted page list from the target manager on resume, follows additions and
 * removals while resumed, and empties the list on pause. When a page becomes primary, the activity
 * makes a new action handler for that target, updates the title, subtitle and home indicator, and
 * rebuilds the options menu. The shown target's UUID string is kept across pause, resume and saved
 * state so the same page can be reselected. Results from started activities can either close this
 * activity or jump to another target.
 */
package fi.brinotra.bbark.targetui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.MptpTarget;
import fi.brinotra.bbark.target.SafetyTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TrackerTarget;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Shows details of tracking targets, one page per target
 */
public class TargetDetailsActivity extends BBarkActivity {
    /**
     * The activity reads this adapter's page list directly to find the target on the current pager
     * index.
     */
    private TargetDetailsAdapter adapter;
    private ViewPager pager;
    private TargetActionHandler actionHandler;
    private ActionBar actionBar;
    /**
     * UUID string of the target on screen. It comes from saved state first, then the "target"
     * intent extra, and is updated by setCurrentTarget and onPause.
     */
    private String currentPage;
    /**
     * Tinted copy of the place icon, used as the home-as-up indicator only for targets that have a
     * usable map position.
     */
    private Drawable placeDrawable;

    @SuppressLint("RestrictedAPI")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized target manager there is nothing to page through, so the activity
        // closes before any layout or adapter is set up.
        if (!TargetManager.getInstance().isInitialized()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_target_details);
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            // The action bar is required because the title, subtitle and home indicator are all
            // set on it later.
            throw new RuntimeException("Where is my action bar?");
        }
        placeDrawable =
                AppCompatDrawableManager.get().getDrawable(this, R.drawable.ic_place_black_24dp);
        // mutate() gives this drawable its own state, so the colour filter below does not tint
        // other users of the same resource.
        placeDrawable.mutate();
        placeDrawable.setColorFilter(
                ContextCompat.getColor(this, R.color.colorForeground), PorterDuff.Mode.SRC_ATOP);
        adapter = new TargetDetailsAdapter(getFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // A value from saved state takes priority over the intent extra, so rotation keeps the
        // page the user moved to.
        currentPage = savedInstanceState == null ? null : savedInstanceState.getString("target");
        if (currentPage == null) {
            currentPage = getIntent().getStringExtra("target");
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPage != null) {
            outState.putString("target", currentPage);
        }
    }

    @Override
    protected void onResume() {
        // Refreshing the adapter or resuming can make the pager call setPrimaryItem, and
        // setCurrentTarget would then overwrite currentPage with whatever page comes first. The
        // saved value is restored afterwards.
        String savedPage = currentPage;
        adapter.onResume();
        super.onResume();
        currentPage = savedPage;
        if (currentPage != null) {
            // If no target has this UUID, getTarget's result matches no page, getPageForTarget
            // returns -1, and the pager stays where it is.
            TargetBase target = TargetManager.getInstance().getTarget(UUID.fromString(currentPage));
            int pos = adapter.getPageForTarget(target);
            if (pos >= 0) {
                pager.setCurrentItem(pos);
            }
        }
        if (!adapter.targets.isEmpty()) {
            // The title follows the page actually shown, which is index 0 if the remembered target
            // was not found.
            setupTitle(adapter.targets.get(pager.getCurrentItem()).target);
        }
    }

    @Override
    protected void onPause() {
        // The current target is recorded before adapter.onPause empties the list, so the next
        // onResume can return to it.
        if (!adapter.targets.isEmpty()) {
            TargetDetailsAdapter.TargetPage currentTarget =
                    adapter.targets.get(pager.getCurrentItem());
            currentPage = currentTarget.target.getUUID().toString();
        }
        super.onPause();
        adapter.onPause();
        // setCurrentTarget may have given poll focus to a mobile target, so it is dropped while
        // the activity is not in front.
        TargetManager.getInstance().setPollFocus(null);
    }

    /**
     * Sets the title to the target name and picks the subtitle by type. Trackers get a fixed label
     * and mobiles their phone number. Markers get their team name, a fixed section label when the
     * source is "TANGER", or nothing. All other types get nothing.
     */
    private void setupTitle(TargetBase target) {
        actionBar.setTitle(target.getName());
        if (target instanceof TrackerTarget) {
            actionBar.setSubtitle(R.string.target_type_tracker);
        } else if (target instanceof MobileTarget) {
            actionBar.setSubtitle(((MobileTarget) target).getPhoneNumber());
        } else if (target instanceof MarkerTarget) {
            Team team = target.getTeam();
            if (team != null) {
                actionBar.setSubtitle(team.getName());
            } else if (target.getSource().equals("TANGER")) {
                actionBar.setSubtitle(R.string.target_list_section_reviiri);
            } else {
                actionBar.setSubtitle(null);
            }
        } else {
            actionBar.setSubtitle(null);
        }
    }

    /**
     * Called from setPrimaryItem whenever the primary page changes. A fresh handler makes menu
     * actions and permission results apply to the new target.
     */
    private void setCurrentTarget(TargetBase target) {
        actionHandler = new TargetActionHandler(this, target);
        currentPage = target.getUUID().toString();
        if (target instanceof MobileTarget) {
            TargetManager.getInstance().setPollFocus((MobileTarget) target);
        }
        setupTitle(target);
        // The place icon appears only when the position exists, is not unknown and the target is
        // shown on the map. Passing null restores the default indicator.
        if (target.getPosition() != null && !target.getPosition().isUnknown() && target.isShownOnMap()) {
            actionBar.setHomeAsUpIndicator(placeDrawable);
        } else {
            actionBar.setHomeAsUpIndicator(null);
        }
        // Forces onCreateOptionsMenu to run again, so the menu comes from the new handler.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until a page has become primary there is no handler, and returning false shows no menu.
        if (actionHandler != null) {
            actionHandler.createMenu(menu);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (actionHandler != null) {
            actionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        TargetBase target;
        String uuid;
        switch (requestCode) {
            case 21:
                // For request 21, result code 2 is passed unchanged to this activity's caller, and
                // the activity closes.
                if (resultCode == 2) {
                    setResult(resultCode, intent);
                    finish();
                }
                break;
            case 22:
                // For request 22, result code 2 carrying a known target UUID rebuilds the page
                // list before looking up that target's page and moving the pager to it.
                if (resultCode == 2 &&
                    ((uuid = intent.getStringExtra("target")) != null) &&
                    ((target = TargetManager.getInstance().getTarget(UUID.fromString(uuid)))
                     != null)) {
                    adapter.refresh();
                    int pos = adapter.getPageForTarget(target);
                    if (pos >= 0) {
                        pager.setCurrentItem(pos);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button hands the current target back with RESULT_FOCUS_TARGET only when it
                // has a known position. Otherwise it returns false and the press is not consumed.
                if (currentPage != null) {
                    TargetBase target =
                            TargetManager.getInstance().getTarget(UUID.fromString(currentPage));
                    if (target != null) {
                        // Unlike the up indicator in setCurrentTarget, this check does not look at
                        // isShownOnMap.
                        if (target.getPosition() != null && !target.getPosition().isUnknown()) {
                            Intent i = new Intent();
                            i.putExtra("target", currentPage);
                            setResult(TargetListActivity.RESULT_FOCUS_TARGET, i);
                            finish();
                            return true;
                        }
                    }
                }
                return false;
            default:
                // Other menu items go to the current target's handler first and fall back to the
                // framework only if it does not consume them.
                if ((actionHandler != null) && actionHandler.menuItemSelected(item)) {
                    return true;
                }
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adapter whose page keys are TargetPage objects rather than views. Fragments are added and
     * removed in one pending transaction that is begun lazily and committed in finishUpdate.
     */
    private class TargetDetailsAdapter extends PagerAdapter
    implements TargetManager.TargetsListener {

        /**
         * Pairs a target with its fragment while the page is instantiated, and with the index the
         * pager last gave it, which is -1 when not instantiated. Equality is identity, because
         * equals is not overridden.
         */
        private class TargetPage implements Comparable<TargetPage> {
            TargetBase target;
            Fragment fragment;
            int position;

            TargetPage(TargetBase target) {
                this.target = target;
                fragment = null;
                position = -1;
            }

            @Override
            public int compareTo(TargetPage page) {
                TargetBase other = page.target;
                int group1 = targetGroup(target);
                int group2 = targetGroup(other);
                if (group1 != group2) {
                    return group1 - group2;
                } else if ((target instanceof MarkerTarget) &&
                           (other instanceof MarkerTarget)) {
                    UUID folderId1 = ((MarkerTarget)target).getFolderUuid();
                    UUID folderId2 = ((MarkerTarget)other).getFolderUuid();
                    Team team1 = target.getTeam();
                    Team team2 = other.getTeam();
                    // A folder whose UUID equals the marker's team UUID counts as no folder, so
                    // such markers sort with the unfoldered ones.
                    if ((folderId1 != null) &&
                        (team1 != null) &&
                        folderId1.equals(team1.getUUID())) {
                        folderId1 = null;
                    }
                    if ((folderId2 != null) &&
                        (team2 != null) &&
                        folderId2.equals(team2.getUUID())) {
                        folderId2 = null;
                    }
                    if ((folderId1 == null) && (folderId2 != null)) {
                        // Targets outside folders go first
                        return -1;
                    } else if ((folderId1 != null) && (folderId2 == null)) {
                        // Targets outside folders go first
                        return 1;
                    } else if ((folderId1 != null) && !folderId1.equals(folderId2)) {
                        TargetBase folder1 = TargetManager.getInstance().getTarget(folderId1);
                        TargetBase folder2 = TargetManager.getInstance().getTarget(folderId2);
                        int res = (folder1 == null ? "" : folder1.getName()).compareToIgnoreCase(
                                folder2 == null ? "" : folder2.getName());
                        if (res == 0) {
                            return folderId1.compareTo(folderId2);
                        } else {
                            return res;
                        }
                    }
                }
                return target.getName().compareToIgnoreCase(other.getName());
            }

            /**
             * Order of the checks matters: ControlledCollarTarget is tested before the
             * CollarTarget case, and an MptpTarget skips group 3 to land in group 6.
             */
            private int targetGroup(TargetBase target) {
                if (target instanceof UserTarget) {
                    // User is always at group 0
                    return 0;
                } else if (target instanceof ControlledCollarTarget) {
                    if (((ControlledCollarTarget)target).isOwned()) {
                        // Own collars are at group 1
                        return 1;
                    } else {
                        // Other collars are at group 2
                        return 2;
                    }
                } else if (target instanceof CollarTarget &&
                           !(target instanceof MptpTarget)) {
                    // Collars without control are at group 3
                    return 3;
                } else if (target instanceof ClientTarget) {
                    return 4;
                } else if (target instanceof TrackerTarget) {
                    return 5;
                } else if (target instanceof MptpTarget) {
                    return 6;
                } else {
                    // Targets matching none of the earlier types are markers and others, grouped
                    // by team. Groups 8 and above are one per team.
                    List<Team> teams = TeamsManager.getInstance().getTeams();
                    if (target.getSource().equals("TANGER")) {
                        // Reviiri goes after teams
                        return 8 + teams.size();
                    } else {
                        Team team = target.getTeam();
                        if (team == null) {
                            // Targets without team will be next
                            return 7;
                        } else {
                            // Teams are next, sorted by name and then by id
                            int base = 8;
                            for (Team teamItem : teams) {
                                if (teamItem != team) {
                                    int res =
                                        teamItem.getName().compareToIgnoreCase(team.getName());
                                    if (res == 0) {
                                        res = teamItem.getUUID().compareTo(team.getUUID());
                                    }
                                    if (res < 0) {
                                        ++base;
                                    }
                                }
                            }
                            return base;
                        }
                    }
                }
            }
        }

        /**
         * Fragment manager used for every page transaction.
         */
        private final FragmentManager fragman;
        private ArrayList<TargetPage> targets;
        /**
         * Pending transaction shared by instantiateItem and destroyItem. It is null between pager
         * updates.
         */
        private FragmentTransaction transaction;
        /**
         * Last page made primary, so setCurrentTarget runs only when the primary page actually
         * changes.
         */
        private TargetPage previousPage = null;

        TargetDetailsAdapter(FragmentManager fragman) {
            this.fragman = fragman;
            targets = new ArrayList<>();
            transaction = null;
        }

        /**
         * Folders and safety targets never get pages. The old TargetPage objects are dropped, and
         * since lookup is by identity the pager later sees them as gone and destroys their
         * fragments.
         */
        void refresh() {
            targets.clear();
            Iterable<TargetBase> targetList =
                    TargetManager.getInstance().getTargets();
            for (TargetBase target : targetList) {
                if (!(target instanceof TargetFolder) &&
                    !(target instanceof SafetyTarget)) {
                    targets.add(new TargetPage(target));
                }
            }
            Collections.sort(targets);
            notifyDataSetChanged();
        }

        void onResume() {
            refresh();
            // The list is filled before listening, so listener calls insert into an already sorted
            // list.
            TargetManager.getInstance().addTargetsListener(this);
        }

        void onPause() {
            TargetManager.getInstance().removeTargetsListener(this);
            // Emptying the list makes the pager destroy every page's fragment on its next update.
            targets.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public int getItemPosition(Object object) {
            int pos = -1;
            if (object instanceof TargetPage) {
                pos = targets.indexOf((TargetPage)object);
            }
            if (pos < 0) {
                return POSITION_NONE;
            } else {
                TargetPage page = targets.get(pos);
                return (page.position != pos) ? pos : POSITION_UNCHANGED;
            }
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if ((position >= 0) && (position < targets.size())) {
                return targets.get(position).target.getName();
            } else {
                return null;
            }
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if ((position >= 0) && (position < targets.size())) {
                TargetPage page = targets.get(position);
                if (page.fragment == null) {
                    if (transaction == null) {
                        transaction = fragman.beginTransaction();
                    }
                    TargetDetailsFragment fragment =
                            TargetDetailsFragment.newInstance(page.target);
                    FragmentCompat.setMenuVisibility(fragment, false);
                    FragmentCompat.setUserVisibleHint(fragment, false);
                    page.fragment = fragment;
                    transaction.add(container.getId(), fragment);
                }
                page.position = position;
                return page;
            } else {
                return null;
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (!(object instanceof TargetPage)) {
                return;
            }
            TargetPage page = (TargetPage)object;
            if (transaction == null) {
                transaction = fragman.beginTransaction();
            }
            // The fragment reference is cleared so that a later instantiateItem builds a new
            // fragment for this page.
            transaction.remove(page.fragment);
            page.fragment = null;
            page.position = -1;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // A view belongs to a page when it is the root view of that page's fragment.
            return (object instanceof TargetPage) &&
                    (((TargetPage)object).fragment.getView() == view);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position,
                                   @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls setPrimaryItem repeatedly for the same page, so the identity check
            // keeps the handler and menu from being rebuilt each time.
            if ((object instanceof TargetPage) && (object != previousPage)) {
                TargetPage page = (TargetPage)object;
                previousPage = page;
                setCurrentTarget(page.target);
            }
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            if (transaction != null) {
                // commitAllowingStateLoss lets the commit go through even after state is saved.
                // Executing pending transactions right away creates the fragment views before the
                // pager matches them in isViewFromObject.
                transaction.commitAllowingStateLoss();
                transaction = null;
                fragman.executePendingTransactions();
            }
        }

        @Override
        public void onTrackingTargetAdded(TargetBase target) {
            if ((target instanceof TargetFolder) || (target instanceof SafetyTarget)) {
                return;
            }
            TargetPage page = new TargetPage(target);
            // binarySearch uses compareTo on the sorted list. A miss returns -(insertion point) -
            // 1, so -3 becomes index 2. An equal match inserts the new page at that match's index.
            int pos = Collections.binarySearch(targets, page);
            if (pos < 0) {
                pos = -pos - 1;
            }
            targets.add(pos, page);
            notifyDataSetChanged();
        }

        @Override
        public void onTrackingTargetRemoved(TargetBase target) {
            // Removes only the first page holding this exact target object.
            for (Iterator<TargetPage> iter = targets.iterator(); iter.hasNext(); ) {
                if (iter.next().target == target) {
                    iter.remove();
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onTrackingTargetIdentityChanged(TargetBase target, UUID id) {
            // We don't care
        }

        /**
         * Linear search by target identity. It returns -1 when the target has no page or is null.
         */
        int getPageForTarget(TargetBase target) {
            int pos = 0;
            for (TargetPage page : targets) {
                if (page.target == target) {
                    return pos;
                }
                ++pos;
            }
            return -1;
        }
    }
}
