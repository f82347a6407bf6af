/*
 * Serves map tiles for one map source from the local tile cache, builds download URLs from the
 * source's template, and asks the cache to fetch tiles that are missing or out of date.
 * getTileSize must run first, because it picks the tile size for a zoom and resolves the cache
 * layer; until then haveTile and getTile find no layer and return nothing. One map view listener
 * is attached through onAttach. Tiles the cache delivers for this layer are passed on to it, and a
 * generation mismatch reported by the cache triggers a map refresh on the UI thread.
 */
package fi.brinotra.bbark.map;

import android.util.Log;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.LocationRectangle;
import fi.brinotra.mapview.TileSource;
import fi.brinotra.tilecache.LocalTileCache;

import java.util.Locale;

// a TileSource backed by the local tile cache

public class CachingTileSource implements TileSource, LocalTileCache.TileListener
{
    /**
     * Half-width in meters of the spherical Web Mercator plane; x and y both run from GoogMin to
     * GoogMax.
     */
    private static final double GoogMin = -20037508.342789244;
    private static final double GoogMax = -GoogMin;

    /**
     * Regex-escaped because these go to replaceAll; the raw {B} form is used with contains, which
     * matches literally.
     */
    private static final String WILDCARD_W = "\\{W\\}";
    private static final String WILDCARD_X = "\\{X\\}";
    private static final String WILDCARD_Y = "\\{Y\\}";
    private static final String WILDCARD_Z = "\\{Z\\}";
    private static final String WILDCARD_B = "\\{B\\}";
    private static final String WILDCARD_B_RAW = "{B}";

    private LocalTileCache cache;
    private MapSource mapSpec;
    /**
     * Stays -1 until getTileSize resolves a cache layer index.
     */
    private int layer;
    private TileSource.TileListener tileListener;
    private int tileSize;

    public CachingTileSource(MapSource spec)
    {
        cache = LocalTileCache.getInstance();
        tileListener = null;
        tileSize = 256;
        layer = -1;
        mapSpec = spec;
    }


    @Override
    public LocationRectangle getBounds()
    {
        return mapSpec.getBounds();
    }

    @Override
    public int getMinZ()
    {
        return mapSpec.getMinZ();
    }

    @Override
    public int getMaxZ()
    {
        return mapSpec.getMaxZ();
    }

    @Override
    public void onAttach(TileSource.TileListener listener)
    {
        if (listener == null) return;

        // Only one listener per source is allowed; attaching a second one without detaching the
        // first is treated as an error.
        if (tileListener != null) throw new AssertionError("Duplicate listener on a tile source");

        tileListener = listener;

        cache.addTileListener(this);
    }

    @Override
    public void onDetach(TileSource.TileListener listener)
    {
        if (listener == null) return;

        // Detach must pass the same listener object that was attached.
        if (tileListener != listener) throw new AssertionError("Attempt to remove nonexistent listener from tile source");

        tileListener = null;
        cache.removeTileListener(this);
    }


    @Override
    public int getTileSize(int z)
    {
        // Side effect: each call picks the tile size and cache layer again, so the layer follows
        // the last zoom asked for, and getTileUri uses this size for {W}.
        tileSize = mapSpec.getBestTileSize(z);
        layer = cache.layerIndex(mapSpec.getId(), mapSpec.getGeneration(), mapSpec.getFormat(), tileSize);
        return tileSize;
    }


    @Override
    public String getTileUri(int x, int y, int z)
    {
        // {B} is filled in first, then {W}, {X}, {Y} and {Z}.
        String url = mapSpec.getUrl(true);

        if (url.contains(WILDCARD_B_RAW))
        {
            String bbox = getBboxString(x, y, z);
            url = url.replaceAll(WILDCARD_B, bbox);
        }

        url = url.replaceAll(WILDCARD_W, String.valueOf(tileSize));
        url = url.replaceAll(WILDCARD_X, String.valueOf(x));
        url = url.replaceAll(WILDCARD_Y, String.valueOf(y));
        url = url.replaceAll(WILDCARD_Z, String.valueOf(z));
        Log.d("FOO", url);

        return url;
    }


    void refreshLayer()
    {
        // Only re-resolves a layer that has already been chosen, so the layer stays -1 (not ready)
        // until getTileSize runs.
        if (layer >= 0) layer = cache.layerIndex(mapSpec.getId(), mapSpec.getGeneration(), mapSpec.getFormat(), tileSize);
    }


    // Bounding box of a tile as "minLon,minLat,maxLon,maxLat" in degrees.
    static private String getBboxString(int x, int y, int z)
    {
        // Tile corners in Mercator meters are turned into degrees: longitude is linear, and
        // latitude uses the inverse Mercator 2·atan(e^y)−π/2. For example, z=0, x=0, y=0 covers
        // the whole plane and gives "-180.000000,-85.051129,180.000000,85.051129".
        double numTiles = 1 << z;
        double tileSizeMeters = (GoogMax - GoogMin) / numTiles;
        double refMinX = x / numTiles * (GoogMax - GoogMin) + GoogMin;
        double refMaxY = GoogMax - y / numTiles * (GoogMax - GoogMin);
        double minX = refMinX / GoogMax * 180.0;
        double maxX = (refMinX + tileSizeMeters) / GoogMax * 180.0;
        double b = refMaxY/ GoogMax * 180.0 * Math.PI / 180.0;
        double maxLatRad = 2*Math.atan(Math.exp(b)) - Math.PI/2.0;
        double maxLat = maxLatRad * 57.29577951308232;
        double c = (refMaxY-tileSizeMeters) / GoogMax * 180.0 * Math.PI / 180.0;
        double minLatRad = 2*Math.atan(Math.exp(c)) - Math.PI/2.0;
        double minLat = minLatRad * 57.29577951308232;

        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f", minX, minLat, maxX, maxLat);
    }


    @Override
    public boolean haveTile(int x, int y, int z)
    {
        int layer = this.layer;
        return layer >= 0 && cache.isTilePresent(layer, x, y, z) != 0;
    }


    @Override
    public byte[] getTile(int x, int y, int z, boolean download)
    {
        int layer = this.layer;
        // A zoom out of range, or no resolved layer, returns null without touching the cache.
        if (z < mapSpec.getMinZ() || z > mapSpec.getMaxZ() || layer < 0) return null;

        LocalTileCache.TileInfo info;

        byte[] data = null;
        info = cache.getTileIfPresent(layer, x, y, z);

        // If we don't have the tile at all or if it's not up to date, request it (maybe).
        if (info==null || !info.latest)
        {
            // A download is requested only when the caller allows it and the downloadMapData
            // setting is on; the URL is built anew for each request.
            if (download && Settings.getInstance().downloadMapData.get())
            {
                cache.requestTile(this.layer, x, y, z, getTileUri(x, y, z));
            }
        }

        // Stale data is still returned, so the caller can draw it until the fresh tile comes in
        // through tileReady.
        if (info != null)
        {
            // Even if the tile isn't what we really want, this is the best we have right now.
            data = info.data;
        }

        return data;
    }

    @Override
    public void reportBrokenTile(int x, int y, int z)
    {
        cache.reportBrokenTile(layer, x, y, z);
    }


    @Override
    public void cancelTile(int x, int y, int z)
    {
        cache.cancelTileFetch(layer, x, y, z);
    }

    @Override
    public int getCacheLayer()
    {
        return layer;
    }


    @Override
    public void tileReady(int layer, int x, int y, int z, byte[] data, Integer currentGeneration)
    {
        // Tiles for any other layer are ignored.
        if (layer != this.layer) return;
        // Read once, so that the null check and the call use the same listener even if onDetach
        // runs in between.
        TileSource.TileListener tileListener = this.tileListener;
        if (tileListener == null) return;

        tileListener.onTileArrived(this, x, y, z, data);

        // If the cache reports a generation different from the map spec's, the maps are refreshed
        // on the UI thread after the tile has been passed on.
        if (currentGeneration != null && mapSpec.getGeneration() != currentGeneration)
        {
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MapManager.getInstance().tangerMapsNeedRefreshing();
                }
            });
        }

    }
}
