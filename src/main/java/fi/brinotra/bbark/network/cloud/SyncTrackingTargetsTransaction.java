/*
 * Posts a list of per-target settings with a client timestamp and receives the synced targets and
 * the server time. The source string picks both the base address and the path. The path is filled
 * with the current license session id, so a license with a session must exist when the constructor
 * runs.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.NetworkConfig;
import fi.brinotra.bbark.util.Util;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Network transaction for syncing target settings with the server of the given source
 * ("CLOUD" or "SHICHI") within the current license session.
 */
public class SyncTrackingTargetsTransaction extends AuthenticatedJsonTransaction<SyncTrackingTargetsTransaction.Request,SyncTrackingTargetsResponse>
{
    private final static String REQUEST_PATH_SHICHI = "session/%s/tracker/sync";
    private final static String REQUEST_PATH = "session/%s/target/sync";
    /**
     * Any source other than the two cases throws before the request is built; a null source throws
     * from the switch itself.
     */
    private static String getRequestPath(String source) {
        switch (source) {
            case "CLOUD":
                return REQUEST_PATH;
            case "SHICHI":
                return REQUEST_PATH_SHICHI;
            default:
                throw new RuntimeException("Unsupported source: " + source);
        }
    }

    public SyncTrackingTargetsTransaction( List<TargetSettingsForSync> sync, String source)
    {
        super(NetworkConfig.getApiUrl(source) +
                String.format(getRequestPath(source), LicenseManager.getInstance().getLicense().getSessionUuid()), new Request(sync), SyncTrackingTargetsResponse.class );
    }

    public static class Request
    {
        DateTime clientTime;
        List<TargetSettingsForSync> settings;

        Request( List<TargetSettingsForSync> sync )
        {
            this.clientTime = Util.utcNow();
            this.settings = sync;
        }
    }
}
