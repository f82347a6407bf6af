/*
 * Loads one team by its UUID and reads the reply as a Team.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.cloud.AuthenticatedJsonResultTransaction;
import fi.brinotra.bbark.team.Team;

import java.util.UUID;

public class FetchTeamTransaction extends AuthenticatedJsonResultTransaction<Team> {
    private static final String REQUEST_PATH = "team/%1$s";

    public FetchTeamTransaction(UUID teamId) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, teamId.toString()),
              Team.class);
    }
}
