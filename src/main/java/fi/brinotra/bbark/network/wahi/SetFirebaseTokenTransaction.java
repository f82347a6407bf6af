/*
 * Sends a Firebase token to the license endpoint with an authenticated JSON request, and reads a
 * SimpleResult.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;

public class SetFirebaseTokenTransaction extends AuthenticatedJsonTransaction<SetFirebaseTokenTransaction.Request,
                                                                              SimpleResult> {
    /**
     * The token is sent unchanged; null is not checked here.
     */
    static class Request {
        Request(String _token) { token = _token; }
        String token;
    }

    private static final String REQUEST_PATH = "license/firebase";

    public SetFirebaseTokenTransaction(String token) {
        super("https://team-api.example/api/v3/" + REQUEST_PATH,
              new Request(token),
              SimpleResult.class);

    }
}
