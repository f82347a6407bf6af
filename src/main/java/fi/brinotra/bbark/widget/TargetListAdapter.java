/*
 * Shows TargetGroup lists as sections of a sticky-header RecyclerView, one section per visible
 * group, with an optional one-item padding section before the groups when padTop > 0 and another
 * after them when padBottom > 0. All groups are held in `groups`, kept sorted by `comparator`.
 * Section numbers are found each time by counting the visible groups in front of a group. Groups
 * are started and subscribed only while the adapter is attached (`started`). Their item callbacks
 * and the TargetManager folder callbacks become section notifications. Holders wire click,
 * long-click and switch listeners when their view is attached to the window and clear them when it
 * is detached, passing clicks on to the registered Listener objects.
 */
package fi.brinotra.bbark.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.MptpTarget;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetFolderGroup;
import fi.brinotra.bbark.target.TargetGroup;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TrackerTarget;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.util.BBarkSectioningAdapter;
import fi.brinotra.bbark.util.IterableFilter;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.zakariya.stickyheaders.SectioningAdapter;

/**
 * An adapter that represents targets in a list, with optional grouping.
 */
public class TargetListAdapter extends BBarkSectioningAdapter implements TargetGroup.Listener, TargetManager.TargetsListener
{
    /**
     * Item user types: padding items are bare Views whose height is set when bound, while normal
     * items inflate layoutItem.
     */
    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_PADDING = 2;

    /**
     * Receives clicks from headers and rows; viewId is the id of the clicked view, which is one of
     * the interesting view ids or the root view's id when none were set.
     */
    public interface Listener
    {
        // Long-click handlers return true when they consume the event.
        boolean onGroupLongClick(TargetGroup group);
        void onGroupViewClick(TargetGroup group, int viewId);
        boolean onTargetLongClick(TargetBase target);
        void onTargetViewClick(TargetBase target, int viewId);
    }

    /**
     * Layout resource inflated for every section header; GroupHolder looks its child views up by
     * id and skips any that are missing.
     */
    private final int layoutGroup;
    private final int layoutItem;
    /**
     * When true, each visible section's collapsed state is read from Settings under the group's
     * key, both on a full refresh and when a group is added.
     */
    private boolean collapsibleGroups = false;
    /**
     * Holds every group, including ones with no section because they are empty and not shown when
     * empty; binarySearch in addGroup relies on this list staying sorted by comparator.
     */
    private ArrayList<TargetGroup> groups = new ArrayList<TargetGroup>();
    private Comparator<TargetGroup> comparator = new GroupComparator();
    /**
     * The folder options below are kept so that a folder created later through
     * onTrackingTargetAdded gets the same empty message, hidden-target and class options as the
     * folders added at setup.
     */
    private boolean haveFolders = false;
    private String foldersMessageWhenEmpty = null;
    private boolean showHiddenInFolders = false;
    private Class<? extends MarkerTarget> restrictInFolders = null;
    private Pattern onlySourceInFolders = null;
    private boolean haveContextMenu;
    /**
     * True between onAttachedToRecyclerView and onDetachedFromRecyclerView; groups added while it
     * is true are started and subscribed at once.
     */
    private boolean started = false;
    private ListenerList<Listener> listeners = new ListenerList<Listener>();
    private int padTop = 0;
    private int padBottom = 0;
    /**
     * Ids of the child views that get click listeners; the first id in each array also gets the
     * long-click listener.
     */
    private int[] interestingGroupViews;
    private int[] interestingItemViews;

    public TargetListAdapter(int layoutGroup, int layoutItem)
    {
        this.layoutGroup = layoutGroup;
        this.layoutItem = layoutItem;
    }

    /**
     * Only the order changes, so the whole list is re-sorted in place and every section is
     * refreshed, because any section number may now point at a different group.
     */
    public void setComparator(Comparator<TargetGroup> c)
    {
        comparator = c;
        Collections.sort(groups, comparator);
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public void notifyAllSectionsDataSetChanged()
    {
        // Collapsed state is read again by group key after the base refresh, since the same
        // section number may now belong to another group.
        super.notifyAllSectionsDataSetChanged();
        if (collapsibleGroups) {
            int n = groups.size();
            for (int i = 0; i < n; i++)
                if (isGroupVisible(i)) {
                    int s = getSectionForGroup(i);
                    String prefKey = groups.get(i).getKey();
                    setSectionIsCollapsed(s, Settings.getInstance().targetFolderCollapsed.of(prefKey).get());
                }
        }
    }

    public void setCollapsibleGroups(boolean collapsible)
    {
        collapsibleGroups = collapsible;
    }

    public void setHaveContextMenu(boolean have)
    {
        haveContextMenu = have;
    }

    public void setInterestingViews(int[] group, int[] item)
    {
        interestingGroupViews = group;
        interestingItemViews = item;
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Inserts the group into its sorted place; binarySearch may land anywhere inside a run of
     * equal groups, so the loop moves past all of them and the new group goes last among its
     * equals.
     */
    public void addGroup(TargetGroup group)
    {
        // Example: every non-folder group compares equal under GroupComparator, so three calls
        // from addMyDeviceGroups with [user] already present place the next group at index 1, then
        // index 2, keeping the order in which they were added.
        int insert = Collections.binarySearch(groups, group, comparator);
        if (insert >= 0) {
            while (insert < groups.size())
                if (comparator.compare(group, groups.get(insert)) == 0)
                    ++insert;
                else
                    break;
        }
        else
            insert = -insert - 1;
        groups.add(insert, group);
        // Before attach nothing is started here; onAttachedToRecyclerView starts and subscribes
        // every group in the list at that point.
        if (started) {
            group.onStart();
            group.addListener(this);
        }
        // An empty group that is not shown when empty gets no section, so nothing is reported
        // until onItemsAdded makes it visible.
        if (isGroupVisible(insert)) {
            int s = getSectionForGroup(insert);
            notifySectionInserted(s);
            if (collapsibleGroups)
                setSectionIsCollapsed(s, Settings.getInstance().targetFolderCollapsed.of(group.getKey()).get());
        }
    }

    /**
     * Adds the user's own position group, which stays visible when empty with its own message,
     * then owned collars, then collars that are not owned; type bits choose the empty message and
     * the online filter for the collar groups only.
     */
    public void addMyDeviceGroups(int type)
    {
        TargetGroup.Builder b3 = new TargetGroup.Builder<>(UserTarget.class, "myPosition");
        b3.setTitle(R.string.target_group_user);
        b3.setVisibleWhenEmpty(R.string.no_user_position);
        addGroup(b3.build());

        TargetGroup.Builder b1 = new TargetGroup.Builder<>(ControlledCollarTarget.class, "myCollars");
        b1.setTitle(R.string.target_group_owned);
        // A filter rejects a target by returning null and keeps it by returning the input.
        b1.addFilter(0, new IterableFilter.Filter<ControlledCollarTarget, ControlledCollarTarget>() {
            @Override
            public ControlledCollarTarget isSuitable(ControlledCollarTarget input)
            {
                if (!input.isOwned())
                    return null;
                return input;
            }
        });
        if ((ADD_GROUPS_SHOW_EMPTY & type) != 0)
            b1.setVisibleWhenEmpty(R.string.no_targets);
        // With ADD_GROUPS_ONLY_ONLINE only targets shown on the map that also have a latest
        // position pass, as decided by TARGET_ONLINE_FILTER.
        if ((ADD_GROUPS_ONLY_ONLINE & type) != 0)
            b1.addFilter(TARGET_ONLINE_MASK, TARGET_ONLINE_FILTER);
        addGroup(b1.build());

        TargetGroup.Builder b2 = new TargetGroup.Builder<>(ControlledCollarTarget.class, "collarsInCare");
        b2.setTitle(R.string.target_group_mastered);
        b2.addFilter(0, new IterableFilter.Filter<ControlledCollarTarget, ControlledCollarTarget>() {
            @Override
            public ControlledCollarTarget isSuitable(ControlledCollarTarget input)
            {
                if (input.isOwned())
                    return null;
                return input;
            }
        });
        if ((ADD_GROUPS_SHOW_EMPTY & type) != 0)
            b2.setVisibleWhenEmpty(R.string.no_targets);
        if ((ADD_GROUPS_ONLY_ONLINE & type) != 0)
            b2.addFilter(TARGET_ONLINE_MASK, TARGET_ONLINE_FILTER);
        addGroup(b2.build());
    }

    /**
     * Adds tracked-device groups: collars except MptpTarget and ControlledCollarTarget ones,
     * clients except UserTarget, tracker devices, and MPTP collars; MPTP collars are thus kept out
     * of the first group and get their own.
     */
    public void addTrackedDevicesGroups(int type)
    {
        TargetGroup.Builder b1 = new TargetGroup.Builder<>(CollarTarget.class, "trackedCollars");
        b1.addFilter(0, new IterableFilter.Filter<CollarTarget, CollarTarget>() {
            @Override
            public CollarTarget isSuitable(CollarTarget input)
            {
                if (input instanceof MptpTarget || input instanceof ControlledCollarTarget)
                    return null;
                return input;
            }
        });
        b1.setTitle(R.string.target_group_tracked_collars);
        if ((ADD_GROUPS_SHOW_EMPTY & type) != 0)
            b1.setVisibleWhenEmpty(R.string.no_targets);
        if ((ADD_GROUPS_ONLY_ONLINE & type) != 0)
            b1.addFilter(TARGET_ONLINE_MASK, TARGET_ONLINE_FILTER);
        addGroup(b1.build());

        TargetGroup.Builder b2 = new TargetGroup.Builder<>(ClientTarget.class, "trackedClients");
        b2.addFilter(0, new IterableFilter.Filter<ClientTarget, ClientTarget>() {
            @Override
            public ClientTarget isSuitable(ClientTarget input)
            {
                if (input instanceof UserTarget)
                    return null;
                return input;
            }
        });
        b2.setTitle(R.string.target_group_tracked_clients);
        if ((ADD_GROUPS_SHOW_EMPTY & type) != 0)
            b2.setVisibleWhenEmpty(R.string.no_targets);
        if ((ADD_GROUPS_ONLY_ONLINE & type) != 0)
            b2.addFilter(TARGET_ONLINE_MASK, TARGET_ONLINE_FILTER);
        addGroup(b2.build());

        TargetGroup.Builder b3 = new TargetGroup.Builder<>(TrackerTarget.class, "trackerDevices");
        b3.setTitle(R.string.target_group_tracker_devices);
        if ((ADD_GROUPS_SHOW_EMPTY & type) != 0)
            b3.setVisibleWhenEmpty(R.string.no_targets);
        if ((ADD_GROUPS_ONLY_ONLINE & type) != 0)
            b3.addFilter(TARGET_ONLINE_MASK, TARGET_ONLINE_FILTER);
        addGroup(b3.build());

        TargetGroup.Builder b4 = new TargetGroup.Builder<>(MptpTarget.class, "mptpCollars");
        b4.setTitle(R.string.target_group_mptp_collars);
        if ((ADD_GROUPS_SHOW_EMPTY & type) != 0)
            b4.setVisibleWhenEmpty(R.string.no_targets);
        if ((ADD_GROUPS_ONLY_ONLINE & type) != 0)
            b4.addFilter(TARGET_ONLINE_MASK, TARGET_ONLINE_FILTER);
        addGroup(b4.build());
    }

    /**
     * Adds one TargetFolderGroup per folder from TargetManager, plus the null-folder group. Here
     * ADD_GROUPS_ONLY_ONLINE means hidden targets are left out, ADD_GROUPS_ONLY_POI limits folders
     * to PoiTarget, and ADD_GROUPS_FILTER_BY_SOURCE requires param to be a Pattern; the cast
     * throws ClassCastException for any other non-null type.
     */
    public void addFoldersAsGroups(int type, Object param)
    {
        haveFolders = true;
        foldersMessageWhenEmpty = (ADD_GROUPS_SHOW_EMPTY & type) != 0 ?
                App.getInstance().getString(R.string.no_targets) : null;
        showHiddenInFolders = (ADD_GROUPS_ONLY_ONLINE & type) == 0;
        restrictInFolders = (ADD_GROUPS_ONLY_POI & type) != 0 ? PoiTarget.class : null;
        if ((type & ADD_GROUPS_FILTER_BY_SOURCE) != 0)
            onlySourceInFolders = (Pattern) param;
        else
            onlySourceInFolders = null;
        // The null-folder group is added only when no source filter is set or the filter is the
        // very same Pattern object as SOURCE_FILTER_STANDARD, since this compares references, not
        // pattern text.
        if (onlySourceInFolders == null || onlySourceInFolders == TargetBase.SOURCE_FILTER_STANDARD)
            addGroup(new TargetFolderGroup(null, foldersMessageWhenEmpty, showHiddenInFolders, restrictInFolders));
        TargetManager targetManager = TargetManager.getInstance();
        Iterable<TargetFolder> folders = targetManager.filterByClass(TargetFolder.class);
        if (onlySourceInFolders != null)
            folders = TargetManager.filterBySource(folders, onlySourceInFolders);
        for (TargetFolder f : folders)
            addGroup(new TargetFolderGroup(f, foldersMessageWhenEmpty, showHiddenInFolders, restrictInFolders));
        // When called before attach, the TargetManager subscription happens in
        // onAttachedToRecyclerView instead, because haveFolders is now true.
        if (started)
            targetManager.addTargetsListener(this);
    }

    public void addFoldersAsGroups(int type)
    {
        addFoldersAsGroups(type, null);
    }

    private boolean isGroupVisible(int group)
    {
        return isGroupVisible(groups.get(group));
    }

    private boolean isGroupVisible(TargetGroup group)
    {
        // A group occupies a section when it has items or is configured to be shown when empty.
        return !group.isEmpty() || group.isShownWhenEmpty();
    }

    /**
     * Counts visible groups before the index, plus one for a top padding section. Example: padTop
     * > 0 and groups [A visible, B hidden, C visible] gives 2 for C. The result is the section the
     * group holds or would hold, even if it is itself hidden.
     */
    private int getSectionForGroup(int group)
    {
        int s = (padTop > 0 ? 1 : 0);
        for (int i = 0; i < group; i++)
            if (isGroupVisible(i))
                ++s;
        return s;
    }

    /**
     * Returns -1 when the group is not in the list or is not visible, which callers use to skip
     * notifications.
     */
    public int getSectionForGroup(TargetGroup group)
    {
        int s = (padTop > 0 ? 1 : 0);
        for (TargetGroup tg : groups)
            if (isGroupVisible(tg)) {
                if (tg == group)
                    return s;
                ++s;
            }
        return -1;
    }

    /**
     * Inverse of getSectionForGroup; returns null for the bottom padding section or any section
     * past the last visible group. Example: padTop > 0 and visible [A, C] maps section 2 to C and
     * section 3 to null.
     */
    public TargetGroup getGroupBySection(int section)
    {
        if (padTop > 0)
            --section;
        for (TargetGroup tg : groups)
            if (isGroupVisible(tg)) {
                if (section == 0)
                    return tg;
                --section;
            }
        return null;
    }

    /**
     * A folder target maps to the header of its folder group, while other targets map to their
     * row. The first match in group order wins, and -1 means the target is in no visible group.
     */
    public int getItemPosition(TargetBase t)
    {
        int s = (padTop > 0 ? 1 : 0);
        for (TargetGroup tg : groups)
            if (isGroupVisible(tg)) {
                if (tg instanceof TargetFolderGroup && ((TargetFolderGroup)tg).getFolder() == t)
                    return getAdapterPositionForSectionHeader(s);
                for (int i = 0; i < tg.getCount(); i++)
                    if (tg.getItem(i) == t)
                        return getAdapterPositionForSectionItem(s, i);
                ++s;
            }
        return -1;
    }

    public List<TargetGroup> getGroups()
    {
        // Read-only view, so the sort order and listener registrations can change only through
        // this adapter.
        return Collections.unmodifiableList(groups);
    }

    /**
     * Turning padding on or off adds or removes a whole section and shifts every later one, so the
     * full refresh is needed.
     */
    public void setPaddingTop(int padding) {
        padTop = padding;
        notifyAllSectionsDataSetChanged();
    }

    public void setPaddingBottom(int padding) {
        padBottom = padding;
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getNumberOfSections()
    {
        // Visible groups plus up to two padding sections.
        int n = (padTop > 0 ? 1 : 0) + (padBottom > 0 ? 1 : 0);
        for (TargetGroup tg : groups)
            if (isGroupVisible(tg))
                n++;
        return n;
    }

    @Override
    public int getNumberOfItemsInSection(int section)
    {
        // Padding sections always hold exactly one item; a null group here means the bottom
        // padding section.
        if (padTop > 0 && section == 0)
            return 1;
        TargetGroup tg = getGroupBySection(section);
        return tg == null ? 1 : tg.getCount();
    }

    @Override
    public boolean doesSectionHaveHeader(int section)
    {
        if (padTop > 0 && section == 0)
            return false;
        TargetGroup tg = getGroupBySection(section);
        // Padding sections and groups without a title have no header.
        return tg == null ? false : tg.getTitle() != null;
    }

    @Override
    public boolean doesSectionHaveFooter(int section)
    {
        return false;
    }

    @Override
    public void setSectionIsCollapsed(int section, boolean collapsed)
    {
        // The header is rebound because GroupHolder.bind reads isSectionCollapsed for the folder
        // icon and the empty message.
        super.setSectionIsCollapsed(section, collapsed);
        notifyItemChanged(getAdapterPositionForSectionHeader(section));
    }

    @Override
    public int getSectionItemUserType(int section, int itemIndex)
    {
        if (padTop > 0 && section == 0)
            return ITEM_TYPE_PADDING;
        TargetGroup tg = getGroupBySection(section);
        return tg == null ? ITEM_TYPE_PADDING : ITEM_TYPE_NORMAL;
    }

    @Override
    public SectioningAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutGroup, parent, false);
        return new GroupHolder(view);
    }

    @Override
    public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType)
    {
        if (itemUserType == ITEM_TYPE_PADDING)
            return new PaddingHolder(new View(parent.getContext()));
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutItem, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder vh, int section, int headerUserType)
    {
        GroupHolder holder = (GroupHolder) vh;
        TargetGroup tg = getGroupBySection(section);
        holder.bind(tg, section);
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder vh, int section, int itemIndex, int itemUserType)
    {
        if (itemUserType == ITEM_TYPE_PADDING) {
            PaddingHolder holder = (PaddingHolder) vh;
            // A padding item in section 0 can only exist when padTop > 0, so every other padding
            // item belongs to the bottom section.
            holder.setPadding(section == 0 ? padTop : padBottom);
        }
        else {
            ItemHolder holder = (ItemHolder) vh;
            TargetGroup tg = getGroupBySection(section);
            // getGroupBySection is null only for padding sections, which never reach this branch;
            // the check guards against a stale section number.
            if (tg != null) {
                TargetBase item = (TargetBase) tg.getItem(itemIndex);
                holder.bind(item, itemIndex);
            }
        }
    }

    /**
     * Groups start and subscribe here, so a group change before attach produces no notifications;
     * the final full refresh picks up whatever changed while detached.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

        for (TargetGroup tg : groups) {
            tg.onStart();
            tg.addListener(this);
        }
        if (haveFolders)
            TargetManager.getInstance().addTargetsListener(this);
        started = true;

        notifyAllSectionsDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        // Cleared first, so groups or folders added from here on are not started until the next
        // attach.
        started = false;

        super.onDetachedFromRecyclerView(recyclerView);

        for (TargetGroup tg : groups) {
            tg.removeListener(this);
            tg.onStop();
        }
        if (haveFolders)
            TargetManager.getInstance().removeTargetsListener(this);
    }

    @Override
    public void onViewAttachedToWindow(SectioningAdapter.ViewHolder holder)
    {
        // Holders subscribe only while their view is on the window, so recycled off-screen rows
        // receive no target or group updates.
        super.onViewAttachedToWindow(holder);
        if (holder instanceof ItemHolder)
            ((ItemHolder)holder).onAttach();
        if (holder instanceof GroupHolder)
            ((GroupHolder)holder).onAttach();
    }

    @Override
    public void onViewDetachedFromWindow(SectioningAdapter.ViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof ItemHolder)
            ((ItemHolder)holder).onDetach();
        if (holder instanceof GroupHolder)
            ((GroupHolder)holder).onDetach();
    }

    /**
     * When count equals the group's new total, the group was empty before. Example: 0 items, then
     * 3 added, gives getCount() == 3 == count. If it was hidden when empty it had no section, so a
     * section is inserted; if it showed its empty message, that section is refreshed instead.
     */
    @Override
    public void onItemsAdded(TargetGroup<?> source, int position, int count)
    {
        // The group must already be visible after the addition, so a -1 here means it is not in
        // this adapter.
        int s = getSectionForGroup(source);
        if (s < 0)
            return;
        if (source.getCount() == count && !source.isShownWhenEmpty())
            notifySectionInserted(s);
        else if (source.getCount() == count)
            notifySectionDataSetChanged(s);
        else if (count == 1)
            notifySectionItemInserted(s, position);
        else
            notifySectionItemRangeInserted(s, position, count);
    }

    @Override
    public void onItemsRemoved(TargetGroup<?> source, int position, int count)
    {
        // The index form is used because a group emptied by this removal may now be hidden, and
        // getSectionForGroup(TargetGroup) would then return -1. The index form still returns the
        // section it occupied, since it counts only earlier groups.
        int i = groups.indexOf(source);
        int s = getSectionForGroup(i);
        if (s < 0)
            return;
        // A group that just became empty and is not shown when empty loses its section; one shown
        // when empty is refreshed so its header can show the empty message.
        if (source.isEmpty() && !source.isShownWhenEmpty())
            notifySectionRemoved(s);
        else if (source.isEmpty())
            notifySectionDataSetChanged(s);
        else if (count == 1)
            notifySectionItemRemoved(s, position);
        else
            notifySectionItemRangeRemoved(s, position, count);
    }

    @Override
    public void onItemMoved(TargetGroup<?> source, int fromPosition, int toPosition)
    {
        int s = getSectionForGroup(source);
        if (s < 0)
            return;
        // A move is reported as a refresh of the whole section rather than a single item move.
        notifySectionDataSetChanged(s);
    }

    /**
     * Header changes are handled by each GroupHolder, which listens to its own group while
     * attached.
     */
    @Override
    public void onGroupChanged(TargetGroup<?> source, int what)
    {
    }

    /**
     * A new folder becomes a group only when folders are shown and its source fully matches the
     * folder pattern, if one is set; it gets the options stored by addFoldersAsGroups.
     */
    @Override
    public void onTrackingTargetAdded(TargetBase target)
    {
        if (haveFolders && target instanceof TargetFolder) {
            if (onlySourceInFolders == null || onlySourceInFolders.matcher(target.getSource()).matches()) {
                TargetFolderGroup g = new TargetFolderGroup((TargetFolder) target, foldersMessageWhenEmpty, showHiddenInFolders, restrictInFolders);
                int i = Collections.binarySearch(groups, g, comparator);
                // Unlike addGroup, an exact hit is used as is, so a folder equal to an existing
                // one may go before it.
                if (i < 0)
                    i = -i - 1;
                groups.add(i, g);
                if (started) {
                    g.addListener(this);
                    g.onStart();
                }
                if (!g.isEmpty() || g.isShownWhenEmpty())
                    notifySectionInserted(getSectionForGroup(g));
            }
        }
    }

    @Override
    public void onTrackingTargetRemoved(TargetBase target)
    {
        // Deleted folders have their group stopped and removed. A full refresh follows because
        // every later section number shifts and the removed group may not have had a section.
        if (!haveFolders || !(target instanceof TargetFolder))
            return;
        for (int i = 0; i < groups.size(); i++) {
            TargetGroup g = groups.get(i);
            if (g instanceof TargetFolderGroup && ((TargetFolderGroup) g).getFolder() == target) {
                if (started) {
                    g.onStop();
                    g.removeListener(this);
                }
                groups.remove(i);
                notifyAllSectionsDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onTrackingTargetIdentityChanged(TargetBase oldVersion, UUID oldUUID)
    {
    }

    /**
     * Bit flags for the type argument of the add*Groups methods, combined with |, for example
     * ADD_GROUPS_SHOW_EMPTY | ADD_GROUPS_ONLY_ONLINE gives 0x03.
     */
    public static int ADD_GROUPS_SHOW_EMPTY = 0x01;
    public static int ADD_GROUPS_ONLY_ONLINE = 0x02;
    public static int ADD_GROUPS_ONLY_POI = 0x04; // used with folders to restrict to POI
    public static int ADD_GROUPS_FILTER_BY_SOURCE = 0x08; // used with folders to select folders by source

    private static final int TARGET_ONLINE_MASK = 12;
    /**
     * Keeps a mobile target only when it is shown on the map and has a latest position; it is
     * passed to addFilter together with TARGET_ONLINE_MASK.
     */
    private static final IterableFilter.Filter<MobileTarget, MobileTarget> TARGET_ONLINE_FILTER = new IterableFilter.Filter<MobileTarget, MobileTarget>() {
        @Override
        public MobileTarget isSuitable(MobileTarget input)
        {
            if (!input.isShownOnMap() || input.getLatest() == null)
                return null;
            return input;
        }
    };

    /**
     * Places all non-folder groups before folder groups and treats them as equal to each other, so
     * they keep the order in which they were added. Folder groups go in this order: the null
     * folder, folders with no team and a source other than TANGER, team folders by team, TANGER
     * folders, then title.
     */
    private static class GroupComparator implements Comparator<TargetGroup>
    {
        @Override
        public int compare(TargetGroup g1, TargetGroup g2)
        {
            // The same group is equal to itself, which lets binarySearch find a group already in
            // the list.
            if (g1 == g2)
                return 0;

            if (g1 instanceof TargetFolderGroup) {
                if (g2 instanceof TargetFolderGroup) {
                    // Root folder first, then folders without a team, then team folders by team name,
                    // TANGER folders after others, otherwise by title.
                    TargetFolder folder1 = ((TargetFolderGroup) g1).getFolder();
                    TargetFolder folder2 = ((TargetFolderGroup) g2).getFolder();
                    Team t1 = folder1 == null ? null : folder1.getTeam();
                    Team t2 = folder2 == null ? null : folder2.getTeam();
                    boolean teamFolder1 = folder1 != null && folder1.getSource().equals("TANGER");
                    boolean teamFolder2 = folder2 != null && folder2.getSource().equals("TANGER");
                    int d;
                    if (folder1 == null)
                        return -1; // null first
                    if (folder2 == null)
                        return +1;
                    // A folder with neither a team nor a TANGER source comes before any folder
                    // that has either.
                    if (t1 == null && !teamFolder1) {
                        if (t2 != null || teamFolder2)
                            return -1;
                    }
                    if (t2 == null && !teamFolder2) {
                        if (t1 != null || teamFolder1)
                            return +1;
                    }
                    // Folders of different teams are ordered by team name, ignoring case; equal
                    // names fall back to the team UUID so that distinct teams never compare equal.
                    if (t1 != null && t2 != null && t1 != t2) {
                        d = t1.getName().compareToIgnoreCase(t2.getName());
                        if (d == 0)
                            d = t1.getUUID().compareTo(t2.getUUID());
                        return d;
                    }
                    // Within one team, the folder whose UUID equals the team's UUID comes before
                    // the team's other folders.
                    if (t1 != null && t1 == t2) {
                        if (t1.getUUID().equals(folder1.getUUID()))
                            return -1; // the team's own folder first
                        if (t2.getUUID().equals(folder2.getUUID()))
                            return +1;
                    }
                    if (teamFolder1 && !teamFolder2)
                        return +1; // TANGER folders...
                    if (teamFolder2 && !teamFolder1)
                        return -1; // ... at the end
                    // Remaining ties, such as two plain folders or two TANGER folders, are ordered
                    // by title, ignoring case.
                    return g1.getTitle().compareToIgnoreCase(g2.getTitle());
                }
                else
                    return +1;
            }
            else if (g2 instanceof TargetFolderGroup)
                return -1;
            return 0;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equality is by identity only, as no comparator state exists to compare.
            return this == obj;
        }
    }

    /**
     * Header row for one group: shows the title, the empty message, a folder icon for collapsed
     * state, and a switch showing or hiding every target of the group on the map.
     */
    private class GroupHolder extends SectioningAdapter.HeaderViewHolder implements TargetGroup.Listener, View.OnClickListener, View.OnLongClickListener
    {
        private final View view;
        private final View separator;
        private final TextView title;
        private final TextView empty;
        private final SwitchCompat visibility;
        private final AppCompatImageView folderIcon;
        /**
         * Set while the switch is changed from code, so that the switch listener does not push
         * that change back to every target.
         */
        private boolean programmaticVisibilityChange;
        private TargetGroup group;

        GroupHolder(View view)
        {
            super(view);
            this.view = view;
            separator = view.findViewById(R.id.separator_line);
            title = (TextView) view.findViewById(R.id.group_title);
            empty = (TextView) view.findViewById(R.id.group_empty);
            visibility = (SwitchCompat) view.findViewById(R.id.group_visibility);
            folderIcon = (AppCompatImageView) view.findViewById(R.id.folder_icon);
        }

        /**
         * Stores the group used later by onAttach and by the click handlers, so bind has to run
         * before the view is attached. The separator is hidden on section 0, and the empty message
         * appears only when the group is empty and its section is expanded.
         */
        void bind(TargetGroup group, int section)
        {
            this.group = group;
            if (separator != null)
                separator.setVisibility(section == 0 ? View.GONE : View.VISIBLE);
            if (title != null)
                if (group.getTitle() == null)
                    title.setVisibility(View.GONE);
                else {
                    title.setVisibility(View.VISIBLE);
                    title.setText(group.getTitle());
                }
            if (empty != null)
                if (group.isEmpty() && !isSectionCollapsed(section)) {
                    empty.setText(group.getMessageWhenEmpty());
                    empty.setVisibility(View.VISIBLE);
                }
                else
                    empty.setVisibility(View.GONE);
            if (visibility != null)
                visibility.setChecked(group.areAllChildrenShownOnMap());
            if (folderIcon != null)
                folderIcon.setImageResource(isSectionCollapsed(section) ? R.drawable.ic_folder_black_24dp : R.drawable.ic_folder_open);
        }

        /**
         * Subscribes to the bound group so onGroupChanged can update this header; with interesting
         * views set, only the first listed id gets the long-click listener.
         */
        void onAttach()
        {
            group.addListener(this);
            if (interestingGroupViews != null) {
                for (int id : interestingGroupViews) {
                    View v = view.findViewById(id);
                    if (v != null)
                        v.setOnClickListener(this);
                }
                View v = view.findViewById(interestingGroupViews[0]);
                v.setOnLongClickListener(this);
            }
            else {
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }
            if (visibility != null) {
                // Reset in case a change from code was interrupted, so the first user toggle is
                // not ignored.
                programmaticVisibilityChange = false;
                visibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // A toggle by the user shows or hides every target currently in the group.
                        if (!programmaticVisibilityChange) {
                            int n = group.getCount();
                            for (int i = 0; i < n; i++)
                                ((TargetBase) group.getItem(i)).setShownOnMap(isChecked);
                        }
                    }
                });
            }
        }

        /**
         * Undoes onAttach so a recycled header stops receiving group events and clicks for its old
         * group.
         */
        void onDetach()
        {
            group.removeListener(this);
            view.setOnLongClickListener(null);
            if (interestingGroupViews != null) {
                for (int id : interestingGroupViews) {
                    View v = view.findViewById(id);
                    if (v != null)
                        v.setOnClickListener(null);
                }
            }
            else
                view.setOnClickListener(null);
            if (visibility != null)
                visibility.setOnCheckedChangeListener(null);
        }

        // TargetGroup.Listener implementation
        @Override
        public void onItemsAdded(TargetGroup<?> source, int position, int count)
        {
            // Handled by parent
        }

        @Override
        public void onItemsRemoved(TargetGroup<?> source, int position, int count)
        {
            // Handled by parent
        }

        @Override
        public void onItemMoved(TargetGroup<?> source, int fromPosition, int toPosition)
        {
            // Handled by parent
        }

        /**
         * Bit 1 of what refreshes the title and bit 2 refreshes the switch. A title change can
         * break the sort order, so only the neighbours are compared. If the order is broken, the
         * group is removed, its section removal reported, and then it is reinserted by
         * binarySearch and its section insertion reported.
         */
        @Override
        public void onGroupChanged(TargetGroup<?> source, int what)
        {
            if ((what & 1) != 0 && title != null) {
                title.setText(source.getTitle());
                // Re-sort the group if its new title breaks the order.
                int n = groups.indexOf(source);
                boolean recompute = false;
                if (n > 0)
                    recompute = comparator.compare(source, groups.get(n - 1)) < 0;
                if (!recompute && n < groups.size() - 1)
                    recompute = comparator.compare(source, groups.get(n + 1)) > 0;
                if (recompute) {
                    int s = getSectionForGroup(source);
                    groups.remove(n);
                    if (s >= 0)
                        notifySectionRemoved(s);
                    // The search runs on the list without this group, so any hit is another group
                    // that compares equal to it.
                    n = Collections.binarySearch(groups, source, comparator);
                    if (n >= 0) {
                        while (n < groups.size())
                            if (comparator.compare(source, groups.get(n)) <= 0)
                                ++n;
                            else
                                break;
                    }
                    else
                        n = -n - 1;
                    groups.add(n, source);
                    notifySectionInserted(getSectionForGroup(source));
                }
            }
            if ((what & 2) != 0 && visibility != null) {
                // The flag brackets setChecked so the switch listener does not write the state
                // back to each child target.
                programmaticVisibilityChange = true;
                visibility.setChecked(source.areAllChildrenShownOnMap());
                programmaticVisibilityChange = false;
            }
        }

        // OnClickListener implementation

        @Override
        public void onClick(View v)
        {
            // The id is copied into a final local for use inside the anonymous Notify.
            final int id = v.getId();
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener)
                {
                    listener.onGroupViewClick(group, id);
                }
            });
        }

        @Override
        public boolean onLongClick(View v)
        {
            // With a context menu enabled, a long click always opens it and never reaches the
            // listeners.
            if (haveContextMenu) {
                view.showContextMenu();
                return true; // always consumed
            }
            // The one-element array lets the anonymous class write the result. Because of ||, once
            // a listener returns true, later listeners are still visited but their
            // onGroupLongClick is not called.
            final boolean[] ugh = new boolean[1];
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener)
                {
                    ugh[0] = ugh[0] || listener.onGroupLongClick(group);
                }
            });
            return ugh[0];
        }
    }

    /**
     * Row for one target: icon, name, age or status text, a progress spinner and a map-visibility
     * switch, all refreshed from target updates while the row is attached.
     */
    private class ItemHolder extends SectioningAdapter.ItemViewHolder implements TargetUpdateListener, View.OnClickListener, View.OnLongClickListener
    {
        private final TextView name;
        private final TextView age;
        private final ProgressBar progress;
        private final AppCompatImageView icon;
        private final AppCompatImageView info;
        private final LinearLayout view;
        private TargetBase target;
        private final SwitchCompat visibility;

        ItemHolder(View view)
        {
            super(view);
            this.view = (LinearLayout) view;
            icon = (AppCompatImageView) view.findViewById(R.id.target_icon);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            name = (TextView) view.findViewById(R.id.target_name);
            age = (TextView) view.findViewById(R.id.target_age);
            info = (AppCompatImageView) view.findViewById(R.id.target_info);
            visibility = (SwitchCompat) view.findViewById(R.id.target_visibility);
        }

        /**
         * Only stores the target; the view is filled in onAttach, so bind alone changes nothing on
         * screen.
         */
        void bind(TargetBase target, int group)
        {
            this.target = target;
        }

        /**
         * Mobile targets show the age line and keep their name to one line; other targets hide the
         * age and allow two lines for the name.
         */
        void onAttach()
        {
            target.addListener(this);
            if (age != null)
                age.setVisibility(target instanceof MobileTarget ? View.VISIBLE : View.GONE);
            if (name != null)
                name.setMaxLines(target instanceof MobileTarget ? 1 : 2);
            updateTargetInfo();
            updateTargetAge();
            updateTargetProgress();
            if (interestingItemViews != null) {
                for (int id : interestingItemViews) {
                    View v = view.findViewById(id);
                    if (v != null)
                        v.setOnClickListener(this);
                }
                // Only the first interesting id gets the long-click listener.
                View v = view.findViewById(interestingItemViews[0]);
                v.setOnLongClickListener(this);
            }
            else {
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }
            if (visibility != null)
                visibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Changes only this target; the group header switch follows through its
                        // own group listener.
                        target.setShownOnMap(isChecked);
                    }
                });
        }

        private void updateTargetInfo()
        {
            if (icon != null) {
                icon.setImageResource(target.getStyle().getDrawable());
                icon.setColorFilter(target.getColor().getFilter());
            }
            if (name != null)
                name.setText(target.getName());
            if (visibility != null)
                visibility.setChecked(target.isShownOnMap());
        }

        private void updateTargetAge()
        {
            // A mobile target whose status equals STATUS_PIN_CHANGED shows the pin-changed text in
            // place of its position age.
            if (target instanceof MobileTarget && age != null)
                if (Util.equal(((MobileTarget) target).getStatus(), MobileTarget.STATUS_PIN_CHANGED))
                    age.setText(App.getInstance().getString(R.string.target_pin_changed));
                else
                    age.setText(((MobileTarget) target).getPositionAge(false));
        }

        private void updateTargetProgress()
        {
            // Unlike the other views, progress has no null check, so the item layout must contain
            // R.id.progress.
            if (target instanceof MobileTarget && ((MobileTarget) target).isHistoryPending())
                progress.setVisibility(View.VISIBLE);
            else
                progress.setVisibility(View.GONE);
        }

        /**
         * Undoes onAttach so a recycled row stops receiving updates and clicks for its old target.
         */
        private void onDetach()
        {
            target.removeListener(this);
            if (interestingItemViews != null) {
                for (int id : interestingItemViews) {
                    View v = view.findViewById(id);
                    if (v != null)
                        v.setOnClickListener(null);
                }
            }
            else
                view.setOnClickListener(null);
            if (visibility != null)
                visibility.setOnCheckedChangeListener(null);
            view.setOnLongClickListener(null);
        }

        @Override
        public void onTargetUpdated(TargetBase target, int type, int what)
        {
            // Any bit of 0x900 in what updates the age of a mobile target, and any of the low
            // three bits updates icon, name and switch; progress is updated on every call.
            if (target instanceof MobileTarget && (what & 0x900) != 0)
                updateTargetAge();
            if ((what & 7) != 0)
                updateTargetInfo();
            updateTargetProgress();
        }

        @Override
        public void onClick(View v)
        {
            final int id = v.getId();
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener)
                {
                    listener.onTargetViewClick(target, id);
                }
            });
        }

        @Override
        public boolean onLongClick(View v)
        {
            if (haveContextMenu) {
                view.showContextMenu();
                return true; // always consumed
            }
            // As in the header, || stops calling onTargetLongClick once a listener has returned
            // true.
            final boolean[] ugh = new boolean[1];
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener)
                {
                    ugh[0] = ugh[0] || listener.onTargetLongClick(target);
                }
            });
            return ugh[0];
        }
    }

    /**
     * Blank item whose height is the top or bottom padding, set each time it is bound.
     */
    private class PaddingHolder extends SectioningAdapter.ItemViewHolder
    {
        private final View view;

        PaddingHolder(View view) {
            super(view);
            this.view = view;
        }

        void setPadding(int height)
        {
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }
}
