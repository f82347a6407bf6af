/*
 * Changes how joining works for a team by posting one of three joining values to the team's path.
 * The Result may carry a token.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

public class UpdateTeamJoiningTransaction extends AuthenticatedJsonTransaction<UpdateTeamJoiningTransaction.Request,
                                                UpdateTeamJoiningTransaction.Result> {
    private static final String REQUEST_PATH = "team/%1$s";

    /**
     * Values for the joining field; the constructor takes any string, so these constants are what
     * callers are expected to pass.
     */
    public static final String JOINING_ON = "ON";
    public static final String JOINING_OFF = "OFF";
    public static final String JOINING_NEW_TOKEN = "NEW_TOKEN";

    /**
     * The token field is read from the reply, for example after asking for a new token.
     */
    public static class Result extends SimpleResult {
        private String token;

        public String getToken() { return token; }
    }

    static class Request {
        String joining;

        Request(String _joining) {
            joining = _joining;
        }
    }

    public UpdateTeamJoiningTransaction(Team team, String joining) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString()),
              new Request(joining),
              Result.class);
    }
}
