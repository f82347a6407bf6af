/*
 * Creates a new team with the given name and user name. The server's reply is read as the new
 * Team.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

public class CreateTeamTransaction extends AuthenticatedJsonTransaction<CreateTeamTransaction.Request,
                                                                        Team> {
    private static final String REQUEST_PATH = "team/new";

    /**
     * Request body sent as-is; neither field is checked here.
     */
    static class Request {
        String name;
        String username;
        Request(String _name, String _username) {
            name = _name;
            username = _username;
        }
    }

    public CreateTeamTransaction(String name, String username) {
        super("https://team-api.example/api/v3/" + REQUEST_PATH,  new Request(name, username), Team.class);
    }
}
