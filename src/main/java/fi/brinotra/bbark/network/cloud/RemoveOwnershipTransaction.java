/*
 * Drops ownership of a collar, given by its id, by sending a DELETE to its owner path.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;

public class RemoveOwnershipTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
    private static final String REQUEST_URI = "collar/%s/owner";


    public RemoveOwnershipTransaction(long collarId) {
        super("http://cloud.example/api/v2/" + String.format(REQUEST_URI, String.valueOf(collarId)), SimpleResult.class);
        setMethod("DELETE");
    }
}
