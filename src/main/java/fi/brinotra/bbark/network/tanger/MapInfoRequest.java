/*
 * Fetches info entries for one location from a URL template whose {LAT}, {LON} and {CB}
 * placeholders are filled before the request, returning a list of Info.
 */
package fi.brinotra.bbark.network.tanger;

import com.google.gson.reflect.TypeToken;

import fi.brinotra.bbark.network.JsonResultTransaction;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;

public class MapInfoRequest extends JsonResultTransaction<ArrayList<MapInfoRequest.Info>> {

    public MapInfoRequest(String url, GeoCoordinate location) {
        // {CB} is replaced with an empty string, so it simply disappears from the URL.
        super(url.replace("{LAT}", String.valueOf(location.getLatitude()))
                .replace("{LON}", String.valueOf(location.getLongitude()))
                .replace("{CB}", ""),
                new TypeToken<ArrayList<Info>>(){}.getType());
        bypassThrottle();
    }

    public class Info {
        public String type;
        public Double lat;
        public Double lon;
        public String name;
        public String note;

        Info() {}
    }
}
