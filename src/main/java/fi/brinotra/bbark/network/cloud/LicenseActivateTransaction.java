/*
 * Activates a license key for this client on the license server, optionally transferring it from
 * another device, and returns the resulting License.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.util.Settings;

public class LicenseActivateTransaction extends AuthenticatedJsonTransaction<LicenseActivateTransaction.LicenseActivateRequest, License> {
    private static final String REQUEST_PATH = "license/activate";

    public static class LicenseActivateRequest{
        public String clientUid;
        public String licenseNumber;
        public Boolean transferLicense;
        public Boolean features;

        /**
         * The client uid is read from Settings when the request is built, and feature flags are
         * always requested.
         */
        public LicenseActivateRequest(String licenseNumber, boolean transferLicense){
            this.transferLicense = transferLicense;
            this.clientUid = Settings.getInstance().uid.get();
            this.licenseNumber = licenseNumber;
            this.features = true;
        }
    }

    public LicenseActivateTransaction(String licenseNumber, boolean transferLicense) {
        super("https://license.example/api/v3/" + REQUEST_PATH, new LicenseActivateRequest(licenseNumber, transferLicense), License.class);
    }
}
