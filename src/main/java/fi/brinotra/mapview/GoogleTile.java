/*
 * Identifies a map tile by column, row and zoom in spherical-mercator metres spanning plus and
 * minus GOOGLE_MAX, optionally with a point's fractional offset inside it; getTileAt maps metres
 * to a tile, getLeftTop maps back.
 */
package fi.brinotra.mapview;

public class GoogleTile {

	private int x;
	private int y;
	private int z;
	private double subX;
	private double subY;
	
	public GoogleTile(int x, int y, int z) {
		this.x=x;
		this.y=y;
		this.z=z;
		this.subX=0.0;
		this.subY=0.0;
	}
	
	public GoogleTile(int x, int y, int z, double subX, double subY) {
		this.x=x;
		this.y=y;
		this.z=z;
		this.subX=subX;
		this.subY=subY;
	}
	
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	public int getZ() {
		return z;
	}
	/**
	 * @return normalized [0,1[ tile-relative X offset 
	 */
	public double getSubX() {
		return subX;
	}
	/**
	 * @return normalized [0,1[ tile-relative Y offset 
	 */
	public double getSubY() {
		return subY;
	}
	
	public Point getSub() {
		return new Point(subX, subY);
	}
	
	public static double getTileSize(int zoom) {
		// World width 2*GOOGLE_MAX split into 2^zoom tiles per side; zoom 0 gives one whole-world
		// tile, zoom 1 tiles of GOOGLE_MAX.
		return GeoCoordinate.GOOGLE_MAX * 2 / (1 << zoom);
	}
	
	public static GoogleTile getTileAt(double x, double y, int zoom) {
		double tileSize = getTileSize(zoom);
		
		// Shift x so the western edge is 0 and flip y so north is row 0; at zoom 1, (0, 0) gives
		// tile (1, 1) with offsets 0.
		double fx = (x + GeoCoordinate.GOOGLE_MAX) / tileSize;
		double fy = (GeoCoordinate.GOOGLE_MAX - y) / tileSize;
		
		int ix = (int)fx;
		int iy = (int)fy;
		
		return new GoogleTile(ix, iy, zoom, fx - ix, fy - iy);
	}

	public static GoogleTile getTileAt(Point goog, int zoom) {
		return getTileAt(goog.getX(), goog.getY(), zoom);
	}
	
	public static GoogleTile getTileAt(GeoCoordinate c, int zoom) {
		return getTileAt(c.toEPSG900913(), zoom);
	}

	public Point getLeftTop() {
		double tileSize = getTileSize(z);
		
		double googX = x * tileSize - GeoCoordinate.GOOGLE_MAX;
		double googY = GeoCoordinate.GOOGLE_MAX - y * tileSize;
		
		return new Point(googX, googY);
	}
	
	public static Point getLeftTop(int x, int y, int z) {
		double tileSize = getTileSize(z);
		
		double googX = x * tileSize - GeoCoordinate.GOOGLE_MAX;
		double googY = GeoCoordinate.GOOGLE_MAX - y * tileSize;
		
		return new Point(googX, googY);
	}
}
