/*
 * Detaches one master device from a controlled collar by sending a DELETE to the path that names
 * both ids.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.ControlledCollarTarget;

public class RemoveCollarMasterTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
	private static final String REQUEST_URI = "collar/%s/master/%s";


	public RemoveCollarMasterTransaction(ControlledCollarTarget collar, long masterDeviceId) {
		super("http://cloud.example/api/v2/" + String.format(REQUEST_URI, String.valueOf(collar.getDeviceId()), String.valueOf(masterDeviceId)), SimpleResult.class);
		// The same path answers other methods, so the DELETE verb is what makes this a removal.
		setMethod("DELETE");
	}
}
