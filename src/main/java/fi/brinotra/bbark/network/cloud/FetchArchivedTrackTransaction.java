/*
 * Requests the download location of one archived track, identified by its UUID and optionally
 * unlocked with a PIN, and interprets the server's status.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.util.Util;

import java.util.UUID;

public class FetchArchivedTrackTransaction extends AuthenticatedJsonResultTransaction<FetchArchivedTrackTransaction.Response> {
	/**
	 * The track's UUID string fills the %1$s slot.
	 */
	private static final String REQUEST_URI = "archive/target/%1$s/data";


	static public class Response {
		private UUID uuid;
		private String status;
		private String archiveUrl;

		private Response() {}


		/**
		 * Yields the archive URL only when the status is FOUND, otherwise null.
		 */
		public String getUrl() {
			return Util.equal(status, "FOUND")? archiveUrl: null;
		}

		public boolean needsPin() { return Util.equal(status, "INCORRECT_PIN"); }
	}


	/**
	 * The pin parameter is sent only when a password is given.
	 */
	public FetchArchivedTrackTransaction(ArchivedTrack track, String password) {
		super("http://cloud.example/api/v2/" + String.format(REQUEST_URI, track.getUuid().toString()), Response.class);
		if (password != null)
			setParameter("pin", password);
	}
}
