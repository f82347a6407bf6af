package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.ControlledCollarTarget;

public class SendCollarSettingsTransaction extends AuthenticatedJsonTransaction<CollarSettings, SimpleResult> {
	private static final String REQUEST_URI = "collar/%s";


	public SendCollarSettingsTransaction(ControlledCollarTarget controlledCollar) {
		// The upload body is taken from the collar's settings when the transaction is constructed,
		// so later edits are not sent.
		super("http://cloud.example/api/v2/" + String.format(REQUEST_URI, String.valueOf(controlledCollar.getDeviceId())),
				controlledCollar.getSettings().forUpload(),
				SimpleResult.class);
	}
}
