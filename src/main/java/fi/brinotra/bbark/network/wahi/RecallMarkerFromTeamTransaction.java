/*
 * Recalls a marker from a team. It posts an empty SimpleRequest to the marker's recall path under
 * the team.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleRequest;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.team.Team;

public class RecallMarkerFromTeamTransaction extends AuthenticatedJsonTransaction<SimpleRequest, SimpleResult> {
    private static final String REQUEST_PATH = "team/%1$s/marker/%2$s/recall";

    public RecallMarkerFromTeamTransaction(Team team, MarkerTarget marker) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString(), marker.getUUID().toString()),
                new SimpleRequest(), SimpleResult.class);
    }
}
