/*
 * Posts a chat message for a mobile target, stamped with the time and position of a track point,
 * and returns a status together with the stored track data.
 */
package fi.brinotra.bbark.network.cloud;

import com.google.gson.annotations.SerializedName;

import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TrackDataPoint;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class PostChatMessageTransaction extends AuthenticatedJsonTransaction<PostChatMessageTransaction.Request, PostChatMessageTransaction.Response> {
	private static final String REQUEST_URI = "target/%1$s/data";


	static class Request {
		String time;
		double lat;
		/**
		 * Java cannot name a field long, so the longitude field is renamed on the wire.
		 */
		@SerializedName("long")
		double lon;
		String msg;

		Request(TrackDataPoint target, String message) {
			// The time is written in UTC in the basic ISO form yyyyMMdd'T'HHmmssZ, without
			// milliseconds.
			time = new DateTime(target.getTime()).toString(ISODateTimeFormat.basicDateTimeNoMillis()
					.withZoneUTC());
			lon = target.getLongitude();
			lat = target.getLatitude();
			msg = message;
		}
	}


	public static class Response {
		public String status;
		public CloudTrackData result;

		Response() {}
	}


	public PostChatMessageTransaction(MobileTarget target, TrackDataPoint trackDataPoint, String msg) {
		super("http://cloud.example/api/v2/" +
				String.format(REQUEST_URI, target.getUUID().toString()), new Request(trackDataPoint, msg), Response.class);
	}
}
