/*
 * Registers a collar with a team by phone number and display name. It sends an authenticated JSON
 * request to the team's target path and reads a SimpleResult back.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

public class AddTeamCollarTransaction extends AuthenticatedJsonTransaction<AddTeamCollarTransaction.Request,
                                                                           SimpleResult> {
    /**
     * %1$s is filled with the team's UUID string.
     */
    private static final String REQUEST_PATH = "team/%1$s/target";

    static class Request {
        String phoneNumber;
        String name;

        Request(String _phoneNumber, String _name) {
            phoneNumber = _phoneNumber;
            name = _name;
        }
    }

    public AddTeamCollarTransaction(Team team, String phoneNumber, String name) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString()),
              new Request(phoneNumber, name), SimpleResult.class);
    }
}
