/*
 * Draws a measured path on a map as a line element plus a wider shadow element, and labels its
 * segments with distance and bearing text. Both elements share the same point lists: the measured
 * points and two end-cap segments. Any change to the measured points recomputes the caps and
 * rebuilds the segment labels. Map moves, zooms and rotations also rebuild the labels, because
 * their placement depends on screen position. Colors and text size follow two settings through the
 * listener. Call remove() when finished to detach the elements, overlays and listeners.
 */
package fi.brinotra.bbark.map;

import android.content.Context;
import android.graphics.Rect;
import android.util.Pair;
import android.widget.TextView;

import fi.brinotra.bbark.settings.MeasureStylePreference;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;
import fi.brinotra.mapview.GeoCoordinateCollectionCollection;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapElement;
import fi.brinotra.mapview.MapOverlay;
import fi.brinotra.mapview.ObservableArrayList;
import fi.brinotra.mapview.Point;

import java.util.ArrayList;

public class MapMeasureLine implements Map.Listener, Settings.Listener {

    /**
     * Minimum on-screen length, in pixels, that a segment needs before it gets a label.
     */
    private static final float DEFAULT_MIN_DISTANCE_GAP = Util.dpToPx(30);
    private Context context;
    private Map map;
    private MapElement line;
    private MapElement lineShadow;
    private GeoCoordinateCollection coords;
    private GeoCoordinateCollection cap1, cap2;
    /**
     * One pair per labeled segment: first is the distance overlay, second the direction overlay.
     * refreshDistances reuses the pairs in list order and trims any left over.
     */
    private ArrayList<Pair<MapOverlay,MapOverlay>> distance = new ArrayList<>();
    /**
     * Kept squared so it can be compared with dx*dx+dy*dy without a square root, e.g. a 30 px gap
     * is stored as 900.
     */
    private float minDistGap = DEFAULT_MIN_DISTANCE_GAP * DEFAULT_MIN_DISTANCE_GAP;
    /**
     * Passed to Util.modulateAlpha for the line, shadow and text colors.
     */
    private int alpha = 255;
    private boolean endCaps = false;
    /**
     * Each cap half-length as a fraction of the distance to the neighboring point in projected
     * units, not a fixed length.
     */
    private static final float DEFAULT_CAP_LENGTH = 0.02f;
    private float capLength = DEFAULT_CAP_LENGTH;

    private static final int SHADOW_DX = 1, SHADOW_DY = 1, SHADOW_RADIUS = 4, SHADOW_ALPHA = 128;

    public MapMeasureLine(Context context, int style, Map map) {
        this.context = context;
        this.map = map;
        // Styles 3 and 4 get a style 2 shadow element
        if (style == 3 || style == 4) {
            lineShadow = new MapElement(2);
        } else {
            lineShadow = new MapElement(style);
        }
        line = new MapElement(style);
        // One shared collection, so the line and its shadow always draw the same points; the cap
        // collections stay empty unless end caps are enabled.
        GeoCoordinateCollectionCollection points = new GeoCoordinateCollectionCollection();
        coords = new GeoCoordinateCollection();
        cap1 = new GeoCoordinateCollection();
        cap2 = new GeoCoordinateCollection();
        points.add(coords);
        points.add(cap1);
        points.add(cap2);
        line.setPointLists(points);
        lineShadow.setPointLists(points);
        // Every change to the measured points rebuilds caps and labels; the index given for
        // single-element events is ignored by refreshDistances(int).
        coords.observe(new ObservableArrayList.ChangeListener<GeoCoordinate>() {
            @Override
            public void added(ObservableArrayList<GeoCoordinate> observableArrayList, int i, GeoCoordinate geoCoordinate) {
                updateCaps();
                refreshDistances(i);
            }

            @Override
            public void addedRange(ObservableArrayList<GeoCoordinate> observableArrayList, int i, int i1) {
                updateCaps();
                refreshDistances();
            }

            @Override
            public void reset(ObservableArrayList<GeoCoordinate> observableArrayList) {
                updateCaps();
                refreshDistances();
            }

            @Override
            public void removed(ObservableArrayList<GeoCoordinate> observableArrayList, int i, GeoCoordinate geoCoordinate) {
                updateCaps();
                refreshDistances(i);
            }

            @Override
            public void removedRange(ObservableArrayList<GeoCoordinate> observableArrayList, int i, int i1) {
                updateCaps();
                refreshDistances();
            }

            @Override
            public void replaced(ObservableArrayList<GeoCoordinate> observableArrayList, int i, GeoCoordinate geoCoordinate, GeoCoordinate geoCoordinate1) {
                updateCaps();
                refreshDistances(i);
            }
        });
        // Registers for move, zoom and rotate callbacks. The shadow is added before the line, the
        // same order setLineShadow restores.
        map.addListener(this);
        map.addElement(lineShadow);
        map.addElement(line);
        Settings.getInstance().measurementColor.addListener(this);
        Settings.getInstance().measurementTextSize.addListener(this);
        // Applies the current settings at once; no labels exist yet, so only the stroke colors
        // change.
        updateColors();
    }

    /**
     * Map work is skipped once map is null, so a repeated call only removes the settings listeners
     * again; afterwards refreshDistances returns early.
     */
    public void remove() {
        if (map != null) {
            map.removeElement(line);
            map.removeElement(lineShadow);
            for (Pair<MapOverlay,MapOverlay> dd : distance) {
                map.removeOverlay(dd.first);
                map.removeOverlay(dd.second);
            }
            map.removeListener(this);
            map = null;
        }
        Settings.getInstance().measurementColor.removeListener(this);
        Settings.getInstance().measurementTextSize.removeListener(this);
    }

    public GeoCoordinateCollection getPoints() {
        return coords;
    }

    /**
     * Also changes the cap length; the caps are recomputed only when the flag or the length
     * actually differs.
     */
    public void setEndCaps(boolean endCaps, float length) {
        if (this.endCaps != endCaps || length != capLength) {
            this.endCaps = endCaps;
            this.capLength = length;
            updateCaps();
        }
    }

    public void setEndCaps(boolean endCaps) {
        if (this.endCaps != endCaps) {
            this.endCaps = endCaps;
            updateCaps();
        }
    }

    public void setMinimumDistanceGap(float gap) {
        minDistGap = gap * gap;
        refreshDistances();
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        updateColors();
    }

    public void setStrokeWidth(float width) {
        line.setStrokeWidth(width);
        // The shadow stroke is 1.5 dp wider than the line.
        lineShadow.setStrokeWidth(width + Util.dpToPx(1.5f));
    }

    public void setLineShadow(boolean show) {
        // Removing and re-adding the line keeps it after the shadow in the map's element order.
        if (show) {
            map.removeElement(line);
            map.addElement(lineShadow);
            map.addElement(line);
        } else
            map.removeElement(lineShadow);
    }

    public void setFillColor(int color) {
        line.setFillColor(color);
    }

    // Cap is a short segment through pt0, perpendicular to the direction towards pt1
    private void setCap(GeoCoordinateCollection cap, GeoCoordinate pt0, GeoCoordinate pt1) {
        // Works in EPSG:900913 (spherical Mercator) coordinates. The cap runs along (-dy, dx),
        // perpendicular to the direction. Example: pt0 (0,0), pt1 (100,0), capLength 0.02 gives
        // cap points (0,2) and (0,-2).
        double x0 = pt0.getGoogleX(), y0 = pt0.getGoogleY();
        double x1 = pt1.getGoogleX(), y1 = pt1.getGoogleY();
        double dx = x1 - x0, dy = y1 - y0;
        double capY1 = capLength * dx + y0, capX1 = x0 - capLength * dy;
        double capX2 = x0 + capLength * dy, capY2 = y0 - capLength * dx;
        // Adds the two points the first time; later it updates them in place and calls set, so cap
        // observers see replacements rather than a clear and re-add.
        if (cap.isEmpty()) {
            cap.add(GeoCoordinate.fromEPSG900913(capX1, capY1));
            cap.add(GeoCoordinate.fromEPSG900913(capX2, capY2));
        } else {
            GeoCoordinate pt;
            pt = cap.get(0);
            pt.setEPSG900913(capX1, capY1);
            cap.set(0, pt);
            pt = cap.get(1);
            pt.setEPSG900913(capX2, capY2);
            cap.set(1, pt);
        }
    }

    private void updateCaps() {
        // A direction needs two points. cap2 sits on the last point and is oriented toward the
        // second-to-last point.
        if (endCaps && coords.size() >= 2) {
            setCap(cap1, coords.get(0), coords.get(1));
            setCap(cap2, coords.get(coords.size() - 1), coords.get(coords.size() - 2));
        } else {
            cap1.clear();
            cap2.clear();
        }
    }

    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        updateColors();
    }

    private void updateColors() {
        updateColors(null);
    }

    /**
     * Given a template, this styles only that view and returns without touching strokes;
     * createDistDirOverlay uses it for new labels. Text shadows use getMeasureShadowColor(true),
     * while the line shadow uses getMeasureShadowColor(false).
     */
    private void updateColors(TextView template) {
        int color = Util.modulateAlpha(Settings.getInstance().measurementColor.get(), alpha);
        int shadowColor = Util.modulateAlpha(MeasureStylePreference.getMeasureShadowColor(true), alpha);
        int textSize = Settings.getInstance().measurementTextSize.get();
        if (template != null) {
            template.setTextSize(textSize);
            template.setTextColor(color);
            template.setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY, shadowColor);
            return;
        }
        for (Pair<MapOverlay,MapOverlay> dd : distance) {
            TextView distView = (TextView) dd.first.getContent();
            TextView dirView = (TextView) dd.second.getContent();
            distView.setTextSize(textSize);
            dirView.setTextSize(textSize);
            distView.setTextColor(color);
            dirView.setTextColor(color);
            distView.setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY, shadowColor);
            dirView.setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY, shadowColor);
        }
        shadowColor = Util.modulateAlpha(MeasureStylePreference.getMeasureShadowColor(false), alpha);
        lineShadow.setStrokeColor(shadowColor);
        line.setStrokeColor(color);
    }

    /**
     * A segment in viewport pixels; clipped is set by cohenSutherland when either endpoint was
     * moved onto the clip edge.
     */
    private static class Line {
        Point p0, p1;
        boolean clipped;
    }

    /**
     * Outcode bits; TOP marks y above clip.top, since screen y grows downward.
     */
    private static final int CS_INSIDE = 0;
    private static final int CS_LEFT = 1;
    private static final int CS_RIGHT = 2;
    private static final int CS_BOTTOM = 8;
    private static final int CS_TOP = 4;

    /**
     * Points on the edge get no bit. Example: with a 0..100 square, (-5, 150) gives LEFT|BOTTOM =
     * 9.
     */
    private static int cohenSutherlandOutcode(double x, double y, Rect clip) {
        int c = CS_INSIDE;

        if (x < clip.left) {
            c |= CS_LEFT;
        } else if (x > clip.right) {
            c |= CS_RIGHT;
        }

        if (y < clip.top) {
            c |= CS_TOP;
        } else if (y > clip.bottom) {
            c |= CS_BOTTOM;
        }

        return c;
    }

    /**
     * Returns whether any part of the segment lies inside clip. Each pass moves one outside
     * endpoint onto the edge line its outcode names and recomputes that outcode. The loop stops
     * when both points are inside, or when both share an outside bit. Example: with a 0..100
     * square, (-50,50)→(50,50) becomes (0,50)→(50,50) with clipped true.
     */
    private static boolean cohenSutherland(Line l, Rect clip) {
        double x0 = l.p0.getX(), y0 = l.p0.getY();
        double x1 = l.p1.getX(), y1 = l.p1.getY();

        boolean clipped0 = false, clipped1 = false;
        boolean accept;

        int outcode0 = cohenSutherlandOutcode(x0, y0, clip);
        int outcode1 = cohenSutherlandOutcode(x1, y1, clip);
        l.clipped = false;

        while(true) {
            if ((outcode0 == CS_INSIDE) && (outcode1 == CS_INSIDE)) {
                // no clipping required
                accept = true;
                break;
            } else if ((outcode0 & outcode1) != 0) {
                // nothing to draw
                accept = false;
                break;
            } else {
                // line segment partially in view, clip at the end point that is outside
                int outcodeOut = (outcode0 != CS_INSIDE) ? outcode0 : outcode1;

                // find where line segment crosses the visible rectangle using parametric line equation
                double x = 0.0, y = 0.0;

                // A divisor cannot be zero here: if only one endpoint has this bit, the two
                // endpoints lie on opposite sides of that edge line.
                if ((outcodeOut & CS_BOTTOM) != 0) {
                    // point is below the clip rectangle
                    x = x0 + (x1 - x0) * (clip.bottom - y0) / (y1 - y0);
                    y = clip.bottom;
                } else if ((outcodeOut & CS_TOP) != 0) {
                    // point is above the clip rectangle
                    x = x0 + (x1 - x0) * (clip.top - y0) / (y1 - y0);
                    y = clip.top;
                } else if ((outcodeOut & CS_RIGHT) != 0) {
                    // point is right of the clip rectangle
                    y = y0 + (y1 - y0) * (clip.right - x0) / (x1 - x0);
                    x = clip.right;
                } else {
                    // point is left of the clip rectangle
                    y = y0 + (y1 - y0) * (clip.left - x0) / (x1 - x0);
                    x = clip.left;
                }

                // replace point outside view with intersection point
                if (outcodeOut == outcode0) {
                    x0 = x; y0 = y;
                    outcode0 = cohenSutherlandOutcode(x0, y0, clip);
                    clipped0 = true;
                } else {
                    x1 = x; y1 = y;
                    outcode1 = cohenSutherlandOutcode(x1, y1, clip);
                    clipped1 = true;
                }
                l.clipped = true;
            }
        }

        // New Point objects replace only the clipped ends, so the caller's projected points are
        // not modified.
        if (accept) {
            if (clipped0) {
                l.p0 = new Point(x0, y0);
            }
            if (clipped1) {
                l.p1 = new Point(x1, y1);
            }
        }
        return accept;
    }

    @Override
    public void onMapClickOverlay(MapOverlay overlay) {}

    @Override
    public void onMapOneFingerTap(Point point) { }

    @Override
    public void onMapTwoFingerTap(Point point, Point point1) { }

    @Override
    public void onMapTouchDown() { }

    @Override
    public void onMapMove(boolean fromTouch) {
        repositionDistances();
    }

    @Override
    public void onMapReset() { }

    @Override
    public void onMapZoom() {
        repositionDistances();
    }

    @Override
    public void onMapRotate() {
        repositionDistances();
    }

    private void refreshDistances() {
        if (map == null)
            return;
        // With a zero scale, the method returns and leaves the existing labels untouched.
        double mpp = map.getMetersPerPixel();
        if (mpp == 0)
            return;
        // unusedIndex starts as the number of existing pairs; nextUnusedIndex counts the pairs
        // used in this pass, and pairs past it are removed at the end.
        int unusedIndex = distance.size(), nextUnusedIndex = 0;
        Line seg = new Line();
        Rect viewportRect = new Rect(0, 0, map.getWidth(), map.getHeight());
        if (!coords.isEmpty()) {
            Point pt0 = map.geoCoordinateToViewport(coords.get(0));
            // Style 1 is an open line, others close back to the first point
            int segEnd = line.getStyle() == 1 ? coords.size() - 1 : coords.size();
            for (int i = 0; i < segEnd; i++) {
                // Wraps the closing segment back to the first point, e.g. with 4 points, i=3 pairs
                // point 3 with point 0.
                int ind = i + 1;
                if (ind >= coords.size())
                    ind -= coords.size();
                GeoCoordinate c0 = coords.get(i), c1 = coords.get(ind);
                double dist = c0.getDistanceTo(c1);
                double dir = c0.getInitialBearingTo(c1);
                if (Settings.getInstance().useDeclination.get()) {
                    // Bearing corrected by the declination at the segment's start point.
                    dir -= DeclinationManager.get().getCorrectionAt(coords.get(i));
                }
                Point pt1 = map.geoCoordinateToViewport(coords.get(ind));
                // cohenSutherland may replace seg.p0 or seg.p1, but pt0 and pt1 remain the
                // unclipped projections, so pt0 = pt1 below carries the true vertex forward.
                seg.p0 = pt0;
                seg.p1 = pt1;
                if (cohenSutherland(seg, viewportRect)) {
                    double difX = seg.p1.getX() - seg.p0.getX();
                    double difY = seg.p1.getY() - seg.p0.getY();
                    // Compares the squared visible length, so a segment is labeled only if its
                    // on-screen part is at least the gap long.
                    if (difX * difX + difY * difY >= minDistGap) {
                        MapOverlay distTempl, dirTempl;
                        // Reuses existing pairs in order before creating new ones, which are added
                        // to the map and list.
                        if (nextUnusedIndex < unusedIndex) {
                            Pair<MapOverlay, MapOverlay> dd = distance.get(nextUnusedIndex++);
                            distTempl = dd.first;
                            dirTempl = dd.second;
                        } else {
                            distTempl = createDistDirOverlay(true);
                            dirTempl = createDistDirOverlay(false);
                            distance.add(Pair.create(distTempl, dirTempl));
                            nextUnusedIndex++;
                        }
                        ((TextView) distTempl.getContent()).setText(NumberFormatter.formatDistance(dist));
                        ((TextView) dirTempl.getContent()).setText(Settings.getInstance().showMeasurementAngles.get() ? NumberFormatter.formatAngle(dir) : "");
                        GeoCoordinate coord;
                        // A clipped segment is labeled at the midpoint of its visible part, mapped
                        // back from the screen; otherwise the label goes at the midpoint in
                        // projected coordinates.
                        if (seg.clipped) {
                            coord = map.viewportToGeoCoordinate(seg.p0.getX() + 0.5 * difX, seg.p0.getY() + 0.5 * difY);
                        } else {
                            coord = GeoCoordinate.fromEPSG900913(
                                    0.5 * (c0.getGoogleX() + c1.getGoogleX()),
                                    0.5 * (c0.getGoogleY() + c1.getGoogleY())
                            );
                        }
                        distTempl.setPosition(coord);
                        dirTempl.setPosition(coord);
                        // keep the text upright
                        double ang = Math.toDegrees(Math.atan2(difY, difX));
                        if (ang < -90.0) {
                            ang += 180.0;
                        }
                        if (ang > 90.0) {
                            ang -= 180.0;
                        }
                        distTempl.getContent().setRotation((float) ang);
                        dirTempl.getContent().setRotation((float) ang);
                    }
                }
                pt0 = pt1;
            }
        }
        // Removes the pairs this pass did not use, from the end of the list, taking both overlays
        // off the map.
        while (unusedIndex > nextUnusedIndex) {
            Pair<MapOverlay, MapOverlay> dd = distance.get(--unusedIndex);
            map.removeOverlay(dd.first);
            map.removeOverlay(dd.second);
            distance.remove(unusedIndex);
        }
    }

    /**
     * The index is not used; every change triggers a full rebuild.
     */
    private void refreshDistances(int index) {
        refreshDistances();
    }

    private void repositionDistances() {
        refreshDistances();
    }

    private MapOverlay createDistDirOverlay(boolean dist) {
        MapOverlay ol = new MapOverlay();
        TextView tv = new TextView(context);
        tv.setPadding(3, 3, 6, 6);
        updateColors(tv);
        ol.setContent(tv);
        // Both labels share one position with horizontal anchor 0.5. The distance label uses
        // vertical anchor 1 and the direction label 0, which separates them.
        ol.setAnchorOffs(new Point(0.5, dist ? 1 : 0));
        map.addOverlay(ol);
        return ol;
    }
}
