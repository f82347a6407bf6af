/*
 * Turns safety mode on or off by posting a status string to the same path that
 * QuerySafetyTransaction reads.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;

public class SetSafetyTransaction extends AuthenticatedJsonTransaction<SetSafetyTransaction.Request,
                                                                       SimpleResult> {
    private static final String REQUEST_PATH = "safety/status";

    static class Request {
        /**
         * true is sent as "ACTIVE" and false as "INACTIVE".
         */
        Request(boolean active) { status = active ? "ACTIVE" : "INACTIVE"; }
        String status;
    }

    public SetSafetyTransaction(boolean active) {
        super("https://team-api.example/api/v3/" + REQUEST_PATH,
              new Request(active),
              SimpleResult.class);

    }
}
