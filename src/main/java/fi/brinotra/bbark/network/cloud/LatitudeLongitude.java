package fi.brinotra.bbark.network.cloud;

import fi.brinotra.mapview.GeoCoordinate;

/**
 * One point of a cloud marker or a map search result, as the server sends it.
 */
public class LatitudeLongitude {
    public double latitude;
    public double longitude;

    public LatitudeLongitude() {
    }

    public LatitudeLongitude(GeoCoordinate coordinate) {
        this.latitude = coordinate.getLatitude();
        this.longitude = coordinate.getLongitude();
    }
}
