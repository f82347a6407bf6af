/*
 * Reads the current safety status with an authenticated request that has no body.
 * SetSafetyTransaction uses the same path to change the status.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonResultTransaction;

public class QuerySafetyTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
    private static final String REQUEST_PATH = "safety/status";

    public QuerySafetyTransaction() {
        super("https://team-api.example/api/v3/" + REQUEST_PATH,
              SimpleResult.class);
    }
}
