/*
 * Builds the main menu's flat row list from groups of items and serves it to an Android list view
 * as its adapter. Each non-empty group adds an optional title row followed by its item rows, and
 * one blank padding row is always added at the end. The menu listens to every group it holds,
 * keeps an id-to-item lookup in step with additions and removals, and tells registered observers
 * to refresh after each change. Positions are never cached: each lookup walks the groups from the
 * start, so row order follows the order in which groups were added.
 */
package fi.brinotra.bbark.main;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;

class MainMenu implements ListAdapter, MainMenuGroup.Listener {
    /**
     * View type codes; getViewTypeCount must stay equal to their number so the list recycles a row
     * only into a view of the same kind.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_PADDING = 2;

    private final ArrayList<MainMenuGroup> groups = new ArrayList<>();
    /**
     * Lookup from item id to item for getItemById, filled and emptied through onItemAdded and
     * onItemRemoved.
     */
    private final LongSparseArray<MainMenuItem> items = new LongSparseArray<>();
    private final ListenerList<DataSetObserver> listeners = new ListenerList<>();
    private final Context context;

    MainMenu(Context context) {
        this.context = context;
    }

    /**
     * Indexes the group's current items first, then subscribes so items added later arrive through
     * onItemAdded; observers are notified once per existing item and once more at the end.
     */
    void add(MainMenuGroup group) {
        int n = group.getItemCount();
        for (int i = 0; i < n; i++) onItemAdded(group, group.getItem(i));
        groups.add(group);
        group.addListener(this);
        changed();
    }

    /**
     * Mirror of add: drops the group's item ids and unsubscribes before taking the group out of
     * the list.
     */
    void remove(MainMenuGroup group) {
        int n = group.getItemCount();
        for (int i = 0; i < n; i++) onItemRemoved(group, group.getItem(i));
        group.removeListener(this);
        groups.remove(group);
        changed();
    }

    /**
     * Linear search across all groups in order; returns the first item whose function id matches,
     * or null when none does.
     */
    MainMenuItem getItemByFunction(int id) {
        for (MainMenuGroup group : groups)
            for (MainMenuItem item : group.getItems())
                if (item.getFunction().getId() == id)
                    return item;
        return null;
    }

    private void changed() {
        listeners.call(new ListenerList.Notify<DataSetObserver>() {
            @Override
            public void fn(DataSetObserver listener) {
                listener.onChanged();
            }
        });
    }

    @Override
    public void onItemAdded(MainMenuGroup group, MainMenuItem item) {
        items.put(item.getId(), item);
        changed();
    }

    @Override
    public void onItemRemoved(MainMenuGroup group, MainMenuItem item) {
        items.remove(item.getId());
        changed();
    }

    @Override
    public void onItemChanged(MainMenuGroup group, MainMenuItem item) {
        changed();
    }

    /**
     * Counts rows the same way getItem walks them: empty groups add nothing, and a titled group
     * adds one title row plus its items. Example: a titled group of 2 items and an untitled group
     * of 3 give 1+2+3+1 = 7.
     */
    @Override
    public int getCount() {
        int count = 0;
        for (MainMenuGroup group : groups) {
            if (group.isEmpty()) continue;
            if (group.getTitle() != null) ++count;
            count += group.getItemCount();
        }
        ++count; // bottom padding for bottom navigation bar
        return count;
    }

    /**
     * Subtracts each group's rows from position until it falls inside one. With the groups above,
     * position 3 skips the title and 2 items of the first group and lands on item 0 of the second;
     * position 6 runs past every group and yields null, the padding row.
     */
    @Override
    public Object getItem(int position) {
        for (MainMenuGroup group : groups) {
            if (group.isEmpty()) continue;
            boolean title = group.getTitle() != null;
            if (position == 0 && title) return group;
            if (title) --position;
            int n = group.getItemCount();
            if (position < n) return group.getItem(position);
            position -= n;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        // The padding row gets 0, which no group or item id can equal because the shared counter
        // starts at 1.
        if (item == null) return 0;
        if (item instanceof MainMenuGroup) return ((MainMenuGroup) item).getId();
        return ((MainMenuItem) item).getId();
    }

    MainMenuItem getItemById(long id) {
        return items.get(id);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item == null ? TYPE_PADDING : (item instanceof MainMenuGroup ? TYPE_GROUP : TYPE_ITEM);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final Object entry = getItem(position);
        if (entry == null) {
            if (convertView == null) {
                // bottom padding for bottom navigation bar
                convertView = new View(context);
                // The height matches the bottom navigation bar so the last real row can scroll
                // clear of it.
                convertView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Util.getBottomNavBarHeight()));
            }
        } else if (entry instanceof MainMenuGroup) {
            MainMenuGroup group = (MainMenuGroup) entry;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.group_menu, parent, false);
            }
            View separator = convertView.findViewById(R.id.separator_line);
            TextView title = convertView.findViewById(R.id.group_title);
            // The first row has no separator above it.
            separator.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            if (group.getTitle() == null) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(group.getTitle());
            }
        } else {
            final MainMenuItem item = (MainMenuItem) entry;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
            }
            // Tapping the help icon is forwarded to the list as a click on this row with the
            // item's id, so it reaches the same item click handling; parent must be a ListView for
            // the cast. The listener is set on every bind because a recycled view would otherwise
            // keep the previous row's position and item.
            convertView.findViewById(R.id.item_icon_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListView list = (ListView) parent;
                    list.requestFocusFromTouch();
                    list.performItemClick(v, position, item.getId());
                }
            });
            ImageView icon = convertView.findViewById(R.id.item_icon);
            TextView title = convertView.findViewById(R.id.item_title);
            ImageView helpIcon = convertView.findViewById(R.id.item_icon_2);
            // Disabled functions draw the title, icon and help icon in the disabled colour.
            int fgColor = ContextCompat.getColor(context,
                    item.getFunction().isEnabled() ? R.color.colorForeground : R.color.colorDisabled);
            int descrColor = ContextCompat.getColor(context,
                    item.getFunction().isEnabled() ? R.color.colorDescription : R.color.colorDisabled);
            icon.setImageResource(item.getFunction().getButton().getImageResource());
            icon.setColorFilter(descrColor);
            title.setText(item.getTitle());
            title.setTextColor(fgColor);
            // A help icon value of 0 means none, so the icon is hidden.
            if (item.getHelpIcon() != 0) {
                helpIcon.setVisibility(View.VISIBLE);
                helpIcon.setImageResource(item.getHelpIcon());
                helpIcon.setColorFilter(descrColor);
            } else helpIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        listeners.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        listeners.remove(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Object item = getItem(position);
        return item != null && item instanceof MainMenuItem &&
                ((MainMenuItem) item).getFunction().isEnabled();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
