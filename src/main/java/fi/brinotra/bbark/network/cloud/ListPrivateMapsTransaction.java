/*
 * Lists all private maps stored under the license; a TypeToken supplies the generic list type for
 * deserialization.
 */
package fi.brinotra.bbark.network.cloud;

import com.google.gson.reflect.TypeToken;

import fi.brinotra.bbark.map.PrivateMap;

import java.util.ArrayList;

public class ListPrivateMapsTransaction extends AuthenticatedJsonResultTransaction<ArrayList<PrivateMap>> {
    private static final String REQUEST_URI = "license/map";


    public ListPrivateMapsTransaction() {
        super("http://cloud.example/api/v2/" + REQUEST_URI, new TypeToken<ArrayList<PrivateMap>>() {
        }.getType());
    }
}
