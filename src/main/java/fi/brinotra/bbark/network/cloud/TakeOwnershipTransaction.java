package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;

/**
 * Network transaction for taking ownership of a collar on the BBark server,
 * identified by its collar id.
 */
public class TakeOwnershipTransaction extends AuthenticatedJsonResultTransaction<SimpleResult>
{
    private final static String REQUEST_URI = "collar/%s/owner";

    public TakeOwnershipTransaction( long collarId )
    {
        // The id goes into the path in decimal, e.g. 42 gives "collar/42/owner".
        super("https://cloud.vendor.example/api/v2/" + String.format(REQUEST_URI, String.valueOf(collarId)), SimpleResult.class );

        // POST with no request body set here.
        setMethod( "POST" );
    }
}
