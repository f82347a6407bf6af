/*
 * Deletes one marker from a team by sending DELETE to a path built from the team UUID and the
 * marker UUID. No request body is passed.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonResultTransaction;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.team.Team;

public class DeleteTeamMarkerTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
    private static final String REQUEST_PATH = "team/%1$s/marker/%2$s";

    public DeleteTeamMarkerTransaction(Team team, MarkerTarget marker) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString(), marker.getUUID().toString()),
              SimpleResult.class);

        // Set after the super call so that it replaces whatever method the base class chose.
        setMethod("DELETE");
    }

}
