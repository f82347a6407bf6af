package fi.brinotra.mapview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * Used for representing a geographic location in a form of (lat, lon).
 * Also, can be used for representing invalid (unknown) locations.
 * 
 */
public class GeoCoordinate implements Parcelable {
	
	/**
	 * Mean Earth radius in meters, used as the sphere radius by getDistanceTo() and
	 * GeoCoordinateCollection.getArea().
	 */
	public final static double EARTH_RADIUS=6371000; // meters
	/**
	 * Half the projected world width in meters: updateGoog() maps longitude ±180 to x =
	 * ±GOOGLE_MAX, and tiles span [-GOOGLE_MAX, GOOGLE_MAX] on both axes.
	 */
	public static final double GOOGLE_MAX=20037508.342789244; // meters
		
	private double lat;
	private double lon;
	/**
	 * Stays 0 unless a time is given; only TimeComparator and the time-aware collection methods
	 * read it.
	 */
	private long time; // epoch
	// Don't want to marshal/domarshal x/y as they are already present in lat/lon
	// and I've written ad-hoc code for serializing GeoCoordinate
	// The only point of x/y are for caching EPSG900913 coordinates
	private transient double x;
	private transient double y;
	// Altitude in meters 
	private transient double z;
	
	/**
	 * Reads lat, lon and time in the order writeToParcel() writes them. Altitude is not parceled,
	 * so z is 0 afterwards; the constructor rebuilds x/y.
	 */
	public final static Parcelable.Creator<GeoCoordinate> CREATOR = new Creator<GeoCoordinate>() {
		public GeoCoordinate createFromParcel(Parcel src) {
			double lat = src.readDouble();
			double lon = src.readDouble();
			long time = src.readLong();
			return new GeoCoordinate(lat,lon, time);
		}

		public GeoCoordinate[] newArray(int size) {
			return new GeoCoordinate[size];
		}
	};
	
	
	public static class TimeComparator implements Comparator<GeoCoordinate> {
	    @Override
	    public int compare(GeoCoordinate o1, GeoCoordinate o2) {
	        // Orders by time only; position and altitude are ignored.
	        long dt = o1.getTime()-o2.getTime();
	        if (dt<0)
	            return -1;
	        if (dt>0)
	            return 1;
	        return 0;
	    }
	}
	
	/**
	 * Creates a new GeoCoordinate in "unknown state".
	 * I.e., both {@link #getLatitude()} and {@link #getLongitude()} will
	 * return Double.NaN (value used for representing unknown latitudes and
	 * longitudes) and {@link #isUnknown()} will return true.
	 */
	public GeoCoordinate() {
		this.lat=Double.NaN;
		this.lon=Double.NaN;
		this.time=0;
		this.z=0.0;
	}
	/**
	 * Out-of-range or NaN values put this GeoCoordinate in the unknown state.
	 * @param latitude latitude value for this GeoCoordinate
	 * @param longitude longitude value for this GeoCoordinate
	 */
	public GeoCoordinate(double latitude, double longitude) {
	    this.lat=latitude;
	    this.lon=longitude;
        this.time=0;
        this.z=0.0;
	    validate();
        updateGoog();
	}
	public GeoCoordinate(double latitude, double longitude, long epochTime) {
	    this.lat=latitude;
	    this.lon=longitude;
        this.time=epochTime;
        this.z=0.0;
	    validate();
        updateGoog();
	}
    public GeoCoordinate(double latitude, double longitude, double altitude) {
        this.lat=latitude;
        this.lon=longitude;
        this.time=0;
        this.z=altitude;
        validate();
        updateGoog();
    }
    public GeoCoordinate(double latitude, double longitude, long epochTime, double altitude) {
        this.lat=latitude;
        this.lon=longitude;
        this.time=epochTime;
        this.z=altitude;
        validate();
        updateGoog();
    }
	
	/**
	 * The cached x/y are copied as they are, not recomputed from lat/lon.
	 */
	public GeoCoordinate(GeoCoordinate copy) {
		this.lat=copy.lat;
		this.lon=copy.lon;
		this.time=copy.time;
		this.x=copy.x;
		this.y=copy.y;
        this.z=copy.z;
	}

	/**
	 * x/y are transient, so after Java deserialization they must be rebuilt from lat/lon by
	 * calling this.
	 */
	public void postDeserialize() {
		updateGoog();
	}
	
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeDouble(lat);
		dst.writeDouble(lon);
		dst.writeLong(time);
	}
	
	public int describeContents() {
		return 0;
	}
	
	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lon;
	}
	
	public long getTime() {
	    return time;
	}
	
	double getX() {
		return x;
	}
	
	double getY() {
		return y;
	}
	
	/**
	 * Returns altitude (0.0 if not set)
	 * @return altitude in meters
	 */
	public double getZ() {
	    return z;
	}
	
	public void setLatitude(double latitude) {
        this.lat=latitude;
	    validate();
	    updateGoog();
	}

	public void setLongitude(double longitude) {
        this.lon=longitude;
        validate();
        updateGoog();
	}
	
	public void setTime(long time) {
	    this.time=time;
	}
	
	public void setZ(double z) {
	    this.z=z;
	}
	
	public void set(double latitude, double longitude) {
        this.lat=latitude;
        this.lon=longitude;
        validate();
        updateGoog();
	}
	
	public void set(GeoCoordinate source) {
	    this.lat=source.lat;
	    this.lon=source.lon;
	    this.time=source.time;
	    this.x=source.x;
	    this.y=source.y;
	    this.z=source.z;
	}
	
	/**
	 * set(lat, lon) leaves time alone, so the time is assigned afterwards.
	 */
	public void set(double latitude, double longitude, long epochTime) {
	    set(latitude, longitude);
	    this.time=epochTime;
	}
	
	public void set(double latitude, double longitude, double altitude) {
        set(latitude, longitude);
        this.z=altitude;
    }
	
	public void set(double latitude, double longitude, long epochTime, double altitude) {
        set(latitude, longitude);
        this.time=epochTime;
        this.z=altitude;
    }

	/**
	 * @return true if this GeoCoordinate is Unknown
	 */
	public boolean isUnknown() {
		// validate() always turns both values into NaN together, so checking either one would be
		// enough.
		return Double.isNaN(lat) || Double.isNaN(lon);
	}

	/**
	 * Sets this GeoCoordinate to its Unknown state where 
	 * {@link #getLatitude()} and {@link #getLongitude()}
	 * return {@link Double#NaN}.
	 */
	public void setUnknown() {
		// updateGoog() is not called here, so the cached x/y are cleared here
		// directly.
		this.lat=Double.NaN;
		this.lon=Double.NaN;
		this.time=0;
		this.x=0;
		this.y=0;
		this.z=0;
	}
	
	/**
	 * Returns distance in meters from this Coordinate to the given Coordinate
	 * @param other coordinate to measure distance to
	 * @return distance in meters
	 */
	public double getDistanceTo(GeoCoordinate other) {
		if (isUnknown() || other.isUnknown())
			return Double.NaN;
		// Haversine formula: a = sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLon/2). For example,
		// (0,0) to (0,1) gives c = 1° = 0.017453 rad, so dist ≈ 111195 m.
		double dLat = Math.sin(Math.toRadians((other.lat - lat) * 0.5));
		double dLon = Math.sin(Math.toRadians((other.lon - lon) * 0.5));
		double a = dLat * dLat + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.lat)) * (dLon * dLon);
		// Rounding can push a slightly above 1, which would make asin(sqrt(a)) NaN.
		if (a > 1)
			a = 1;
		double c = 2*Math.asin(Math.sqrt(a));
		return EARTH_RADIUS * c;
	}

	/**
	 * Returns the initial bearing in degrees which when followed in a straight line along
	 * a great-circle arc will bring you from the starting point to the destination
	 * location (specified by the other Coordinate).
	 */
	public double getInitialBearingTo(GeoCoordinate other) {
	    // We want the bearing from *this* to other.
	    // This is not the same as bearing from other to this.
	    // Let phi1,lambda1 be this latitude and longitude and
	    // phi2,lambda2 be other latitude and longitude
	    // Let D = dLon
	    // the bearing is given by:
	    // bearing=atan2(
	    //   sin(D)*cos(phi2),
	    //   cos(phi1)*sin(phi2) - sin(phi1)*cos(phi2)*cos(D))
	    double phi1=Math.toRadians(lat);
	    double l1 = Math.toRadians(lon);
	    double phi2=Math.toRadians(other.lat);
	    double l2 = Math.toRadians(other.lon);
	    double D = l2-l1;
	    // Result is in degrees within [-180, 180], not normalized to [0, 360). For example, (0,0)
	    // to (0,1) gives 90 (due east). Unknown coordinates give NaN.
	    double rad = Math.atan2(
	            Math.sin(D)*Math.cos(phi2),
	            Math.cos(phi1)*Math.sin(phi2) - Math.sin(phi1)*Math.cos(phi2)*Math.cos(D));
	    return Math.toDegrees(rad);
	}
	
	public Point toEPSG900913() {
		return new Point(x,y);
	}
	
	public double getGoogleX() {
		return x;
	}
	
	public double getGoogleY() {
		return y;
	}
	
	public void setEPSG900913(double gx, double gy) {
		// Inverse of updateGoog(): lat = 2·atan(e^(gy·π/GOOGLE_MAX)) − π/2, so gy = 0 gives lat 0.
		// No validate() runs here; the computed lat/lon are stored as is.
		double lonDeg = (gx / GOOGLE_MAX) * 180;
		double latDeg = (gy / GOOGLE_MAX) * 180;
		latDeg = latDeg * Math.PI / 180;
		latDeg = (Math.atan(Math.exp(latDeg)) * 2) - (Math.PI / 2);
		latDeg = (180 / Math.PI) * latDeg;
		this.lon=lonDeg;
		this.lat=latDeg;
		this.x=gx;
		this.y=gy;
	}
	
	public static GeoCoordinate fromEPSG900913(double gx, double gy) {
		double lonDeg = (gx / GOOGLE_MAX) * 180;
		double latDeg = (gy / GOOGLE_MAX) * 180;
		latDeg = latDeg * Math.PI / 180;
		latDeg = (Math.atan(Math.exp(latDeg)) * 2) - (Math.PI / 2);
		latDeg = (180 / Math.PI) * latDeg;
		// The constructor validates and computes x/y. These are then overwritten with the given
		// gx/gy, so the projected values survive exactly instead of going through a round trip.
		GeoCoordinate res=new GeoCoordinate(latDeg,lonDeg);
		res.x=gx;
		res.y=gy;
		return res;		
	}
	
	public static GeoCoordinate fromEPSG900913(Point p) {
		return fromEPSG900913(p.getX(),p.getY());
	}
	

	private void updateGoog() {
		if (isUnknown()) {
			x = 0;
			y = 0;
			return;
		}
		// Mercator: y = ln(tan(π/4 + lat/2)) scaled so lat 0 gives y = 0, and x =
		// lon·GOOGLE_MAX/180, so lon 90 gives x = GOOGLE_MAX/2.
		double lt = (lat + 90) * Math.PI / 360;
		lt = Math.log(Math.tan(lt));
		lt = lt / (Math.PI / 180);
		double zoom=GOOGLE_MAX;
		x = lon * zoom / 180;
		y = lt * zoom / 180;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (! (obj instanceof GeoCoordinate)) {
			return false;
		}
		GeoCoordinate other=(GeoCoordinate)obj;
		// All unknown coordinates are equal to each other. Time and altitude never take part in
		// equality.
		if (isUnknown() && other.isUnknown())
			return true;
		return (lat == other.lat && lon == other.lon);
	}
	
	@Override
	public int hashCode() {
		// Unknown coordinates always hold NaN in both fields, so they share one hash, matching
		// equals().
		return Double.valueOf(lat).hashCode() ^ Double.valueOf(lon).hashCode();
	}
	
	@Override
	public String toString() {
		if (isUnknown())
			return "(Unknown)";
		else
			return String.format("(%.6f; %.6f)", lat, lon);
	}
	
	/**
	 * Any NaN or out-of-range value resets both fields to NaN. Time and z are kept.
	 */
	private void validate() {
		if (Double.isNaN(this.lat) || this.lat < -90.0 || this.lat > 90.0 ||
				Double.isNaN(this.lon) || this.lon < -180.0 || this.lon > 180.0) {
			this.lat = Double.NaN;
			this.lon = Double.NaN;
		}
	}
}
