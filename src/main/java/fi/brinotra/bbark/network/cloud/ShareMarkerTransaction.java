package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.target.MarkerTarget;

/**
 * Network transaction for sharing a marker on the BBark cloud server,
 * identified by the marker's UUID.
 */
public class ShareMarkerTransaction extends AuthenticatedJsonResultTransaction<MarkerData>
{
    private final static String REQUEST_URI = "license/marker/%1$s/share";

    public ShareMarkerTransaction( MarkerTarget markerTarget )
    {
        // The UUID fills %1$s, giving "license/marker/<uuid>/share".
        super("https://cloud.vendor.example/api/v2/" + String.format(REQUEST_URI, markerTarget.getUUID().toString()), MarkerData.class);

        // POST with no request body set here.
        setMethod("POST");
    }
}
