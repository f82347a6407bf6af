/*
 * Draws fi.brinotra.mapview.Map into a 200 by 200 bitmap with Robolectric's native graphics, so
 * pixel colours come from real rendering. The tile source has no tiles, so only the checkerboard
 * lies under the drawn elements. The tests cover projection between coordinates and viewport, with
 * and without a heading, and the drawing of MapElements: lines, elements without points, time
 * ranges and filled areas. Most checks compare a pixel with the same pixel in a drawing made
 * before the element was added, so the background pattern does not matter.
 */
package fi.brinotra.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
  /**
   * Side of the square view in pixels; its centre is at (100, 100).
   */
  private static final int SIZE = 200;
  /**
   * Opaque red as an ARGB int, in the same form getPixel returns, so pixels can be compared
   * exactly.
   */
  private static final int RED = 0xffff0000;
  private Map map;

  /** A source with 256-pixel tiles and none at hand, so the map shows its checkerboard. */
  private static class NoTiles implements TileSource {
    public byte[] getTile(int z, int x, int y, boolean d) { return null; }
    public void cancelTile(int z, int x, int y) {}
    public void reportBrokenTile(int z, int x, int y) {}
    public void onAttach(TileListener d) {}
    public void onDetach(TileListener d) {}
    public String getTileUri(int zoom, int x, int y) { return null; }
    public boolean haveTile(int z, int x, int y) { return false; }
    public int getMinZ() { return 0; }
    public int getMaxZ() { return 20; }
    /**
     * The 256-pixel tile size is what the projection figures in geoCoordinateToScreenAndBack rely
     * on.
     */
    public int getTileSize(int z) { return 256; }
    public int getCacheLayer() { return 0; }
    public LocationRectangle getBounds() { return null; }
  }

  @Before
  public void setUp() {
    map = new Map(RuntimeEnvironment.getApplication());
    map.setBaseSource(new NoTiles(), null);
    // The map gets its size before setView, so the view centre falls on the bitmap centre.
    map.layout(0, 0, SIZE, SIZE);
    map.setView(new GeoCoordinate(0, 0), 1);
  }

  private Bitmap draw() {
    Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    map.draw(new Canvas(bitmap));
    return bitmap;
  }

  /**
   * Takes alternating x and y viewport pixels and turns each pair into a coordinate through the
   * current view, so the points land on those pixels whatever the projection.
   */
  private GeoCoordinateCollection line(double... viewportXY) {
    GeoCoordinateCollection points = new GeoCoordinateCollection();
    for (int i = 0; i < viewportXY.length; i += 2) {
      points.add(map.viewportToGeoCoordinate(viewportXY[i], viewportXY[i + 1]));
    }
    return points;
  }

  /**
   * Adds an element to the map with a 6-pixel red stroke and a single list holding the given
   * points; the style number is passed through as given.
   */
  private MapElement element(int style, GeoCoordinateCollection points) {
    MapElement el = new MapElement(style);
    el.setStrokeColor(RED);
    el.setStrokeWidth(6);
    GeoCoordinateCollectionCollection lists = new GeoCoordinateCollectionCollection();
    lists.add(points);
    el.setPointLists(lists);
    map.addElement(el);
    return el;
  }

  @Test
  public void geoCoordinateToScreenAndBack() {
    // At zoom 1 one 256-pixel tile spans half the world, so 90 degrees east is 128 px right.
    GeoCoordinate east = new GeoCoordinate(0, 90);
    Point p = map.geoCoordinateToViewport(east);
    assertEquals(SIZE / 2 + 128, p.getX(), 1e-6);
    // The equator is at the centre row, because the view is centred at latitude 0.
    assertEquals(SIZE / 2, p.getY(), 1e-6);
    GeoCoordinate back = map.viewportToGeoCoordinate(p);
    assertEquals(0, back.getLatitude(), 1e-9);
    assertEquals(90, back.getLongitude(), 1e-9);
    // North is up; with heading 90 the map turns clockwise and east is below the centre.
    assertTrue(map.geoCoordinateToViewport(new GeoCoordinate(10, 0)).getY() < SIZE / 2);
    map.setHeading(90);
    p = map.geoCoordinateToViewport(east);
    assertEquals(SIZE / 2, p.getX(), 1e-6);
    // Turning the map 90 degrees moves east from 128 pixels right of the centre to 128 pixels
    // below it, at y = 228. That point is outside the 200-pixel view, yet it still converts back.
    assertEquals(SIZE / 2 + 128, p.getY(), 1e-6);
    assertEquals(90, map.viewportToGeoCoordinate(p).getLongitude(), 1e-9);
  }

  @Test
  public void lineIsDrawnWhereItRuns() {
    Bitmap before = draw();
    // A horizontal line along y = 100, from x = 20 to x = 180.
    element(1, line(20, 100, 180, 100));
    Bitmap after = draw();
    assertEquals(RED, after.getPixel(100, 100));
    assertEquals(RED, after.getPixel(30, 100));
    // (100, 60) lies 40 pixels above the line and (10, 100) lies 10 pixels before its start, so
    // both pixels are expected to stay unchanged.
    assertEquals(before.getPixel(100, 60), after.getPixel(100, 60));
    assertEquals(before.getPixel(10, 100), after.getPixel(10, 100));
  }

  @Test
  public void elementWithoutPointsDrawsNothingUntilPointsAreAdded() {
    Bitmap before = draw();
    MapElement el = new MapElement(1);
    el.setStrokeColor(RED);
    el.setStrokeWidth(6);
    map.addElement(el);
    // An element with no points is expected to report itself as not visible.
    assertFalse(el.getVisible());
    // sameAs compares the whole bitmap, so the element may not change even one pixel.
    assertTrue(before.sameAs(draw()));
    // Strokes added to the element's lists on the map, as while drawing, show up.
    el.getPointLists().add(line(100, 20, 100, 180));
    assertEquals(RED, draw().getPixel(100, 150));
  }

  @Test
  public void onlyPointsInsideTheTimeRangeAreDrawn() {
    // Three points at x = 20, 100 and 180, stamped with times 1000, 2000 and 3000.
    GeoCoordinateCollection points = line(20, 100, 100, 100, 180, 100);
    for (int i = 0; i < 3; i++) {
      points.get(i).setTime(1000 * (i + 1));
    }
    Bitmap before = draw();
    MapElement el = element(1, points);
    el.setTimeRange(2000, 3000);
    Bitmap after = draw();
    // x = 50 lies on the segment from the 1000 point, so it is expected to stay undrawn. x = 150
    // lies between the 2000 and 3000 points, and it is expected to be red.
    assertEquals(before.getPixel(50, 100), after.getPixel(50, 100));
    assertEquals(RED, after.getPixel(150, 100));
  }

  @Test
  public void filledAreaIsFilledAndOutlined() {
    // A square with corners at 40 and 160 on both axes.
    MapElement el = element(4, line(40, 40, 160, 40, 160, 160, 40, 160));
    el.setFillColor(Color.BLUE);
    Bitmap after = draw();
    // (100, 100) is the centre of the square, inside the fill and away from the outline.
    assertEquals(Color.BLUE, after.getPixel(100, 100));
    // The outline closes back to the first point.
    assertEquals(RED, after.getPixel(40, 100));
  }
}
