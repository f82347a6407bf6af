/*
 * Sends a marker's current state to a team with PUT. The marker's folder reference is cleared when
 * it points at the team itself.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.team.Team;

public class UpdateTeamMarkerTransaction extends AuthenticatedJsonTransaction<MarkerData, SimpleResult> {
    private static final String REQUEST_PATH = "team/%1$s/marker/%2$s";

    /**
     * A folderUuid equal to the team's UUID is sent as null; any other folder, or none, is left as
     * it is.
     */
    private static MarkerData makeMarkerData(Team team, MarkerTarget target) {
        MarkerData data = new MarkerData(target);
        if (data.folderUuid != null && data.folderUuid.equals(team.getUUID()))
            data.folderUuid = null;

        return data;
    }
    public UpdateTeamMarkerTransaction(Team team, MarkerTarget target) {
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, team.getUUID().toString(), target.getUUID().toString()),
                makeMarkerData(team, target),
                SimpleResult.class);

        // Set after super so that PUT replaces the base class's default method.
        setMethod("PUT");
    }

}
