/*
 * Checks a license key against the license server, sending the client uid and the device locale's
 * country and language, and returns the License with its feature flags.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.util.Settings;

import java.util.Locale;

public class LicenseCheckTransaction extends ClientInfoAugmentedJsonTransaction<LicenseCheckTransaction.LicenseCheckRequest, License> {
    private static final String REQUEST_PATH = "license/check";

    private String licenseKey;

    public static class LicenseCheckRequest {
        public String clientUid;
        public String licenseNumber;
        public String country;
        public String language;
        public Boolean features;

        /**
         * Locale and uid values are captured when the request is built, not when it is sent.
         */
        public LicenseCheckRequest(String licenseNumber) {
            this.clientUid = Settings.getInstance().uid.get();
            this.licenseNumber = licenseNumber;
            this.country = Locale.getDefault().getCountry();
            this.language = Locale.getDefault().getLanguage();
            this.features = true;
        }
    }

    public LicenseCheckTransaction(String licenseKey) {
        super("https://license.example/api/v3/" + REQUEST_PATH, new LicenseCheckRequest(licenseKey), License.class);
    }
}
