/*
 * Lists a team's collars in a three-section list with sticky headers and lets the user share
 * collars into the team or remove them from it. onCreateView resolves the team from the "team"
 * argument, a UUID string, and backs a RecyclerView with CollarAdapter. The adapter puts team
 * collars that have an owner in section 0 and the rest in section 1, and puts the device's own
 * collar targets that are not yet in the team in section 2. Tapping a row asks for confirmation,
 * then updates the adapter row by row and the team itself. While it does this, the fragment
 * detaches as team listener, so a change callback cannot trigger a full refresh in the middle of
 * the edit.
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
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.MptpTarget;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkSectioningAdapter;
import fi.brinotra.bbark.util.Snacker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.UUID;

import org.zakariya.stickyheaders.PatchedStickyHeaderLayoutManager;
import org.zakariya.stickyheaders.SectioningAdapter;

public class TeamCollarsFragment extends Fragment
    implements Team.Listener {

  CollarAdapter adapter;

  /**
   * Stays null when the "team" argument is absent or is not a valid UUID, and every path that uses
   * the team checks for that.
   */
  Team team;

  RecyclerView view;

  /**
   * Uses the local target's name only when it differs from its phone number, so a user-chosen
   * label wins over the team's stored name. A target whose name is just its number falls back to
   * the collar's name, and a null collar name falls back to the phone. For example, a target named
   * Rex gives Rex, but with no target and no stored name the phone string is shown.
   */
  private String nameForCollar(Team.Collar collar, MobileTarget target) {
    if (target == null) {
      target = TargetManager.getInstance().getCollarForPhone(collar.getPhone(), 1);
    }

    String name = collar.getName();
    if (target != null &&  !target.getName().equals(target.getPhoneNumber())) {
      name = target.getName();
    }

    if (name == null) {
      name = collar.getPhone();
    }

    return name;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The listener is attached only while resumed, and the refresh picks up any team changes made
    // while paused.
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

  private void collarTapped(final Team.Collar collar) {
    // A non-author may remove only a collar whose local target is a ControlledCollarTarget
    // reporting isOwned(); anything else, including no local target, is refused with a snack.
    if (!team.amAuthor()) {
      CollarTarget target = TargetManager.getInstance().getCollarForPhone(
          collar.getPhone(),
          1
      );

      if (!(target instanceof ControlledCollarTarget) || !((ControlledCollarTarget) target).isOwned()) {
        Snacker.longSnack(R.string.prefs_team_unauthorized);
        return;
      }
    }

    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setMessage(R.string.prefs_team_collar_remove_confirm)
        .setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The listener is detached so that changes from team.removeCollar do not rebuild the
            // list over the adapter's row-level update, then reattached.
            team.removeListener(TeamCollarsFragment.this);
            adapter.removeCollar(collar);
            team.removeCollar(collar.getPhone());
            team.addListener(TeamCollarsFragment.this);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();

    dialog.show();
  }

  private void collarTapped(final CollarTarget collar) {
    // This uses the same permission rule as removal, but it checks the tapped target directly
    // instead of looking one up by phone.
    if (!team.amAuthor()) {
      boolean owned = collar instanceof ControlledCollarTarget
          && ((ControlledCollarTarget) collar).isOwned();
      if (!owned) {
        Snacker.longSnack(R.string.prefs_team_unauthorized);
        return;
      }
    }

    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setMessage(R.string.prefs_team_collar_add_confirm)
        .setPositiveButton(R.string.action_share, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            team.removeListener(TeamCollarsFragment.this);
            adapter.addCollar(collar);
            // A name equal to the phone number is sent as null, so the team never stores the
            // number as a display name.
            team.addCollar(
                collar.getPhoneNumber(),
                collar.getName().equals(collar.getPhoneNumber())
                    ? null
                    : collar.getName()
            );
            team.addListener(TeamCollarsFragment.this);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();

    dialog.show();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // UUID.fromString throws IllegalArgumentException on a malformed id, and the catch turns that
    // into an empty screen rather than a crash.
    try {
      String teamId = getArguments().getString("team");
      if (teamId == null) {
        team = null;
      } else {
        UUID uuid = UUID.fromString(teamId);
        team = TeamsManager.getInstance().getTeam(uuid);
      }
    } catch (IllegalArgumentException ex) {
      team = null;
    }

    view = new RecyclerView(getActivity());
    view.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));
    view.setLayoutManager(new PatchedStickyHeaderLayoutManager());

    // The adapter is built after team is assigned, because its constructor reads the fragment's
    // team field through refresh().
    adapter = new CollarAdapter(team);
    view.setAdapter(adapter);

    // Bundle.getBoolean yields false for a missing key, so the tip appears only when the caller
    // asks for it and the team was found.
    if (team != null && getArguments().getBoolean("showTip")) {
      Snacker.longSnack(R.string.prefs_team_collar_initial_tip);
    }

    return view;
  }

  @Override
  public void onTeamChanged(Team team) {
    // Any outside change to the team rebuilds all three sections from scratch.
    adapter.refresh();
  }

  /**
   * Message and drawing events do not affect the collar list, so these callbacks do nothing.
   */
  @Override
  public void onSendCompleted(Team team, Team.Message message, boolean succeeded, int how) {

  }

  @Override
  public void onTeamMessagesReceived(Team team, int old, int recent) {

  }

  @Override
  public void onTeamDrawingReceived(Team team, Team.Message message) {

  }


  /**
   * Section 0 holds team collars with an owner, section 1 holds team collars without one, and
   * section 2 holds the device's collar targets that the team lacks. All three sections always
   * exist, and each shows a placeholder row when empty.
   */
  private class CollarAdapter extends BBarkSectioningAdapter {

    ArrayList<Team.Collar> owned = new ArrayList<Team.Collar>();
    ArrayList<Team.Collar> other = new ArrayList<Team.Collar>();
    ArrayList<CollarTarget> mine = new ArrayList<>();

    /**
     * The parameter is unused; refresh() reads the enclosing fragment's team field instead.
     */
    CollarAdapter(Team team) {
      refresh();
    }

    void refresh() {
      owned.clear();
      other.clear();
      mine.clear();

      // A team that was not found leaves the list empty.
      if (team == null) {
        notifyAllSectionsDataSetChanged();
        return;
      }

      // Records every phone already in the team so section 2 can skip those collars.
      HashSet<String> collars = new HashSet<>();

      for (Team.Collar collar : team.getCollars()) {
        if (collar.getOwner() == null) {
          other.add(collar);
          collars.add(collar.getPhone());
        } else {
          owned.add(collar);
          collars.add(collar.getPhone());
        }
      }

      // Both team sections are ordered case-insensitively by the same display name that the rows
      // show.
      Comparator<Team.Collar> cmp = new Comparator<Team.Collar>() {
        @Override
        public int compare(Team.Collar lhs, Team.Collar rhs) {
          return nameForCollar(lhs, null)
              .compareToIgnoreCase(nameForCollar(rhs, null));
        }
      };
      Collections.sort(owned, cmp);
      Collections.sort(other, cmp);

      // My collars.
      for (CollarTarget t : TargetManager.getInstance().filterByClass(CollarTarget.class)) {
        if (t instanceof MptpTarget) {
          continue;
        }

        if (collars.contains(t.getPhoneNumber())) {
          continue;
        }

        mine.add(t);
      }
      // Owned controlled collars sort before all others, and ties are broken by name ignoring
      // case. For example, an unowned "Alpha" sorts after an owned "Zed".
      Collections.sort(mine, new Comparator<CollarTarget>() {
        @Override
        public int compare(CollarTarget lhs, CollarTarget rhs) {
          boolean lhc = lhs instanceof ControlledCollarTarget && ((ControlledCollarTarget) lhs).isOwned();
          boolean rhc = rhs instanceof ControlledCollarTarget && ((ControlledCollarTarget) rhs).isOwned();

          if (lhc && !rhc) {
            return -1;
          } else if (!lhc && rhc) {
            return 1;
          } else {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
          }
        }
      });

      notifyAllSectionsDataSetChanged();
    }

    /**
     * Moves a target from section 2 into section 1 as a minimal Team.Collar carrying only a phone
     * and an optional name. A target not found in section 2 leaves the adapter unchanged.
     */
    void addCollar(CollarTarget collar) {
      int index = mine.indexOf(collar);
      if (index < 0) {
        return;
      }
      mine.remove(index);
      // An emptied section switches to its single placeholder row, so an item-removal notice would
      // not match the row count and the whole section is reset instead.
      if (mine.isEmpty()) {
        notifySectionDataSetChanged(2);
      } else {
        notifySectionItemRemoved(2, index);
      }

      final String phone = collar.getPhoneNumber();
      final String name = !collar.getName().equals(collar.getPhoneNumber())
          ? collar.getName()
          : null;
      Team.Collar c = new Team.Collar() {
        @Override
        public String getPhone() {
          return phone;
        }

        @Override
        public String getName() {
          return name;
        }
      };

      // This linear scan counts leading entries whose display name sorts before the target's raw
      // name, which relies on section 1 already being sorted. With Alpha and Charlie present,
      // Bravo lands at index 1.
      index = 0;
      for (int i = 0; i < other.size(); i++) {
        if (nameForCollar(other.get(i), null).compareToIgnoreCase(collar.getName()) < 0) {
          index++;
        } else {
          break;
        }
      }

      other.add(index, c);
      // A size of one means the placeholder row has just been replaced, so the whole section is
      // reset.
      if (other.size() == 1) {
        notifySectionDataSetChanged(1);
      } else {
        notifySectionItemInserted(1, index);
      }
    }

    void removeCollar(Team.Collar collar) {
      // The collar is removed from section 0 or 1, whichever holds it. If neither does, nothing
      // changes, and section 2 is left untouched.
      int section = owned.contains(collar) ? 0 : 1;
      ArrayList<Team.Collar> list = section == 0 ? owned : other;
      int index = list.indexOf(collar);
      if (index < 0) {
        return;
      }
      list.remove(index);
      if (list.isEmpty()) {
        notifySectionDataSetChanged(section);
      } else {
        notifySectionItemRemoved(section, index);
      }

      // If a local target exists for the phone, it returns to section 2 at a position chosen by
      // name alone.
      CollarTarget collarTarget = TargetManager.getInstance().getCollarForPhone(
          collar.getPhone(),
          1
      );
      if (collarTarget != null) {
        index = 0;
        while (index < mine.size()
            && mine.get(index).getName().compareToIgnoreCase(collarTarget.getName()) < 0) {
          index++;
        }
        mine.add(index, collarTarget);
        if (mine.size() == 1) {
          notifySectionDataSetChanged(2);
        } else {
          notifySectionItemInserted(2, index);
        }
      }
    }

    @Override
    public int getNumberOfSections() {
      return 3;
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
    public int getNumberOfItemsInSection(int sectionIndex) {
      int result;

      switch (sectionIndex) {
        case 0:
          result = owned.size();
          break;
        case 1:
          result = other.size();
          break;
        case 2:
          result = mine.size();
          break;
        default:
          result = 0;
          break;
      }

      // An empty section reports one item so that its placeholder row is drawn; binding checks for
      // emptiness to tell the two cases apart.
      return result == 0 ? 1 : result;
    }

    @Override
    public SectioningAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
      View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_generic, parent, false);
      return new HeaderHolder(view);
    }

    @Override
    public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
      View view = LayoutInflater.from(getActivity())
          .inflate(R.layout.item_target_list_no_show_switch, parent, false);
      return new ItemHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
      // Each section index maps to a fixed header string.
      int title = 0;
      switch (sectionIndex) {
        case 0:
          title = R.string.prefs_team_collars_owned;
          break;
        case 1:
          title = R.string.prefs_team_collars_other;
          break;
        case 2:
          title = R.string.prefs_team_collars_nonteam;
          break;
        default:
          break;
      }
      ((HeaderHolder) viewHolder).bind(title);
    }

    @Override
    public void onBindItemViewHolder(final SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
      final ItemHolder holder = (ItemHolder) viewHolder;

      // For an empty section, itemIndex is 0 and refers to the placeholder row, so nothing is read
      // from the list.
      switch (sectionIndex) {
        case 0: {
          if (!owned.isEmpty()) {
            holder.bind(owned.get(itemIndex));
          } else {
            holder.bindEmpty();
          }
          break;
        }
        case 1: {
          if (!other.isEmpty()) {
            holder.bind(other.get(itemIndex));
          } else {
            holder.bindEmpty();
          }
          break;
        }
        case 2: {
          if (!mine.isEmpty()) {
            holder.bind(mine.get(itemIndex));
          } else {
            holder.bindEmpty();
          }
          break;
        }
        default:
          holder.bindEmpty();
          break;
      }
    }

    private class HeaderHolder extends SectioningAdapter.HeaderViewHolder {
      TextView title;

      HeaderHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.group_title);
      }

      void bind(int title) {
        this.title.setText(title);
      }
    }

    /**
     * A single row layout serves both kinds of item, and the phone line is shown in the view with
     * id target_age.
     */
    private class ItemHolder extends SectioningAdapter.ItemViewHolder {
      View view;
      AppCompatImageView icon;
      TextView name;
      TextView number;

      ItemHolder(View itemView) {
        super(itemView);
        view = itemView;
        icon = (AppCompatImageView) itemView.findViewById(R.id.target_icon);
        name = (TextView) itemView.findViewById(R.id.target_name);
        number = (TextView) itemView.findViewById(R.id.target_age);
        // The layout's progress indicator is never used in this list.
        itemView.findViewById(R.id.progress).setVisibility(View.GONE);
      }

      void bind(final Team.Collar collar) {
        MobileTarget target = TargetManager.getInstance().getCollarForPhone(
            collar.getPhone(),
            1
        );

        icon.setVisibility(View.VISIBLE);
        // Without a local target, the row falls back to the default collar style tinted blue.
        if (target != null) {
          icon.setImageResource(target.getStyle().getDrawable());
          icon.setColorFilter(target.getColor().getFilter());
        } else {
          icon.setImageResource(TargetStyle.getDefault(CollarTarget.class).getDrawable());
          icon.setColorFilter(TargetColor.BLUE.getFilter());
        }

        name.setText(nameForCollar(collar, target));

        number.setVisibility(View.VISIBLE);
        // The owner, when present, is appended in parentheses after the phone.
        if (collar.getOwner() != null) {
          number.setText(collar.getPhone() + " (" + collar.getOwner() + ")");
        } else {
          number.setText(collar.getPhone());
        }

        // Listeners are set on every bind because holders are recycled between sections and item
        // types.
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            collarTapped(collar);
          }
        });
      }

      void bind(final CollarTarget collar) {
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(collar.getStyle().getDrawable());
        icon.setColorFilter(collar.getColor().getFilter());
        name.setText(collar.getName());

        number.setVisibility(View.VISIBLE);
        // A collar this device owns is marked with a localized owned label instead of an owner
        // name.
        if (collar instanceof ControlledCollarTarget && ((ControlledCollarTarget) collar).isOwned()) {
          number.setText(
              collar.getPhoneNumber()
                  + " ("
                  + getString(R.string.prefs_team_collar_owned)
                  + ")");
        } else {
          number.setText(collar.getPhoneNumber());
        }

        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            collarTapped(collar);
          }
        });
      }

      void bindEmpty() {
        icon.setVisibility(View.GONE);
        name.setText(R.string.no_targets);
        number.setVisibility(View.GONE);

        // Clearing the listener stops a recycled placeholder row from repeating the previous
        // item's tap action.
        view.setOnClickListener(null);
      }
    }

  }
}
