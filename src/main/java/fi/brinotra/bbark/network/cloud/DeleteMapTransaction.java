/*
 * Deletes a private map with an authenticated DELETE to the license map URL ending in the map's
 * tag, and expects a SimpleResult status back.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.map.PrivateMap;
import fi.brinotra.bbark.network.SimpleResult;

public class DeleteMapTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
    private static final String REQUEST_URI = "license/map/";

    public DeleteMapTransaction(PrivateMap map) {
        super("http://cloud.tracker.example/api/v2/" + REQUEST_URI + map.getTag(),
                SimpleResult.class);
        setMethod("DELETE");
    }
}
