/*
 * Removes a collar from a team by its phone number. It posts the number to the team's target
 * removal path and reads a SimpleResult.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

public class RemoveTeamCollarTransaction extends AuthenticatedJsonTransaction<RemoveTeamCollarTransaction.Request,
                                                                        SimpleResult> {
    /**
     * %1$s is the team UUID string.
     */
    private static final String REQUEST_PATH = "team/%1$s/target/remove";


    static class Request {
        String phoneNumber;

        Request(String _phoneNumber) {
            phoneNumber = _phoneNumber;
        }
    }

    public RemoveTeamCollarTransaction(Team team, String phoneNumber) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString()),
              new Request(phoneNumber),
              SimpleResult.class);

    }
}
