/*
 * Request-and-response JSON counterpart of the result-only authenticated transaction. Before
 * sending, it reads the license credentials and sets them as the Authorization header, or sends no
 * such header when they are null.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.JsonTransaction;

import java.lang.reflect.Type;

import okhttp3.Request;

public class AuthenticatedJsonTransaction<TRequest, TResponse> extends JsonTransaction<TRequest, TResponse> {
    public AuthenticatedJsonTransaction(String url, TRequest request, Type responseType) {
        super(url, request, responseType);
    }

    @Override
    protected void prepareRequest(Request.Builder builder) {
        String cred = LicenseManager.getInstance().getCredentials();
        if (cred != null) {
            builder.header("Authorization", cred);
        }
    }
}
