/*
 * Sends map data as a multipart form upload with one JSON part and expects a private map in reply.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.map.PrivateMap;
import fi.brinotra.bbark.util.Util;

/**
 * Network transaction for posting private map data to the BBark cloud server
 * as a multipart/form-data request with a single JSON part.
 */
public class UploadMapTransaction extends AuthenticatedJsonResultTransaction<PrivateMap>
{
    private final static String REQUEST_URI = "license/map";
    private final static String BOUNDARY = "gc0p4Jq0M2Yt08jU534c0p";

    public UploadMapTransaction( Object mapData )
    {
        super("https://cloud.vendor.example/api/v2/" + REQUEST_URI, PrivateMap.class);

        // Lines end in CRLF as multipart requires, and the final boundary has a trailing double
        // dash to close the body; the boundary string must not occur inside the JSON.
        String body = "--" + BOUNDARY + "\r\n" +
                "Content-Disposition: form-data; name=\"json\"\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "\r\n" +
                Util.getGson().toJson(mapData) + "\r\n" +
                "--" + BOUNDARY + "--" + "\r\n";

        setMethod( "POST" );
        // The bytes are UTF-8, matching the charset declared in the part header.
        setBody( "multipart/form-data; boundary=" + BOUNDARY, body.getBytes(Util.UTF_8) );
    }

    public static class Result
    {
        public String uploadUrl;

        private Result() {}
    }
}
