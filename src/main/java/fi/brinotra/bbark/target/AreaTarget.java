/*
 * Models an area drawn as a path whose position is the average of its known points. That average
 * is cached in center until the path changes. Length and area are delegated to the point list.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.UUID;

public class AreaTarget extends PathTarget {
    public static final String TYPE = "AREA";

    private transient GeoCoordinate center;

    public AreaTarget(UUID trackId, String name) {
        super(TYPE, trackId, name);
    }

    public AreaTarget(MarkerData marker, UUID trackId, String name) {
        super(TYPE, trackId, name);
    }

    protected AreaTarget() {
        super();
    }

    @Override
    boolean updateFromSync(MarkerData data) {
        if (!data.type.equals(TYPE)) {
            return false;
        }
        return super.updateFromSync(data);
    }

    @Override
    public GeoCoordinate getPosition() {
        // center is computed lazily and reused until onPathChanged clears it. For example, points
        // (60, 24) and (62, 26) give a center of (61, 25).
        if (center == null) {
            center = new GeoCoordinate();
            double lat = 0;
            double lon = 0;
            int n = 0;
            for (GeoCoordinate p:points) {
                if (!p.isUnknown()) {
                    lat += p.getLatitude();
                    lon += p.getLongitude();
                    n++;
                }
            }
            // If no point is known, n stays 0 and the division is skipped, so the new coordinate
            // keeps its default value.
            if (n > 0) {
                center.set(lat/n, lon/n);
            }
        }
        return center;
    }

    @Override
    protected void onPathChanged() {
        super.onPathChanged();
        // Dropping the cache forces the next getPosition call to average the new points.
        center = null;
    }

    @Override
    public double getLength() {
        return points.getLength(true);
    }

    public double getArea() {
        return points.getArea();
    }

}
