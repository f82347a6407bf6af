/*
 * A map menu function for one team's chat. Its checked state shows whether the team has unread
 * messages. While attached it listens to the team, and each team change or message batch sets the
 * checked state from anyUnreadMessages.
 */
package fi.brinotra.bbark.main;

import android.content.Context;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.team.Team;

public class TeamChatFunction extends MapViewFunction implements Team.Listener {
    private Team team;

    TeamChatFunction(Context context, Team team, int id) {
        super(id, R.string.func_group_teams, 0, context, false, R.drawable.ic_chat_black_24dp, 0, 0);
        this.team = team;
        visibleWhenChecked = true;
    }

    @Override
    public String getKeyName() {
        // The key includes the team's UUID, so each team's chat function has a distinct key.
        return "teamchat-" + team.getUUID().toString();
    }

    @Override
    public String getTitle() {
        return String.format(App.getInstance().getString(R.string.menu_item_team_chat), team.getName());
    }

    @Override
    void onAttach() {
        super.onAttach();
        // The listener is added here and removed in onDetach, so the team only reaches an attached
        // function.
        team.addListener(this);
    }

    @Override
    void onDetach() {
        super.onDetach();
        team.removeListener(this);
    }

    @Override
    public void onTeamChanged(Team team) {
        setChecked(team.anyUnreadMessages());
    }

    @Override
    public void onTeamMessagesReceived(Team team, int positionStart, int itemCount) {
        setChecked(team.anyUnreadMessages());
    }

    @Override
    public void onTeamDrawingReceived(Team team, Team.Message message) {}

    @Override
    public void onSendCompleted(Team team, Team.Message message, boolean ok, int left) {}
}
