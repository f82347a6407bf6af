/*
 * Sends a team's editable details to the team's own path: its name, its Reviiri login pair and its
 * Oma Riista map list. The reply is read as a SimpleResult.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.team.Team;

import java.util.ArrayList;

public class UpdateTeamDetailsTransaction extends AuthenticatedJsonTransaction<UpdateTeamDetailsTransaction.Request,
                                                                        SimpleResult> {
    private static final String REQUEST_PATH = "team/%1$s";


    static class Request {
        static class ReviiriInfo {
            String userid;
            String password;
        }

        String name;
        /**
         * The initializer is overwritten by the constructor, which builds its own ReviiriInfo.
         */
        ReviiriInfo reviiri = new ReviiriInfo();
        ArrayList<String> omariista = new ArrayList<String>();

        Request(Team team) {
            name = team.getName();
            reviiri = new ReviiriInfo();
            reviiri.userid = team.getReviiriUserid();
            reviiri.password = team.getReviiriPassword();
            // When the team has no map list, omariista stays an empty list rather than null.
            if (team.getOmaRiistaMaps() != null)
                omariista.addAll(team.getOmaRiistaMaps());
        }
    }

    public UpdateTeamDetailsTransaction(Team team) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString()),
              new Request(team),
              SimpleResult.class);

    }
}
