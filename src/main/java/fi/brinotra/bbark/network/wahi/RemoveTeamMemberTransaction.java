/*
 * Removes a member from a team by sending DELETE. When memberId is null, the id segment is left
 * off.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonResultTransaction;
import fi.brinotra.bbark.team.Team;

public class RemoveTeamMemberTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
    private static final String REQUEST_PATH = "team/%1$s/member";

    public RemoveTeamMemberTransaction(Team team, Long memberId) {
        // With a null memberId the URL ends at ".../member"; otherwise the decimal id is appended
        // after a slash.
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString()) + (memberId == null ? "" : "/" + memberId.toString()),
              SimpleResult.class);
        setMethod("DELETE");
    }
}
