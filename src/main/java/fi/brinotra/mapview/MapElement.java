package fi.brinotra.mapview;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line or area that Map draws from lists of geo coordinates. Style 1 is an open line, 2 and 3
 * close each list back to its first point, and 4 also fills the area. Only points inside the time
 * and z ranges are drawn; a point outside them breaks the line. While on a map, the element
 * watches its point lists and redraws the map when they change.
 */
public class MapElement implements GeoCoordinateCollectionCollection.ChangeListener {

  /**
   * A fill in map pixels of one zoom level, relative to offset: Map shifts the canvas by offset
   * and scales it by scale, flipping y.
   */
  public static class PathInfo {
    public Point offset;
    public float scale;
    public Path path;
    public Paint fill;
  }

  /**
   * Each array holds one connected line as x, y pairs, in the same frame as PathInfo.
   */
  public static class StrokeList {
    public Point offset;
    public float scale;
    public Iterable<float[]> vertices;
    public Paint stroke;
  }

  private int style;
  private Map map;
  private GeoCoordinateCollectionCollection pointLists = new GeoCoordinateCollectionCollection();
  /**
   * A single list set with setPoints. It is drawn instead of pointLists when not null.
   */
  private GeoCoordinateCollection points;
  private long timeStart = Long.MIN_VALUE, timeEnd = Long.MAX_VALUE;
  private double zMin = Double.NEGATIVE_INFINITY, zMax = Double.POSITIVE_INFINITY;
  private float strokeWidth = 1;
  private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Runs of consecutive drawn points, and their bounds in EPSG:900913 metres. Null when the
   * points or ranges changed since they were collected.
   */
  private List<List<GeoCoordinate>> runs;
  private double minX, minY, maxX, maxY;
  /**
   * The pixel vertices are built for one zoom level and transformation; -1 means not built.
   */
  private int builtZoom = -1;
  private Map.Transformation builtTransform;
  private final ArrayList<float[]> vertices = new ArrayList<>();
  private final PathInfo pathInfo = new PathInfo();
  private final StrokeList strokeList = new StrokeList();

  public MapElement(int style) {
    this.style = style;
    stroke.setStyle(Paint.Style.STROKE);
    stroke.setStrokeCap(Paint.Cap.ROUND);
    fill.setStyle(Paint.Style.FILL);
    pathInfo.fill = fill;
    pathInfo.scale = 1;
    strokeList.stroke = stroke;
    strokeList.scale = 1;
    strokeList.vertices = vertices;
  }

  public int getStyle() {
    return style;
  }

  public void setStyle(int style) {
    this.style = style;
    update();
  }

  public void setStrokeColor(int color) {
    stroke.setColor(color);
    redraw();
  }

  /**
   * The width in screen pixels, whatever the zoom.
   */
  public void setStrokeWidth(float width) {
    strokeWidth = width;
    redraw();
  }

  public void setFillColor(int color) {
    fill.setColor(color);
    redraw();
  }

  public void setPoints(GeoCoordinateCollection points) {
    observe(false);
    this.points = points;
    observe(true);
    update();
  }

  public GeoCoordinateCollectionCollection getPointLists() {
    return pointLists;
  }

  public void setPointLists(GeoCoordinateCollectionCollection pointLists) {
    observe(false);
    this.points = null;
    this.pointLists = pointLists;
    observe(true);
    update();
  }

  /**
   * Only points whose time is within start..end, both included, are drawn.
   */
  public void setTimeRange(long start, long end) {
    if (start != timeStart || end != timeEnd) {
      timeStart = start;
      timeEnd = end;
      update();
    }
  }

  /**
   * Only points whose z is within min..max, both included, are drawn.
   */
  public void setZRange(double min, double max) {
    if (min != zMin || max != zMax) {
      zMin = min;
      zMax = max;
      update();
    }
  }

  /**
   * Elements share one z level, so they are drawn in the order they were added.
   */
  public int getZIndex() {
    return 0;
  }

  /**
   * False when no two consecutive points are left to draw.
   */
  public boolean getVisible() {
    return !runs().isEmpty();
  }

  /**
   * Tests the element's bounds against a box in EPSG:900913 metres.
   */
  public boolean intersects(double west, double north, double east, double south) {
    runs();
    return minX <= east && maxX >= west && minY <= north && maxY >= south;
  }

  public void forceUpdate() {
    runs = null;
    builtZoom = -1;
  }

  void setMap(Map map) {
    observe(false);
    this.map = map;
    observe(true);
    forceUpdate();
  }

  PathInfo getFillPath(int dz, Map.Transformation transform) {
    if (style != 4 || !build(dz, transform)) {
      return null;
    }
    return pathInfo;
  }

  StrokeList getStrokeList(int dz, float invScale, Map.Transformation transform) {
    if (!build(dz, transform)) {
      return null;
    }
    stroke.setStrokeWidth(strokeWidth * invScale);
    return strokeList;
  }

  private void observe(boolean on) {
    if (map == null) {
      return;
    }
    if (points != null) {
      if (on) {
        points.observe(this);
      } else {
        points.unobserve(this);
      }
    } else if (on) {
      pointLists.observe(this);
    } else {
      pointLists.unobserve(this);
    }
  }

  private void update() {
    forceUpdate();
    redraw();
  }

  private void redraw() {
    if (map != null) {
      map.changed();
    }
  }

  private List<List<GeoCoordinate>> runs() {
    if (runs != null) {
      return runs;
    }
    runs = new ArrayList<>();
    minX = minY = Double.POSITIVE_INFINITY;
    maxX = maxY = Double.NEGATIVE_INFINITY;
    List<GeoCoordinateCollection> lists =
        points != null ? Collections.singletonList(points) : pointLists;
    for (GeoCoordinateCollection list : lists) {
      List<GeoCoordinate> run = new ArrayList<>();
      for (GeoCoordinate c : list) {
        if (c.isUnknown() || c.getTime() < timeStart || c.getTime() > timeEnd
            || c.getZ() < zMin || c.getZ() > zMax) {
          addRun(run);
          run = new ArrayList<>();
          continue;
        }
        run.add(c);
        minX = Math.min(minX, c.getX());
        maxX = Math.max(maxX, c.getX());
        minY = Math.min(minY, c.getY());
        maxY = Math.max(maxY, c.getY());
      }
      // Only a list drawn whole is closed.
      if (style != 1 && run.size() > 2 && run.size() == list.size()) {
        run.add(run.get(0));
      }
      addRun(run);
    }
    return runs;
  }

  private void addRun(List<GeoCoordinate> run) {
    if (run.size() > 1) {
      runs.add(run);
    }
  }

  /**
   * Builds the vertices and fill path in pixels at zoom dz, relative to the first drawn point, so
   * that floats keep their precision. Returns false when there is nothing to draw.
   */
  private boolean build(int dz, Map.Transformation transform) {
    List<List<GeoCoordinate>> runs = runs();
    if (builtZoom != dz || builtTransform != transform) {
      builtZoom = dz;
      builtTransform = transform;
      double zf = map.getTileSize() / GoogleTile.getTileSize(dz);
      double ox = 0, oy = 0;
      Path path = new Path();
      vertices.clear();
      for (List<GeoCoordinate> run : runs) {
        float[] pts = new float[run.size() * 2];
        for (int i = 0; i < run.size(); i++) {
          GeoCoordinate c = run.get(i);
          if (transform != null) {
            c = new GeoCoordinate(c);
            transform.worldToMap(c);
          }
          if (vertices.isEmpty() && i == 0) {
            ox = c.getX();
            oy = c.getY();
          }
          pts[2*i] = (float) ((c.getX() - ox) * zf);
          pts[2*i+1] = (float) ((c.getY() - oy) * zf);
          if (i == 0) {
            path.moveTo(pts[0], pts[1]);
          } else {
            path.lineTo(pts[2*i], pts[2*i+1]);
          }
        }
        path.close();
        vertices.add(pts);
      }
      pathInfo.offset = strokeList.offset = new Point(ox * zf, oy * zf);
      pathInfo.path = path;
    }
    return !vertices.isEmpty();
  }

  @Override
  public void collAdded(GeoCoordinateCollectionCollection target, int idx,
                        GeoCoordinateCollection coll) {
    update();
  }

  @Override
  public void collAddedRange(GeoCoordinateCollectionCollection target, int idx, int num) {
    update();
  }

  @Override
  public void collReset(GeoCoordinateCollectionCollection target) {
    update();
  }

  @Override
  public void collRemoved(GeoCoordinateCollectionCollection target, int idx,
                          GeoCoordinateCollection coll) {
    update();
  }

  @Override
  public void collRemovedRange(GeoCoordinateCollectionCollection target, int idx, int num) {
    update();
  }

  @Override
  public void collReplaced(GeoCoordinateCollectionCollection target, int idx,
                           GeoCoordinateCollection prev, GeoCoordinateCollection coll) {
    update();
  }

  @Override
  public void added(ObservableArrayList<GeoCoordinate> list, int pos, GeoCoordinate newValue) {
    update();
  }

  @Override
  public void addedRange(ObservableArrayList<GeoCoordinate> list, int pos, int count) {
    update();
  }

  @Override
  public void removed(ObservableArrayList<GeoCoordinate> list, int pos, GeoCoordinate oldValue) {
    update();
  }

  @Override
  public void removedRange(ObservableArrayList<GeoCoordinate> list, int pos, int count) {
    update();
  }

  @Override
  public void replaced(ObservableArrayList<GeoCoordinate> list, int pos, GeoCoordinate oldValue,
                       GeoCoordinate newValue) {
    update();
  }

  @Override
  public void reset(ObservableArrayList<GeoCoordinate> list) {
    update();
  }
}
