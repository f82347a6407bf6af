/*
 * Fetches every marker stored under the license as a list of MarkerData.
 */
package fi.brinotra.bbark.network.cloud;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ListMarkersTransaction extends AuthenticatedJsonResultTransaction<ArrayList<MarkerData>> {
	private static final String REQUEST_PATH = "license/marker";

	public ListMarkersTransaction() {
		super("http://cloud.example/api/v2/" + REQUEST_PATH, new TypeToken<ArrayList<MarkerData>>() {
		}.getType());
	}
}
