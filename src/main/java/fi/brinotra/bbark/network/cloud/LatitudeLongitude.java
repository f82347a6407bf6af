package fi.brinotra.bbark.network.cloud;

import fi.brinotra.mapview.GeoCoordinate;

/**
 * A point as the cloud server sends it (marker points, search results).
 */
public class LatitudeLongitude {
	public double latitude;
	public double longitude;

	public LatitudeLongitude() {
	}

	public LatitudeLongitude(GeoCoordinate c) {
		latitude = c.getLatitude();
		longitude = c.getLongitude();
	}
}
