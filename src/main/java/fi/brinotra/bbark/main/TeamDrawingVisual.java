/*
 * Turns a team drawing message into map visuals: the strokes as a coloured line over a wider white
 * shadow, an info bubble at the first point showing time and sender, and the strokes' bounding
 * rectangle. These are built only when the drawing has at least one point in its first stroke.
 * add, remove and setBubbleTrashedListener use the built elements, so callers check isValid first.
 */
package fi.brinotra.bbark.main;

import android.content.Context;

import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;
import fi.brinotra.mapview.GeoCoordinateCollectionCollection;
import fi.brinotra.mapview.LocationRectangle;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapElement;

/** Display a drawing made to a team */
public class TeamDrawingVisual {
    static final int COLOR = 0xFF802000;
    static final int SHADOW_COLOR = 0xCCFFFFFF;
    static final float LINE_WIDTH = Util.dpToPx(3.5f);
    /**
     * The shadow is twice the line's width, leaving a pale edge showing on each side of the line.
     */
    static final float SHADOW_WIDTH = 2 * LINE_WIDTH;

    private Map map;
    private MapElement line;
    private MapElement shadow;
    private MapInfoBubble bubble;
    private LocationRectangle bounds = null;

    TeamDrawingVisual(Context context, Team.Message message, Map map) {
        this.map = map;
        GeoCoordinateCollectionCollection lists = message.getDataAsDrawing();
        // The first stroke must be non-empty because its first point places the bubble and seeds
        // the bounds.
        if (lists != null && !lists.isEmpty() && !lists.get(0).isEmpty()) {
            line = new MapElement(1);
            line.setStrokeColor(COLOR);
            line.setStrokeWidth(LINE_WIDTH);
            line.setPointLists(lists);
            shadow = new MapElement(1);
            shadow.setStrokeColor(SHADOW_COLOR);
            shadow.setStrokeWidth(SHADOW_WIDTH);
            shadow.setPointLists(lists);
            GeoCoordinate where = lists.get(0).get(0);
            bubble = new MapInfoBubble(context, where, true);
            bubble.setText(NumberFormatter.formatDateTime(message.getTime()) + "\n" +
                    message.getFrom());
            // Min and max start at the first point and grow over every point of every stroke.
            double minLng = where.getLongitude(), maxLng = minLng;
            double minLat = where.getLatitude(), maxLat = minLat;
            for (GeoCoordinateCollection lst : lists) {
                for (GeoCoordinate pt : lst) {
                    double lng = pt.getLongitude();
                    double lat = pt.getLatitude();
                    if (lng < minLng)
                        minLng = lng;
                    if (lng > maxLng)
                        maxLng = lng;
                    if (lat < minLat)
                        minLat = lat;
                    if (lat > maxLat)
                        maxLat = lat;
                }
            }
            // The rectangle is passed max latitude, min longitude, min latitude, max longitude.
            // Example: points (60.1, 24.9) and (60.2, 24.8) give (60.2, 24.8, 60.1, 24.9).
            bounds = new LocationRectangle(maxLat, minLng, minLat, maxLng);
        }
    }

    /**
     * Bounds are set only when the constructor built the visuals. When this is false, line, shadow
     * and bubble are null.
     */
    boolean isValid() {
        return bounds != null;
    }

    LocationRectangle getBounds() {
        return bounds;
    }

    void add() {
        map.addElement(shadow);
        map.addElement(line);
        bubble.addToMap(map);
    }

    void remove() {
        map.removeElement(line);
        map.removeElement(shadow);
        bubble.remove();
    }

    void setBubbleTrashedListener(MapInfoBubble.OnBubbleTrashedListener listener) {
        bubble.setBubbleTrashedListener(listener);
    }
}
