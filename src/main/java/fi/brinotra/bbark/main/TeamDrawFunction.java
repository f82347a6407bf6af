/*
 * A map menu function for drawing to one team, with a per-team key and a title built from the team
 * name.
 */
package fi.brinotra.bbark.main;

import android.content.Context;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.team.Team;

public class TeamDrawFunction extends MapViewFunction {
    private Team team;

    TeamDrawFunction(Context context, Team team, int id) {
        super(id, R.string.func_group_teams, 0, context, false, R.drawable.ic_gesture_black_24dp, 0, 0);
        this.team = team;
        visibleWhenChecked = true;
    }

    /**
     * The static form builds the key from a UUID string without an instance, and the instance
     * getKeyName uses it too, so both give the same "teamdraw-<uuid>" key.
     */
    public static String getKeyName(String team) {
        return "teamdraw-" + team;
    }

    @Override
    public String getKeyName() {
        return getKeyName(team.getUUID().toString());
    }

    @Override
    public String getTitle() {
        return String.format(App.getInstance().getString(R.string.menu_item_team_draw), team.getName());
    }
}
