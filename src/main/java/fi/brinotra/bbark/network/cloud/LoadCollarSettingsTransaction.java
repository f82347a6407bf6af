/*
 * Downloads the stored settings of one controlled collar, addressed by its device id.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.target.ControlledCollarTarget;

public class LoadCollarSettingsTransaction extends AuthenticatedJsonResultTransaction<CollarSettings> {
	private static final String REQUEST_URI = "collar/%s";


	public LoadCollarSettingsTransaction(ControlledCollarTarget controlledCollar) {
		super("http://cloud.example/api/v2/" + String.format(REQUEST_URI, controlledCollar.getDeviceId()), CollarSettings.class);
	}
}
