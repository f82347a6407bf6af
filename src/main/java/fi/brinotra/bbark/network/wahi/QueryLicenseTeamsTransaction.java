/*
 * Lists the teams for the current license. It sends the UUID and version of each team the caller
 * already holds, and reads back a list of Teams.
 */
package fi.brinotra.bbark.network.wahi;

import com.google.gson.reflect.TypeToken;

import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class QueryLicenseTeamsTransaction extends AuthenticatedJsonTransaction<ArrayList<QueryLicenseTeamsTransaction.TeamIn>,
                                                                               ArrayList<Team>> {
    private static final String REQUEST_PATH = "team/list";

    /**
     * The pair sent for each held team, so the server can compare versions.
     */
    static class TeamIn {
        UUID uuid;
        long version;

        TeamIn(Team team) {
            uuid = team.getUUID();
            version = team.getVersion();
        }
    }

    /**
     * A null list is treated like an empty one, so the body is still a JSON array.
     */
    private static ArrayList<TeamIn> makeInput(List<Team> teams) {
        ArrayList<TeamIn> input = new ArrayList<TeamIn>();
        if (teams != null) {
            for (Team team: teams) {
                input.add(new TeamIn(team));
            }
        }

        return input;
    }

    public QueryLicenseTeamsTransaction(List<Team> teams) {
        // A TypeToken is used because ArrayList<Team>.class cannot carry the element type.
        super("https://team-api.example/api/v3/" + REQUEST_PATH,  makeInput(teams),
                new TypeToken<ArrayList<Team>>(){}.getType());
    }
}
