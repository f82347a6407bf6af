/*
 * Implements a pannable, zoomable and rotatable tile map view. It draws raster tiles from a base
 * source, an optional backup source and any number of overlay tile sources, then vector map
 * elements, then positioned overlay views. The viewport state is a center in EPSG:900913 map
 * units, an integer tile level with a fractional scale factor, and a heading. Touch gestures,
 * fling and snap-zoom animations and the public setters change this state and call changed(), so
 * onDraw rebuilds the tile grid on the next frame. Each LayerInfo caches tile bitmaps keyed by
 * level and tile index, requests bytes from its TileSource, and hands them to a background
 * decoding thread that posts a redraw when a bitmap is ready. An optional Transformation converts
 * between world coordinates and the map's own coordinates wherever coordinates enter or leave the
 * view.
 */
package fi.brinotra.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.collection.LongSparseArray;
import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Acts as its own gesture listener: gdetect routes single-pointer input to onDown, onScroll,
 * onFling and onSingleTapUp.
 */
public class Map extends ViewGroup implements GestureDetector.OnGestureListener {
  private static final String TAG = "bbark/Map";
  /**
   * Shared by all instances and set by getPreferredTileSize(Context) during setup. It stays zero
   * until the first view is constructed, and until then getPreferredTileSize() throws.
   */
  private static int preferredTileSize = 0;
  /**
   * Null means map coordinates equal world coordinates; otherwise center is held in the
   * transformed map space.
   */
  Transformation transform;
  /**
   * Map position at the view center in EPSG:900913 units; onDraw wraps it into the world extent
   * and clamps it to the base source bounds.
   */
  private Point center;
  private double heading;             // degrees
  /**
   * The effective scale is 2^zoom times zoomFrac, and onDraw moves zoomFrac back into [0.75, 1.5]
   * by stepping zoom. For example, setZoomLevel(12.5) gives zoom 13 with 0.707, which onDraw turns
   * into zoom 12 with 1.414.
   */
  private double zoomFrac;            // scale factor within the current zoom level
  private int zoom;                   // tile zoom level
  /**
   * Zero until a base source is set; conversions return null, zero or an empty coordinate while it
   * is zero.
   */
  private int tileSize;               // drawn size of a tile in pixels

  LinkedList<Listener> listeners = new LinkedList<Listener>();
  /**
   * Reusable snapshot array for notify(); it is null while a dispatch is iterating it.
   */
  Listener[] notifyBuffer = null;

  private int width, height;
  private LinkedList<MapOverlay> overlays = new LinkedList<>();
  private LinkedList<MapElement> elements = new LinkedList<>();
  private boolean attached = false;

  /**
   * A rectangle asked for by setView before a tile size and a laid-out size existed; setBaseSource
   * or onLayout applies it once both are known.
   */
  private LocationRectangle setViewPending;
  private boolean rotationEnabled = true;

  private GestureDetectorCompat gdetect;
  /**
   * A fling animates center from flingStartPoint to flingEndPoint over flingDuration milliseconds,
   * advanced frame by frame in onDraw.
   */
  private Point flingStartPoint, flingEndPoint;
  private boolean flinging;
  private long flingStartTime;
  private long flingDuration;
  /**
   * Deceleration in scaled tiles per second squared, used by onFling for both duration and
   * distance.
   */
  private final double flingDeceleration = 5;
  /**
   * Fraction of finger speed turned into map motion.
   */
  private final double flingScale = 0.2;
  private DecelerateInterpolator flingInterpolator = new DecelerateInterpolator();

  /**
   * Snap-zoom animation: onDraw interpolates zoomFrac from intZoomFrom to intZoomTo. intZoomAdjust
   * halves or doubles whenever onDraw changes zoom mid-animation, so the product keeps the same
   * absolute scale.
   */
  private boolean intZooming;
  private long intZoomStartTime;
  private double intZoomFrom, intZoomTo, intZoomAdjust;
  private final int intZoomDuration = 250; // milliseconds
  private AccelerateDecelerateInterpolator intZoomInterpolator =
      new AccelerateDecelerateInterpolator();

  /**
   * NONE means no multi-touch. INDECISIVE means two fingers are pinch-zooming and can still become
   * a rotation. ZOOMING means the pinch passed 1.5x or 0.75x, so a third finger no longer starts a
   * rotation. ROTATING means three fingers turn the heading. FROZEN means a tracked pointer was
   * lost and moves are ignored until lift.
   */
  enum PinchState {NONE, INDECISIVE, ZOOMING, ROTATING, FROZEN}
  private PinchState pinchState = PinchState.NONE;
  /**
   * Pointer ids and start positions of the first two fingers, and of the third while rotating.
   * pinchR1 and pinchR2 choose which two of the three (0, 1 or 2) define the rotation line, and
   * are -1 until chosen.
   */
  private int pinchPI0, pinchPI1, pinchPI2;
  private Point pinchStart0, pinchStart1, pinchStart2;
  private int pinchR1, pinchR2;
  /**
   * pinchZoomPrev is the finger-distance ratio already applied during this pinch; pinchHeadStart
   * is the heading when the pinch began.
   */
  private double pinchZoomPrev, pinchHeadStart;
  /**
   * Stays true while two fingers barely move; lifting then reports onMapTwoFingerTap.
   */
  private boolean twoFingerTapping = false;

  /**
   * When enabled, frames that draw filled areas switch the view to a software layer through the
   * updateFillState state machine.
   */
  private boolean areaFillWorkaround = false;

  private LinkedList<LayerInfo> overLayers = new LinkedList<>();

  /**
   * True while zoom is below the base source's minimum and the backup layer is drawn in place of
   * the base layer.
   */
  private boolean backupInUse = false;

  private long uiThreadId;

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  private abstract static class Notify {
    abstract void dispatch(Listener listener);
  }

  /**
   * Dispatches over a snapshot of the listeners, so a listener can add or remove listeners during
   * dispatch. With two or more listeners the snapshot array is reused between calls. notifyBuffer
   * is nulled while the array is in use, so a notify triggered from inside a listener allocates
   * its own array instead of overwriting the one being iterated.
   */
  private void notify(Notify n) {
    int count = listeners.size();
    if (count == 0) {
      return;
    }
    // A single listener is called directly with no snapshot.
    if (count == 1) {
      n.dispatch(listeners.get(0));
    } else {
      Listener[] buffer = notifyBuffer;
      Listener[] res;
      if (buffer != null && buffer.length >= count) {
        res = listeners.toArray(buffer);
        notifyBuffer = null;
      } else {
        res = listeners.toArray(new Listener[count]);
      }
      // a reused buffer may be longer than the listener list
      for (int i = 0; i < count; i++) {
        n.dispatch(res[i]);
      }
      // Hands the array back for the next notify to reuse.
      notifyBuffer = res;
    }
  }

  public double getHeading() {
    return heading;
  }

  /**
   * Stored in degrees as given, with no wrapping; onDraw rotates the canvas by it around the view
   * center.
   */
  public void setHeading(double heading) {
    this.heading = heading;
    changed();
    notify(new Notify() {
      @Override
      void dispatch(Listener listener) {
        listener.onMapRotate();
      }});
  }

  public TileSource getBaseSource() {
    return baseLayer.getSource();
  }

  public TileSource getBackupSource() {
    return backupLayer.getSource();
  }

  /**
   * Detaches the old base and backup sources before swapping. New ones are attached only while the
   * view is in a window. It then derives tileSize and reruns a pending setView now that a tile
   * size exists. A null source also clears the backup and leaves tileSize as it was.
   */
  public void setBaseSource(TileSource source, TileSource backupSource) {
    ensureThread();
    if (attached) {
      if (getBaseSource() != null) {
        getBaseSource().onDetach(baseLayer);
      }
      if (getBackupSource() != null) {
        getBackupSource().onDetach(backupLayer);
      }
    }
    baseLayer.setSource(source);
    backupLayer.setSource((source == null) ? null : backupSource);
    if (source != null) {
      if (attached) {
        source.onAttach(baseLayer);
      }
      // The source picks a tile size from the preferred one. If that is under half the preferred
      // size, tiles are drawn at double size: 256-pixel tiles with a preferred size of 768 are
      // drawn at 512.
      tileSize = source.getTileSize(preferredTileSize);
      if (tileSize*2 < preferredTileSize) {
        tileSize *= 2;
      }
      if (setViewPending != null) {
        LocationRectangle temp = setViewPending;
        setViewPending = null;
        setView(temp);
      }
      if (backupSource != null) {
        if (attached) {
          backupSource.onAttach(backupLayer);
        }
        backupSource.getTileSize(tileSize);
      }
      for (MapElement element : elements) {
        element.forceUpdate();
      }
      notify(new Notify() {
        @Override
        void dispatch(Listener listener) {
          listener.onMapReset();
        }
      });
    }
    changed();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    if (getBaseSource() != null) {
      getBaseSource().onAttach(baseLayer);
    }
    if (getBackupSource() != null) {
      getBackupSource().onAttach(backupLayer);
    }
    for (LayerInfo overLayer : overLayers) {
      overLayer.getSource().onAttach(overLayer);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    attached = false;
    if (getBaseSource() != null) {
      getBaseSource().onDetach(baseLayer);
    }
    if (getBackupSource() != null) {
      getBackupSource().onDetach(backupLayer);
    }
    for (LayerInfo overLayer : overLayers) {
      overLayer.getSource().onDetach(overLayer);
    }
  }

  /**
   * Resets each layer first, so its pending tile requests are cancelled with its source, then
   * detaches that source.
   */
  public void clearOverlaySources() {
    ensureThread();
    for (LayerInfo overLayer : overLayers) {
      overLayer.reset();
      if (attached) {
        overLayer.getSource().onDetach(overLayer);
      }
    }
    overLayers.clear();
  }

  public void addOverlaySource(TileSource source) {
    ensureThread();
    // Passes the current drawn tile size, which is zero before any base source is set.
    source.getTileSize(tileSize);
    LayerInfo info = new LayerInfo();
    info.setSource(source);
    overLayers.add(info);
    if (attached) {
      source.onAttach(info);
    }
    changed();
  }

  /**
   * Matches by identity. Removing from the list inside the loop is only possible because the
   * method returns right afterwards.
   */
  public boolean removeOverlaySource(TileSource source) {
    ensureThread();
    for (LayerInfo overLayer : overLayers) {
      if (overLayer.getSource() == source) {
        overLayer.reset();
        if (attached) {
          source.onDetach(overLayer);
        }
        overLayers.remove(overLayer);
        changed();
        return true;
      }
    }
    return false;
  }

  public boolean isOverlaySource(TileSource source) {
    ensureThread();
    for (LayerInfo overLayer : overLayers) {
      if (overLayer.getSource() == source) {
        return true;
      }
    }
    return false;
  }

  public Transformation getTransformation() {
    return transform;
  }

  /**
   * Keeps the same place centered: the stored center is mapped back to world coordinates with the
   * old transformation, then into map coordinates with the new one.
   */
  public void setTransformation(Transformation trans) {
    if (transform != null) {
      GeoCoordinate tempGC = GeoCoordinate.fromEPSG900913(center);
      transform.mapToWorld(tempGC);
      center.set(tempGC.getX(), tempGC.getY());
    }
    transform = trans;
    if (trans != null) {
      GeoCoordinate tempGC = GeoCoordinate.fromEPSG900913(center);
      transform.worldToMap(tempGC);
      center.set(tempGC.getX(), tempGC.getY());
    }
    changed();
  }

  /**
   * Wraps the center into the EPSG:900913 extent before converting, so a center panned past the
   * world edge still yields an in-range coordinate between frames.
   */
  public GeoCoordinate getCenter() {
    GeoCoordinate res = GeoCoordinate.fromEPSG900913(googNormalize(center));
    if (transform != null) {
      transform.mapToWorld(res);
    }
    return res;
  }

  /**
   * Transforms a copy so the caller's coordinate object is left unchanged.
   */
  public void setCenter(GeoCoordinate coor) {
    ensureThread();
    if (transform != null) {
      GeoCoordinate temp = new GeoCoordinate(coor);
      transform.worldToMap(temp);
      coor = temp;
    }
    center = coor.toEPSG900913();
    changed();
    notify(new Notify() {
      @Override
      void dispatch(Listener listener) {
        listener.onMapMove(false);
      }});
  }

  /**
   * Listeners receive onMapZoom from setZoomLevel, then onMapMove followed by onMapZoom from this
   * method.
   */
  public void setView(GeoCoordinate coor, double zoomLevel) {
    ensureThread();
    if (transform != null) {
      GeoCoordinate temp = new GeoCoordinate(coor);
      transform.worldToMap(temp);
      coor = temp;
    }
    center = coor.toEPSG900913();
    setZoomLevel(zoomLevel);
    notify(new Notify() {
      @Override
      void dispatch(Listener listener) {
        listener.onMapMove(false);
        listener.onMapZoom();
      }
    });
  }

  /**
   * Centers on the rectangle and picks the deepest level at which the rectangle fits the view at
   * the current tileSize. The request is deferred through setViewPending until a tile size and a
   * laid-out size exist.
   */
  public void setView(LocationRectangle rect) {
    ensureThread();
    if (tileSize == 0 || width == 0 || height == 0) {
      setViewPending = rect;
      return;
    }
    GeoCoordinate c = rect.getCenter();
    if (transform != null) {
      GeoCoordinate nw = rect.getNW();
      GeoCoordinate se = rect.getSE();
      transform.worldToMap(nw);
      transform.worldToMap(se);
      rect = new LocationRectangle(nw, se);
    }
    {
      Point nw = rect.getNW().toEPSG900913(),
          se = rect.getSE().toEPSG900913();
      double dw = Math.abs(se.getX()-nw.getX()),
          dh = Math.abs(nw.getY()-se.getY());
      // dp is the map-unit span one tile must cover: the larger of the horizontal and vertical
      // units per pixel, times pixels per tile. A 4000 by 1000 unit rectangle in a 400 by 800 view
      // with 256-pixel tiles gives max(10, 1.25) times 256, which is 2560.
      double dp = Math.max(dw/width, dh/height) * tileSize;
      // Walks down from level 20 to the first level whose tile extent from GoogleTile.getTileSize
      // is at least dp, stopping at level 1.
      int z = 20;
      while (z > 1) {
        if (GoogleTile.getTileSize(z) >= dp) {
          break;
        }
        z--;
      }
      setView(c, z);
    }
  }

  /**
   * Because the map may be rotated, the result is the latitude and longitude bounding box of all
   * four viewport corners, which can be larger than the visible area.
   */
  public LocationRectangle getView() {
    if (tileSize == 0 || width == 0 || height == 0) {
      return null;
    }
    GeoCoordinate corners[] = new GeoCoordinate[4];
    corners[0] = viewportToGeoCoordinate(0, 0);
    corners[1] = viewportToGeoCoordinate(width, 0);
    corners[2] = viewportToGeoCoordinate(0, height);
    corners[3] = viewportToGeoCoordinate(width, height);
    double minLon = corners[0].getLongitude(), maxLon = minLon,
        minLat = corners[0].getLatitude(), maxLat = minLat;
    for (int i = 0; i < 4; i++) {
      GeoCoordinate corner = corners[i];
      if (corner.getLongitude() < minLon) {
        minLon = corner.getLongitude();
      }
      if (corner.getLongitude() > maxLon) {
        maxLon = corner.getLongitude();
      }
      if (corner.getLatitude() < minLat) {
        minLat = corner.getLatitude();
      }
      if (corner.getLatitude() > maxLat) {
        maxLat = corner.getLatitude();
      }
    }
    return new LocationRectangle(new GeoCoordinate(maxLat, minLon),
        new GeoCoordinate(minLat, maxLon));
  }

  /**
   * Combines the integer level with log2 of zoomFrac, so zoom 12 with zoomFrac 1.414 reads as
   * about 12.5.
   */
  public double getZoomLevel() {
    ensureThread();
    return (double) zoom + Math.log(zoomFrac)/Math.log(2);
  }

  /**
   * Clamps to the base source's maximum. Below the base minimum it clamps to the backup's minimum
   * when a backup exists, otherwise to the base minimum. It then splits the value into the nearest
   * integer level and a factor within 2^±0.5: 12.6 becomes zoom 13 with zoomFrac 2^-0.4, about
   * 0.758.
   */
  public void setZoomLevel(double zoomLevel) {
    ensureThread();
    if (baseLayer != null) {
      if (baseLayer.getSource() != null) {
        int base0 = baseLayer.getSource().getMinZ(), base1 = baseLayer.getSource().getMaxZ();
        if (zoomLevel < base0) {
          if (backupLayer != null && backupLayer.getSource() != null) {
            int back0 = backupLayer.getSource().getMinZ();
            if (zoomLevel < back0) {
              zoomLevel = back0;
            }
          } else {
            zoomLevel = base0;
          }
        }
        if (zoomLevel > base1) {
          zoomLevel = base1;
        }
      }
    }
    zoom = (int) Math.round(zoomLevel);
    zoomFrac = Math.pow(2, zoomLevel - zoom);
    // Near-1 factors become exactly 1, so later checks against 1 treat the level as unscaled.
    if (Math.abs(zoomFrac - 1) < 0.001) {
      zoomFrac = 1;
    }
    changed();
    notify(new Notify() {
      @Override
      void dispatch(Listener listener) {
        listener.onMapZoom();
      }});
  }

  public GeoCoordinate viewportToGeoCoordinate(Point point) {
    return viewportToGeoCoordinate(point.getX(), point.getY());
  }

  /**
   * Rotates the offset from the view center by -heading, divides it by scale (pixels per map unit
   * at this level and factor) and applies it to the center. The y offset is subtracted because
   * screen y grows downward while map y grows north. Before layout or a base source it returns an
   * empty GeoCoordinate.
   */
  public GeoCoordinate viewportToGeoCoordinate(double x, double y) {
    ensureThread();
    if (tileSize == 0 || width == 0 || height == 0) {
      return new GeoCoordinate();
    }
    double dx = x - width*0.5;
    double dy = y - height*0.5;
    double vc = Math.cos(-heading/180*Math.PI);
    double vs = Math.sin(-heading/180*Math.PI);
    double scale = (double) tileSize * zoomFrac
        / GoogleTile.getTileSize(zoom);
    double rx = center.getX() + (dx*vc - dy*vs)/scale;
    double ry = center.getY() - (dx*vs + dy*vc)/scale;
    // Wrapping the result into the world extent gives in-range coordinates for points beyond the
    // world edge.
    GeoCoordinate res = GeoCoordinate.fromEPSG900913(googNormalize(new Point(rx, ry)));
    if (transform != null) {
      transform.mapToWorld(res);
    }
    return res;
  }

  /**
   * Inverse of viewportToGeoCoordinate: the map offset from the center is multiplied by scale,
   * rotated by the heading, has y negated and is shifted to the view center. Returns null before
   * layout or a base source.
   */
  public Point geoCoordinateToViewport(GeoCoordinate coor) {
    ensureThread();
    if (tileSize == 0 || width == 0 || height == 0) {
      return null;
    }
    if (transform != null) {
      GeoCoordinate temp = new GeoCoordinate(coor);
      transform.worldToMap(temp);
      coor = temp;
    }
    double scale = (double)tileSize * zoomFrac
        / GoogleTile.getTileSize(zoom);
    double dx = (coor.getX() - center.getX())*scale;
    double dy = (coor.getY() - center.getY())*scale;
    double vc = Math.cos(-heading/180*Math.PI);
    double vs = Math.sin(-heading/180*Math.PI);
    double rx = dx*vc - dy*vs + width*0.5;
    double ry = -dx*vs - dy*vc + height*0.5;
    return new Point(rx, ry);
  }

  /**
   * Map units per screen pixel: one tile's map-unit extent divided by its drawn pixel size, or 0
   * before layout or a base source.
   */
  public double getMetersPerPixel() {
    ensureThread();
    if (tileSize == 0 || width == 0 || height == 0) {
      return 0;
    }
    return GoogleTile.getTileSize(zoom) / (tileSize * zoomFrac);
  }

  /**
   * Turning this off while the software layer is active restores the hardware layer at once;
   * turning it on takes effect at the next frame that draws fills.
   */
  public void setAreaFillWorkaround(boolean areaFillWorkaround) {
    this.areaFillWorkaround = areaFillWorkaround;
    if (!areaFillWorkaround && areaFillWorkaroundState == AFW_ON) {
      areaFillWorkaroundState = AFW_OFF;
      setLayerType(LAYER_TYPE_HARDWARE, null);
    }
  }

  /**
   * Ignores an overlay that is already present. The list stays in descending z-index order and
   * onDraw draws in list order; a new overlay goes after existing ones with the same z-index.
   */
  public void addOverlay(MapOverlay ovl) {
    ensureThread();
    if (overlays.contains(ovl)) {
      return;
    }
    // keep overlays sorted by descending z-index
    ListIterator<MapOverlay> iter = overlays.listIterator();
    while (iter.hasNext()) {
      MapOverlay next = iter.next();
      if (next.getZIndex() < ovl.getZIndex()) {
        iter.previous();
        iter.add(ovl);
        break;
      }
    }
    // An insert leaves the compared element after the cursor, so hasNext is false only when the
    // loop ran off the end; the overlay then has the lowest z-index and is appended.
    if (!iter.hasNext()) {
      iter.add(ovl);
    }
    // Content becomes a child view so it is measured and laid out; because dispatchDraw is empty,
    // onDraw draws it itself.
    ovl.setMap(this);
    View content = ovl.getContent();
    if (content != null) {
      addView(content);
    }
    changed();
  }

  public void removeOverlay(MapOverlay ovl) {
    ensureThread();
    View content = ovl.getContent();
    if (content != null) {
      removeView(content);
    }
    overlays.remove(ovl);
    changed();
  }

  public void removeAllOverlays() {
    ensureThread();
    for (MapOverlay ovl : overlays) {
      View content = ovl.getContent();
      if (content != null) {
        removeView(content);
      }
    }
    overlays.clear();
    changed();
  }

  public List<MapOverlay> getOverlays() {
    return Collections.unmodifiableList(overlays);
  }

  /**
   * Replaces the child view when an overlay swaps its content, keeping children matched to overlay
   * contents.
   */
  void overlayContentChanged(MapOverlay ovl, View oldContent, View newContent) {
    if (oldContent != null) {
      removeView(oldContent);
    }
    if (newContent != null) {
      addView(newContent);
    }
  }

  /**
   * Uses the same descending z-index ordering as addOverlay; onDraw draws elements in list order.
   */
  public void addElement(MapElement el) {
    ensureThread();
    if (elements.contains(el)) {
      return;
    }
    ListIterator<MapElement> iter = elements.listIterator();
    while (iter.hasNext()) {
      MapElement next = iter.next();
      if (next.getZIndex() < el.getZIndex()) {
        iter.previous();
        iter.add(el);
        break;
      }
    }
    if (!iter.hasNext()) {
      iter.add(el);
    }
    el.setMap(this);
    changed();
  }

  public void removeElement(MapElement el) {
    ensureThread();
    elements.remove(el);
    el.setMap(null);
    changed();
  }

  int getTileSize() {
    return tileSize;
  }

  /**
   * Takes every touch away from overlay child views; taps reach them through onSingleTapUp, which
   * calls performClick on the view that was hit.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return true;
  }

  /**
   * Single-finger input goes to the gesture detector. Two or more fingers drive the pinch state
   * machine: two fingers change zoomFrac, a third finger switches to rotation (if enabled and the
   * zoom has not committed), losing a tracked pointer freezes the gesture, and the final lift ends
   * it. That lift may report a two-finger tap and start a snap-zoom animation.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    ensureThread();
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      notify(new Notify() {
        @Override
        void dispatch(Listener listener) {
          listener.onMapTouchDown();
        }});
    }
    // A new ACTION_DOWN starts over even if an earlier gesture left pinch state behind; with
    // 256-pixel tiles, a leftover zoom factor is reset to 1 here.
    if ((event.getPointerCount() <= 1 && pinchState == PinchState.NONE)
        || action == MotionEvent.ACTION_DOWN) {
      pinchState = PinchState.NONE;
      if (tileSize == 256) {
        zoomFrac = 1;
      }
      return gdetect.onTouchEvent(event);
    }
    // A third finger is recorded, and choosing the rotation line is deferred to the first move.
    if (event.getPointerCount() > 2
        && (pinchState == PinchState.NONE || pinchState == PinchState.INDECISIVE)
        && rotationEnabled) {
      pinchState = PinchState.ROTATING;
      pinchPI2 = event.getPointerId(2);
      pinchStart2 = new Point(event.getX(2), event.getY(2));
      pinchR1 = -1;
      pinchR2 = -1;
    }
    // The first multi-touch event captures both fingers' ids and positions as the reference for
    // zoom ratio and tap detection; a pinchZoomPrev of 1 means no zoom has been applied yet.
    if (pinchState == PinchState.NONE) {
      if (action == MotionEvent.ACTION_POINTER_DOWN
          || action == MotionEvent.ACTION_MOVE) {
        pinchState = PinchState.INDECISIVE;
        twoFingerTapping = true;
        pinchPI0 = event.getPointerId(0);
        pinchPI1 = event.getPointerId(1);
        pinchStart0 = new Point(event.getX(0), event.getY(0));
        pinchStart1 = new Point(event.getX(1), event.getY(1));
        pinchHeadStart = heading;
        pinchZoomPrev = 1.0;
        return true;
      } else {
        return gdetect.onTouchEvent(event);
      }
    }
    // Lifting the last finger or a cancel ends the pinch. With 256-pixel tiles, a leftover factor
    // is animated in the pinch direction to 1 or to the neighbouring level: spreading to 1.2 snaps
    // to 2, pinching in to 0.85 snaps to 0.5, and 1.05 or 0.95 return to 1.
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
      if (twoFingerTapping) {
        notify(new Notify() {
          @Override
          void dispatch(Listener listener) {
            listener.onMapTwoFingerTap(pinchStart0, pinchStart1);
          }
        });
      }
      pinchState = PinchState.NONE;
      if (zoomFrac != 1 && tileSize == 256) {
        if (pinchZoomPrev > 1) {
          if (zoomFrac < 1.1) {
            intZoomTo = 1;
          } else {
            intZoomTo = 2;
          }
        } else {
          if (zoomFrac > 0.9) {
            intZoomTo = 1;
          } else {
            intZoomTo = 0.5;
          }
        }
        intZooming = true;
        intZoomStartTime = SystemClock.elapsedRealtime();
        intZoomFrom = zoomFrac;
        // Starts at 1 and follows the level changes onDraw makes during the animation.
        intZoomAdjust = 1;
        changed(); // triggers animation
      }
      return true;
    }
    if (pinchState == PinchState.FROZEN) {
      return true;
    }
    // Pointer indices can shift as fingers go up and down, so they are looked up by id on every
    // event; pi2 matters only while rotating.
    int pi0 = event.findPointerIndex(pinchPI0);
    int pi1 = event.findPointerIndex(pinchPI1);
    int pi2 = event.findPointerIndex(pinchPI2);
    if (pi0 < 0 || pi1 < 0 || (pi2 < 0 && pinchState == PinchState.ROTATING)) {
      pinchState = PinchState.FROZEN;
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE) {
      if (pinchState == PinchState.ROTATING) {
        if (pinchR1 < 0) {
          // in which the best rotation reference points are chosen
          Point p0 = new Point(event.getX(pi0), event.getY(pi0));
          Point p1 = new Point(event.getX(pi1), event.getY(pi1));
          Point p2 = new Point(event.getX(pi2), event.getY(pi2));
          double d01 = p0.getDistanceTo(p1);
          double d02 = p0.getDistanceTo(p2);
          double d12 = p1.getDistanceTo(p2);
          // The pair of fingers farthest apart is used, because a longer baseline makes the
          // measured angle less sensitive to small finger movements.
          if (d01 >= d02 && d01 >= d12) {
            pinchR1 = 0;
            pinchR2 = 1;
          } else if (d02 >= d01 && d02 >= d12) {
            pinchR1 = 0;
            pinchR2 = 2;
          } else {
            pinchR1 = 1;
            pinchR2 = 2;
          }
        }
        Point base1, pres1;
        switch (pinchR1) {
          case 0:
            pres1 = new Point(event.getX(pi0), event.getY(pi0));
            base1 = pinchStart0;
            break;
          case 1:
            pres1 = new Point(event.getX(pi1), event.getY(pi1));
            base1 = pinchStart1;
            break;
          case 2:
            pres1 = new Point(event.getX(pi2), event.getY(pi2));
            base1 = pinchStart2;
            break;
          default:
            pres1 = null;
            base1 = null;
            break;
        }
        Point base2, pres2;
        switch (pinchR2) {
          case 0:
            pres2 = new Point(event.getX(pi0), event.getY(pi0));
            base2 = pinchStart0;
            break;
          case 1:
            pres2 = new Point(event.getX(pi1), event.getY(pi1));
            base2 = pinchStart1;
            break;
          case 2:
            pres2 = new Point(event.getX(pi2), event.getY(pi2));
            base2 = pinchStart2;
            break;
          default:
            pres2 = null;
            base2 = null;
            break;
        }
        // The current reference line's angle relative to its starting line is added to the heading
        // captured at pinch start, so each event sets the rotation outright instead of
        // accumulating it.
        double angle = angleBetweenTwoLines(pres1, pres2, base1, base2);
        twoFingerTapping = false;
        pinchState = PinchState.ROTATING;
        if (tileSize == 256) {
          zoomFrac = 1;
        }
        heading = pinchHeadStart + angle;
        changed();
        notify(new Notify() {
          @Override
          void dispatch(Listener listener) {
            listener.onMapRotate();
          }
        });
      } else {
        // pinch zoom
        Point p0 = new Point(event.getX(pi0), event.getY(pi0));
        Point p1 = new Point(event.getX(pi1), event.getY(pi1));
        double dx = pinchStart1.getX() - pinchStart0.getX();
        double dy = pinchStart1.getY() - pinchStart0.getY();
        double od = Math.sqrt(dx*dx+dy*dy);
        dx = p1.getX() - p0.getX();
        dy = p1.getY() - p0.getY();
        // zf is the current finger distance over the starting distance. Only the change since the
        // previous event is multiplied into zoomFrac, because onDraw may have rescaled zoomFrac
        // meanwhile. Starting 200 px apart and now 300 gives zf 1.5; if the previous event gave
        // 1.2, zoomFrac is multiplied by 1.25.
        double zf = Math.sqrt(dx*dx+dy*dy) / od;
        zoomFrac *= zf/pinchZoomPrev;
        pinchZoomPrev = zf;
        // A distance change over 1% means the gesture is no longer a tap.
        if (zf > 1.01 || zf < 0.99) {
          twoFingerTapping = false;
        }
        // Past 1.5x or 0.75x the gesture commits to zooming, after which a third finger does not
        // start rotation.
        if (zf > 1.5 || zf < 0.75) {
          pinchState = PinchState.ZOOMING;
        }
        if (baseLayer != null) {
          if (baseLayer.getSource() != null) {
            int minZbase = baseLayer.getSource().getMinZ();
            int minZ =  (backupLayer != null) && (backupLayer.getSource() != null) ?
                backupLayer.getSource().getMinZ() : minZbase;
            // At the lowest level (the backup's minimum when a backup exists) or at the base
            // maximum, further zooming out or in is stopped by pinning the factor to 1.
            if (((zoom <= minZ) && (zoomFrac < 1)) ||
               ((zoom >= baseLayer.getSource().getMaxZ()) && (zoomFrac > 1))) {
              zoomFrac = 1;
            }
          }
        }
        changed();
        notify(new Notify() {
          @Override
          void dispatch(Listener listener) {
            listener.onMapZoom();
          }
        });
      }
    }
    return true;
  }

  /**
   * Reports the view as scrollable in every direction, so enclosing scrolling containers that ask
   * leave drags to the map.
   */
  @Override
  public boolean canScrollHorizontally(int direction) {
    return true;
  }

  @Override
  public boolean canScrollVertically(int direction) {
    return true;
  }

  /**
   * Any new touch stops a running fling; onDraw then sees flinging as false and leaves the center
   * where it is.
   */
  @Override
  public boolean onDown(MotionEvent e) {
    flinging = false;
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {

  }

  /**
   * Each line runs from its second point to its first. A start line pointing along +x and an end
   * line along +y give 90. The difference is not wrapped, so results range over (-360, 360).
   */
  public static double angleBetweenTwoLines(Point end0, Point end1, Point start0, Point start1) {
    // Signed angle in degrees between two lines.
    double angle1 = Math.atan2(end0.getY() - end1.getY(), end0.getX() - end1.getX());
    double angle2 = Math.atan2(start0.getY() - start1.getY(), start0.getX() - start1.getX());
    return (angle1 - angle2) * 180 / Math.PI;
  }

  /**
   * Finds the overlay view under the tap among visible, drawn overlays, keeping the last match in
   * list order, which is the one onDraw drew last and thus on top. The click then bubbles from
   * that view up its parents until one handles performClick. If none does, listeners get
   * onMapClickOverlay. A tap on no overlay reports onMapOneFingerTap in view coordinates.
   */
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    float x = e.getX();
    float y = e.getY();
    View topView = null;
    MapOverlay topOverlay = null;
    for (MapOverlay ovl : overlays) {
      if (ovl.isVisible()) {
        View content = ovl.getContent();
        if (content != null) {
          PointF pos = ovl.getDrawPosition();
          if (pos.x == pos.x) {    // NaN when the overlay was not drawn
            int width = content.getWidth(), height = content.getHeight();
            if (pos.x <= x && x <= pos.x+width &&
                pos.y <= y && y <= pos.y+height) {
              // Descends into the content's children using coordinates relative to the content's
              // drawn position.
              View queryDown = getViewAt(content, x - pos.x, y - pos.y);
              if (queryDown != null) {
                topView = queryDown;
                topOverlay = ovl;
              }
            }
          }
        }
      }
    }
    if (topOverlay != null) {
      View pass = topView;
      while (pass != null && pass != this) {
        if (pass.performClick()) {
          return true;
        }
        pass = (View) pass.getParent();
      }
      final MapOverlay tempOverlay = topOverlay;
      notify(new Notify() {
        @Override
        void dispatch(Listener listener) {
          listener.onMapClickOverlay(tempOverlay);
        }});
    } else {
      notify(new Notify() {
        @Override
        void dispatch(Listener listener) {
          listener.onMapOneFingerTap(new Point(x, y));
        }});
    }
    return true;
  }

  /**
   * Converts finger speed to vm, in scaled tiles per second, and applies constant deceleration:
   * stop time vm/5 seconds and distance vm squared over 10 tiles. The direction is divided by
   * flingScale, so the displacement is 5 times that distance. At 2000 px/s with 256-pixel tiles,
   * vm is about 1.56, the duration is 313 ms, fd is about 0.244 tiles and the center moves about
   * 1.22 tiles.
   */
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    double vv = Math.sqrt(velocityX*velocityX + velocityY*velocityY);
    double vxu = velocityX / (vv*flingScale), vyu = velocityY / (vv*flingScale);
    double vm = vv * flingScale / tileSize; // scaled tiles/s
    double fd = vm / flingDeceleration * vm - 0.5 * flingDeceleration * (vm / flingDeceleration) *
        (vm / flingDeceleration);
    double fm = fd * GoogleTile.getTileSize(zoom);
    flinging = true;
    flingStartTime = SystemClock.elapsedRealtime();
    flingDuration = Math.round(vm / flingDeceleration * 1000);
    flingStartPoint = new Point(center);
    // The screen direction is rotated by the heading and negated, since the content follows the
    // finger: flinging right moves the center west.
    double h = Math.toRadians(heading);
    flingEndPoint = new Point(center.getX() - (vxu * Math.cos(h) + vyu * Math.sin(h)) * fm,
        center.getY() + (vyu * Math.cos(h) - vxu * Math.sin(h)) * fm);
    changed();
    return true;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  /**
   * distanceX and distanceY are the old minus the new finger position. They are scaled to map
   * units at the current level, rotated by the heading, and y is negated because map y grows
   * north.
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    double zf = GoogleTile.getTileSize(zoom) / tileSize;
    double h = Math.toRadians(heading);
    center.set(center.getX()+zf*(distanceX*Math.cos(h)+distanceY*Math.sin(h)),
        center.getY()-zf*(distanceY*Math.cos(h)-distanceX*Math.sin(h)));
    changed();
    notify(new Notify() {
      @Override
      void dispatch(Listener listener) {
        listener.onMapMove(true);
      }});
    return true;
  }
  
  /**
   * Descends to the deepest visible child containing the point, checking children from last to
   * first so the one drawn on top wins. A group with no child under the point yields null, and a
   * leaf counts only if it is both clickable and focusable.
   */
  private static View getViewAt(View root, float x, float y) {
    if (root instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) root;
      for (int i = parent.getChildCount() - 1; i >= 0; i--) {
        View child = parent.getChildAt(i);
        int left = child.getLeft();
        int top = child.getTop();
        if (child.getVisibility() == VISIBLE && left <= x && x <= left + child.getWidth()
            && top <= y && y <= top + child.getHeight()) {
          return getViewAt(child, x - left, y - top);
        }
      }
      return null;
    }
    return root.isClickable() && root.isFocusable() ? root : null;
  }

  public void setRotationEnabled(boolean rotationEnabled) {
    ensureThread();
    this.rotationEnabled = rotationEnabled;
  }

  public boolean getRotationEnabled() {
    return rotationEnabled;
  }

  /**
   * Children are not positioned here; the global layout listener added in setup lays out overlay
   * content. A size change notifies onMapReset and applies any setView that was waiting for a
   * non-zero size.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    width = r - l;
    height = b - t;
    changed();
    notify(new Notify() {
      @Override
      void dispatch(Listener listener) {
        listener.onMapReset();
      }});
    if (setViewPending != null) {
      LocationRectangle temp = setViewPending;
      setViewPending = null;
      setView(temp);
    }
  }

  public Map(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup(context);
  }

  public Map(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  public Map(Context context) {
    super(context);
    setup(context);
  }

  /**
   * Computes the shared preferred tile size first, because setBaseSource reads it. The view starts
   * at level 1, unscaled, with both layers empty. setWillNotDraw(false) is needed for a
   * ViewGroup's onDraw to run.
   */
  private void setup(Context context) {
    getPreferredTileSize(context);
    setWillNotDraw(false);
    uiThreadId = Thread.currentThread().getId();
    center = new Point(0, 0);
    zoom = 1;
    zoomFrac = 1;
    baseLayer = new LayerInfo();
    backupLayer = new LayerInfo();
    gdetect = new GestureDetectorCompat(context, this);
    gdetect.setIsLongpressEnabled(false);
    checkerLight.setColor(0xffdcdcdc);
    checkerDark.setColor(0xffd3d3d3);
    // After every layout pass each overlay measures and lays out its own content.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        for (MapOverlay overlay : overlays) {
          overlay.measureAndLayout();
        }
      }
    });
  }

  /**
   * State machine for areaFillWorkaround. OFF becomes NEEDED when a frame with fills is drawn;
   * NEEDED becomes ON when updateFillState switches to a software layer. ON becomes NOT_NEEDED
   * when a frame draws no fills; NOT_NEEDED becomes OFF when updateFillState restores the hardware
   * layer.
   */
  private static final int AFW_OFF = 0;
  private static final int AFW_NEEDED = 1;
  private static final int AFW_ON = 2;
  private static final int AFW_NOT_NEEDED = 3; // no area fill drawn anymore
  private int areaFillWorkaroundState = AFW_OFF;
  /**
   * onDraw posts this, so it runs from the view's message queue after the draw that requested it.
   * Each branch calls changed() to redraw with the new layer type.
   */
  private final Runnable updateFillState = new Runnable() {
    @Override
    public void run() {
      if (areaFillWorkaround && areaFillWorkaroundState == AFW_NEEDED) {
        areaFillWorkaroundState = AFW_ON;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        changed();
      }
      if (!areaFillWorkaround || areaFillWorkaroundState == AFW_NOT_NEEDED) {
        areaFillWorkaroundState = AFW_OFF;
        setLayerType(LAYER_TYPE_HARDWARE, null);
        changed();
      }
    }
  };

  /**
   * Valid only after a Map has been constructed, since setup computes the value.
   */
  public static int getPreferredTileSize() {
    if (preferredTileSize == 0) {
      throw new RuntimeException("Attempt to getPreferredTileSize before initialization!");
    }
    return preferredTileSize;
  }

  /**
   * Scales 256 by density/1.25, clamps the result to at least 256, then rounds to the nearest
   * value of the form 2^n or 3 times 2^(n-1). Density 2 gives 409.6, rounded to 410; bit is 8,
   * adding 64 gives 474, and masking with 384 leaves 384. Density 4 gives 819, which becomes 947
   * and masks to 768.
   */
  public static int getPreferredTileSize(Context context) {
    WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics dm = new DisplayMetrics();
    wmgr.getDefaultDisplay().getMetrics(dm);
    preferredTileSize = (int) Math.round(dm.density/1.25*256);
    if (preferredTileSize < 256) {
      preferredTileSize = 256;
    }
    // bit ends as the index of the highest set bit.
    int bit = 0;
    while ((1<<(bit+1)) <= preferredTileSize) {
      bit++;
    }
    // Adding a quarter of 2^bit and then keeping only the top two bits rounds to the nearest of
    // 2^bit, 1.5 times 2^bit and 2^(bit+1). high means the addition carried into the next power,
    // in which case the mask moves up one bit.
    preferredTileSize += 1<<(bit-2);
    boolean high = (1<<(bit+1)) <= preferredTileSize;
    preferredTileSize &= 3<<(high ? bit : bit-1);
    return preferredTileSize;
  }

  void ensureThread() {}

  /**
   * Setters and animations call this to request a redraw, so onDraw applies their changes in the
   * next frame.
   */
  void changed() {
    ensureThread();
    invalidate();
  }

  /**
   * Called from the decoding thread; invalidate has to run on the UI thread, so it is posted to
   * the main looper.
   */
  void bitmapReady() {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        invalidate();
      }
    });
  }

  /**
   * Drops every cached tile bitmap and cancels pending requests in all layers, so the next frame
   * requests tiles anew.
   */
  public void layersUpdated() {
    if (baseLayer != null) {
      baseLayer.reset();
    }
    if (backupLayer != null) {
      backupLayer.reset();
    }
    for (LayerInfo layer : overLayers) {
      layer.reset();
    }
    changed();
  }

  private Paint checkerDark = new Paint(), checkerLight = new Paint();
  private Paint normalPaint = new Paint(Paint.FILTER_BITMAP_FLAG |
                                        Paint.ANTI_ALIAS_FLAG),
      ambientPaint = createAmbientPaint(), bitmapsPaint = normalPaint;
  private static final int MAX_VB_WORKERS = 1; // decoding workers
  private static final int MAX_NEW_BITMAPS = 4; // newly decoded bitmaps drawn per layer update
  private static final int MAX_NEW_FETCH_REQUESTS = 4;
  /**
   * vbQueue and vbWorkers are guarded by the ViewBitmap.class lock.
   */
  private int vbWorkers = 0;
  private LinkedList<ViewBitmap> vbQueue = new LinkedList<ViewBitmap>();
  /**
   * Holds one tile's encoded bytes and decoded bitmap. Its own lock guards data, bitmap and
   * recycled between the decoding thread and the UI thread. used marks a bitmap that has already
   * been drawn, so later frames draw it without spending the new-bitmap budget.
   */
  private class ViewBitmap {
    private boolean recycled = false;
    private boolean used = false;
    private byte[] data = null;
    private Bitmap bitmap = null;

    /**
     * Queues the bytes for decoding and starts a worker when fewer than MAX_VB_WORKERS are
     * running. The worker drains the queue and exits when it finds it empty; it decrements the
     * count under the same lock, so a later setData starts a new worker.
     */
    public void setData(byte[] data) {
      this.data = data;
      synchronized (ViewBitmap.class) {
        vbQueue.add(this);
        if (vbWorkers < MAX_VB_WORKERS) {
          vbWorkers++;
          Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              ViewBitmap vb;
              BitmapFactory.Options opts = new BitmapFactory.Options();
              opts.inScaled = false;
              while (true) {
                synchronized (ViewBitmap.class) {
                  if (vbQueue.isEmpty()) {
                    vbWorkers--;
                    return;
                  }
                  vb = vbQueue.removeFirst();
                }
                // true means a decode attempt finished, so the view redraws to pick up the bitmap.
                if (vb.process(opts)) {
                  bitmapReady();
                }
              }
            }
          });
          thread.start();
        }
      }
    }

    /**
     * Takes the bytes under the lock but decodes outside it, so drawing is not blocked by
     * decoding. If recycle() ran meanwhile, the new bitmap is recycled instead of stored. Returns
     * false when there was nothing to decode.
     */
    private boolean process(BitmapFactory.Options opts) {
      byte[] curDat;
      synchronized (this) {
        if (recycled || data == null) {
          return false;
        }
        curDat = data;
      }
      try {
        Bitmap ld = BitmapFactory.decodeByteArray(curDat, 0, curDat.length, opts);
        synchronized (this) {
          if (recycled) {
            if (ld != null) {
              ld.recycle();
            }
          } else {
            bitmap = ld;
          }
          data = null;
        }
      } catch (OutOfMemoryError e) {
        bitmap = null;
      }
      return true;
    }

    Bitmap getBitmap() {
      synchronized (this) {
        return bitmap;
      }
    }

    public boolean getUsed() {
      return used;
    }

    void setUsed() {
      used = true;
    }

    /**
     * Marks the entry dead, so a decode in progress discards its result, and frees any decoded
     * bitmap.
     */
    void recycle() {
      synchronized (this) {
        recycled = true;
        data = null;
        if (bitmap != null) {
          bitmap.recycle();
          bitmap = null;
        }
      }
    }
  }

  private LayerInfo baseLayer, backupLayer;
  /**
   * Tile cache for one layer's source; it also receives that source's tile callbacks.
   */
  private class LayerInfo implements TileSource.TileListener {
    private TileSource source = null;
    // keys: x in bits 0-23, y in bits 24-47, zoom from bit 48 up
    private final LongSparseArray<ViewBitmap> view = new LongSparseArray<ViewBitmap>();

    public TileSource getSource() {
      return source;
    }

    public void setSource(TileSource source) {
      reset();
      this.source = source;
    }

    /**
     * Cancels outstanding requests for every cached key at the current source, recycles the
     * bitmaps and empties the cache. setSource calls it before switching, so the cancellations go
     * to the old source.
     */
    void reset() {
      synchronized (view) {
        int n = view.size();
        for (int i = 0; i < n; i++) {
          if (source != null) {
            long key = view.keyAt(i);
            // Splits the key back into its parts: the key 5 | 3<<24 | 2<<48 gives x 5, y 3 and
            // zoom 2.
            int x = (int) key & 0xffffff;
            int y = (int) (key >> 24) & 0xffffff;
            int z = (int) (key >> 48);
            source.cancelTile(x, y, z);
          }
          view.valueAt(i).recycle();
        }
        view.clear();
      }
    }

    /**
     * Draws this layer's tiles into the grid set up by onDraw: cells from -xt to xt and -yt to yt
     * around base, each size pixels, with base at cell (xt, yt). Cells are visited in square rings
     * of growing radius, so the limited fetch and new-bitmap budgets go first to tiles nearest the
     * center. Cached keys not touched in this pass are cancelled and recycled at the end, and an
     * exhausted budget schedules another frame.
     */
    void update(Canvas canvas, int xt, int yt, GoogleTile base) {
      int maxI = (1 << zoom) - 1;
      HashSet<Long> useBitmaps = new HashSet<>();
      final int size = tileSize;
      Rect targetRect = new Rect();
      int callGets = 0, retrieved = 0;
      for (int step = 0; step <= xt || step <= yt; step++) {
        for (int y = -step; y <= step; y++) {
          for (int x = -step; x <= step; x++) {
            if (!(y == step || y == -step || x == step || x == -step)) {
              continue; // only boundary cells
            }
            // Rings wider than the narrower axis keep running for the wider one, so cells outside
            // the grid are skipped.
            if (y < -yt || y > yt || x < -xt || x > xt) {
              continue;
            }
            // Pixel rectangle of the cell in unscaled grid coordinates.
            int xr = (x + xt) * size, yr = (y + yt) * size;
            targetRect.set(xr, yr, xr + size, yr + size);
            int yg = base.getY() + y;
            // Rows above or below the world have no tiles.
            if (yg < 0 || yg > maxI) {
              continue;
            }
            // maxI is 2^zoom - 1, so masking wraps columns: at zoom 2, column -1 becomes 3.
            int xg = (base.getX() + x) & maxI; // wraparound
            long key = xg;
            key |= ((long) yg) << 24;
            key |= ((long) zoom) << 48;
            // 0 = nothing, 1 = tile pending or partly covered, 2 = tile drawn
            int have = 0;
            ViewBitmap vb;
            synchronized (view) {
              vb = view.get(key);
              if (vb == null) {
                // At most MAX_NEW_FETCH_REQUESTS new entries are created per pass. An entry is
                // stored even when getTile has no bytes yet, so onTileArrived can fill it later.
                if (callGets++ < MAX_NEW_FETCH_REQUESTS) {
                  vb = new ViewBitmap();
                  byte[] t = source.getTile(xg, yg, zoom, true);
                  if (t != null) {
                    vb.setData(t);
                    have = 1;
                  }
                  view.put(key, vb);
                }
              }
            }
            Bitmap bm = vb != null ? vb.getBitmap() : null;
            // A bitmap drawn before costs nothing; a newly decoded one counts against
            // MAX_NEW_BITMAPS for this pass.
            if (bm != null && (vb.getUsed() || retrieved++ < MAX_NEW_BITMAPS)) {
              vb.setUsed();
              canvas.drawBitmap(bm, null, targetRect, bitmapsPaint);
              have = 2;
            } else {
              // Not drawable now, but when the source's haveTile reports the tile, the cell is
              // treated as pending.
              if (source.haveTile(xg, yg, zoom)) {
                have = 1;
              }
            }
            // Marks the key as in use so the cleanup at the end keeps it.
            useBitmaps.add(key);
            if (have < 2) {
              // try a part of a lower zoom level tile
              for (int scale = 1; zoom > scale && scale <= 3; scale++) {
                // Key of the ancestor tile scale levels up, with each index shifted right by
                // scale.
                long scaleKey = zoom - scale;
                scaleKey <<= 24;
                scaleKey |= yg >> scale;
                scaleKey <<= 24;
                scaleKey |= xg >> scale;
                synchronized (view) {
                  vb = view.get(scaleKey);
                }
                if (vb == null) {
                  // A pending tile of the cell's own level is enough, so no coarser tile is
                  // requested for it.
                  if (have >= 1) {
                    continue;
                  }
                  byte[] t = source.getTile(xg >> scale, yg >> scale, zoom - scale, false);
                  if (t == null) {
                    continue;
                  }
                  vb = new ViewBitmap();
                  vb.setData(t);
                  synchronized (view) {
                    view.put(scaleKey, vb);
                  }
                  useBitmaps.add(scaleKey);
                } else {
                  bm = vb.getBitmap();
                  if (bm != null && (vb.getUsed() || retrieved++ < MAX_NEW_BITMAPS)) {
                    vb.setUsed();
                    // The ancestor covers 2^scale by 2^scale cells, and the low scale bits of the
                    // indices pick the part. With scale 1, xg 5 and yg 2, the source is the
                    // half-size square at column 1, row 0.
                    int subW = bm.getWidth() >> scale, subH = bm.getHeight() >> scale,
                        mask = (1 << scale) - 1,
                        srcX = (xg & mask) * subW, srcY = (yg & mask) * subH;
                    canvas.drawBitmap(bm, new Rect(srcX, srcY, srcX + subW, srcY + subH), targetRect,
                        bitmapsPaint);
                    useBitmaps.add(scaleKey);
                    have = 2;
                    break;
                  }
                  useBitmaps.add(scaleKey);
                }
                // Once an ancestor has been requested or found undrawable, further ancestors are
                // used only if they are already cached.
                have = 1;
              }
            }
            if (have < 2) {
              // try higher zoom level tiles
              for (int scale = 1; zoom + scale <= 20 && scale <= 2; scale++) {
                // ss by ss descendant tiles fill the cell, each drawn into a size >> scale square.
                // The loop stops after a level unless a request at that level returned no bytes.
                int ss = 1 << scale;
                boolean gotAll = true;
                for (int ysub = 0; ysub < ss; ysub++) {
                  for (int xsub = 0; xsub < ss; xsub++) {
                    long scaleKey =  zoom + scale;
                    scaleKey <<= 24;
                    scaleKey |= (yg << scale) + ysub;
                    scaleKey <<= 24;
                    scaleKey |= (xg << scale) + xsub;
                    synchronized (view) {
                      vb = view.get(scaleKey);
                    }
                    if (vb != null) {
                      bm = vb.getBitmap();
                      if (bm != null && (vb.getUsed() || retrieved++ < MAX_NEW_BITMAPS)) {
                        vb.setUsed();
                        int subW = bm.getWidth(), subH = bm.getHeight();
                        Rect src = new Rect(0, 0, subW, subH);
                        // targetRect is reused for the small squares; it is reset at the start of
                        // the next cell.
                        targetRect.set((size >> scale) * xsub + xr, (size >> scale) * ysub + yr,
                            (size >> scale) * xsub + xr + (size >> scale),
                            (size >> scale) * ysub + yr + (size >> scale));
                        canvas.drawBitmap(bm, src, targetRect, bitmapsPaint);
                      }
                      useBitmaps.add(scaleKey);
                      have = 1;
                    } else if (have < 1) {
                      byte[] t = source.getTile((xg << scale) + xsub, (yg << scale) + ysub,
                          zoom + scale, false);
                      if (t != null) {
                        vb = new ViewBitmap();
                        vb.setData(t);
                        synchronized (view) {
                          view.put(scaleKey, vb);
                        }
                        useBitmaps.add(scaleKey);
                      } else {
                        gotAll = false;
                      }
                    }
                  }
                }
                if (gotAll) {
                  break;
                }
              }
            }
          }
        }
      }
      // Evicts entries not used in this pass, including tiles of other levels after a zoom change
      // and tiles that scrolled out of view. Keys are collected first because removing while
      // iterating by index would skip entries.
      synchronized (view) {
        ArrayList<Long> toRemove = new ArrayList<>();
        for (int i = 0, n = view.size(); i < n; i++) {
          long key = view.keyAt(i);
          if (!useBitmaps.contains(key)) {
            toRemove.add(key);
          }
        }
        for (long key : toRemove) {
          int x = (int) key & 0xffffff;
          int y = (int) (key >> 24) & 0xffffff;
          int z = (int) (key >> 48);
          source.cancelTile(x, y, z);
          ViewBitmap vb = view.get(key);
          if (vb != null) {
            vb.recycle();
          }
          view.remove(key);
        }
      }
      // An exhausted budget left cells undrawn or unrequested, so another frame continues the
      // work.
      if (retrieved > MAX_NEW_BITMAPS || callGets > MAX_NEW_FETCH_REQUESTS) {
        changed();
      }
    }

    /**
     * Ignores data for a source this layer no longer uses and for keys no longer cached, which
     * drops late arrivals for evicted tiles; otherwise the bytes are queued for decoding.
     */
    @Override
    public void onTileArrived(TileSource source, int x, int y, int z, byte[] data) {
      if (source != this.source || data == null) {
        return;
      }
      long key = x;
      key |= ((long) y) << 24;
      key |= ((long) z) << 48;
      ViewBitmap vb;
      synchronized (view) {
        vb = view.get(key);
      }
      if (vb != null) {
        vb.setData(data);
      }
    }
  }

  /**
   * Switches tile drawing between the normal paint and the dimmed grayscale paint.
   */
  public void setAmbient(boolean ambient) {
    bitmapsPaint = ambient ? ambientPaint : normalPaint;
    changed();
  }

  /**
   * Removes saturation, then scales red, green and blue to 65% with alpha kept, giving a dim
   * grayscale.
   */
  private static Paint createAmbientPaint() {
    Paint paint = new Paint();
    ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.setSaturation(0);
    ColorMatrix ambientColorMatrix = new ColorMatrix();
    ambientColorMatrix.setScale(
        0.65f,
        0.65f,
        0.65f, 1.0f);
    colorMatrix.postConcat(ambientColorMatrix);
    paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    return paint;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // overlay contents are drawn by onDraw at their map positions
  }

  // EPSG:900913 extent
  private static final double MAX_MERCATOR = 2.0037508342789244E07;
  /**
   * Full world width, twice MAX_MERCATOR.
   */
  private static final double MERCATOR_WIDTH = 4.007501668557849E07;

  /**
   * Clamps y to the extent and wraps x around it. An in-range point is returned as the same
   * object, otherwise a new Point. x = MAX_MERCATOR + 1000 becomes -MAX_MERCATOR + 1000.
   */
  private static Point googNormalize(Point pos) {
    double x = pos.getX(), y = pos.getY();
    if (x >= -MAX_MERCATOR && x <= MAX_MERCATOR && y >= -MAX_MERCATOR && y <= MAX_MERCATOR) {
      return pos;
    }
    if (y < -MAX_MERCATOR) {
      y = -MAX_MERCATOR;
    }
    if (y > MAX_MERCATOR) {
      y = MAX_MERCATOR;
    }
    x = (x + MAX_MERCATOR) % MERCATOR_WIDTH;
    // Java's % keeps the dividend's sign, so a negative remainder r is shifted to r + WIDTH - MAX,
    // which equals r + MAX.
    if (x < 0) {
      x += MAX_MERCATOR;
    } else {
      x -= MAX_MERCATOR;
    }
    return new Point(x, y);
  }

  /**
   * Each frame advances the snap-zoom and fling animations, renormalizes zoom, picks the base or
   * backup layer and clamps level and center. It then draws in rotated, translated and scaled
   * tile-grid coordinates: the checkerboard, the tile layers and the map elements. Finally, back
   * in view coordinates, it draws each overlay's content at its projected position. Running
   * animations call changed() until they end, which requests the next frame.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    ensureThread();
    if (width == 0 || height == 0) {
      return; // no layout yet
    }
    if (baseLayer.getSource() == null) {
      canvas.drawRGB(135, 206, 235); // sky blue while there is no map source
      return;
    }
    canvas.save();
    boolean zooming = false; // used for listener notifications
    int dr;
    double vc, vs;
    // Interpolates the snap zoom by elapsed time and lands exactly on the target once the duration
    // has passed.
    if (intZooming) {
      dr = (int) (SystemClock.elapsedRealtime() - intZoomStartTime);
      if (dr > intZoomDuration) {
        dr = intZoomDuration;
      }
      double ir = intZoomInterpolator.getInterpolation((float) dr / (float) intZoomDuration);
      zoomFrac = (intZoomFrom + (intZoomTo - intZoomFrom) * ir) * intZoomAdjust;
      if (dr >= intZoomDuration) {
        intZooming = false;
        zoomFrac = intZoomTo * intZoomAdjust;
      } else {
        changed();
      }
      zooming = true;
    }
    // Keeps zoomFrac in [0.75, 1.5] by moving one level: 1.6 at zoom 10 becomes 0.8 at zoom 11.
    // intZoomAdjust follows so a running animation keeps its absolute scale.
    if (zoomFrac > 1.5) {
      zoom++;
      zooming = true;
      zoomFrac *= 0.5;
      intZoomAdjust *= 0.5;
    }
    if (zoomFrac < 0.75) {
      zoom--;
      zooming = true;
      zoomFrac *= 2;
      intZoomAdjust *= 2;
    }
    // switch between the base and the backup layer
    int minZbase = baseLayer.getSource().getMinZ();
    int maxZbase = baseLayer.getSource().getMaxZ();
    // The backup layer takes over below the base minimum when a backup exists, and whichever layer
    // stops being drawn is reset to free its tiles.
    if (backupInUse && (zoom >= minZbase || backupLayer.getSource() == null)) {
      backupInUse = false;
      backupLayer.reset();
    } else if (!backupInUse && zoom < minZbase && backupLayer.getSource() != null) {
      backupInUse = true;
      baseLayer.reset();
    }
    // The lower limit is the backup's minimum when a backup exists.
    int minZ = (backupLayer != null) && (backupLayer.getSource() != null) ?
        backupLayer.getSource().getMinZ() : minZbase;
    if ((zoom < minZ) || ((zoom == minZ) && (zoomFrac < 1))) {
      zoom = minZ;
      zoomFrac = 1;
      zooming = true;
    }
    if ((zoom > maxZbase) || ((zoom == maxZbase) && (zoomFrac > 1))) {
      zoom = maxZbase;
      zoomFrac = 1;
      zooming = true;
    }
    if (zooming) {
      notify(new Notify() {
        @Override
        void dispatch(Listener listener) {
          listener.onMapZoom();
        }});
    }
    // xt and yt are how many tiles the rotated viewport's half-extents reach from the center tile,
    // plus one. A 1080 by 1920 view at heading 0 with 384-pixel tiles gives xt = 540/384 + 1 = 2
    // and yt = 960/384 + 1 = 3, a 5 by 7 grid.
    double topRadAbs = Math.toRadians(heading);
    vc = Math.abs(Math.cos(topRadAbs));
    vs = Math.abs(Math.sin(topRadAbs));
    int xt = ((int) ((vc * width * 0.5 + vs * height * 0.5) / tileSize)) + 1;
    int yt = ((int) ((vs * width * 0.5 + vc * height * 0.5) / tileSize)) + 1;
    boolean moving = (flinging);
    // Moves the center along the fling line by interpolated elapsed time and keeps redrawing until
    // the duration passes.
    if (flinging) {
      dr = (int) (SystemClock.elapsedRealtime() - flingStartTime);
      if (dr > flingDuration) {
        dr = (int) flingDuration;
      }
      double ir = flingInterpolator.getInterpolation((float) dr / (float) flingDuration);
      center.set(flingStartPoint.getX()*(1-ir) + flingEndPoint.getX()*ir,
          flingStartPoint.getY()*(1-ir) + flingEndPoint.getY()*ir);
      if (dr >= flingDuration) {
        flinging = false;
      } else {
        changed();
      }
    }
    // Wraps the center back into the world; any change counts as movement for listeners.
    Point normalCenter = googNormalize(center);
    if (center.getX() != normalCenter.getX() || center.getY() != normalCenter.getY()) {
      moving = true;
      center = normalCenter;
    }
    // Keeps the center inside the base source's bounds when the source declares any.
    LocationRectangle boundsSrc = baseLayer.getSource().getBounds();
    if (boundsSrc != null) {
      boolean moved  = false;
      if (normalCenter.getX() < boundsSrc.getGoogleWest()) {
        normalCenter.setX(boundsSrc.getGoogleWest());
        moved = true;
      }
      if (normalCenter.getY() < boundsSrc.getGoogleSouth()) {
        normalCenter.setY(boundsSrc.getGoogleSouth());
        moved = true;
      }
      if (normalCenter.getX() > boundsSrc.getGoogleEast()) {
        normalCenter.setX(boundsSrc.getGoogleEast());
        moved = true;
      }
      if (normalCenter.getY() > boundsSrc.getGoogleNorth()) {
        normalCenter.setY(boundsSrc.getGoogleNorth());
        moved = true;
      }
      if (moved) {
        moving = true;
        center = normalCenter;
      }
    }
    if (moving) {
      notify(new Notify() {
        @Override
        void dispatch(Listener listener) {
          listener.onMapMove(false);
        }});
    }
    // The tile under the center at this level anchors the tile grid.
    GoogleTile base = GoogleTile.getTileAt(normalCenter.getX(), normalCenter.getY(), zoom);
    // The scale is rounded so a tile spans a whole number of pixels: zoomFrac 1.1 with 256-pixel
    // tiles gives 282/256 = 1.1015625.
    double scale = Math.round(zoomFrac * tileSize) / (double) tileSize;
    int dz = zoom;
    float ang = (float) heading;
    // Rotates about the view center, then shifts so the center point, which the formula places xt
    // + getSubX() tiles across and yt + getSubY() tiles down the grid, lands at the view center;
    // the offsets are rounded to whole pixels.
    canvas.rotate(ang, width*0.5f, height*0.5f);
    double dw = width*0.5/tileSize - (xt + base.getSubX())*scale,
        dh = height*0.5/tileSize - (yt + base.getSubY())*scale;
    dw = Math.round(dw*tileSize);
    dh = Math.round(dh*tileSize);
    canvas.translate((float) dw, (float) dh);
    float scaleF = (float) scale;
    canvas.scale(scaleF, scaleF);
    for (int y = 0; y <= yt*2+1; y++) {
      for (int x = 0; x <= xt*2+1; x++) {
        // Parity follows base's absolute tile indices, so the checker pattern stays fixed to the
        // map while panning across tile boundaries.
        if (((x^y)&1) == ((base.getX()^base.getY())&1)) {
          canvas.drawRect(x*tileSize, y*tileSize, (x+1)*tileSize, (y+1)*tileSize, checkerDark);
        } else {
          canvas.drawRect(x*tileSize, y*tileSize, (x+1)*tileSize, (y+1)*tileSize, checkerLight);
        }
      }
    }
    if (backupInUse) {
      backupLayer.update(canvas, xt, yt, base);
    } else {
      baseLayer.update(canvas, xt, yt, base);
    }
    // Overlay layers draw over the base or backup layer, and only within their own level range.
    for (LayerInfo layer : overLayers) {
      if (layer.getSource() != null && zoom >= layer.getSource().getMinZ() &&
          zoom <= layer.getSource().getMaxZ()) {
        layer.update(canvas, xt, yt, base);
      }
    }
    // extent of the drawn tile area in map units
    float tileM = (float) GoogleTile.getTileSize(dz);
    float zf = tileSize / tileM; // unscaled pixels per map unit
    // iwX and iwY are the grid's north-west corner and isX and isY its south-east corner in map
    // units: xt tiles west and yt tiles north of base's top-left, spanning 2xt+1 by 2yt+1 tiles.
    Point nw = base.getLeftTop();
    double iwX = nw.getX() - xt * tileM;
    double iwY = nw.getY() + yt * tileM;
    double isX = iwX + (xt * 2 + 1) * tileM;
    double isY = iwY - (yt * 2 + 1) * tileM;
    double minX = iwX, maxY = iwY;
    // With a transformation, the visibility test uses the bounding box of the grid's four corners
    // mapped to world coordinates.
    if (transform != null) {
      GeoCoordinate corners[] = new GeoCoordinate[4];
      corners[0] = GeoCoordinate.fromEPSG900913(iwX, iwY);
      corners[1] = GeoCoordinate.fromEPSG900913(iwX, isY);
      corners[2] = GeoCoordinate.fromEPSG900913(isX, iwY);
      corners[3] = GeoCoordinate.fromEPSG900913(isX, isY);
      isX = Double.NEGATIVE_INFINITY;
      isY = Double.POSITIVE_INFINITY;
      minX = Double.POSITIVE_INFINITY;
      maxY = Double.NEGATIVE_INFINITY;
      for (int i = 0; i < 4; i++) {
        transform.mapToWorld(corners[i]);
        if (corners[i].getX() < minX) {
          minX = corners[i].getX();
        }
        if (corners[i].getX() > isX) {
          isX = corners[i].getX();
        }
        if (corners[i].getY() > maxY) {
          maxY = corners[i].getY();
        }
        if (corners[i].getY() < isY) {
          isY = corners[i].getY();
        }
      }
    }
    boolean hadFills = false;
    for (MapElement me : elements) {
      if (!me.getVisible() || !me.intersects(minX, maxY, isX, isY)) {
        continue;
      }
      // A path carries its own offset and scale. The translation places it relative to the grid
      // origin in unscaled pixels, and the negative y scale turns north-up map y into downward
      // canvas y.
      MapElement.PathInfo pi = me.getFillPath(dz, transform);
      if (pi != null) {
        canvas.save();
        canvas.translate((float) (pi.offset.getX() - iwX * zf),
            (float) (zf * iwY - pi.offset.getY()));
        canvas.scale(pi.scale, -pi.scale);
        canvas.clipPath(pi.path);
        canvas.drawPaint(pi.fill);
        canvas.restore();
        hadFills = true;
      }
      MapElement.StrokeList si = me.getStrokeList(dz, 1 / scaleF, transform);
      if (si != null) {
        canvas.save();
        canvas.translate((float) (si.offset.getX() - iwX * zf),
            (float) (zf * iwY - si.offset.getY()));
        canvas.scale(si.scale, -si.scale);
        // drawLines pairs points (0,1), (2,3) and so on; the second call starts one point later to
        // draw (1,2), (3,4) and so on, so together they form a connected polyline.
        for (float[] pts : si.vertices) {
          canvas.drawLines(pts, si.stroke);
          canvas.drawLines(pts, 2, pts.length-2, si.stroke);
        }
        canvas.restore();
      }
    }
    // The layer type is switched by posting updateFillState rather than changing it during the
    // draw.
    if (hadFills && areaFillWorkaround && areaFillWorkaroundState == AFW_OFF) {
      areaFillWorkaroundState = AFW_NEEDED;
      post(updateFillState);
    } else if (!hadFills && areaFillWorkaroundState == AFW_ON) {
      areaFillWorkaroundState = AFW_NOT_NEEDED;
      post(updateFillState);
    }
    // Back in plain view coordinates, overlays are positioned by hand and are not scaled.
    canvas.restore();
    // Signed cosine and sine here, because overlay positions are rotated exactly rather than
    // bounded.
    vc = Math.cos(topRadAbs);
    vs = Math.sin(topRadAbs);
    double dx = width*0.5, dy = height*0.5;
    // An overlay that is not drawn gets a NaN draw position, which onSingleTapUp uses to skip it.
    for (MapOverlay ovl : overlays) {
      if (!ovl.isVisible()) {
        ovl.setDrawPosition(Float.NaN, Float.NaN);
        continue;
      }
      GeoCoordinate pos = ovl.getPosition();
      if (pos == null || pos.isUnknown()) {
        ovl.setDrawPosition(Float.NaN, Float.NaN);
        continue;
      }
      if (transform != null) {
        pos = new GeoCoordinate(pos);
        transform.worldToMap(pos);
        if (pos.isUnknown()) {
          ovl.setDrawPosition(Float.NaN, Float.NaN);
          continue;
        }
      }
      View content = ovl.getContent();
      // Position in unscaled grid pixels, with y flipped because map y grows north.
      double x = (pos.getX() - iwX) * zf,
          y = (iwY - pos.getY()) * zf;
      Point ai = ovl.getAnchorPx();
      // x, y are now in unscaled pixels from the top left of the tile area
      double ox = x * scale + dw - dx,
          oy = y * scale + dh - dy;
      // Rotates the offset from the view center by the heading, as the canvas was rotated, then
      // shifts so the anchor pixel sits on the point.
      double vx = ox * vc - oy * vs + dx - ai.getX(),
          vy = ox * vs + oy * vc + dy - ai.getY();
      int cw = content.getWidth(), ch = content.getHeight();
      // Content lying entirely outside the view is not drawn.
      if (vx >= width || vy >= height || vx + cw < 0 || vy + ch < 0) {
        ovl.setDrawPosition(Float.NaN, Float.NaN);
        continue;
      }
      ovl.setDrawPosition((float) vx, (float) vy);
      canvas.save();
      canvas.translate((float) vx, (float) vy);
      // The content's own rotation is applied about its anchor point.
      if (content.getRotation() != 0) {
        canvas.translate((float)ai.getX(), (float)ai.getY());
        canvas.rotate(content.getRotation());
        canvas.translate(-(float)ai.getX(), -(float)ai.getY());
      }
      try {
        content.draw(canvas);
      } catch (OutOfMemoryError e) {
        // skip drawing this overlay when out of memory
      }
      canvas.restore();
    }
  }

  /**
   * Converts a coordinate between world space and the map's own space by changing the object
   * passed in, which callers here rely on. The view applies worldToMap to input and mapToWorld to
   * output.
   */
  public interface Transformation {
    void mapToWorld(GeoCoordinate coordinate);

    void worldToMap(GeoCoordinate coordinate);
  }

  /**
   * onMapMove(true) comes from finger dragging and false from other moves. onMapReset follows a
   * layout or a base source change, and onMapZoom also fires when onDraw changes or clamps the
   * level.
   */
  public interface Listener {
    void onMapClickOverlay(MapOverlay overlay);

    void onMapMove(boolean dragging);

    void onMapOneFingerTap(Point point);

    void onMapReset();

    void onMapRotate();

    void onMapTouchDown();

    void onMapTwoFingerTap(Point first, Point second);

    void onMapZoom();
  }
}
