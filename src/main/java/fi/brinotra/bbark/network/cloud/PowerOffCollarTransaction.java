/*
 * Asks the cloud to put a controlled collar to sleep and returns a simple result.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.ControlledCollarTarget;

public class PowerOffCollarTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
    private static final String REQUEST_URI = "collar/%s/sleep";


    public PowerOffCollarTransaction(ControlledCollarTarget collar) {
        super("http://cloud.example/api/v2/" + String.format(REQUEST_URI, String.valueOf(collar.getDeviceId())), SimpleResult.class);
    }
}
