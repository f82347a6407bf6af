/*
 * Shows the members of one team as a RecyclerView split into manager, author and follower
 * sections, with the current user added first in the section for their own role. The team comes
 * from the UUID string in the "team" argument. MemberAdapter keeps one sorted list per role. Empty
 * lists get no section, so roleToSection and sectionToRole translate between role indexes and
 * section positions. The fragment listens to the team only between onResume and onPause and
 * rebuilds the lists on each change. Clicking a member with a tag opens a dialog that changes
 * their role or removes them, and the adapter is patched in place around that team call.
 */
package fi.brinotra.bbark.settings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkSectioningAdapter;
import fi.brinotra.bbark.util.Snacker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.zakariya.stickyheaders.SectioningAdapter;

/**
 * Show members of the team.
 * <p>
 *     Clicking a member offers to change their role or to remove them from the team.
 * </p>
 */
public class TeamMembersFragment extends Fragment implements Team.Listener {

    RecyclerView view;
    /**
     * Null when the "team" argument is missing or is not a valid UUID; otherwise whatever
     * TeamsManager returns for that id.
     */
    Team team;

    MemberAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An unparseable id makes UUID.fromString throw IllegalArgumentException, which is caught
        // so the fragment shows an empty list instead of failing.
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

        // The adapter constructor calls refresh, which reads team, so team must be resolved before
        // this line.
        adapter = new MemberAdapter();
        view.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so callbacks arrive only while the
        // fragment is resumed; refresh catches up on anything changed while paused.
        if (team != null) {
            team.addListener(this);
            adapter.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (team != null) {
            team.removeListener(this);
        }
    }

    /**
     * A member with a null tag only gets an "unauthorized" snackbar. Otherwise the choices depend
     * on the current role, and every known role also gets removal. A follower gets three options:
     * promote to manager, promote to author, remove. A manager gets two: demote, remove. An
     * unknown role opens no dialog.
     */
    void onMemberClicked(final Team.Member member) {
        if (member.getTag() != null) {
            final ArrayList<Integer> opts = new ArrayList<>();
            if ("follower".equals(member.getRole())) {
                opts.add(R.string.team_promote_to_manager);
                opts.add(R.string.team_promote_to_author);
            } else if ("author".equals(member.getRole())) {
                opts.add(R.string.team_promote_to_manager);
                opts.add(R.string.team_demote_to_follower);
            } else if ("manager".equals(member.getRole())) {
                opts.add(R.string.team_demote_from_managership);
            } else {
                // bad role??
                return;
            }

            opts.add(R.string.team_remove_member);

            // The resource ids stay in opts so the chosen position can be mapped back to an action
            // in the switch below.
            String opts_names[] = new String[opts.size()];
            for (int i = 0; i < opts.size(); i++) {
                opts_names[i] = getString(opts.get(i));
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(String.format(getString(R.string.team_member_action_prompt), member.getName()))
                    .setSingleChoiceItems(opts_names, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener is detached so that any change event does not rebuild
                            // the whole adapter during the edit. removeMember must run before
                            // setRole because it finds the member by the role it reports now.
                            team.removeListener(TeamMembersFragment.this);
                            adapter.removeMember(member);

                            switch (opts.get(which)) {
                                case R.string.team_promote_to_author:
                                    team.setRole(member, "author");
                                    break;
                                case R.string.team_promote_to_manager:
                                    team.setRole(member, "manager");
                                    break;
                                case R.string.team_demote_from_managership:
                                // Both demotions end at follower.
                                case R.string.team_demote_to_follower:
                                    team.setRole(member, "follower");
                                    break;
                                case R.string.team_remove_member:
                                    team.removeMember(member);
                                    break;
                                default:
                                    // shouldn't be able to get here...
                                    break;
                            }

                            // Members that were not removed go back in sorted order, filed under
                            // whatever role getRole reports after setRole.
                            if (opts.get(which) != R.string.team_remove_member) {
                                adapter.addMember(member);
                            }

                            // Reattached only after the adapter has been patched to match the
                            // team.
                            team.addListener(TeamMembersFragment.this);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        } else {
            Snacker.longSnack(R.string.prefs_team_unauthorized);
        }
    }

    private class MemberAdapter extends BBarkSectioningAdapter {

        private class MemberHolder extends SectioningAdapter.ItemViewHolder {

            View view;
            Team.Member member;
            AppCompatImageView icon;
            TextView name;
            TextView phone;

            MemberHolder(View itemView) {
                super(itemView);
                view = itemView;
                icon = itemView.findViewById(R.id.target_icon);
                name = itemView.findViewById(R.id.target_name);
                phone = itemView.findViewById(R.id.target_age);
                itemView.findViewById(R.id.progress).setVisibility(View.GONE);
            }

            /**
             * Binding also replaces the click listener, so a recycled holder always acts on the
             * member it currently shows.
             */
            void bind(final Team.Member member) {
                this.member = member;

                String targetName = null;

                // A local target with this phone number supplies the icon style and colour;
                // without one, the default client style and blue are used.
                ClientTarget target = TargetManager.getInstance().getClientForPhone(member.getPhone());
                if (target != null) {
                    icon.setImageResource(target.getStyle().getDrawable());
                    icon.setColorFilter(target.getColor().getFilter());

                    // UserTarget names are never shown, and a target name that just repeats the
                    // phone number is dropped because it adds nothing.
                    if (!(target instanceof UserTarget)) {
                        targetName = target.getName();
                        if (targetName.equals(target.getPhoneNumber())) {
                            targetName = null;
                        }
                    }
                } else {
                    icon.setImageResource(TargetStyle.getDefault(ClientTarget.class).getDrawable());
                    icon.setColorFilter(TargetColor.BLUE.getFilter());
                }

                name.setText(member.getName());

                String phoneText = member.getPhone();
                // Example: phone "123", member name "Ann" and target name "Annie" show "123
                // (Annie)", while a target named "Ann" shows just "123".
                if (targetName != null && !targetName.equals(phoneText) && !targetName.equals(member.getName())) {
                    phoneText += " (" + targetName + ")";
                }
                phone.setText(phoneText);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMemberClicked(member);
                    }
                });
            }
        }

        private class HeaderHolder extends SectioningAdapter.HeaderViewHolder {

            TextView title;

            HeaderHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.group_title);
            }

            void bind(int roleNameId) {
                title.setText(roleNameId);
            }
        }

        /**
         * Three lists indexed by roleToIndex: 0 managers, 1 authors, 2 followers. Each list holds
         * only members of that role.
         */
        ArrayList<ArrayList<Team.Member>> members = new ArrayList<>();

        MemberAdapter() {
            for (int i = 0; i < 3; i++) {
                members.add(new ArrayList<Team.Member>());
            }
            refresh();
        }

        /**
         * Rebuilds all three lists from the team. Any member whose role is not one of the three
         * makes roleToIndex throw.
         */
        void refresh() {
            for (int i = 0; i < 3; i++) {
                members.get(i).clear();
            }

            // With no team, all lists stay empty and there are no sections.
            if (team == null) {
                return;
            }

            for (Team.Member member : team.getMembers()) {
                members.get(roleToIndex(member.getRole())).add(member);
            }

            for (int i = 0; i < 3; i++) {
                // Case-insensitive name order, which addMember keeps when it inserts.
                Collections.sort(members.get(i), new Comparator<Team.Member>() {
                    @Override
                    public int compare(Team.Member lhs, Team.Member rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
            }

            // The current user is not in getMembers, so a stand-alone entry is put at the head of
            // their role's list, ahead of the sorted names. Its phone line shows the localized
            // "you" text.
            members.get(roleToIndex(team.getRole())).add(0, new Team.Member() {
                @Override
                public String getName() {
                    return team.getUsername();
                }

                @Override
                public String getPhone() {
                    return TeamMembersFragment.this.getString(R.string.team_member_you);
                }

                @Override
                public String getRole() {
                    return team.getRole();
                }
            });

            // A full notification is needed because both the number of sections and their sizes
            // may have changed.
            notifyAllSectionsDataSetChanged();
        }

        int roleToIndex(String role) {
            switch (role) {
                case "manager":
                    return 0;
                case "author":
                    return 1;
                case "follower":
                    return 2;
                default:
                    throw new RuntimeException("Unknown role " + role);
            }
        }

        /**
         * Counts the non-empty lists before the role's own list. Example: with no managers and
         * some authors and followers, "author" maps to section 0 and "follower" to section 1. An
         * empty role has no section, so it throws.
         */
        int roleToSection(String role) {
            int roleIdx = roleToIndex(role);
            if (members.get(roleIdx).isEmpty()) {
                throw new RuntimeException("Mapping an empty role to a section: " + role);
            }
            int sectionIdx = 0;
            for (int i = 0; i < 3; i++) {
                if (i == roleIdx) {
                    return sectionIdx;
                }
                if (!members.get(i).isEmpty()) {
                    sectionIdx++;
                }
            }
            // Not reached for a valid role, since roleToIndex returns only 0 to 2.
            throw new RuntimeException("Index out of bounds: " + role);
        }

        /**
         * The reverse mapping: it skips empty lists and counts the section down to zero. It
         * returns the live list, so callers can change it directly.
         */
        ArrayList<Team.Member> sectionToRole(int section) {
            for (int i = 0; i < 3; i++) {
                if (!members.get(i).isEmpty()) {
                    if (section == 0) {
                        return members.get(i);
                    }
                    section--;
                }
            }
            throw new RuntimeException("Section index out of range");
        }
        /**
         * Between 0 and 3 sections, one per non-empty role list.
         */
        @Override
        public int getNumberOfSections() {
            int count = 0;
            for (int i = 0; i < 3; i++) {
                if (!members.get(i).isEmpty()) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public int getNumberOfItemsInSection(int sectionIndex) {
            return sectionToRole(sectionIndex).size();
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
            return new MemberHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_target_list_no_show_switch, parent, false));
        }

        @Override
        public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
            // A section exists only for a non-empty list, and each list holds a single role, so
            // the first entry names the section's role.
            ArrayList<Team.Member> members = sectionToRole(sectionIndex);
            String role = members.get(0).getRole();
            int name;

            if ("manager".equals(role)) {
                name = R.string.prefs_team_hdr_managers;
            } else if ("author".equals(role)) {
                name = R.string.prefs_team_hdr_authors;
            } else if ("follower".equals(role)) {
                name = R.string.prefs_team_hdr_followers;
            } else {
                throw new RuntimeException("Unknown role: " + role);
            }

            ((HeaderHolder)viewHolder).bind(name);
        }

        @Override
        public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int section, int offset, int payload) {
            ((MemberHolder)viewHolder).bind(sectionToRole(section).get(offset));
        }

        /**
         * The section is worked out before removal, so it still names the right section when a
         * list that just emptied is reported as a removed section. indexOf uses equals. A member
         * not found changes nothing, but a role whose list is already empty makes roleToSection
         * throw.
         */
        void removeMember(Team.Member member) {
            int section = roleToSection(member.getRole());
            ArrayList<Team.Member> roleMembers = sectionToRole(section);
            int index = roleMembers.indexOf(member);
            if (index >= 0) {
                roleMembers.remove(index);
                if (roleMembers.isEmpty()) {
                    notifySectionRemoved(section);
                } else {
                    notifySectionItemRemoved(section, index);
                }
            }
        }

        /**
         * Inserts before the first name that sorts after the new name (ignoring case), so equal
         * names go after the existing ones. Example: with Ann and Cid, adding "bob" gives offset
         * 1.
         */
        void addMember(Team.Member member) {
            int idx = roleToIndex(member.getRole());
            ArrayList<Team.Member> roleMembers = members.get(idx);
            int offset = 0;
            while (offset < roleMembers.size()) {
                if (member.getName().compareToIgnoreCase(roleMembers.get(offset).getName()) < 0) {
                    break;
                }
                offset++;
            }
            roleMembers.add(offset, member);

            // The section is worked out after insertion, because a list that has just become
            // non-empty only then has a section. A size of 1 means a whole new section appeared.
            int section = roleToSection(member.getRole());
            if (roleMembers.size() == 1) {
                notifySectionInserted(section);
            } else {
                notifySectionItemInserted(section, offset);
            }
        }
    }

    @Override
    public void onTeamChanged(Team team) {
        // Any team change discards local edits and rebuilds every list.
        adapter.refresh();
    }

    /**
     * Messages, drawings and send results do not affect the member list, so these callbacks do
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
