/*
 * List adapter over the overlay map sources. It binds each source to an ItemHolder and tracks
 * which source ids are selected.
 */
package fi.brinotra.bbark.map;

import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;

import java.util.Set;

public class MapOverlaySourceAdapter extends MapSourceAdapter {

    /**
     * Notifies only the rows whose selection state differs between the old and new id sets, then
     * replaces the stored set.
     */
    public void setSelected(Set<String> ids) {
        int index = 0;
        for (MapSource source : maps.getOverlays().getMaps()) {
            if (this.selected.contains(source.getId()) != ids.contains(source.getId())) {
                notifyItemChanged(index);
            }
            index++;
        }
        this.selected.clear();
        this.selected.addAll(ids);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).bind(maps.getOverlays().getMaps().get(position));
        } else {
            // Only ItemHolder rows are expected.
            throw new RuntimeException("Attempt to bind garbage on item holder");
        }
    }

    @Override
    public int getItemCount() {
        return maps.getOverlays().getMaps().size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Every row uses the same map list item layout.
        return R.layout.item_map_list;
    }
}
