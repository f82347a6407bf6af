/*
 * Process-wide registry of MapViewFunction objects that turns them into an ordered, grouped list
 * for display and looks them up by key. Package code adds and removes functions. getSnapshot
 * groups them by group id and title, orders the groups by the fixedGroups table with unlisted
 * groups last, and sorts members by title where the table's flags ask for it.
 */
package fi.brinotra.bbark.main;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewFunctionRegistry {

  /** Singleton **/

  private static ViewFunctionRegistry instance;
  /**
   * Created lazily on first call; synchronized so that concurrent first calls share one instance.
   */
  public static synchronized ViewFunctionRegistry getInstance() {
    if (instance == null) {
      instance = new ViewFunctionRegistry();
    }
    return instance;
  }

  /** Model class ViewFunction **/

  public static class ViewFunction {
    String title;
    String key;

    ViewFunction(String title, String key) {
      this.title = title;
      this.key = key;
    }

    public String getTitle() {
      return title;
    }

    public String getKey() {
      return key;
    }
  }

  /** Model class Group **/

  public static class Group {
    String title;
    int gid;
    List<ViewFunction> members = new ArrayList<ViewFunction>();

    Group(int gid, int rstr) {
      this.gid = gid;
      this.title = App.getInstance().getString(rstr);
    }

    Group(int gid, String title) {
      this.gid = gid;
      this.title = title;
    }

    public String getTitle() {
      return title;
    }

    public List<ViewFunction> getMembers() {
      return members;
    }
  }

  /** Fixed group order, each group id followed by its sort flags **/

  private static final int[] fixedGroups = {
      R.string.func_group_main, 0,
      R.string.func_group_main_menu, 0,
      R.string.func_group_info, 1,
      R.string.func_group_teams, 1,
      R.string.func_group_base_maps, 0,
      R.string.menu_item_map_layers, 0,
      R.string.target_list_section_owned, 1,
      R.string.target_list_section_tracked, 1,
      R.string.target_folder_general, 1,
      R.string.func_group_markers, 3,
  };

  /**
   * Flag bits read from fixedGroups: bit 0 sorts a group's members by title, bit 1 sorts groups
   * sharing a gid by title, and 3 enables both.
   */
  private static final int ITEMS_SORT = (1 << 0);
  private static final int GROUPS_SORT = (1 << 1);

  /** State **/

  private List<MapViewFunction> functions = new ArrayList<MapViewFunction>();

  /** Reset the function registry **/

  void reset() {
    functions.clear();
  }

  /** Dynamic (de)registry **/

  void registerFunction(MapViewFunction func) {
    functions.add(func);
  }

  void unregisterFunction(MapViewFunction func) {
    // Removes the first equal entry; a function that was never registered leaves the list
    // unchanged.
    functions.remove(func);
  }

  /** List the registered functions into a consumer-friendly data structure **/

  public List<Group> getSnapshot() {
    ArrayList<Group> ans = new ArrayList<Group>();
    // load the snapshot
    for (MapViewFunction mvf : functions) {
      int gid = mvf.getGroupId();
      String group = mvf.getGroup();
      // Groups are keyed by the pair of id and title, so one gid with two titles yields two
      // groups; at this point members keep their registration order.
      int idx = 0;
      for (;idx < ans.size(); idx++) {
        if (gid == ans.get(idx).gid && group.equals(ans.get(idx).title)) {
          break;
        }
      }
      if (idx >= ans.size()) {
        ans.add(new Group(gid, group));
      }
      ans.get(idx).members.add(new ViewFunction(mvf.getTitle(), mvf.getKeyName()));
    }
    // arrange the fixed groups in the prescribed order, unknown groups last
    Collections.sort(ans, new Comparator<Group>(){
      @Override
      public int compare(Group lhs, Group rhs) {
        // Position in fixedGroups, defaulting to its length, so unlisted ids sort after all listed
        // ones.
        int lhx = fixedGroups.length;
        int rhx = fixedGroups.length;
        for (int x = 0; x < fixedGroups.length; x += 2) {
          if (fixedGroups[x] == lhs.gid) {
            lhx = x;
            break;
          }
        }
        for (int x = 0; x < fixedGroups.length; x += 2) {
          if (fixedGroups[x] == rhs.gid) {
            rhx = x;
            break;
          }
        }
        if (lhx != rhx) {
          return lhx - rhx;
        }
        // Because Collections.sort is stable, groups with the same listed gid keep their insertion
        // order unless bit 1 is set. Unlisted groups are always ordered by title, ignoring case.
        if (lhx < fixedGroups.length && (fixedGroups[lhx + 1] & GROUPS_SORT) == 0) {
          return 0;
        }
        return lhs.title.compareToIgnoreCase(rhs.title);
      }
    });
    // sort the individual groups where indicated by the fixedGroups flag
    for (Group g : ans) {
      int x;
      for (x = 0; x < fixedGroups.length; x += 2) {
        if (g.gid == fixedGroups[x]) {
          break;
        }
      }
      // Members of unlisted groups are always sorted, and members of listed groups only where bit
      // 0 is set.
      if (x >= fixedGroups.length || (fixedGroups[x+1] & ITEMS_SORT) != 0) {
        Collections.sort(g.members, new Comparator<ViewFunction>(){
          @Override
          public int compare(ViewFunction lhs, ViewFunction rhs) {
            return lhs.title.compareToIgnoreCase(rhs.title);
          }
        });
      }
    }
    // The outer list is read-only, but the groups and the member lists inside it can still be
    // changed.
    return Collections.unmodifiableList(ans);
  }

  public MapViewFunction findFunction(String key) {
    for (MapViewFunction func : functions) {
      // Returns the first function in registration order whose key equals the argument, or null if
      // none does.
      if (func.getKeyName().equals(key)) {
        return func;
      }
    }
    return null;
  }

}
