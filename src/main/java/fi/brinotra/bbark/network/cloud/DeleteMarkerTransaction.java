/*
 * Removes a marker by sending an authenticated DELETE to the license marker URL built from the
 * marker's UUID; the response is parsed as a SimpleResult status.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.MarkerTarget;

public class DeleteMarkerTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
    private static final String REQUEST_URI = "license/marker/%s";

    public DeleteMarkerTransaction(MarkerTarget marker) {
        super("http://cloud.tracker.example/api/v2/" + String.format(REQUEST_URI, marker.getUUID().toString()),
                SimpleResult.class);
        setMethod("DELETE");
    }
}
