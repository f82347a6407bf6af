/*
 * Asks the server for a URL where a private map file can be uploaded.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.map.PrivateMap;

public class RequestMapUploadTargetTransaction extends AuthenticatedJsonResultTransaction<RequestMapUploadTargetTransaction.Result> {
	private static final String REQUEST_URI = "license/map/upload";

	static public class Result {
		public String uploadUrl;

		private Result() {
		}
	}

	public RequestMapUploadTargetTransaction(PrivateMap map) {
		super("http://cloud.example/api/v2/" + REQUEST_URI, Result.class);
		// The map's content type is sent so the server can prepare a matching target.
		setParameter("type", map.getContentType());
	}
}
