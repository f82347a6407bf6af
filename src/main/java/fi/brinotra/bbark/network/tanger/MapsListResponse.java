/*
 * Plain data shape of the maps list reply: grouped base maps, overlay maps, failed logins, service
 * URIs and marker folders. Constructors start each list field as an empty list, so lists that Gson
 * finds absent from the JSON stay empty rather than null.
 */
package fi.brinotra.bbark.network.tanger;

import fi.brinotra.bbark.network.cloud.MarkerData;

import java.util.ArrayList;
import java.util.List;

public class MapsListResponse {

    public String status;
    public String license;
    public List<Group> baseMapGroups;
    /**
     * Inside this file Map means the nested class below, not java.util.Map.
     */
    public List<Map> overlayMaps;
    public List<String> failedLogins;
    public String searchUri;
    public String mapLinkUri;
    public String mapRecommendUri;
    public List<MarkerFolder> markerFolders;
    
    public MapsListResponse() {
        baseMapGroups = new ArrayList<Group>();
        overlayMaps = new ArrayList<Map>();
        failedLogins = new ArrayList<String>();
        markerFolders = new ArrayList<MarkerFolder>();
    }

    public static class MapInfoButton {
        public String name;
        public String url;
    }

    public static class Group {
        public String id;
        public String name;
        public String nameShort;
        public MapInfoButton info;
        public List<Map> maps;
        public Group() {
            maps = new ArrayList<Map>();
        }
    }

    /**
     * One map layer; primitive fields such as preloadable, searchable and generation read as false
     * or 0 when absent.
     */
    public static class Map {
        public String id;
        public String url;
        public String name;
        public String restricted;
        public String disclaimer;
        public String serviceType;
        public String format;
        public boolean preloadable;
        public boolean searchable;
        public UrlRandomProps urlRandom;
        public int generation;
        public PreviewLocation preview;
        public LayerBounds bounds;
        public List<String> preferred;
        public List<Integer> widths;
        public MapInfoButton info;
        /**
         * preferred and widths start empty, while urlRandom, preview, bounds and info stay null
         * unless supplied.
         */
        public Map() {
            preferred = new ArrayList<String>();
            widths = new ArrayList<Integer>();
        }
    }

    public static class UrlRandomProps {
        public List<String> options;
        public int replaceStart;
        public int replaceLength;
        public UrlRandomProps() {
            options = new ArrayList<String>();
        }
    }

    public static class PreviewLocation {
        public double lat;
        public double lon;
        public int z;
    }

    public static class LayerBounds {
        public double west;
        public double east;
        public double south;
        public double north;
        public int minZ;
        public int maxZ;
    }
    
    /**
     * markers starts empty; uuid and name stay null until set.
     */
    public static class MarkerFolder {
        public String uuid;
        public String name;
        public List<MarkerData> markers;
        public MarkerFolder() {
            markers = new ArrayList<>();
        }
    }
}
