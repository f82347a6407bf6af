/*
 * Registers a phone number and PIN as a tracking target of the current license session through an
 * authenticated JSON request. Both constructors build the URL from the license's session UUID at
 * construction time and choose a CLIENT or COLLAR request. The response tells whether the target
 * was added, gives a status and describes the tracked target.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.MobileTarget;

import java.util.UUID;

public class AddTrackingTargetTransaction
        extends AuthenticatedJsonTransaction<AddTrackingTargetTransaction.Request, AddTrackingTargetTransaction.Response> {
   
    private static final String REQUEST_URI = "session/%s/target";

    public static class Response {
        public boolean added;
        public String status;
        public SyncTrackingTargetsResponse.Tracked target;

        Response() {
        }
    }

    /**
     * Neither factory sets uuid, so requests built through them carry only pin, phone number and
     * type.
     */
    static class Request {
        String pin;
        String phoneNumber;
        String type;
        UUID uuid;

        static Request forCollar(String phoneNumber, String pin) {
            Request req = new Request();
            req.pin = pin;
            req.phoneNumber = phoneNumber;
            req.type = "COLLAR";
            return req;
        }
        
        static Request forClient(String phoneNumber, String pin) {
            Request req = new Request();
            req.pin = pin;
            req.phoneNumber = phoneNumber;
            req.type = "CLIENT";
            return req;
        }
    }
 
    /**
     * clientType true sends type CLIENT; false sends COLLAR.
     */
    public AddTrackingTargetTransaction(String phoneNumber, boolean clientType, String pin) {
        super("http://cloud.tracker.example/api/v2/" + String.format(REQUEST_URI,
                        LicenseManager.getInstance().getLicense().getSessionUuid()),
                clientType ? Request.forClient(phoneNumber, pin) : Request.forCollar(phoneNumber, pin),
                Response.class);
    }

    /**
     * The type follows the target's class: a ClientTarget becomes CLIENT, any other MobileTarget
     * becomes COLLAR.
     */
    public AddTrackingTargetTransaction(MobileTarget t, String pin) {
        super("http://cloud.tracker.example/api/v2/" + String.format(REQUEST_URI,
                        LicenseManager.getInstance().getLicense().getSessionUuid()),
                t instanceof ClientTarget ? Request.forClient(t.getPhoneNumber(), pin) : Request.forCollar(t.getPhoneNumber(), pin),
                Response.class);
    }
}
