/*
 * Joins a team with an invitation token and a display name, and reads the joined Team back.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

public class JoinTeamTransaction extends AuthenticatedJsonTransaction<JoinTeamTransaction.Request,
                                                                        Team> {
    private static final String REQUEST_PATH = "team/join";

    /**
     * Token and name are sent as given; they are not checked here.
     */
    static class Request {
        String token;
        String name;

        Request(String _token, String _name) {
            token = _token;
            name = _name;
        }
    }

    public JoinTeamTransaction(String token, String name) {
        super("https://team-api.example/api/v3/" + REQUEST_PATH,  new Request(token, name), Team.class);
    }
}
