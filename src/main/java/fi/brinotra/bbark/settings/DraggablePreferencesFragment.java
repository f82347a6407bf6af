/*
 * Lists every view function from ViewFunctionRegistry as a switch, grouped under section headers,
 * and lets the user choose which ones belong to the draggablesVisible set. The adapter takes one
 * snapshot of the groups when it is created, maps each section to a group and each item to a
 * member of that group. Each switch writes the whole set back through the setting when it is
 * toggled. A sticky header layout manager keeps the group titles pinned while the list scrolls.
 */
package fi.brinotra.bbark.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.main.ViewFunctionRegistry;
import fi.brinotra.bbark.util.BBarkSectioningAdapter;
import fi.brinotra.bbark.util.Settings;

import java.util.List;
import java.util.Set;

import org.zakariya.stickyheaders.PatchedStickyHeaderLayoutManager;
import org.zakariya.stickyheaders.SectioningAdapter;

public class DraggablePreferencesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_draggables, container, false);
        
        RecyclerView list = (RecyclerView)v.findViewById(R.id.list);
        
        list.setAdapter(new Adapter());
        list.setLayoutManager(new PatchedStickyHeaderLayoutManager());
        
        return v;
    }
    
    /**
     * Sections correspond one to one with the snapshot groups. Each section has a header and no
     * footer.
     */
    private class Adapter extends BBarkSectioningAdapter {
        private Settings.StringSetSetting setting;
        private List<ViewFunctionRegistry.Group> groups;
        
        Adapter() {
            super();
            setting = Settings.getInstance().draggablesVisible;
            // The snapshot is taken once, so functions registered later appear only after the
            // fragment is created again.
            groups = ViewFunctionRegistry.getInstance().getSnapshot();
        }
        
        @Override
        public int getNumberOfSections() {
            return groups.size();
        }
        
        @Override
        public int getNumberOfItemsInSection(int sectionIndex) {
            return groups.get(sectionIndex).getMembers().size();
        }
        
        @Override
        public boolean doesSectionHaveHeader(int sectionIndex) {
            return true;
        }
        
        @Override
        public boolean doesSectionHaveFooter(int sectionIndex) {
            return false;
        }
        
        @Override
        public SectioningAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
            return new HeaderHolder(LayoutInflater.from(getActivity()).inflate(R.layout.group_draggables, parent, false));
        }
        
        @Override
        public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
            return new ItemHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_draggables, parent, false));
        }
        
        @Override
        public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerIndex) {
            HeaderHolder holder = (HeaderHolder)viewHolder;
            holder.bind(groups.get(sectionIndex));
        }
        
        @Override
        public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
            ItemHolder holder = (ItemHolder)viewHolder;
            holder.bind(groups.get(sectionIndex).getMembers().get(itemIndex));
        }
        
        private class ItemHolder extends SectioningAdapter.ItemViewHolder {
            TextView title;
            SwitchCompat toggle;
            
            ItemHolder(View itemView) {
                super(itemView);
                title = (TextView)itemView.findViewById(R.id.title);
                toggle = (SwitchCompat)itemView.findViewById(R.id.visibility);
            }
            
            /**
             * Holders are recycled, so the previous listener is removed before setChecked.
             * Otherwise restoring the checked state would fire the old listener and toggle the key
             * of a different function.
             */
            void bind(final ViewFunctionRegistry.ViewFunction func) {
                title.setText(func.getTitle());
                
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(setting.get().contains(func.getKey()));
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Reads the current set, adds or removes this key and writes the whole set
                        // back. Adding a key that is already present, or removing one that is
                        // absent, leaves the set unchanged.
                        Set<String> values = setting.get();
                        
                        if (isChecked)
                            values.add(func.getKey());
                        else
                            values.remove(func.getKey());
                        
                        setting.set(values);
                    }
                });
            }
        }
        
        private class HeaderHolder extends SectioningAdapter.HeaderViewHolder {
            TextView title;
            
            HeaderHolder(View headerView) {
                super(headerView);
                
                title = (TextView)headerView.findViewById(R.id.group_title);
            }
            
            void bind(final ViewFunctionRegistry.Group group) {
                title.setText(group.getTitle());
            }
        }
    }
}
