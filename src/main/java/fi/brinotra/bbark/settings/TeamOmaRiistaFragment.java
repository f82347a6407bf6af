/*
 * Shows map tags in two fixed sections: those the team shares (section 0) and those in the user's
 * own settings that the team does not share (section 1). The team is resolved from the "team"
 * argument, and the fragment listens to it only while resumed. Only team managers can click a map.
 * A click asks for confirmation, moves the item to the other section, then sends the new shared
 * tag list to the team with the listener detached. A team change rebuilds both lists, and an empty
 * section shows a single "no maps" placeholder row.
 */
package fi.brinotra.bbark.settings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkSectioningAdapter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.zakariya.stickyheaders.SectioningAdapter;

public class TeamOmaRiistaFragment extends Fragment implements Team.Listener {

    RecyclerView view;
    /**
     * Null when the "team" argument is missing or is not a valid UUID; in that case refresh leaves
     * both lists empty.
     */
    Team team;

    OmaRiistaAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An invalid UUID throws IllegalArgumentException, which is caught so the fragment shows
        // empty sections instead of failing.
        try {
            String id = getArguments().getString("team");
            if (id == null) {
                team = null;
            } else {
                UUID teamId = UUID.fromString(id);
                team = TeamsManager.getInstance().getTeam(teamId);
            }
        } catch (IllegalArgumentException ex) {
            team = null;
        }

        view = new RecyclerView(getActivity());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new OmaRiistaAdapter();
        view.setAdapter(adapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onResume, so team callbacks arrive only while the fragment is visible.
        if (team != null) {
            team.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (team != null) {
            team.addListener(this);
        }
    }

    /**
     * team is used without a null check because items exist only after refresh has found a team. A
     * user who is not a manager gets an "unauthorized" snackbar. Item does not override equals, so
     * indexOf finds the exact object. An item that is in neither list, because refresh rebuilt
     * them since it was bound, is ignored.
     */
    void itemClicked(final OmaRiistaAdapter.Item item) {
        if (!team.amManager()) {
            Snacker.longSnack(R.string.prefs_team_unauthorized);
            return;
        }

        final int sharedIndex = adapter.shared.indexOf(item);
        final int mineIndex = adapter.mine.indexOf(item);
        if (sharedIndex < 0 && mineIndex < 0) {
            return;
        }

        // The wording and button depend on whether the item is shared at the moment of the click.
        new AlertDialog.Builder(getActivity())
                .setMessage(sharedIndex >= 0
                            ? R.string.prefs_team_oma_riista_unshare_confirm
                            : R.string.prefs_team_oma_riista_share_confirm)
                .setPositiveButton(sharedIndex >= 0
                        ? R.string.action_remove
                        : R.string.action_share,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Section 0 is shared and 1 is mine, so 1 - fromSection switches
                                // between them.
                                int fromSection = sharedIndex >= 0 ? 0 : 1;
                                int toSection = 1 - fromSection;
                                ArrayList<OmaRiistaAdapter.Item> from = fromSection == 0 ? adapter.shared : adapter.mine;
                                ArrayList<OmaRiistaAdapter.Item> to = toSection == 0 ? adapter.shared : adapter.mine;
                                // The lists may have been rebuilt while the dialog was open.
                                int idx = from.indexOf(item);
                                if (idx < 0) {
                                    return;
                                }

                                from.remove(idx);
                                // An emptied section keeps one placeholder row, so the row count
                                // stays at 1 and the section is rebound rather than told a row was
                                // removed.
                                if (from.isEmpty()) {
                                    adapter.notifySectionDataSetChanged(fromSection);
                                } else {
                                    adapter.notifySectionItemRemoved(fromSection, idx);
                                }

                                // Sorted insert ignoring case. Example: with tags "a" and "c", tag
                                // "B" goes to index 1.
                                int idx2 = 0;
                                while (idx2 < to.size()) {
                                    if (item.compareTo(to.get(idx2)) < 0) {
                                        break;
                                    }
                                    idx2++;
                                }
                                to.add(idx2, item);

                                // Size 1 means the placeholder has just been replaced by this
                                // item, so the count is unchanged and the section is rebound.
                                if (to.size() == 1) {
                                    adapter.notifySectionDataSetChanged(toSection);
                                } else {
                                    adapter.notifySectionItemInserted(toSection, idx2);
                                }

                                // Detaching the listener keeps any change event from triggering
                                // refresh and rebuilding the lists just patched. The new list
                                // follows the sorted order of shared.
                                team.removeListener(TeamOmaRiistaFragment.this);
                                String[] newList = new String[adapter.shared.size()];
                                for (int i = 0; i < adapter.shared.size(); i++) {
                                    newList[i] = adapter.shared.get(i).tag;
                                }
                                team.setOmaRiistaMaps(newList);
                                team.addListener(TeamOmaRiistaFragment.this);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private class OmaRiistaAdapter extends BBarkSectioningAdapter {

        /**
         * Items compare by tag, ignoring case. equals is not overridden, so list lookups match
         * only the same instance.
         */
        private class Item implements Comparable<Item> {

            String tag;
            String desc;

            Item(String tag, String desc) {
                this.tag = tag;
                this.desc = desc;
            }

            @Override
            public int compareTo(Item item) {
                return tag.compareToIgnoreCase(item.tag);
            }
        }

        private class ItemHolder extends SectioningAdapter.ItemViewHolder {

            View view;
            String tag;
            AppCompatImageView icon;
            TextView name;
            TextView details;

            ItemHolder(View itemView) {
                super(itemView);
                view = itemView;
                icon = itemView.findViewById(R.id.target_icon);
                name = itemView.findViewById(R.id.target_name);
                details = itemView.findViewById(R.id.target_age);
                itemView.findViewById(R.id.progress).setVisibility(View.GONE);

                // Size, scaling, drawable and tint are the same for every row, so they are set
                // once per holder instead of in bind.
                int iconSize = (int)Util.dpToPx(40);
                icon.getLayoutParams().width = iconSize;
                icon.getLayoutParams().height = iconSize;
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setImageResource(R.drawable.ic_oma_riista_small);
                icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorForeground));
            }

            void bind(final Item item) {
                // Visibility is restored because a recycled holder may last have been used by
                // bindEmpty.
                icon.setVisibility(View.VISIBLE);
                name.setText(item.desc);
                details.setText(item.tag);
                details.setVisibility(View.VISIBLE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClicked(item);
                    }
                });
            }

            /**
             * Placeholder row for an empty section. The click listener is cleared so the row does
             * nothing when tapped.
             */
            void bindEmpty() {
                icon.setVisibility(View.INVISIBLE);
                name.setText(R.string.no_maps);
                details.setVisibility(View.GONE);
                view.setOnClickListener(null);
            }
        }

        private class HeaderHolder extends SectioningAdapter.HeaderViewHolder {

            TextView title;

            HeaderHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.group_title);
            }

            void bind(int nameId) {
                title.setText(nameId);
            }
        }

        /**
         * Both lists are sorted by tag and change in place in itemClicked. Section 0 shows shared
         * and section 1 shows mine.
         */
        ArrayList<Item> shared = new ArrayList<>();
        ArrayList<Item> mine = new ArrayList<>();

        OmaRiistaAdapter() {
            refresh();
        }

        /**
         * The user's tags come from Settings, and a null set counts as empty. Each team tag goes
         * to shared. It gets a map name only if the user also has that tag and the map status has
         * a name; otherwise it shows "???".
         */
        void refresh() {
            shared.clear();
            mine.clear();

            if (team == null) {
                return;
            }

            Set<String> myTags = Settings.getInstance().omaRiistaTags.get();
            if (myTags == null) {
                myTags = new HashSet<>();
            }

            for (String tag : team.getOmaRiistaMaps()) {
                if (myTags.contains(tag)) {
                    MapManager.OmaRiistaInfo info = MapManager.getInstance().getOmaRiistaStatus(tag);
                    if (info != null && info.getMapName() != null) {
                        shared.add(new Item(tag, info.getMapName()));
                    } else {
                        shared.add(new Item(tag, "???"));
                    }
                    // Tags matched here are removed from myTags, so the loop below sees only the
                    // user's tags the team does not share.
                    myTags.remove(tag);
                } else {
                    shared.add(new Item(tag, "???"));
                }
            }

            for (String tag: myTags) {
                MapManager.OmaRiistaInfo info = MapManager.getInstance().getOmaRiistaStatus(tag);
                if (info != null) {
                    mine.add(new Item(tag, info.getMapName()));
                } else {
                    mine.add(new Item(tag, "???"));
                }
            }

            // A full resort, because the order of team tags and of the set is not alphabetical.
            Collections.sort(shared);
            Collections.sort(mine);

            notifyAllSectionsDataSetChanged();
        }

        @Override
        public int getNumberOfSections() {
            // Both sections always exist, even when empty; an empty one shows the placeholder row.
            return 2;
        }

        @Override
        public int getNumberOfItemsInSection(int sectionIndex) {
            ArrayList<Item> items = sectionIndex == 0 ? shared : mine;
            int count = items.size();
            // An empty list reports one row, the "no maps" placeholder that onBindItemViewHolder
            // fills with bindEmpty.
            if (count == 0) {
                count = 1;
            }
            return count;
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
            return new HeaderHolder(LayoutInflater.from(getActivity()).inflate(R.layout.group_generic, parent, false));
        }

        @Override
        public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
            return new ItemHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_target_list_no_show_switch, parent, false));
        }

        @Override
        public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
            ((HeaderHolder)viewHolder).bind(sectionIndex == 0 ? R.string.prefs_team_omariista_shared : R.string.prefs_team_omariista_nonshared);
        }

        @Override
        public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int section, int offset, int payload) {
            ArrayList<Item> items = section == 0 ? shared : mine;
            if (items.isEmpty()) {
                ((ItemHolder)viewHolder).bindEmpty();
            } else {
                ((ItemHolder)viewHolder).bind(items.get(offset));
            }
        }
    }

    @Override
    public void onTeamChanged(Team team) {
        // Rebuilds both lists, so a team change also drops any in-place moves.
        adapter.refresh();
    }

    /**
     * Messages, drawings and send results do not affect the map lists, so these callbacks do
     * nothing here.
     */
    @Override
    public void onTeamMessagesReceived(Team team, int numNewMessages, int numFinishedMessages) {

    }

    @Override
    public void onTeamDrawingReceived(Team team, Team.Message message) {

    }

    @Override
    public void onSendCompleted(Team team, Team.Message message, boolean success, int statusCode) {

    }
}
