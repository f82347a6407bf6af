/*
 * Fetches the metadata of one private map by its id from the license's map collection.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.map.PrivateMap;

public class FetchPrivateMapTransaction extends AuthenticatedJsonResultTransaction<PrivateMap> {
	private static final String REQUEST_URI = "license/map/";

	public FetchPrivateMapTransaction(String mapId) {
		// mapId is appended directly after the trailing slash, with no encoding.
		super("http://cloud.example/api/v2/" + REQUEST_URI + mapId, PrivateMap.class);
	}

}
