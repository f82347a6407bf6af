/*
 * Sends a list of coordinates to the height data service and reads back HeightData, marking the
 * transaction as a slow connection and exempt from throttling.
 */
package fi.brinotra.bbark.network.tanger;

import fi.brinotra.bbark.network.JsonTransaction;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class QueryHeightDataTransaction extends JsonTransaction<QueryHeightDataTransaction.Request,HeightData> {

    public QueryHeightDataTransaction(List<GeoCoordinate> coordinates) {
        super("https://maps.example/data/st-height", new Request(coordinates), HeightData.class);
        bypassThrottle();
        setSlowConnection(true);
    }
    
    private static class HeightDataPoint {
        private double lat;
        private double lon;
        
        HeightDataPoint(double latitude, double longitude) {
            lat = latitude;
            lon = longitude;
        }
    }
    
    static class Request {
        private ArrayList<HeightDataPoint> coordinates;
        
        /**
         * Copies each GeoCoordinate into a lat/lon point in the same order; an empty list gives an
         * empty coordinates list, and a null list throws NullPointerException at coords.size().
         */
        Request(List<GeoCoordinate> coords) {
            coordinates = new ArrayList<>(coords.size());
            for (GeoCoordinate point : coords) {
                coordinates.add(new HeightDataPoint(point.getLatitude(), point.getLongitude()));
            }
        }
    }

}
