// Stand-in for the sticky-headers library's SectioningAdapter (org.zakariya.stickyheaders), which
// cannot be had here. Written from the app's callers: a RecyclerView adapter that lays out
// sections as rows. Each section is [header, ghost header] when it has a header, then its items
// (none while the section is collapsed), then a footer when it has one.
package org.zakariya.stickyheaders;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GHOST_HEADER = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_FOOTER = 3;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GhostHeaderViewHolder extends ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The layout of one section as last reported to the RecyclerView.
     */
    private static class Section {
        int start;
        int items;
        boolean header;
        boolean footer;
        boolean collapsed;

        int itemStart() {
            return start + (header ? 2 : 0);
        }

        int length() {
            return (header ? 2 : 0) + (collapsed ? 0 : items) + (footer ? 1 : 0);
        }
    }

    /**
     * Null until the first count is asked for; notifications before then refresh everything.
     */
    private ArrayList<Section> sections;

    public int getNumberOfSections() {
        return 0;
    }

    public int getNumberOfItemsInSection(int sectionIndex) {
        return 0;
    }

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        return 0;
    }

    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        return new ItemViewHolder(new View(parent.getContext()));
    }

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        return new HeaderViewHolder(new View(parent.getContext()));
    }

    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        return new GhostHeaderViewHolder(new View(parent.getContext()));
    }

    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
    }

    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
    }

    private ArrayList<Section> sections() {
        if (sections == null) {
            sections = new ArrayList<>();
            int n = getNumberOfSections();
            for (int s = 0; s < n; s++) {
                sections.add(read(new Section(), s));
            }
            layOut();
        }
        return sections;
    }

    private Section read(Section section, int sectionIndex) {
        section.items = getNumberOfItemsInSection(sectionIndex);
        section.header = doesSectionHaveHeader(sectionIndex);
        section.footer = doesSectionHaveFooter(sectionIndex);
        return section;
    }

    private void layOut() {
        int position = 0;
        for (Section section : sections) {
            section.start = position;
            position += section.length();
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<Section> list = sections();
        if (list.isEmpty()) {
            return 0;
        }
        Section last = list.get(list.size() - 1);
        return last.start + last.length();
    }

    public int getSectionForAdapterPosition(int adapterPosition) {
        ArrayList<Section> list = sections();
        for (int s = 0; s < list.size(); s++) {
            Section section = list.get(s);
            if (adapterPosition >= section.start && adapterPosition < section.start + section.length()) {
                return s;
            }
        }
        return -1;
    }

    /**
     * The item index that the adapter position holds in the section, or -1 when it holds no item
     * of that section.
     */
    public int getPositionOfItemInSection(int sectionIndex, int adapterPosition) {
        Section section = sections().get(sectionIndex);
        int offset = adapterPosition - section.itemStart();
        return offset >= 0 && offset < section.items && !section.collapsed ? offset : -1;
    }

    /**
     * -1 when the section has no header.
     */
    public int getAdapterPositionForSectionHeader(int sectionIndex) {
        Section section = sections().get(sectionIndex);
        return section.header ? section.start : -1;
    }

    public int getAdapterPositionForSectionItem(int sectionIndex, int offsetIntoSection) {
        return sections().get(sectionIndex).itemStart() + offsetIntoSection;
    }

    public boolean isSectionCollapsed(int sectionIndex) {
        return sections().get(sectionIndex).collapsed;
    }

    public void setSectionIsCollapsed(int sectionIndex, boolean collapsed) {
        Section section = sections().get(sectionIndex);
        if (section.collapsed == collapsed) {
            return;
        }
        section.collapsed = collapsed;
        layOut();
        if (collapsed) {
            notifyItemRangeRemoved(section.itemStart(), section.items);
        } else {
            notifyItemRangeInserted(section.itemStart(), section.items);
        }
    }

    /**
     * Rereads every section. Collapsed states stay with the section indexes.
     */
    public void notifyAllSectionsDataSetChanged() {
        if (sections != null) {
            int n = getNumberOfSections();
            while (sections.size() > n) {
                sections.remove(sections.size() - 1);
            }
            for (int s = 0; s < n; s++) {
                if (s == sections.size()) {
                    sections.add(new Section());
                }
                read(sections.get(s), s);
            }
            layOut();
        }
        notifyDataSetChanged();
    }

    public void notifySectionDataSetChanged(int sectionIndex) {
        if (sections == null) {
            notifyDataSetChanged();
            return;
        }
        Section section = sections.get(sectionIndex);
        int oldLength = section.length();
        read(section, sectionIndex);
        layOut();
        int newLength = section.length();
        notifyItemRangeChanged(section.start, Math.min(oldLength, newLength));
        if (newLength > oldLength) {
            notifyItemRangeInserted(section.start + oldLength, newLength - oldLength);
        } else if (newLength < oldLength) {
            notifyItemRangeRemoved(section.start + newLength, oldLength - newLength);
        }
    }

    public void notifySectionInserted(int sectionIndex) {
        if (sections == null) {
            notifyDataSetChanged();
            return;
        }
        Section section = read(new Section(), sectionIndex);
        sections.add(sectionIndex, section);
        layOut();
        notifyItemRangeInserted(section.start, section.length());
    }

    public void notifySectionRemoved(int sectionIndex) {
        if (sections == null) {
            notifyDataSetChanged();
            return;
        }
        Section section = sections.remove(sectionIndex);
        layOut();
        notifyItemRangeRemoved(section.start, section.length());
    }

    public void notifySectionItemInserted(int sectionIndex, int itemIndex) {
        notifySectionItemRangeInserted(sectionIndex, itemIndex, 1);
    }

    public void notifySectionItemRangeInserted(int sectionIndex, int fromPosition, int number) {
        changeItemCount(sectionIndex, fromPosition, number);
    }

    public void notifySectionItemRemoved(int sectionIndex, int itemIndex) {
        notifySectionItemRangeRemoved(sectionIndex, itemIndex, 1);
    }

    public void notifySectionItemRangeRemoved(int sectionIndex, int fromPosition, int number) {
        changeItemCount(sectionIndex, fromPosition, -number);
    }

    public void notifySectionItemChanged(int sectionIndex, int itemIndex) {
        if (sections == null) {
            notifyDataSetChanged();
        } else if (!sections.get(sectionIndex).collapsed) {
            notifyItemChanged(getAdapterPositionForSectionItem(sectionIndex, itemIndex));
        }
    }

    /**
     * Items inserted (delta > 0) or removed (delta < 0) at fromPosition of a section.
     */
    private void changeItemCount(int sectionIndex, int fromPosition, int delta) {
        if (sections == null) {
            notifyDataSetChanged();
            return;
        }
        Section section = sections.get(sectionIndex);
        section.items += delta;
        layOut();
        if (section.collapsed) {
            return;
        }
        int position = section.itemStart() + fromPosition;
        if (delta > 0) {
            notifyItemRangeInserted(position, delta);
        } else {
            notifyItemRangeRemoved(position, -delta);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int sectionIndex = getSectionForAdapterPosition(position);
        Section section = sections.get(sectionIndex);
        int offset = position - section.start;
        if (section.header && offset < 2) {
            return offset == 0 ? TYPE_HEADER : TYPE_GHOST_HEADER;
        }
        int item = getPositionOfItemInSection(sectionIndex, position);
        return item < 0 ? TYPE_FOOTER : TYPE_ITEM + 4 * getSectionItemUserType(sectionIndex, item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return onCreateHeaderViewHolder(parent, 0);
            case TYPE_GHOST_HEADER:
                return onCreateGhostHeaderViewHolder(parent);
            case TYPE_FOOTER:
                // In this stub a footer row gets a plain empty View and is never bound. The
                // library's SectioningAdapter creates footers through onCreateFooterViewHolder and
                // binds them through onBindFooterViewHolder.
                return new ViewHolder(new View(parent.getContext()));
            default:
                return onCreateItemViewHolder(parent, (viewType - TYPE_ITEM) / 4);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int sectionIndex = getSectionForAdapterPosition(position);
        int viewType = getItemViewType(position);
        if (viewType == TYPE_HEADER) {
            onBindHeaderViewHolder((HeaderViewHolder) holder, sectionIndex, 0);
        } else if (viewType != TYPE_GHOST_HEADER && viewType != TYPE_FOOTER) {
            int item = getPositionOfItemInSection(sectionIndex, position);
            onBindItemViewHolder((ItemViewHolder) holder, sectionIndex, item, (viewType - TYPE_ITEM) / 4);
        }
    }
}
