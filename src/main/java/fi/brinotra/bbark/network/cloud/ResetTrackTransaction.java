/*
 * Clears a mobile target's stored track by sending a DELETE to the target's data path.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.UserTarget;

public class ResetTrackTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
	private static final String REQUEST_URI = "target/%1$s/data";


	public ResetTrackTransaction(MobileTarget target) {
		super("http://cloud.example/api/v2/" +
						String.format(REQUEST_URI,
								(target instanceof UserTarget? ((UserTarget)target).getServerUUID(): target.getUUID()).toString()),
				SimpleResult.class);
		setMethod("DELETE");
	}
}
