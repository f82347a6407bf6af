/*
 * Holds a license id returned by the server, which defaults to 0 when it is absent.
 */
package fi.brinotra.bbark.network.cloud;

public class LicenseIdResponse {

    private long licenseId;

    public LicenseIdResponse() {
    }

    public long getLicenseId() {
        return licenseId;
    }
}
