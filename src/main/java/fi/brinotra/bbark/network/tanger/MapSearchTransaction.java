/*
 * Searches maps for a text pattern using MapManager's search URL, limited to the layers chosen in
 * Settings, and adds the saved map position when both coordinates exist. When makeUrl cannot build
 * a URL, the constructor throws SearchUnavailableException, and doable() tells in advance whether
 * that would happen.
 */
package fi.brinotra.bbark.network.tanger;

import android.net.Uri;

import com.google.gson.reflect.TypeToken;

import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.network.JsonResultTransaction;
import fi.brinotra.bbark.util.Settings;

import java.util.ArrayList;
import java.util.Set;

public class MapSearchTransaction extends JsonResultTransaction<ArrayList<MapSearchResult>> {

    public MapSearchTransaction(String pattern) throws SearchUnavailableException {
        // ensure runs inside the super argument because no statement may come before super(); it
        // turns a null URL into the checked exception.
        super(ensure(makeUrl(pattern)),
                new TypeToken<ArrayList<MapSearchResult>>(){}.getType() );
        bypassThrottle();
    }
    
    public static boolean doable() {
        // The empty pattern only runs the same checks as a real search; the result is non-null
        // exactly when a search URL exists and the stored base layer is searchable.
        return makeUrl("") != null;
    }
    
    private static String makeUrl(String pattern) {
        MapManager mapManager = MapManager.getInstance();
        String url = mapManager.getSearchUrl();
        if (url == null) return null;
        
        StringBuilder uri = new StringBuilder(url);
        // Chooses ? or & so layers joins any existing query, e.g. ".../search?key=1" becomes
        // ".../search?key=1&layers=".
        if (url.contains("?")) {
            uri.append("&layers=");
        }
        else {
            uri.append("?layers=");
        }
        int layerCount = 0;
        MapSource source;
        
        String layer = Settings.getInstance().mapBaseLayer.get();
        if (layer != null) {
            source = mapManager.getMapById(layer);
            if (source != null && source.isSearchable()) {
                uri.append(layer);
                layerCount++;
            }
        }
            
        Set<String> overlays = Settings.getInstance().mapAdditionalLayers.get();
        if (overlays != null) {
            for (String overlay : overlays) {
                source = mapManager.getMapById(overlay);
                if (source != null && source.isSearchable()) {
                    // A semicolon separates layer ids, e.g. base "a" with overlays "b" and "c"
                    // gives "layers=a;b;c".
                    if (layerCount > 0) uri.append(";");
                    uri.append(overlay);
                }
            }
        }
        // searching requires a searchable base layer
        if (layerCount == 0) return null;

        uri.append("&pattern=");
        // Uri.encode escapes the pattern, so spaces or & in it cannot break the query string.
        uri.append(Uri.encode(pattern));

        Double lat = Settings.getInstance().mapLatitude.get();
        Double lon = Settings.getInstance().mapLongitude.get();
        // The position is appended only when both latitude and longitude are stored.
        if (lat != null && lon != null) {
            uri.append("&latitude=");
            uri.append(lat);
            uri.append("&longitude=");
            uri.append(lon);
        }
        return uri.toString();
    }

    private static String ensure(String url) throws SearchUnavailableException {
        if (url == null) {
            throw new SearchUnavailableException("Cannot search now");
        }
        return url;
    }

    public static class SearchUnavailableException extends Exception {

        SearchUnavailableException(String message) {
            super(message);
        }

    }
}
