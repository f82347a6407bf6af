/*
 * Sets up a fetch of the caller's own target details, passing the endpoint URL and the Tracked
 * reply type to the authenticated base.
 */
package fi.brinotra.bbark.network.cloud;

public class GetSelfDetailsTransaction extends AuthenticatedJsonResultTransaction<SyncTrackingTargetsResponse.Tracked> {
    private static final String REQUEST_PATH = "target/self";

    public GetSelfDetailsTransaction() {
        super("http://cloud.example/api/v2/" + REQUEST_PATH, SyncTrackingTargetsResponse.Tracked.class);
    }
}
