/*
 * Asks the cloud service to create a share token for a controlled collar, valid until the given
 * expiration time, and returns a result carrying a URL.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.ResultWithUrl;
import fi.brinotra.bbark.target.ControlledCollarTarget;

import java.util.Locale;

public class FetchFollowerToken extends AuthenticatedJsonTransaction<FetchFollowerToken.Request, ResultWithUrl> {
	/**
	 * %1$d takes the collar's numeric device id.
	 */
	private static final String REQUEST_URI = "collar/%1$d/share";


	/**
	 * Serialized as the JSON body; it repeats the collar id that is already in the path.
	 */
	static class Request {
		private long collarId;
		private long expirationTime;

		Request(long collarId, long expirationTime) {
			this.collarId = collarId;
			this.expirationTime = expirationTime;
		}
	}


	public FetchFollowerToken(ControlledCollarTarget target, long expirationTime) {
		// Locale.ROOT keeps the id in plain ASCII digits whatever the default locale is.
		super("http://cloud.example/api/v2/" +
						String.format(Locale.ROOT, REQUEST_URI, target.getDeviceId()),
				new Request(target.getDeviceId(), expirationTime),
				ResultWithUrl.class);
	}
}
