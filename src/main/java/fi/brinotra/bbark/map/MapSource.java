/*
 * Describes one map layer, built either from a local private map or from a server map-list entry,
 * with its name, group, zoom range, bounds, tile sizes, preview spot and URL template. For server
 * maps, update() reloads every field, tells each live CachingTileSource handed out by
 * getTileSource() to refresh, and re-registers each tile size with LocalTileCache under the
 * current generation. updateTransient() instead changes only fields that need no cache rebuild and
 * reports whether any of them changed. Identity, equality and hashing rest only on the id.
 */
package fi.brinotra.bbark.map;

import fi.brinotra.bbark.network.tanger.MapsListResponse;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.LocationRectangle;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.TileSource;
import fi.brinotra.tilecache.LocalTileCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class MapSource {
    public final static String SERVICE_LOCAL = "local";
    public final static String SERVICE_WMS = "wms";
    public final static String SERVICE_TILE = "tile";

    private String id;
    /**
     * Passed to LocalTileCache.layerIndex together with id, format and size. Local maps always
     * have 1.
     */
    private int generation;
    private String service;
    private String format;
    private String name;
    private MapSourceGroup group;
    private boolean preloadable;
    private boolean searchable;

    private GeoCoordinate preview;
    private int previewZ;

    private String infoTitle;
    private String infoUrl;
    private String disclaimer;
    private String restricted;
    private PrivateMap privateMap;

    private int minZ;
    private int maxZ;

    private LocationRectangle bounds;

    private String url;
    private int urlRandomStart;
    private int urlRandomLength;
    /**
     * Null when the URL has no random part, which makes getUrl(true) return the plain URL.
     */
    private String[] urlRandomOpts;
    private Random random;

    /**
     * Tile widths the layer offers. Element 0 is the fallback in getBestTileSize.
     */
    private Integer[] sizes;

    /**
     * Held weakly, so tracking a source never keeps it alive. Collected entries are pruned in
     * update() and getTileSource().
     */
    private ArrayList<WeakReference<CachingTileSource>> sources = new ArrayList<>();

    /**
     * Local maps get a fixed zoom range of 1 to 20, one tile size taken from getTileSize(0), no
     * preloading, and a preview at the centre of the map's bounds.
     */
    public MapSource(PrivateMap map, MapSourceGroup group) {
        id = map.getUUID().toString();
        generation = 1;
        name = map.getName();
        this.group = group;
        format = map.getFormat();
        service = SERVICE_LOCAL;
        minZ = 1;
        maxZ = 20;
        bounds = map.getBounds();
        preloadable = false;
        sizes = new Integer[] { map.getTileSize(0) };

        preview = bounds.getCenter();
        previewZ = map.getPreviewZ();
        privateMap = map;
    }

    public MapSource(MapsListResponse.Map map, MapSourceGroup group) {
        id = map.id;
        updateContent(map, group);
    }

    /**
     * Full reload. Live tile sources are refreshed and dead weak references removed in the same
     * pass. Each size is then registered with the cache, so a raised generation appears under
     * every width.
     */
    public void update(MapsListResponse.Map map, MapSourceGroup group) {
        updateContent(map, group);
        LocalTileCache cache = LocalTileCache.getInstance();
        Iterator<WeakReference<CachingTileSource>> i = sources.iterator();
        while (i.hasNext()) {
            CachingTileSource src = i.next().get();
            if (src != null) {
                src.refreshLayer();
            } else {
                i.remove();
            }
        }
        for (int size : sizes) {
            cache.layerIndex(id, generation, format, size, true);
        }
    }

    private void updateContent(MapsListResponse.Map map, MapSourceGroup group) {
        generation = map.generation;
        name = map.name;
        this.group = group;
        format = map.format;
        // Any service type other than WMS, compared ignoring case, is treated as a tile service.
        service = map.serviceType.equalsIgnoreCase(SERVICE_WMS) ? MapSource.SERVICE_WMS : MapSource.SERVICE_TILE;
        url = map.url;
        searchable = map.searchable;
        // A random part with an empty option list is ignored here, and earlier random settings are
        // left as they were.
        if (map.urlRandom != null && map.urlRandom.options.size() > 0) {
            urlRandomStart = map.urlRandom.replaceStart;
            urlRandomLength = map.urlRandom.replaceLength;
            urlRandomOpts = map.urlRandom.options.toArray(new String[map.urlRandom.options.size()]);
        }
        minZ = map.bounds.minZ;
        maxZ = map.bounds.maxZ;
        setBounds(map.bounds);
        preloadable = map.preloadable;
        disclaimer = map.disclaimer;
        sizes = map.widths.toArray(new Integer[map.widths.size()]);
        if (map.info != null) {
            infoTitle = map.info.name;
            infoUrl = map.info.url;
        }
        // Preview choice: the server's point and zoom if given, otherwise the centre of the bounds
        // at zoom 14, otherwise the fixed fallback point at zoom 14 when the bounds cover the
        // whole world.
        if (map.preview != null) {
            preview = new GeoCoordinate(map.preview.lat, map.preview.lon);
            previewZ = map.preview.z;
        } else if (bounds != null) {
            preview = bounds.getCenter();
            previewZ = 14;
        } else {
            preview = new GeoCoordinate(51.5, 0.0);
            previewZ = 14;
        }
        restricted = map.restricted;
    }

    /**
     * Returns true when the name, URL, zoom range, bounds, info or preview changed. Generation,
     * format, sizes, service and disclaimer stay untouched, and a change to restricted alone does
     * not set the flag.
     */
    public boolean updateTransient(MapsListResponse.Map map) {
        boolean ret = false;

        if (!Util.equal(name, map.name)) {
            ret = true;
            name = map.name;
        }

        // Random settings are read again only when the URL string itself changes, and they are
        // cleared when the new entry has no options.
        if (!Util.equal(url, map.url)) {
            ret = true;
            url = map.url;
            if (map.urlRandom != null && map.urlRandom.options.size() > 0) {
                urlRandomStart = map.urlRandom.replaceStart;
                urlRandomLength = map.urlRandom.replaceLength;
                urlRandomOpts = map.urlRandom.options.toArray(new String[map.urlRandom.options.size()]);
            } else {
                urlRandomOpts = null;
            }
        }

        if (minZ != map.bounds.minZ || maxZ != map.bounds.maxZ) {
            ret = true;
            minZ = map.bounds.minZ;
            maxZ = map.bounds.maxZ;
        }
        LocationRectangle oldBounds = bounds;
        setBounds(map.bounds);
        // Compares before and after, because setBounds may store null for whole-world bounds.
        if (!Util.equal(oldBounds, bounds)) {
            ret = true;
        }

        if (map.info != null) {
            if (!Util.equal(infoTitle, map.info.name) || !Util.equal(infoUrl, map.info.url)) {
                ret = true;
                infoTitle = map.info.name;
                infoUrl = map.info.url;
            }
        }

        GeoCoordinate newPreview;
        int newPreviewZ;
        if (map.preview != null) {
            newPreview = new GeoCoordinate(map.preview.lat, map.preview.lon);
            newPreviewZ = map.preview.z;
        } else if (bounds != null) {
            newPreview = bounds.getCenter();
            newPreviewZ = 14;
        } else {
            newPreview = new GeoCoordinate(51.5, 0.0);
            newPreviewZ = 14;
        }
        // The preview is rebuilt the same way as in updateContent, so it counts as changed only
        // when its point or zoom really differs.
        if (!newPreview.equals(preview) || newPreviewZ != previewZ) {
            ret = true;
            preview = newPreview;
            previewZ = newPreviewZ;
        }

        restricted = map.restricted;

        return ret;
    }

    public String getId() {
        return id;
    }

    public int getGeneration() {
        return generation;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    /**
     * True when there is no disclaimer to show, or when the per-map setting records that it has
     * been shown.
     */
    public boolean getDisclaimerShown() {
        return disclaimer == null || disclaimer.length() == 0 ||
                Settings.getInstance().mapDisclaimerShown.of(id).get();
    }

    public void setDisclaimerShown() {
        Settings.getInstance().mapDisclaimerShown.of(id).set(true);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (service != SERVICE_LOCAL)
            throw new RuntimeException("Attempt to set name for a non-local map");
        this.name = name;
    }

    /**
     * Joins the group's short title with a comma, for example "Short, Name". Falls back to the
     * bare name when there is no group or short title.
     */
    public String getFullName() {
        if (group == null || group.shortTitle == null)
            return name;
        return group.shortTitle + ", " + name;
    }

    public MapSourceGroup getGroup() {
        return group;
    }

    public boolean isPreloadable() {
        return preloadable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public String getInfoTitle() {
        return infoTitle;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public boolean hasInfo() {
        return infoTitle != null && !infoTitle.isEmpty() &&
                infoUrl != null && !infoUrl.isEmpty();
    }

    public int getMinZ() {
        return minZ;
    }

    public int getMaxZ() {
        return maxZ;
    }

    public LocationRectangle getBounds() {
        return bounds;
    }

    /**
     * For private maps, the four corners are mapped from virtual to real coordinates, and the
     * smallest rectangle holding them all is returned, since the mapped shape need not line up
     * with the axes. Other maps return their stored bounds.
     */
    public LocationRectangle getWorldBounds() {
        if (privateMap != null) {
            GeoCoordinate[] coords = new GeoCoordinate[4];
            coords[0] = privateMap.virtualToReal(bounds.getNW());
            coords[1] = privateMap.virtualToReal(bounds.getNE());
            coords[2] = privateMap.virtualToReal(bounds.getSW());
            coords[3] = privateMap.virtualToReal(bounds.getSE());
            double w = coords[0].getLongitude(), e = coords[0].getLongitude(), n = coords[0].getLatitude(), s = coords[0].getLatitude();
            for (int i = 0; i < 4; ++i) {
                GeoCoordinate p = coords[i];
                if (p.getLongitude() < w) w = p.getLongitude();
                if (p.getLongitude() > e) e = p.getLongitude();
                if (p.getLatitude() < s) s = p.getLatitude();
                if (p.getLatitude() > n) n = p.getLatitude();
            }
            return new LocationRectangle(new GeoCoordinate(n, w), new GeoCoordinate(s, e));
        } else {
            return bounds;
        }
    }

    private void setBounds(MapsListResponse.LayerBounds b) {
        // Whole-world bounds are stored as no bounds at all
        if (Math.abs(b.west + 180.0) < 0.001 &&
                Math.abs(b.north - 90.0) < 0.001 &&
                Math.abs(b.east - 180.0) < 0.001 &&
                Math.abs(b.south + 90.0) < 0.001) {
            bounds = null;
        } else {
            bounds = new LocationRectangle(b.north, b.west, b.south, b.east);
        }
    }

    public String getFormat() {
        return format;
    }

    /**
     * Swaps urlRandomLength characters starting at urlRandomStart for a random option. For
     * example, "abcXYZdef" with start 3, length 3 and options {"1","2"} gives "abc1def" or
     * "abc2def". The Random is created lazily under this object's lock.
     */
    public String getUrl(boolean random) {
        if (random && urlRandomOpts != null) {
            synchronized(this) {
                if (this.random == null)
                    this.random = new Random();
            }
            return url.substring(0, urlRandomStart) +
                    urlRandomOpts[this.random.nextInt(urlRandomOpts.length)] +
                    url.substring(urlRandomStart + urlRandomLength);
        }
        return url;
    }

    /**
     * Starts from sizes[0] and moves only to larger sizes that fit within canCache. For example,
     * sizes {256,512,1024} with canCache 600 give 512. With canCache 100 the result stays 256.
     */
    public int getBestTileSize(int canCache) {
        int ret = sizes[0];
        for (int rank : sizes) {
            if (rank <= canCache && rank > ret)
                ret = rank;
        }
        return ret;
    }

    public Integer[] getAllSizes() {
        return sizes;
    }

    /**
     * Local maps return the private map itself. Any other service gets a new CachingTileSource on
     * every call, tracked weakly so that update() can refresh it.
     */
    public TileSource getTileSource() {
        if (Util.equal(service, SERVICE_LOCAL)) {
            return privateMap;
        }
        Iterator<WeakReference<CachingTileSource>> i = sources.iterator();
        while (i.hasNext()) {
            if (i.next().get() == null)
                i.remove();
        }
        CachingTileSource ret = new CachingTileSource(this);
        sources.add(new WeakReference<>(ret));
        return ret;
    }

    public GeoCoordinate getPreviewLocation() {
        return preview;
    }

    public int getPreviewZ() {
        return previewZ;
    }

    public String getRestricted() {
        return restricted;
    }

    /**
     * Null for server maps, since privateMap is set only by the local constructor.
     */
    public Map.Transformation getTransformation() {
        return privateMap;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MapSource))
            return false;
        return getId().equals(((MapSource) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
