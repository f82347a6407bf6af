/*
 * Builds a request that sends a new role for one team member, addressed by the team's UUID and
 * numeric user id in the path, and hands a Request holding the role to the superclass with
 * SimpleResult as the result type.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

import java.util.Locale;

public class UpdateTeamMemberRoleTransaction extends AuthenticatedJsonTransaction<UpdateTeamMemberRoleTransaction.Request, SimpleResult> {

    private static final String REQUEST_PATH = "team/%1$s/member/%2$d";

    public UpdateTeamMemberRoleTransaction(Team team, long userId, String role) {
        // Locale.ROOT keeps %d from using locale-specific digits, so the user id in the path stays
        // ASCII.
        super("https://api.example/api/v3/" + String.format(Locale.ROOT, REQUEST_PATH, team.getUUID().toString(), userId),
                new Request(role), SimpleResult.class);
    }

    static class Request {
        private String role;

        Request(String role) {
            this.role = role;
        }
    }

}
