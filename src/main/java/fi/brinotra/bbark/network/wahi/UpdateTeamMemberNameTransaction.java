/*
 * Builds a request that sends a new member name for a team. The team's UUID is formatted into the
 * path under a fixed API base URL, and the name is wrapped in a Request that goes to the
 * superclass with SimpleResult as the result type.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

public class UpdateTeamMemberNameTransaction extends AuthenticatedJsonTransaction<UpdateTeamMemberNameTransaction.Request, SimpleResult> {

    private static final String REQUEST_PATH = "team/%1$s/member";

    public UpdateTeamMemberNameTransaction(Team team, String name) {
        super("https://api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString()),
                new Request(name), SimpleResult.class);
    }

    static class Request {
        private String name;

        Request(String name) {
            this.name = name;
        }
    }

}
