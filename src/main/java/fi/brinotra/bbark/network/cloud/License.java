/*
 * Holds the license state deserialized from the license server: its status, feature flags,
 * credentials, SMS verification details, session UUID and validity. Status strings decide whether
 * the license counts as active, and only an active license hands out its session UUID. Calling
 * invalidate moves the license to a reserved state, after which getSessionUuid throws.
 */
package fi.brinotra.bbark.network.cloud;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class License {
	private static final int FEATURE_FOLLOW_ONLY = 60;

	public static final String STATUS_RESERVED = "ALREADY_ACTIVATED";
	public static final String STATUS_UNKNOWN = "UNKNOWN_LICENSE";
	public static final String STATUS_ACTIVATION_SUCCESSFUL = "ACTIVATION_SUCCESS";
	public static final String STATUS_ACTIVE = "ACTIVE";
	public static final String STATUS_NOT_ACTIVE = "NOT_ACTIVE";
	public static final String STATUS_NOT_PRESENT = "NO LICENSE";
	public static final String STATUS_EXPIRED = "EXPIRED_LICENSE";

	private String status;
	/**
	 * Starts empty, so a License made by either constructor allows ownership.
	 */
	private List<Integer> featureFlags = new ArrayList<Integer>();
	private DateTime serverTime;
	private String username;
	private String password;
	private String phoneNumber;
	private String smsGatewayNumber;
	private String smsMessageBody;
	private DateTime validUntil;
	private String sessionUuid;
	private String clientUid;
	public String licenseKey;
	private Long pollInterval;
	private Boolean disposable;

	public License() {
	}

	public License(String status) {
		this.status = status;
	}

	/**
	 * ACTIVATION_SUCCESS counts as active just like ACTIVE; a null status is inactive.
	 */
	public boolean isActive() {
		return status != null
				&& (status.equals(STATUS_ACTIVE) || status.equals(STATUS_ACTIVATION_SUCCESSFUL));
	}

	/**
	 * Unlike isActive, this expects a non-null status.
	 */
	public boolean isExpired() {
		return status.equals(STATUS_EXPIRED);
	}

	/**
	 * Throws with the status and key in the message when the license is not active, so callers
	 * such as session transactions fail at construction instead of sending a null session.
	 */
	public String getSessionUuid() {
		if (!isActive())
			throw new RuntimeException("Attempt to use session UUID for inactive license: status "
					+ (status == null ? "(null)" : status) + ", key " + ((licenseKey != null) ? licenseKey : "(null)"));
		return sessionUuid;
	}

	public String getStatus() { return status; }
	public DateTime getServerTime() { return serverTime; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }
	/**
	 * Only fills a missing password; once one is set, later calls leave it unchanged.
	 */
	public void updatePassword(String newPasswird) {
		if (password == null)
			password = newPasswird;
	}
	public String getPhoneNumber() { return phoneNumber; }
	public SmsVerificationData getSmsVerificationData() {
		// falls back to a fixed gateway number and the license key when the server sends none
		return new SmsVerificationData((smsGatewayNumber != null) ? "+"+smsGatewayNumber : "+15555550100",
				(smsMessageBody != null)? smsMessageBody: licenseKey);
	}

	/**
	 * After this, isActive is false and getSessionUuid throws.
	 */
	public void invalidate() {
		status = STATUS_RESERVED;
	}

	public DateTime getValidUntil() {
		return validUntil;
	}

	public boolean isOwnershipAllowed() {
		// Ownership is refused only when the follow-only flag is present.
		return !featureFlags.contains(FEATURE_FOLLOW_ONLY);
	}

	static public class SmsVerificationData {
		public final String phoneNumber;
		public final String message;

		private SmsVerificationData(String phoneNumber, String message) {
			this.phoneNumber = phoneNumber;
			this.message = message;
		}
	}
}
