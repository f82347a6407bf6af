/*
 * Builds a query for track data in the current license session. Optional history, after and before
 * parameters narrow the time window, and an optional long poll waits for one target. Builder
 * methods change the query parameters and also keep a copy of each value so the getters can report
 * it.
 */
package fi.brinotra.bbark.network.cloud;

import com.google.gson.reflect.TypeToken;

import fi.brinotra.bbark.license.LicenseManager;

import java.util.ArrayList;
import java.util.UUID;

public class FetchTrackDataTransaction extends AuthenticatedJsonResultTransaction<ArrayList<CloudTrackData>> {
	private static final String REQUEST_PATH = "session/%s/data";
	private static final String KEY_AFTER = "after";
	private static final String KEY_BEFORE = "before";
	private static final String KEY_HISTORY = "history";
	private static final String KEY_TIMEOUT = "poll";
	private static final String KEY_TARGET = "pollTarget";

	private static final int DEFAULT_HISTORY = 150;

	/**
	 * Each field mirrors the parameter of the same name; after and before read 0 until their
	 * with-method is called, and those parameters are not sent until then.
	 */
	private int history = DEFAULT_HISTORY;
	private long after = 0;
	private long before = 0;

	public FetchTrackDataTransaction() {
		// Reading the session UUID throws a RuntimeException unless the current license is active,
		// so this transaction can only be built while a license is active.
		super("http://cloud.example/api/v2/" +
						String.format(REQUEST_PATH,
								LicenseManager.getInstance().getLicense().getSessionUuid()),
				new TypeToken<ArrayList<CloudTrackData>>() {
				}.getType());
		// Sends the default history window even when withHistory is never called by the caller.
		this.withHistory(DEFAULT_HISTORY);
	}

	public FetchTrackDataTransaction withHistory(int historyInSeconds) {
		setParameter(KEY_HISTORY, Integer.toString(historyInSeconds));
		history = historyInSeconds;
		return this;
	}

	public int getHistory() {
		return history;
	}

	public FetchTrackDataTransaction withAfter(long after) {
		setParameter(KEY_AFTER, Long.toString(after));
		this.after = after;
		return this;
	}

	public long getAfter() {
		return after;
	}

	public FetchTrackDataTransaction withBefore(long before) {
		setParameter(KEY_BEFORE, Long.toString(before));
		this.before = before;
		return this;
	}

	public long getBefore() {
		return before;
	}

	public FetchTrackDataTransaction waitingForTarget(UUID targetUuid, long maxTimeoutMillis) {
		setParameter(KEY_TARGET, targetUuid.toString());
		// For example, 1500 ms gives (1500+999)/1000 = 2 seconds, and 1000 ms gives exactly 1.
		setParameter(KEY_TIMEOUT, Long.toString((maxTimeoutMillis + 999) / 1000)); // round up to full seconds
		// Long-poll requests are exempted from throttling so they are not delayed on top of their
		// own wait.
		bypassThrottle();
		return this;
	}
}
