/*
 * Fetches the markers shared under a token, sent as the token query parameter of the license
 * marker URL, and parses the JSON array into a list of MarkerData.
 */
package fi.brinotra.bbark.network.cloud;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DownloadSharedMarkerTransaction
        extends AuthenticatedJsonResultTransaction<ArrayList<MarkerData>> {
    private static final String REQUEST_URI = "license/marker";

    public DownloadSharedMarkerTransaction(String token) {
        super("http://cloud.tracker.example/api/v2/" + REQUEST_URI, new TypeToken<ArrayList<MarkerData>>() {}.getType());

        this.setParameter("token", token);
    }
}
