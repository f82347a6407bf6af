/*
 * Fetches one page of archived tracks for a mobile target, with up to 100 tracks per page.
 */
package fi.brinotra.bbark.network.cloud;

import com.google.gson.reflect.TypeToken;

import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.MobileTarget;

import java.util.ArrayList;

public class QueryArchivedTargetsTransaction extends AuthenticatedJsonResultTransaction<ArrayList<ArchivedTrack>> {
	private static final String REQUEST_URI = "archive/target";
	private static final String TRACKS_PER_PAGE = "100";


	public QueryArchivedTargetsTransaction(MobileTarget target, int page) {
		super("http://cloud.example/api/v2/" + REQUEST_URI, new TypeToken<ArrayList<ArchivedTrack>>() {}.getType());

		// Client targets are queried by clientId; every other target is queried by collarId.
		if (target instanceof ClientTarget)
			setParameter("clientId", String.valueOf(target.getDeviceId()));
		else
			setParameter("collarId", String.valueOf(target.getDeviceId()));
		setParameter("size", TRACKS_PER_PAGE);

		// Page 0 or a negative page omits the parameter and leaves the page choice to the server.
		if (page > 0)
			setParameter("page", String.valueOf(page));
	}
}
