package fi.brinotra.bbark.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.network.HttpTransaction;
import fi.brinotra.bbark.network.S3UploadTransaction;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.DownloadMapImageTransaction;
import fi.brinotra.bbark.network.cloud.RequestMapUploadTargetTransaction;
import fi.brinotra.bbark.network.cloud.UpdateMapMetadataTransaction;
import fi.brinotra.bbark.network.cloud.UploadMapTransaction;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GoogleTile;
import fi.brinotra.mapview.LocationRectangle;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.Point;
import fi.brinotra.mapview.TileSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A map made from an image. It is stored as <uuid>.primap (this object as JSON) next to its image,
 * and on the server as the same JSON under a tag. The image is laid out in a "virtual" map plane,
 * centred on 0,0 with one image pixel per tile pixel at NATIVE_Z; the calibration points tie image
 * positions to real coordinates, and the transformation maps the virtual plane onto the world.
 * Tiles are cut from the image on a worker thread and handed to the attached listeners.
 */
public class PrivateMap implements TileSource, Map.Transformation {
    public static final int STATE_NEW = 0;
    public static final int STATE_DOWNLOAD_FAILED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_READY = 5;
    public static final int STATE_LOCAL = 6;
    public static final int STATE_UPLOADING = 7;

    private static final int TILE_SIZE = 256;
    private static final int NATIVE_Z = 16;
    private static final double PIXEL_M = GoogleTile.getTileSize(NATIVE_Z) / TILE_SIZE;
    private static final ExecutorService cutter = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onPrivateMapUpdated(PrivateMap map);
    }

    /**
     * imageX and imageY run from 0 to 1 across the image; latitude and longitude are the real
     * position of that point.
     */
    public static class CalibrationPoint {
        public double imageX, imageY, latitude, longitude;

        private CalibrationPoint() {
        }

        public CalibrationPoint(Point bitmapPt, GeoCoordinate worldPt) {
            imageX = bitmapPt.getX();
            imageY = bitmapPt.getY();
            latitude = worldPt.getLatitude();
            longitude = worldPt.getLongitude();
        }
    }

    static class ImageInfo {
        String name;
        String url;
        String contentType;
        int width, height;
    }

    /** The json part of UploadMapTransaction. */
    private static class UploadRequest {
        ImageInfo imageInfo;
        List<CalibrationPoint> calibrationPoints;
    }

    private UUID uuid;
    private String tag;
    private ImageInfo imageInfo = new ImageInfo();
    private ArrayList<CalibrationPoint> calibrationPoints = new ArrayList<>();
    private int state = STATE_NEW;
    private boolean owned;
    private boolean modified;

    private transient File dir, file;
    private transient double progress = 1.0;
    private transient boolean deletionPending;
    private transient MapTransformation toWorld, toMap;
    private transient ListenerList<Listener> listeners = new ListenerList<>();
    private transient CopyOnWriteArrayList<TileListener> tileListeners = new CopyOnWriteArrayList<>();
    private transient LruCache<Long, byte[]> tiles = new LruCache<>(64);
    private transient Set<Long> pendingTiles = Collections.synchronizedSet(new HashSet<Long>());
    private transient BitmapRegionDecoder decoder;

    private PrivateMap() {
    }

    public PrivateMap(UUID uuid, String name) {
        this.uuid = uuid;
        imageInfo.name = name;
    }

    /** Opens a map read from its .primap file; false if its image is gone. */
    public boolean init(File dir, File file) {
        initQuiet(dir, file);
        if (state == STATE_DOWNLOADING || state == STATE_DOWNLOAD_FAILED)
            return startDownload(dir, file);
        if (!readImageInfo())
            return false;
        // An upload cut short by the app's end is started again by hand.
        if (state == STATE_UPLOADING || state == STATE_NEW)
            state = tag == null ? STATE_LOCAL : STATE_READY;
        buildTransformation();
        return true;
    }

    /** Makes a new local map of the image in the stream. */
    public boolean init(File dir, File file, InputStream image) {
        initQuiet(dir, file);
        try {
            try {
                OutputStream out = new FileOutputStream(getImageFile());
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = image.read(buffer)) > 0)
                        out.write(buffer, 0, count);
                } finally {
                    out.close();
                }
            } finally {
                image.close();
            }
        } catch (IOException e) {
            nuke();
            return false;
        }
        if (!readImageInfo()) {
            nuke();
            return false;
        }
        state = STATE_LOCAL;
        write();
        return true;
    }

    public void initQuiet(File dir, File file) {
        this.dir = dir;
        this.file = file;
        if (uuid == null)
            uuid = UUID.fromString(file.getName().replace(".primap", ""));
    }

    /** Fetches the image of a map that came from the server. */
    public boolean startDownload(File dir, File file) {
        initQuiet(dir, file);
        if (imageInfo.url == null)
            return false;
        state = STATE_DOWNLOADING;
        progress = 0;
        write();
        final boolean[] done = { false };
        new DownloadMapImageTransaction(imageInfo.url, getImageFile(), new HttpTransaction.ProgressListener() {
            @Override
            public void progress(long total, long expected) {
                done[0] = total == expected;
                postProgress(expected > 0 ? (double) total / expected : 0);
            }
        }) {
            @Override
            protected void onPostExecute(Object result) {
                progress = 1.0;
                if (done[0] && readImageInfo()) {
                    state = STATE_READY;
                    modified = false;
                    buildTransformation();
                } else {
                    state = STATE_DOWNLOAD_FAILED;
                }
                write();
                notifyListeners();
            }
        }.execute();
        return true;
    }

    /**
     * Upload chain: an upload target from the server, the image to it, then the map's JSON, whose
     * answer gives the tag.
     */
    public void startUpload() {
        if (state != STATE_LOCAL)
            return;
        state = STATE_UPLOADING;
        progress = 0;
        notifyListeners();
        new RequestMapUploadTargetTransaction(this) {
            @Override
            protected void onPostExecute(Result result) {
                if (result == null || result.uploadUrl == null) {
                    uploadFailed();
                    return;
                }
                final String imageUrl = result.uploadUrl.replaceFirst("\\?.*", "");
                new S3UploadTransaction(result.uploadUrl, getContentType(), getImageFile(), new S3UploadTransaction.Listener() {
                    @Override
                    public void onUploadProgress(long done, long length) {
                        postProgress(length > 0 ? (double) done / length : 0);
                    }
                }) {
                    @Override
                    protected void onPostExecute(Boolean ok) {
                        if (ok == null || !ok) {
                            uploadFailed();
                            return;
                        }
                        UploadRequest request = new UploadRequest();
                        request.imageInfo = new ImageInfo();
                        request.imageInfo.name = imageInfo.name;
                        request.imageInfo.url = imageUrl;
                        request.imageInfo.contentType = imageInfo.contentType;
                        request.imageInfo.width = imageInfo.width;
                        request.imageInfo.height = imageInfo.height;
                        request.calibrationPoints = calibrationPoints;
                        new UploadMapTransaction(request) {
                            @Override
                            protected void onPostExecute(PrivateMap uploaded) {
                                if (uploaded == null || uploaded.tag == null) {
                                    uploadFailed();
                                    return;
                                }
                                tag = uploaded.tag;
                                imageInfo.url = imageUrl;
                                owned = true;
                                modified = false;
                                state = STATE_READY;
                                progress = 1.0;
                                write();
                                notifyListeners();
                            }
                        }.execute();
                    }
                }.execute();
            }
        }.execute();
    }

    private void uploadFailed() {
        state = STATE_LOCAL;
        progress = 1.0;
        notifyListeners();
        Snacker.longSnack(R.string.private_map_upload_failed);
    }

    public void write() {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(Util.getGson().toJson(this).getBytes(Util.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Deletes the map's files. */
    public void nuke() {
        synchronized (this) {
            if (decoder != null)
                decoder.recycle();
            decoder = null;
        }
        file.delete();
        getImageFile().delete();
    }

    public File getImageFile() {
        return new File(dir, uuid.toString() + ".image");
    }

    private boolean readImageInfo() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getImageFile().getPath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return false;
        imageInfo.width = opts.outWidth;
        imageInfo.height = opts.outHeight;
        imageInfo.contentType = opts.outMimeType;
        return true;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return imageInfo.name;
    }

    public void setName(String name) {
        imageInfo.name = name;
        changed();
    }

    public String getTag() {
        return tag;
    }

    /** Tile format. */
    public String getFormat() {
        return "png";
    }

    /** MIME type of the image. */
    public String getContentType() {
        return imageInfo.contentType;
    }

    /** The zoom at which the whole image fits in about one tile. */
    public int getPreviewZ() {
        int z = NATIVE_Z;
        for (int s = Math.max(imageInfo.width, imageInfo.height); s > TILE_SIZE && z > 1; s /= 2)
            --z;
        return z;
    }

    public int getState() {
        return state;
    }

    public String getStatus() {
        App app = App.getInstance();
        switch (state) {
            case STATE_DOWNLOADING:
                return app.getString(R.string.private_map_status_downloading, (int) (progress * 100));
            case STATE_UPLOADING:
                return app.getString(R.string.private_map_status_uploading, (int) (progress * 100));
            case STATE_DOWNLOAD_FAILED:
                return app.getString(R.string.private_map_download_failed);
            case STATE_NEW:
                return "";
        }
        if (!isUsable())
            return app.getString(R.string.prefs_private_map_not_calibrated_summary);
        if (tag == null)
            return app.getString(R.string.prefs_private_map_tag_local);
        return String.format(Locale.getDefault(), app.getString(owned ? R.string.prefs_private_map_tag_shared :
                R.string.prefs_private_map_tag_downloaded), tag);
    }

    public double getProgress() {
        return progress;
    }

    public boolean isUsable() {
        return state >= STATE_READY && toWorld != null;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned() {
        owned = true;
    }

    public boolean isLocallyModified() {
        return modified;
    }

    public boolean isDeletionPending() {
        return deletionPending;
    }

    public void setDeletionPending(boolean deletionPending) {
        this.deletionPending = deletionPending;
        notifyListeners();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener l) {
                l.onPrivateMapUpdated(PrivateMap.this);
            }
        });
    }

    /** Progress from a transfer thread, shown on the UI thread. */
    private void postProgress(final double value) {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_DOWNLOADING || state == STATE_UPLOADING) {
                    progress = value;
                    notifyListeners();
                }
            }
        });
    }

    public List<CalibrationPoint> getCalibrationPoints() {
        return calibrationPoints;
    }

    /** Called after the calibration points changed. */
    public void updateCalibration() {
        buildTransformation();
        changed();
    }

    /**
     * A change to name or calibration is saved, and sent to the server for a shared map of our
     * own; a downloaded map stays modified locally.
     */
    private void changed() {
        if (tag != null) {
            modified = true;
            if (owned) {
                new UpdateMapMetadataTransaction(this) {
                    @Override
                    protected void onPostExecute(SimpleResult result) {
                        if (result != null && result.isSuccessful()) {
                            modified = false;
                            write();
                        }
                    }
                }.execute();
            }
        }
        write();
        notifyListeners();
    }

    private void buildTransformation() {
        toWorld = null;
        toMap = null;
        int n = calibrationPoints.size();
        if (n < 2 || imageInfo.width <= 0)
            return;
        double[] virtual = new double[2 * n];
        double[] real = new double[2 * n];
        for (int i = 0; i < n; ++i) {
            CalibrationPoint cp = calibrationPoints.get(i);
            Point v = bitmapToVirtual(cp.imageX, cp.imageY).toEPSG900913();
            Point r = new GeoCoordinate(cp.latitude, cp.longitude).toEPSG900913();
            virtual[2 * i] = v.getX();
            virtual[2 * i + 1] = v.getY();
            real[2 * i] = r.getX();
            real[2 * i + 1] = r.getY();
        }
        try {
            toWorld = new MapTransformation(virtual, real);
            toMap = new MapTransformation(real, virtual);
        } catch (RuntimeException e) {
            toWorld = null;
            toMap = null;
        }
    }

    public GeoCoordinate bitmapToVirtual(double x, double y) {
        return GeoCoordinate.fromEPSG900913((x - 0.5) * imageInfo.width * PIXEL_M,
                (0.5 - y) * imageInfo.height * PIXEL_M);
    }

    public Point virtualToBitmap(GeoCoordinate virtual) {
        return new Point(virtual.getGoogleX() / (imageInfo.width * PIXEL_M) + 0.5,
                0.5 - virtual.getGoogleY() / (imageInfo.height * PIXEL_M));
    }

    /** Null while the map is not calibrated. */
    public GeoCoordinate virtualToReal(GeoCoordinate virtual) {
        if (toWorld == null)
            return null;
        GeoCoordinate res = new GeoCoordinate(virtual);
        mapToWorld(res);
        return res;
    }

    public GeoCoordinate bitmapToReal(double x, double y) {
        return virtualToReal(bitmapToVirtual(x, y));
    }

    @Override
    public void mapToWorld(GeoCoordinate coordinate) {
        MapTransformation t = toWorld;
        if (t != null) {
            double[] p = t.transform(coordinate.getGoogleX(), coordinate.getGoogleY());
            coordinate.setEPSG900913(p[0], p[1]);
        }
    }

    @Override
    public void worldToMap(GeoCoordinate coordinate) {
        MapTransformation t = toMap;
        if (t != null) {
            double[] p = t.transform(coordinate.getGoogleX(), coordinate.getGoogleY());
            coordinate.setEPSG900913(p[0], p[1]);
        }
    }

    // TileSource: tiles of the virtual plane, cut from the image

    private static long tileKey(int x, int y, int z) {
        return x | ((long) y << 24) | ((long) z << 48);
    }

    @Override
    public byte[] getTile(final int x, final int y, final int z, boolean download) {
        final long key = tileKey(x, y, z);
        byte[] data = tiles.get(key);
        if (data == null && download && state >= STATE_READY && pendingTiles.add(key)) {
            cutter.execute(new Runnable() {
                @Override
                public void run() {
                    // A tile cancelled while it waited is not cut.
                    if (!pendingTiles.remove(key))
                        return;
                    byte[] data = cutTile(x, y, z);
                    if (data == null)
                        return;
                    tiles.put(key, data);
                    for (TileListener listener : tileListeners)
                        listener.onTileArrived(PrivateMap.this, x, y, z, data);
                }
            });
        }
        return data;
    }

    /** The PNG of tile x, y, z, or null where the tile does not touch the image. */
    byte[] cutTile(int x, int y, int z) {
        int w = imageInfo.width, h = imageInfo.height;
        double t = GoogleTile.getTileSize(z);
        double s = t / PIXEL_M;
        Point lt = GoogleTile.getLeftTop(x, y, z);
        double px = lt.getX() / PIXEL_M + w * 0.5;
        double py = h * 0.5 - lt.getY() / PIXEL_M;
        Rect region = new Rect((int) Math.max(0, Math.floor(px)), (int) Math.max(0, Math.floor(py)),
                (int) Math.min(w, Math.ceil(px + s)), (int) Math.min(h, Math.ceil(py + s)));
        if (region.isEmpty())
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (opts.inSampleSize * 2 <= s / TILE_SIZE)
            opts.inSampleSize *= 2;
        Bitmap part;
        synchronized (this) {
            try {
                if (decoder == null)
                    decoder = BitmapRegionDecoder.newInstance(getImageFile().getPath(), false);
                part = decoder.decodeRegion(region, opts);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        if (part == null)
            return null;
        double k = TILE_SIZE / s;
        Bitmap tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        new Canvas(tile).drawBitmap(part, null, new RectF((float) ((region.left - px) * k), (float) ((region.top - py) * k),
                (float) ((region.right - px) * k), (float) ((region.bottom - py) * k)), new Paint(Paint.FILTER_BITMAP_FLAG));
        part.recycle();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        tile.recycle();
        return out.toByteArray();
    }

    @Override
    public void cancelTile(int x, int y, int z) {
        pendingTiles.remove(tileKey(x, y, z));
    }

    @Override
    public void reportBrokenTile(int x, int y, int z) {
        tiles.remove(tileKey(x, y, z));
    }

    @Override
    public void onAttach(TileListener listener) {
        if (listener != null)
            tileListeners.add(listener);
    }

    @Override
    public void onDetach(TileListener listener) {
        tileListeners.remove(listener);
    }

    @Override
    public String getTileUri(int x, int y, int z) {
        return null;
    }

    @Override
    public boolean haveTile(int x, int y, int z) {
        return tiles.get(tileKey(x, y, z)) != null;
    }

    @Override
    public int getMinZ() {
        return 1;
    }

    @Override
    public int getMaxZ() {
        return 20;
    }

    @Override
    public int getTileSize(int z) {
        return TILE_SIZE;
    }

    @Override
    public int getCacheLayer() {
        return -1;
    }

    /** The image's extent in the virtual plane. */
    @Override
    public LocationRectangle getBounds() {
        return new LocationRectangle(bitmapToVirtual(0, 0), bitmapToVirtual(1, 1));
    }
}
