package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.MarkerTarget;

/**
 * Network transaction for uploading a locally saved marker to the BBark server.
 * New markers are posted, existing ones are updated by UUID.
 */
public class UploadMarkerTransaction extends AuthenticatedJsonTransaction<MarkerData,SimpleResult>
{
    private final static String REQUEST_URI = "license/marker";

    public UploadMarkerTransaction( MarkerTarget markerTarget, boolean isNew )
    {
        // A new marker posts to the collection. An existing one targets "license/marker/<uuid>".
        super("https://cloud.vendor.example/api/v2/" + REQUEST_URI + (isNew ? "" : "/" + markerTarget.getUUID().toString()),
                new MarkerData(markerTarget), SimpleResult.class );

        // The method must agree with the path chosen above, so both depend on isNew.
        setMethod(isNew ? "POST" : "PUT");
    }
}
