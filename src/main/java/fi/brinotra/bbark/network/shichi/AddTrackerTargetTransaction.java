/*
 * Builds an authenticated JSON transaction that asks the server to add a tracker to the current
 * license's session, sending a share name, a code and a device type and reading back a Response.
 * Each constructor reads the session UUID from LicenseManager once, at construction, and formats
 * it into the request path. Each constructor also picks the Request factory that sets the type.
 */
package fi.brinotra.bbark.network.shichi;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonTransaction;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.target.TrackerClientTarget;
import fi.brinotra.bbark.target.TrackerTarget;

public class AddTrackerTargetTransaction extends AuthenticatedJsonTransaction<AddTrackerTargetTransaction.Request,AddTrackerTargetTransaction.Response> {

    private static final String REQUEST_URI = "session/%s/tracker";
    
    /**
     * isClient true sends a CLIENT request and false a COLLAR one; the code travels in the
     * request's password field.
     */
    public AddTrackerTargetTransaction(String shareName, String code, boolean isClient) {
        super("https://tracking.example/api/v3/" + String.format(REQUEST_URI, LicenseManager.getInstance().getLicense().getSessionUuid()), 
                isClient ? Request.forClient(shareName, code) : Request.forCollar(shareName, code),
                Response.class);
    }

    /**
     * The type follows the target's class: a TrackerClientTarget gives CLIENT and any other
     * TrackerTarget gives COLLAR; only the target's share name is taken from it.
     */
    public AddTrackerTargetTransaction(TrackerTarget ttarget, String code) {
        super("https://cloud.example/api/v2/" + String.format(REQUEST_URI, LicenseManager.getInstance().getLicense().getSessionUuid()), 
                ( ttarget instanceof TrackerClientTarget ) ? Request.forClient(ttarget.getShareName(), code) : Request.forCollar(ttarget.getShareName(), code),
                Response.class);
    }

    /**
     * added reports the outcome, and status and target carry whatever else the server returns.
     */
    public static class Response {
        public boolean added;
        public String status;
        public SyncTrackingTargetsResponse.Tracked target;
        
        Response() {}
    }
    
    static class Request {
        
        String shareName;
        String password;
        String type;
        
        static Request forCollar(String shareName, String password) {
            Request r = new Request();
            r.shareName = shareName;
            r.password = password;
            r.type = "COLLAR";
            return r;
        }
        
        static Request forClient(String shareName, String password) {
            Request r = new Request();
            r.shareName = shareName;
            r.password = password;
            r.type = "CLIENT";
            return r;
        }
    }
}
