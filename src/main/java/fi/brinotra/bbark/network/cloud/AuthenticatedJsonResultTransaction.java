/*
 * Adds the license credentials as the Authorization header to the JSON result request being
 * prepared. The credentials are looked up each time, and no header is set when they are null.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.JsonResultTransaction;

import java.lang.reflect.Type;

import okhttp3.Request;

public class AuthenticatedJsonResultTransaction<T> extends JsonResultTransaction<T> {
    public AuthenticatedJsonResultTransaction(String url, Type resultType) {
        super(url, resultType);
    }

    @Override
    protected void prepareRequest(Request.Builder builder) {
        String cred = LicenseManager.getInstance().getCredentials();
        if (cred != null) {
            builder.header("Authorization", cred);
        }
    }
}
