/*
 * Shows every MapManager group that has maps as a flat RecyclerView list: a header row for the
 * group, then one row for each of its maps. Empty groups get no rows at all. Each position is
 * found by walking the groups in order and subtracting each group's size plus one. The adapter
 * listens to MapManager only while attached, and redraws everything on each update. A single
 * selected map id is kept and highlighted, and clicks on map rows are passed to registered
 * listeners.
 */
package fi.brinotra.bbark.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.ListenerList;

import java.util.HashSet;

public class MapSourceAdapter
        extends RecyclerView.Adapter
        implements MapManager.Listener {
    public interface Listener {
        void onMapSourceClick(MapSource map);

        boolean onMapSourceLongClick(MapSource map);
    }

    /**
     * Holds at most one id, because setSelected clears the set before adding.
     */
    HashSet<String> selected = new HashSet<>();

    ListenerList<Listener> listeners = new ListenerList<>();

    final MapManager maps = MapManager.getInstance();

    /**
     * Walks the same flat layout as getItemViewType and refreshes only the rows of the old and new
     * selection. With groups of 2 and 3 maps, the rows are header 0, maps 1–2, header 3, maps 4–6.
     * Skipped when the id is already selected.
     */
    public void setSelected(String id) {
        if (selected.contains(id))
            return;
        int idx = 0;
        for (MapSourceGroup group : maps.getGroups()) {
            if (group.getMaps().isEmpty())
                continue;
            ++idx;
            for (MapSource map : group.getMaps()) {
                if (map.getId().equals(id) || selected.contains(map.getId()))
                    notifyItemChanged(idx);
                ++idx;
            }
        }
        selected.clear();
        selected.add(id);
    }

    /**
     * Layout resource ids double as view types, so onCreateViewHolder can inflate viewType
     * directly. Example with group sizes 2, 0 and 3: position 4 is past 2, so it becomes 4-3=1,
     * the empty group is skipped, and 1 falls within the third group as its first map row. Returns
     * 0 past the end.
     */
    @Override
    public int getItemViewType(int position) {
        for (MapSourceGroup group : maps.getGroups()) {
            if (group.getMaps().isEmpty())
                continue;
            if (position == 0)
                return R.layout.group_map_list;
            else if (position <= group.getMaps().size()) {
                return R.layout.item_map_list;
            }
            position -= group.getMaps().size() + 1;
        }
        return 0; // Error.
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder = null;
        if (viewType == R.layout.group_map_list) {
            holder = new GroupHolder(view);
        } else if (viewType == R.layout.item_map_list) {
            holder = new ItemHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the header at adapter position 0 counts as first, and it hides its separator line.
        boolean first = position == 0;
        for (MapSourceGroup group : maps.getGroups()) {
            if (group.getMaps().isEmpty())
                continue;
            if (position == 0) {
                if (!(holder instanceof GroupHolder))
                    throw new RuntimeException("Attempt to bind garbage on group holder");
                ((GroupHolder) holder).bind(group, first);
                return;
            } else if (position <= group.getMaps().size()) {
                if (!(holder instanceof ItemHolder))
                    throw new RuntimeException("Attempt to bind garbage on item holder");
                ((ItemHolder) holder).bind(group.getMaps().get(position-1));
                return;
            } else {
                position -= group.getMaps().size() + 1;
            }
        }
    }

    /**
     * Each non-empty group adds its map count plus one header row, so sizes 2, 0 and 3 give 7.
     */
    @Override
    public int getItemCount() {
        int n = 0;
        for (MapSourceGroup group : maps.getGroups()) {
            if (!group.getMaps().isEmpty())
                n += group.getMaps().size() + 1;
        }
        return n;
    }

    /**
     * Refreshes first, so the list catches up on changes missed while detached, then subscribes.
     * The listener is removed on detach.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mapsUpdated();
        maps.addUpdateListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        maps.removeUpdateListener(this);
    }

    @Override
    public void mapsUpdated() {
        notifyDataSetChanged();
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    ListenerList<Listener> getListeners() {
        return listeners;
    }

    class GroupHolder extends RecyclerView.ViewHolder {
        final View view;
        final View separator;
        final TextView title;

        GroupHolder(View view) {
            super(view);
            this.view = view;
            this.separator = view.findViewById(R.id.separator_line);
            this.title = view.findViewById(R.id.group_title);
        }

        void bind(MapSourceGroup group, boolean first) {
            separator.setVisibility(first ? View.GONE : View.VISIBLE);
            title.setText(group.getTitle());
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final View view;
        final TextView name;
        final MapSampleView sample;
        final AppCompatImageView image;

        final View frame;

        MapSource map;

        ItemHolder(View view) {
            super(view);
            this.view = view;
            this.name = view.findViewById(R.id.item_name);
            this.sample = view.findViewById(R.id.item_sample);
            this.image = view.findViewById(R.id.item_image);
            this.frame = view.findViewById(R.id.item_frame);
            this.view.setOnClickListener(this);
            this.view.setOnLongClickListener(this);
        }

        /**
         * Maps with a restricted value get a fixed badge image in place of the live sample view.
         * All others show the sample. The selected state is set on both the row and its frame.
         */
        void bind(MapSource map) {
            this.map = map;
            this.name.setText(map.getName());
            String restricted = map.getRestricted();
            if (restricted != null && restricted.equals("reviiri")) {
                sample.setVisibility(View.GONE);
                this.image.setVisibility(View.VISIBLE);
                this.image.setImageResource(R.drawable.ic_reviiri_rgb);
                this.image.setBackgroundColor(ContextCompat.getColor(App.getInstance(), R.color.colorPrimaryDark));
                this.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (restricted != null && restricted.startsWith("oma-riista/")) {
                sample.setVisibility(View.GONE);
                this.image.setVisibility(View.VISIBLE);
                this.image.setImageResource(R.drawable.omariista_yhteensopiva);
                this.image.setBackgroundColor(ContextCompat.getColor(App.getInstance(), R.color.colorPrimaryDark));
                this.image.setScaleType(ImageView.ScaleType.FIT_START);
            } else {
                image.setVisibility(View.GONE);
                sample.setVisibility(View.VISIBLE);
                this.sample.setMap(map);
            }
            this.view.setSelected(selected.contains(map.getId()));
            this.frame.setSelected(selected.contains(map.getId()));
        }

        @Override
        public void onClick(View v) {
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener) {
                    listener.onMapSourceClick(map);
                }
            });
        }

        @Override
        public boolean onLongClick(View v) {
            // Uses a one-element array, because the anonymous callback cannot assign a local
            // variable. Any listener that returns true marks the long click as consumed.
            final boolean consumed[] = { false };
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener) {
                    if (listener.onMapSourceLongClick(map))
                        consumed[0] = true;
                }
            });
            return consumed[0];
        }
    }
}
