/*
 * Sets a mobile target's odometer to a given value in kilometres on the cloud.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.UserTarget;

public class ResetOdometerTransaction extends AuthenticatedJsonTransaction<ResetOdometerTransaction.Request, SimpleResult> {
	private static final String REQUEST_URI = "target/%1$s/reset";


	static class Request {
		double value;

		Request(double value) {
			this.value = value;
		}
	}

	public ResetOdometerTransaction(MobileTarget target, double km) {
		// User targets are addressed by their server UUID, and every other target by its own UUID.
		super("http://cloud.example/api/v2/" +
				String.format(REQUEST_URI,
					(target instanceof UserTarget ? ((UserTarget)target).getServerUUID() : target.getUUID())
							.toString()), new Request(km), SimpleResult.class);
	}
}
