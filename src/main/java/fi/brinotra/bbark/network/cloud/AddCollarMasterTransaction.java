/*
 * Adds a phone number as a master of the given collar through an authenticated JSON request to the
 * collar's master2 endpoint, optionally with a validity time, and reads back a license id
 * response.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.target.ControlledCollarTarget;

public class AddCollarMasterTransaction
        extends AuthenticatedJsonTransaction<AddCollarMasterTransaction.Request, LicenseIdResponse> {
    private static final String REQUEST_URI = "collar/%s/master2";

    static class Request {
        long collarId;
        String phoneNumber;
        Long validityTimeMs;

        Request(long collarId, String phoneNumber, Long validityTimeMs) {
            this.collarId = collarId;
            this.phoneNumber = phoneNumber;
            this.validityTimeMs = validityTimeMs;
        }
    }

    public AddCollarMasterTransaction(ControlledCollarTarget collar, String phoneNumber, Long validityTimeMs) {
        // The collar's device id is used twice: in the URL path and in the request body.
        super("http://cloud.tracker.example/api/v2/" + String.format(REQUEST_URI, collar.getDeviceId()),
                new Request(collar.getDeviceId(), phoneNumber, validityTimeMs),
                LicenseIdResponse.class);
    }
}
