/*
 * Fetches track positions for the current session's trackers, optionally only those after a given
 * id, as a list of target ids paired with positions.
 */
package fi.brinotra.bbark.network.shichi;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonResultTransaction;
import fi.brinotra.bbark.network.cloud.CloudTrackData;

import java.util.ArrayList;

public class FetchTrackerTrackTransaction extends AuthenticatedJsonResultTransaction<FetchTrackerTrackTransaction.Response> {

    private final static String REQUEST_PATH = "session/%s/tracker/track";
    private static final String KEY_AFTER = "after";

    public FetchTrackerTrackTransaction() {
        super("https://tracking.example/api/v3/" + String.format(REQUEST_PATH, LicenseManager.getInstance().getLicense().getSessionUuid()),
                Response.class);
        bypassThrottle();
    }
    
    /**
     * Sets the after parameter as a decimal string and returns this for chaining, e.g.
     * withAfter(120) sends after=120.
     */
    public FetchTrackerTrackTransaction withAfter(long after) {
        setParameter(KEY_AFTER, Long.toString(after));
        return this;
    }
    
    public static class Response {
        /**
         * Boxed, so it can be null when unset.
         */
        public Long lastId;
        public ArrayList<TargetData> data;
    }

    public static class TargetData {
        public Long targetId;
        public CloudTrackData position;
    }
}
