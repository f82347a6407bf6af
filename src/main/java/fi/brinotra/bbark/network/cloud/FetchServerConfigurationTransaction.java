/*
 * Loads the client configuration from the cloud: a revision string, an optional admin message and
 * a poll interval.
 */
package fi.brinotra.bbark.network.cloud;

public class FetchServerConfigurationTransaction extends AuthenticatedJsonResultTransaction<FetchServerConfigurationTransaction.Response> {
	private static final String REQUEST_PATH = "client/config";

	public FetchServerConfigurationTransaction() {
		super("http://cloud.example/api/v2/" + REQUEST_PATH, Response.class);
	}

	public class Response {
		public String rev;
		public String adminMessage;
		public long pollInterval;

		Response() {}
	}
}
