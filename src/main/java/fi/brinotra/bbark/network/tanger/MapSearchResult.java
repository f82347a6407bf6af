/*
 * One search hit as read from JSON; with private fields and a private constructor, instances come
 * only from deserialization, and the getters turn its layer id into a MapSource and its location
 * into a GeoCoordinate.
 */
package fi.brinotra.bbark.network.tanger;

import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.network.cloud.LatitudeLongitude;
import fi.brinotra.mapview.GeoCoordinate;

public class MapSearchResult {

    private LatitudeLongitude location;
    private String layer;
    private String name;
    private String extra;
    
    private MapSearchResult() {
        
    }
    
    public MapSource getMapSource() {
        return MapManager.getInstance().getMapById(layer);
    }

    public String getName() {
        return name;
    }

    public String getExtra() {
        return extra;
    }
    
    /**
     * Returns null when the hit has no location, otherwise a new GeoCoordinate on every call.
     */
    public GeoCoordinate getPosition() {
        return location == null ? null : new GeoCoordinate(location.latitude, location.longitude);
    }        
}
