/*
 * Removes a collar or client target from the current license session. Either overload builds the
 * session path from the license's session UUID, so construction throws when the license is not
 * active.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.MobileTarget;

public class RemoveTrackingTargetTransaction extends AuthenticatedJsonTransaction<RemoveTrackingTargetTransaction.Request, SimpleResult> {
	private static final String REQUEST_URI = "session/%s/target/remove";

	/**
	 * Exactly one of the two ids is set; the other stays null, and Gson leaves null fields out of
	 * the JSON by default.
	 */
	static class Request {
		Long collarId;
		Long clientId;

		Request(long targetId, boolean isClient) {
			if (isClient)
				clientId = targetId;
			else
				collarId = targetId;
		}
	}

	public RemoveTrackingTargetTransaction(MobileTarget target) {
		// Derives whether the target is a client from its type.
		super("http://cloud.example/api/v2/" +
				String.format(REQUEST_URI, LicenseManager.getInstance().getLicense().getSessionUuid()),
				new Request(target.getDeviceId(), target instanceof ClientTarget),
				SimpleResult.class);
	}

	/**
	 * Used when only the raw id and kind are known.
	 */
	public RemoveTrackingTargetTransaction(long targetId, boolean isClient) {
		super("http://cloud.example/api/v2/" +
						String.format(REQUEST_URI, LicenseManager.getInstance().getLicense().getSessionUuid()),
				new Request(targetId, isClient),
				SimpleResult.class);
	}
}
