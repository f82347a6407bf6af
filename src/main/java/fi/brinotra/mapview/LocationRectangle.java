/*
 * Represents a latitude/longitude rectangle by its northwest and southeast corners and answers
 * containment, center, size and corner queries from those two points. Spherical Mercator versions
 * of the corners are computed only when a getGoogle* method first needs them, then cached. Every
 * setter clears the cache flag, so the next Google getter recomputes from the current corners.
 */
package fi.brinotra.mapview;

/**
 * A rectangular region represented with two geographical coordinates for north
 * west and south east corners.
 */
public class LocationRectangle {

    private GeoCoordinate nw;
    private GeoCoordinate se;

    // Precalculated coordinates in Google Spherical Mercator projection
    private boolean googValid = false;
    /**
     * Hold data only while googValid is true; read them only after calling ensureGoogle.
     */
    private Point googNW;
    private Point googSE;

    /**
     * Wraps each argument in a new GeoCoordinate, so the rectangle does not hold the caller's
     * instances.
     */
    public LocationRectangle(GeoCoordinate nw, GeoCoordinate se) {
        this.nw = new GeoCoordinate(nw);
        this.se = new GeoCoordinate(se);
    }

    public LocationRectangle(GeoCoordinate center, double widthDeg,
            double heightDeg) {
        // Half the height goes north and half goes south, and likewise for the width. For example,
        // center (60, 25) with width 2 and height 1 gives nw (60.5, 24) and se (59.5, 26).
        this.nw = new GeoCoordinate(center.getLatitude() + 0.5 * heightDeg,
                center.getLongitude() - 0.5 * widthDeg);
        this.se = new GeoCoordinate(center.getLatitude() - 0.5 * heightDeg,
                center.getLongitude() + 0.5 * widthDeg);
    }

    public LocationRectangle(double north, double west, double south,
            double east) {
        nw = new GeoCoordinate(north, west);
        se = new GeoCoordinate(south, east);
    }

    /**
     * Check if the specified point is inside this rectangle.
     * 
     * @param c
     *            The coordinate to test
     * @return True if the point is inside the rectangle
     */
    public boolean inBounds(GeoCoordinate c) {
        // A coordinate whose position is unknown falls outside every rectangle.
        if (c.isUnknown()) {
            return false;
        }
        // All four edges are inclusive. North is the larger latitude and west the smaller
        // longitude.
        return (c.getLatitude() <= nw.getLatitude())
                && (c.getLongitude() >= nw.getLongitude())
                && (c.getLatitude() >= se.getLatitude())
                && (c.getLongitude() <= se.getLongitude());
    }

    public GeoCoordinate getCenter() {
        // Averages the corner latitudes and longitudes in degrees, not in projected space;
        // getGoogleCenter averages the projected corners instead.
        return new GeoCoordinate(0.5 * (nw.getLatitude() + se.getLatitude()),
                0.5 * (nw.getLongitude() + se.getLongitude()));
    }

    public double getNorth() {
        return nw.getLatitude();
    }

    public void setNorth(double coordinate) {
        nw.setLatitude(coordinate);
        // Moving an edge makes the cached projected corners stale, so the flag is cleared.
        googValid = false;
    }

    public double getWest() {
        return nw.getLongitude();
    }

    public void setWest(double coordinate) {
        nw.setLongitude(coordinate);
        googValid = false;
    }

    public double getSouth() {
        return se.getLatitude();
    }

    public void setSouth(double coordinate) {
        se.setLatitude(coordinate);
        googValid = false;
    }

    public double getEast() {
        return se.getLongitude();
    }

    public void setEast(double coordinate) {
        se.setLongitude(coordinate);
        googValid = false;
    }

    /**
     * @return The northwest corner coordinate
     */
    public GeoCoordinate getNW() {
        // Returns a new GeoCoordinate, so changes to it do not reach this rectangle.
        return new GeoCoordinate(nw);
    }

    public void setNW(GeoCoordinate coordinate) {
        nw = new GeoCoordinate(coordinate);
        googValid = false;
    }

    /**
     * @return The southeast corner coordinate
     */
    public GeoCoordinate getSE() {
        return new GeoCoordinate(se);
    }

    public void setSE(GeoCoordinate coordinate) {
        se = new GeoCoordinate(coordinate);
        googValid = false;
    }

    /**
     * @return The northeast corner coordinate
     */
    public GeoCoordinate getNE() {
        return new GeoCoordinate(nw.getLatitude(), se.getLongitude());
    }

    public void setNE(GeoCoordinate coordinate) {
        // No northeast corner is stored, so the update is split: latitude moves the north edge and
        // longitude moves the east edge.
        nw.setLatitude(coordinate.getLatitude());
        se.setLongitude(coordinate.getLongitude());
        googValid = false;
    }

    /**
     * @return The southwest corner coordinate
     */
    public GeoCoordinate getSW() {
        return new GeoCoordinate(se.getLatitude(), nw.getLongitude());
    }

    public void setSW(GeoCoordinate coordinate) {
        // The south edge takes the latitude and the west edge takes the longitude.
        se.setLatitude(coordinate.getLatitude());
        nw.setLongitude(coordinate.getLongitude());
        googValid = false;
    }

    /**
     * @return The width of the rectangle in longitude degrees
     */
    public double getWidthInDegrees() {
        // East minus west, so west 24 and east 26 give 2.
        return se.getLongitude() - nw.getLongitude();
    }

    /**
     * @return The height of the rectangle in latitude degrees
     */
    public double getHeightInDegrees() {
        // North minus south, so north 60.5 and south 59.5 give 1.
        return nw.getLatitude() - se.getLatitude();
    }

    public Point getGoogleCenter() {
        ensureGoogle();
        // Averaging in projected coordinates can differ from projecting getCenter, because the
        // Mercator y axis is not linear in latitude.
        return new Point(0.5 * (googNW.getX() + googSE.getX()),
                0.5 * (googNW.getY() + googSE.getY()));
    }

    public double getGoogleNorth() {
        ensureGoogle();
        return googNW.getY();
    }

    public double getGoogleWest() {
        ensureGoogle();
        return googNW.getX();
    }

    public double getGoogleSouth() {
        ensureGoogle();
        return googSE.getY();
    }

    public double getGoogleEast() {
        ensureGoogle();
        return googSE.getX();
    }

    private void ensureGoogle() {
        // Recomputes only after a setter has cleared the flag; otherwise the earlier projection is
        // reused.
        if (!googValid) {
            googValid = true;
            // EPSG:900913 is the spherical Mercator code, so x and y here are projected units
            // rather than degrees.
            googNW = nw.toEPSG900913();
            googSE = se.toEPSG900913();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocationRectangle)) {
            return false;
        }

        LocationRectangle other = (LocationRectangle) obj;

        // Compares only the two corners; the cached projection plays no part.
        return nw.equals(other.nw) && se.equals(other.se);
    }

    @Override
    public int hashCode() {
        // Combines the four corner values in a fixed order with the usual 17 and 31 multipliers.
        int result = 17;
        result = 31 * result + hashOf(nw.getLatitude());
        result = 31 * result + hashOf(nw.getLongitude());
        result = 31 * result + hashOf(se.getLatitude());
        result = 31 * result + hashOf(se.getLongitude());
        return result;
    }

    private static int hashOf(double value) {
        // Adding 0.0 turns -0.0 into 0.0 so both hash alike.
        return Double.valueOf(value + 0.0).hashCode();
    }

}
