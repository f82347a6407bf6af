/*
 * Renders a map preview: a grid of tiles around a center point is requested from the map's tile
 * source, decoded off the UI thread, faded in and then painted into one backing bitmap the size of
 * the view. realloc sizes the grid and bitmap from the view size, zoom and center, and attaching,
 * layout, setMap and setZ all lead into it. Tile bytes arrive either at once in the TileState
 * constructor or later through onTileArrived. Every decode goes through a static queue shared by
 * all instances and drained by at most one background thread at a time.
 */
package fi.brinotra.bbark.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.util.Pair;

import fi.brinotra.bbark.App;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GoogleTile;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.Point;
import fi.brinotra.mapview.TileSource;

import java.util.ArrayList;

/**
 * Registers itself as the tile listener of the current source only while attached to a window, so
 * tiles that arrive after detaching are not delivered here.
 */
public class MapSampleView extends View implements TileSource.TileListener {

    private static final String TAG = "bbark/MapSample";
    private boolean attached = false;
    private MapSource map;
    private TileSource src;
    private int tileSize;
    private Point center;
    /**
     * A value of zero or below means the zoom comes from map.getPreviewZ(); setZ overrides it.
     */
    private int forcedZ;
    private Bitmap bitmap;
    /**
     * wt and ht are the tile grid's width and height; state holds wt * ht entries in row-major
     * order, top row first.
     */
    private int wt;
    private int ht;
    private TileState [] state;
    /**
     * Pixel position of the top-left tile of the grid, usually negative because the outer tiles
     * spill past the view edges.
     */
    private int dx, dy;
    private Paint apaint;
    private Rect drect;

    public MapSampleView(Context context) {
        super(context);
        center = null;
        bitmap = null;
        state = null;
        tileSize = 0;
        map = null;
        forcedZ = -1;
        apaint = new Paint();
        drect = new Rect();
    }

    public MapSampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        center = null;
        bitmap = null;
        state = null;
        tileSize = 0;
        map = null;
        forcedZ = -1;
        apaint = new Paint();
        drect = new Rect();
    }

    public MapSampleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        center = null;
        bitmap = null;
        state = null;
        tileSize = 0;
        map = null;
        forcedZ = -1;
        apaint = new Paint();
        drect = new Rect();
    }

    public MapSampleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        center = null;
        bitmap = null;
        state = null;
        tileSize = 0;
        map = null;
        forcedZ = -1;
        apaint = new Paint();
        drect = new Rect();
    }

    /**
     * The old source's listener is removed before switching and the new one added only when
     * attached, so each instance stays registered with at most one source.
     */
    public void setMap(MapSource map,GeoCoordinate location) {
        if (src != null && attached) {
            src.onDetach(this);
        }
        this.map = map;
        src = this.map.getTileSource();
        if (attached) {
            src.onAttach(this);
        }
        int x = Map.getPreferredTileSize();
        // If two source tiles fit in the preferred size, tiles are drawn at double scale; for
        // example a preferred size of 512 and a source size of 256 give tileSize 512.
        tileSize = src.getTileSize(x);
        if (tileSize * 2 <= x) {
            tileSize = tileSize * 2;
        }
        if (location != null) {
            center = location.toEPSG900913();
        }
        else {
            center = map.getPreviewLocation().toEPSG900913();
        }
        if (attached) {
            invalidate();
            // Dropping the bitmap makes realloc skip its same-size early return, so the grid is
            // rebuilt for the new map and center.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            realloc(false);
        }
    }

    /**
     * Passing zero or a negative value restores the map's preview zoom; force rebuilds the grid
     * even when the view size has not changed.
     */
    public void setZ(int z) {
        forcedZ = z;
        realloc(true);
        invalidate();
    }

    public void setMap(MapSource map) {
        setMap(map,null);
    }

    // Rebuilds the backing bitmap and the tile grid covering the view, centered on the preview location
    private synchronized void realloc(boolean force) {
        // Skips the rebuild only when a bitmap already matches the current view size, so repeated
        // layout passes keep the tiles already loaded.
        if (!force && attached && map != null && bitmap != null && getWidth() > 0 && getHeight() > 0 &&
                bitmap.getWidth() == getWidth() && bitmap.getHeight() == getHeight()) {
            return;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (state != null) {
            for (TileState aState : state) {
                if (aState != null) {
                    // Killing marks each tile dead so a queued or running decode discards its
                    // result and the fade animation stops.
                    aState.kill();
                }
            }
            state = null;
        }
        // When detached or not yet laid out, the method only releases resources; onLayout or
        // onAttachedToWindow triggers the rebuild later.
        if (attached && map != null && getWidth() > 0 && getHeight() > 0) {
            int hw = (getWidth() + 1) / 2;
            int hh = (getHeight() + 1) / 2;
            int z = forcedZ;
            if (z <= 0) {
                z = map.getPreviewZ();
            }
            GoogleTile t0 = GoogleTile.getTileAt(center,z);
            Point lt = t0.getLeftTop();
            // Map units per pixel
            double upx = GoogleTile.getTileSize(z) / tileSize;
            // px and py are the center's pixel offset inside tile t0, with y measured downward
            // from the tile's top edge.
            int px = (int) ((center.getX() - lt.getX()) / upx);
            int py = (int) ((lt.getY() - center.getY()) / upx);
            // The grid extends from t0 by enough whole tiles to cover half the view on each side.
            // With tileSize 256, a 500x300 view (hw 250, hh 150), px 100 and py 200: tx0 = t0x -
            // 405/256 = t0x - 1, tx1 = t0x + 349/256 = t0x + 1, ty0 = t0y, ty1 = t0y + 1, so wt 3,
            // ht 2, dx = 250 - 356 = -106 and dy = 150 - 200 = -50.
            int tx0 = t0.getX() - (hw - px + tileSize - 1) / tileSize;
            int ty0 = t0.getY() - (hh - py + tileSize - 1) / tileSize;
            int tx1 = t0.getX() + (hw - (tileSize - px) + tileSize - 1) / tileSize;
            int ty1 = t0.getY() + (hh - (tileSize - py) + tileSize - 1) / tileSize;
            dx = hw - ((t0.getX() - tx0) * tileSize + px);
            dy = hh - ((t0.getY() - ty0) * tileSize + py);
            wt = tx1 - tx0 + 1;
            ht = ty1 - ty0 + 1;
            try {
                bitmap = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError e) {
                // Without memory for the bitmap, the method leaves both bitmap and state null, and
                // onDraw then draws nothing.
                return;
            }
            // The white fill shows wherever a tile is still loading or has failed to decode.
            bitmap.eraseColor(0xffffffff);
            state = new TileState[wt * ht];
            int i = 0;
            for (int ty = ty0; ty <= ty1; ty++) {
                for (int tx = tx0; tx <= tx1; tx++) {
                    // Each TileState requests its tile as soon as it is created, so building the
                    // grid starts all loads.
                    state[i++] = new TileState(tx,ty,z);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        realloc(false);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        if (map == null || bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap,0,0,null);
        Canvas dst = null;
        int i = 0;
        for (int y = 0; y < ht; y++) {
            for (int x = 0; x < wt; x++) {
                // Only fading or completed tiles have anything to show; new, loading, decoding and
                // dead tiles are skipped.
                int lk = state[i].getState();
                if (lk != TileState.STATE_FADING_IN && lk != TileState.STATE_COMPLETE) {
                    i++;
                    continue;
                }
                // The alpha from 0 to 1 is rounded to 0 to 255; for example 0.5 becomes 128.
                apaint.setAlpha((int) (state[i].getAlpha() * 255f + 0.5f));
                Bitmap b = state[i].getBitmap();
                if (b != null) {
                    int x1 = dx + x * tileSize;
                    int y1 = dy + y * tileSize;
                    drect.set(x1, y1, x1 + tileSize, y1 + tileSize);
                    canvas.drawBitmap(b, null, drect, apaint);
                }
                // Completed tiles are baked into the backing bitmap and released
                if (lk == TileState.STATE_COMPLETE) {
                    // A tile completed with no bitmap after a failed decode is simply killed,
                    // leaving the white background.
                    if (b != null) {
                        if (dst == null) {
                            dst = new Canvas(bitmap);
                        }
                        dst.drawBitmap(b,null,drect,null);
                    }
                    // Once dead, the tile is skipped on later frames, since its pixels now live in
                    // the backing bitmap.
                    state[i].kill();
                }
                i++;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (src != null) {
            src.onAttach(this);
        }
        realloc(false);
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (src != null) {
            src.onDetach(this);
        }
        // With attached now false, realloc frees the bitmap and the tiles without building new
        // ones.
        realloc(false);
    }

    @Override
    public synchronized void onTileArrived(TileSource source, int tileX, int tileY, int zoom, byte[] rawData) {
        // A callback from a source that has since been replaced is ignored.
        if (state == null || source != src) {
            return;
        }
        for (TileState aState : state) {
            if (aState.isThisYou(tileX, tileY, zoom)) {
                aState.decode(rawData);
            }
        }
    }

    /**
     * Both statics are guarded by the MapSampleView.class lock and shared across every instance of
     * the view.
     */
    private static Thread decoder = null;
    private static ArrayList<Pair<TileState, byte[]>> decode_queue = new ArrayList<>();

    /**
     * Tracks one tile through the states LOADING, DECODING, FADING_IN, COMPLETE and DEAD; lock
     * guards bitmap, alpha and state between the decoder thread, the UI thread and the view.
     */
    private class TileState {
        private static final int STATE_NEW = 0;
        private static final int STATE_LOADING = 1;
        private static final int STATE_DECODING = 2;
        private static final int STATE_FADING_IN = 3;
        private static final int STATE_COMPLETE = 4;
        private static final int STATE_DEAD = 5;
        private final Object lock = new Object();
        private final int x;
        private final int y;
        private final int z;
        private Bitmap bitmap;
        private float alpha;
        private int state;
        TileState(int x, int y, int z) {
            bitmap = null;
            alpha = 0f;
            this.x = x;
            this.y = y;
            this.z = z;
            state = STATE_LOADING;
            // When the source returns bytes right away, decoding starts here; otherwise the tile
            // stays LOADING until onTileArrived matches it.
            byte[] rawData = src.getTile(x,y,z,true);
            if (rawData != null) {
                decode(rawData);
            }
        }
        boolean isThisYou(int x, int y, int z) {
            return (this.x == x && this.y == y && this.z == z);
        }
        void decode(byte [] rawData) {
            synchronized (lock) {
                // Null data ends the tile as complete without a bitmap, so onDraw kills it and
                // leaves the background showing.
                if (rawData == null) {
                    state = STATE_COMPLETE;
                    return;
                }
                state = STATE_DECODING;
            }
            synchronized (MapSampleView.class) {
                decode_queue.add(Pair.create(this,rawData));
                // A single shared decoder thread drains the queue newest-first and exits when empty
                if (decoder == null) {
                    decoder = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inScaled = false;
                            for (;;) {
                                TileState state;
                                byte[] rawData;
                                synchronized (MapSampleView.class) {
                                    if (decode_queue.isEmpty()) {
                                        // Clearing decoder inside the same lock that decode uses
                                        // to add work means a new entry either finds this thread
                                        // still running or starts a new one.
                                        decoder = null;
                                        return;
                                    }
                                    // Taking the last entry decodes the most recently queued tile
                                    // first.
                                    int i = decode_queue.size() - 1;
                                    state = decode_queue.get(i).first;
                                    rawData = decode_queue.get(i).second;
                                    decode_queue.remove(i);
                                }
                                synchronized (state.lock) {
                                    // Tiles killed while waiting in the queue are dropped without
                                    // decoding.
                                    if (state.state == STATE_DEAD) {
                                        continue;
                                    }
                                }
                                state.doDecode(rawData, options);
                            }
                        }
                    });
                    decoder.start();
                }
            }
        }
        private void doDecode(byte [] rawData, BitmapFactory.Options options) {
            Bitmap b = null;
            try {
                b = BitmapFactory.decodeByteArray(rawData,0,rawData.length,options);
                if (b == null) {
                    // Only a decode that returns null is reported to the source as broken; an
                    // OutOfMemoryError is swallowed and the tile just completes empty.
                    src.reportBrokenTile(x,y,z);
                }
            }
            catch (OutOfMemoryError ignored) {
            }
            synchronized (lock) {
                // A tile killed during decoding recycles the new bitmap here, since no other code
                // holds it.
                if (state == STATE_DEAD) {
                    if (b != null) {
                        b.recycle();
                    }
                    return;
                }
                if (b == null) {
                    state = STATE_COMPLETE;
                    return;
                }
                bitmap = b;
                state = STATE_FADING_IN;
                // ValueAnimator is started from the UI thread; the fade runs 0 to 1 over 500 ms
                // and invalidates the view on each step.
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ValueAnimator value = ValueAnimator.ofFloat(0f,1f);
                        value.setDuration(500);
                        value.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                synchronized (lock) {
                                    // Updates apply only while still fading, so a tile killed
                                    // mid-fade stays dead and keeps no alpha changes.
                                    if (state == STATE_FADING_IN) {
                                        alpha = (float) animation.getAnimatedValue();
                                        invalidate();
                                    }
                                }
                            }
                        });
                        value.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                synchronized (lock) {
                                    if (state == STATE_FADING_IN) {
                                        // Marking the tile complete lets the next onDraw bake it
                                        // into the backing bitmap.
                                        state = STATE_COMPLETE;
                                        alpha = 1f;
                                        invalidate();
                                    }
                                }
                            }
                        });
                        value.start();
                    }
                });
            }
        }
        Bitmap getBitmap() {
            synchronized (lock) {
                return bitmap;
            }
        }
        float getAlpha() {
            synchronized (lock) {
                return alpha;
            }
        }
        int getState() {
            synchronized (lock) {
                return state;
            }
        }
        /**
         * Recycles the tile bitmap under lock so the decoder and animator, which also check state
         * under lock, never use it afterwards.
         */
        void kill() {
            synchronized (lock) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                state = STATE_DEAD;
            }
        }
    }
}
