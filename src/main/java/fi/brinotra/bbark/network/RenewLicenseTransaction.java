package fi.brinotra.bbark.network;

import fi.brinotra.bbark.util.Settings;

public class RenewLicenseTransaction extends JsonResultTransaction<SimpleResult> {
    public static final String ERROR_NO_LICENSE         = "NO_LICENSE";
    public static final String ERROR_ALREADY_ACTIVE     = "ALREADY_ACTIVE";
    public static final String ERROR_FEATURE_MISMATCH   = "FEATURE_MISMATCH";

    public RenewLicenseTransaction(String newLicense) {
        super(NetworkConfig.RENEW_SERVICE_URL, SimpleResult.class);
        setParameter("old", Settings.getInstance().licenseId.get());
        setParameter("new", newLicense);
    }
}
