/*
 * Plain data holder for a collar master entry: license, phone number, validity and expiry.
 */
package fi.brinotra.bbark.network.cloud;

import org.joda.time.DateTime;

public class CollarMasterInfo {
    public long collarId;
    public String licenseNumber;
    public long licenseId;
    public long validityTimeMs;
    public String phoneNumber;
    public DateTime expiresAt;
}
