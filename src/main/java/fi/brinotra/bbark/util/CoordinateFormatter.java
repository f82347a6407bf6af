package fi.brinotra.bbark.util;

import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Point;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Formats and parses coordinates in the supported coordinate formats.
// Supported formats are:
// - decimal degrees, e.g. "62.123456° N 17.234567° E"
// - decimal minutes, e.g. "62°7.4074' N 17°14.0742' E"
// - sexagesimal, e.g. "62°7'24.44" N 17°14'4.44" E"
// - UTM, e.g. "33 N 612345E 6891234N"
// - Finnish/Swedish coordinate systems (TM35FIN, SWEREF99), e.g. "N: 6891234 E: 612345"
// - MGRS, with 1 m or 10 m precision
// The Finnish/Swedish coordinate systems have the northing specified first.
public class CoordinateFormatter {
	// Ellipsoid and Transverse Mercator projection constants.
	private static final double meridianRadius = 6.367449145823415E06;
	private static final double falseEasting = 500000d;
	private static final double semiMajorAxis = 6378137d;
	private static final double semiMinorAxis = 6356752.314245d;
	private static final double flattening = 0.0033528106647474805d;
	private static final double krugerCoefficient1 = 0.0008377321640600574d;
	private static final double krugerCoefficient1Prime = 0.0008377318206303529d;
	private static final double krugerCoefficient2 = 5.905869567933988e-08d;
	private static final double krugerCoefficient2Prime = 7.608527714248998e-07d;
	private static final double krugerCoefficient3 = 1.6734888803548483e-10d;
	private static final double krugerCoefficient3Prime = 1.1976380015605232e-09d;
	private static final double krugerCoefficient4 = 2.1677377630220365e-13d;
	private static final double krugerCoefficient4Prime = 2.4433761945220637e-12d;
	private static final double centralMeridianFin = Math.toRadians(27d);
	private static final double centralMeridianSweref = Math.toRadians(15d);
	private static final double scaleFactor = 0.9996d;
	private static final double thirdFlattening = 0.0016792203863837047d;
	private static final double thirdFlatteningSquared = 2.8197811060466384e-06d;
	private static final double thirdFlatteningCubed = 4.7350339184131065e-09d;
	private static final double thirdFlatteningQuartic = 7.951165486017604e-12d;
	private static final double eccentricity = Math.sqrt(0.0066943799901413165d);
	/** Identifier for the decimal degrees format. */
	public static final String FORMAT_DECIMAL_DEGREES = "decimalDegrees";
	/** Identifier for the decimal minutes format. */
	public static final String FORMAT_DECIMAL_MINUTES = "decimalMinutes";
	/** Identifier for the MGRS format with 1 m precision. */
	public static final String FORMAT_MGRS = "mgrs";
	/** Identifier for the MGRS format with 10 m precision. */
	public static final String FORMAT_MGRS_10M = "mgrs10m";
	/** Identifier for the sexagesimal format. */
	public static final String FORMAT_SEXAGESIMAL = "sexagesimal";
	/** Identifier for the SWEREF99 format. */
	public static final String FORMAT_SWEREF99 = "sweref99";
	/** Identifier for the TM35FIN format. */
	public static final String FORMAT_TM35FIN = "tm35fin";
	/** Identifier for the UTM format. */
	public static final String FORMAT_UTM = "utm";
	private static final Pattern patMGRS = Pattern.compile("^(\\d\\d)?([A-Z]) ?([A-Z][A-Z]) ?(\\d+) ?(\\d*)$");
	private static final Pattern patDecDeg = Pattern.compile("^(\\d+)[,.](\\d+)[° ]*([NS]) *(\\d+)[,.](\\d+)[° ]*([EW])$");
	private static final Pattern patDecMin = Pattern.compile("^(\\d+)[°,. ]*(\\d+)[,.]?(\\d*)[' ]*([NS]) *(\\d+)[°,. ]*(\\d+)[,.]?(\\d*)[' ]*([EW])$");
	private static final Pattern patSxg = Pattern.compile("^(\\d+)[°,. ]*(\\d+)[' ]*(\\d+)[,.]?(\\d*)[\" ]*([NS]) *(\\d+)[°,. ]*(\\d+)[' ]*(\\d+)[,.]?(\\d*)[\" ]*([EW])$");
	private static final Pattern patUtm = Pattern.compile("^(\\d+) *([NS]) *(\\d+)[,.]?(\\d*) *E *(\\d+)[,.]?(\\d*) *N$");
	private static final Pattern patFinSwe = Pattern.compile("^[N: ]*(\\d+)[,.]?(\\d*)[E: ]*(\\d+)[,.]?(\\d*)$");
	
	
	/**
	 * Get coordinate string in the currently selected format.
	 * 
	 * @param coordinate The coordinate to format.
	 * @return The formatted coordinate.
	 */
	public static String print(GeoCoordinate coordinate) {
		// Uses whatever format is currently set in Settings.
		return print(coordinate, Settings.getInstance().coordinateFormat.get());
	}

	/**
	 * Get coordinate string in the given format.
	 * 
	 * @param coordinate The coordinate to format.
	 * @param format The desired coordinate format.
	 * @return The formatted coordinate.
	 */
	public static String print(GeoCoordinate coordinate, String format) {
		if (coordinate == null || coordinate.isUnknown()) return "--";
		// The default locale may use a comma as the decimal separator. The parse patterns accept
		// both "," and ".", so printed text can be read back.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setRoundingMode(RoundingMode.HALF_UP);
		// Grouping is turned off because the parse patterns accept only plain digit runs.
		nf.setGroupingUsed(false);
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumIntegerDigits(20);
		switch (format) {
			case FORMAT_SEXAGESIMAL:
				// Format each coordinate separately, as the E/W format depends on
				// longitude being negative, and S/N depends on latitude being negative.
				nf.setMinimumFractionDigits(2);
				nf.setMaximumFractionDigits(2);
				// Sign is carried by the hemisphere letter, so the magnitude is formatted. Zero
				// latitude prints as N, and zero longitude as E.
				return formatSxg(Math.abs(coordinate.getLatitude()), nf) + " " + (coordinate.getLatitude() < 0d ? "S " : "N ") +
					formatSxg(Math.abs(coordinate.getLongitude()), nf) + " " + (coordinate.getLongitude() < 0d ? "W" : "E");
			case FORMAT_DECIMAL_MINUTES:
				nf.setMinimumFractionDigits(4);
				nf.setMaximumFractionDigits(4);
				return formatDecMin(Math.abs(coordinate.getLatitude()), nf) + " " + (coordinate.getLatitude() < 0d ? "S " : "N ") +
					formatDecMin(Math.abs(coordinate.getLongitude()), nf) + " " + (coordinate.getLongitude() < 0d ? "W" : "E");
			case FORMAT_UTM:
				UTMCoord utm = UTMCoord.fromLatLon(
					Angle.fromDegrees(coordinate.getLatitude()),
					Angle.fromDegrees(coordinate.getLongitude()));
					
				String ns = "N";
				if ("gov.nasa.worldwdind.avkey.South".equals(utm.getHemisphere())) {
					ns = "S";
				}
				
				return String.format(Locale.getDefault(), "%d %s %dE %dN", utm.getZone(), ns, Math.round(utm.getEasting()), Math.round(utm.getNorthing()));
			case FORMAT_TM35FIN:
				Point tmPoint = wgs84ToTm35fin(coordinate);
				if (tmPoint == null) return "--";
				// Northing comes first, rounded to whole metres.
				return "N: " + (int) Math.round(tmPoint.getY()) + " E: " + (int) Math.round(tmPoint.getX());
			case FORMAT_SWEREF99:
				Point swerefPoint = wgs84ToSweref99(coordinate);
				if (swerefPoint == null) return "--";
				return "N: " + (int) Math.round(swerefPoint.getY()) + " E: " + (int) Math.round(swerefPoint.getX());
			case FORMAT_DECIMAL_DEGREES:
				nf.setMinimumFractionDigits(6);
				nf.setMaximumFractionDigits(6);
				// Format each coordinate separately, as the E/W format depends on
				// longitude being negative, and S/N depends on latitude being negative.
				return nf.format(Math.abs(coordinate.getLatitude())) + "° " + (coordinate.getLatitude() < 0d ? "S " : "N ") +
					nf.format(Math.abs(coordinate.getLongitude())) + "° " + (coordinate.getLongitude() < 0d ? "W" : "E");
			case FORMAT_MGRS:
			case FORMAT_MGRS_10M:
				MGRSCoord mgrs = MGRSCoord.fromLatLon(
					Angle.fromDegrees(coordinate.getLatitude()),
					Angle.fromDegrees(coordinate.getLongitude()));
				String mgrsString = mgrs.toString();
				Matcher m = patMGRS.matcher(mgrsString);
				// A library string this pattern does not match is returned as is.
				if (!m.matches() || m.groupCount() != 5) return mgrsString;
				String digits = m.group(4) + m.group(5);
				// An odd digit count cannot be split into equal easting and northing halves, so
				// the library string is returned unchanged.
				if ((digits.length() & 1) != 0) return mgrsString;

				// Pad or truncate easting and northing to 5 digits each,
				// or to 4 digits each for 10 m precision.
				String easting = digits.substring(0, digits.length() / 2);
				String northing = digits.substring(digits.length() / 2);
				
				// Five digits per axis give 1 m precision, and four give 10 m.
				int DESIRABLE_DIGITS = format.equals(FORMAT_MGRS) ? 5 : 4;
				
				// Zeros go on the right of both halves, so a shorter reading still means the same
				// metres. For example, 4-digit "1234" becomes "12340" at 1 m precision. Both
				// halves have equal length, so one padding string fits both.
				if (easting.length() < DESIRABLE_DIGITS) {
					String s = new String(new char[DESIRABLE_DIGITS - easting.length()]).replace("\0", "0");
					easting += s;
					northing += s;
				}
				else if (easting.length() > DESIRABLE_DIGITS) {
					easting = easting.substring(0, DESIRABLE_DIGITS);
					northing = northing.substring(0, DESIRABLE_DIGITS);
				}
				
				// The zone group is optional in the pattern and is null when absent.
				return (m.group(1) == null ? "" : m.group(1)) + m.group(2) + " " + m.group(3) +
					" " + easting + " " + northing;
			default:
				// An unknown format identifier throws instead of printing "--".
				throw new IllegalArgumentException("Unknown coordinate format: " + format);
		}
	}

	/**
	 * Try to parse a coordinate string in the currently selected format.
	 *
	 * @param str The coordinate string to parse
	 * @return Parsed coordinate or null if parsing failed.
	 */
	public static GeoCoordinate parse(String str) {
		return parse(str, Settings.getInstance().coordinateFormat.get());
	}
		
	/**
	 * Try to parse a coordinate string in a specific format.
	 *
	 * @param str The coordinate string to parse.
	 * @param format The coordinate format of the string.
	 * @return Parsed coordinate or null if parsing failed.
	 */
	public static GeoCoordinate parse(String str, String format) {
		// A null string throws NullPointerException here.
		str = str.trim();
		Matcher m;
		
		switch (format) {
			case FORMAT_TM35FIN:
			case FORMAT_SWEREF99:
				m = patFinSwe.matcher(str);
				if (!m.matches() || m.groupCount() != 4) return null;
				// The string lists northing first, but Point takes x as easting and y as northing,
				// so the groups are swapped here.
				Point p = new Point(makeDecimal(m.group(3), m.group(4)), makeDecimal(m.group(1), m.group(2)));
				return format.equals(FORMAT_TM35FIN) ? tm35finToWgs84(p) : sweref99ToWgs84(p);
			case FORMAT_UTM:
				m = patUtm.matcher(str);
				if (!m.matches() || m.groupCount() != 6) {
					return null;
				}
				
				boolean isSouth = false;
				if ("S".equals(m.group(2))) {
					isSouth = true;
				}
				else if (!"N".equals(m.group(2))) {
					return null;
				}
				
				// A digit run too long for an int throws NumberFormatException instead of
				// returning null.
				double easting = Integer.parseInt(m.group(3));
				int fractionPart = 0;
				if (!m.group(4).isEmpty()) {
					fractionPart = Integer.parseInt(m.group(4));
				}
				// The fraction is scaled by its own digit count, so leading zeros are kept. For
				// example, "612345.05" gives 612345 + 5 × 10^-2.
				easting += fractionPart * Math.pow(10, -m.group(4).length());
				
				double northing = Integer.parseInt(m.group(5));
				fractionPart = 0;
				if (!m.group(6).isEmpty()) {
					fractionPart = Integer.parseInt(m.group(6));
				}
				northing += fractionPart * Math.pow(10, -m.group(6).length());
				
				LatLon utm = UTMCoord.locationFromUTMCoord(Integer.parseInt(m.group(1)),
					isSouth ? "gov.nasa.worldwdind.avkey.South" : "gov.nasa.worldwind.avkey.North", easting, northing, null);
				
				if (utm == null) {
					return null;
				}
				return new GeoCoordinate(utm.getLatitude().degrees, utm.getLongitude().degrees);
			case FORMAT_MGRS:
			case FORMAT_MGRS_10M:
				try {
					// Both MGRS precisions are parsed by the library. Malformed input becomes
					// null.
					MGRSCoord coord = MGRSCoord.fromString(str, null);
					return new GeoCoordinate(coord.getLatitude().degrees, coord.getLongitude().degrees);
				}
				catch (IllegalArgumentException e) {
					return null;
				}
				
			case FORMAT_DECIMAL_DEGREES:
				m = patDecDeg.matcher(str);
				if (!m.matches() || m.groupCount() != 6) return null;
				double lat = makeDecimal(m.group(1), m.group(2));
				double lon = makeDecimal(m.group(4), m.group(5));
				return new GeoCoordinate(m.group(3).equals("S") ? -lat : lat, m.group(6).equals("W") ? -lon : lon);
			case FORMAT_DECIMAL_MINUTES:
				m = patDecMin.matcher(str);
				if (!m.matches() || m.groupCount() != 8) return null;
				double latMin = makeDecimal(m.group(2), m.group(3));
				// Only minutes are bounded here. 60 or more is rejected.
				if (latMin >= 60d) return null;
				lat = Integer.parseInt(m.group(1)) + latMin / 60d;
				double lonMin = makeDecimal(m.group(6), m.group(7));
				if (lonMin >= 60d) return null;
				lon = Integer.parseInt(m.group(5)) + lonMin / 60d;
				return new GeoCoordinate(m.group(4).equals("S") ? -lat : lat, m.group(8).equals("W") ? -lon : lon);
			case FORMAT_SEXAGESIMAL:
				m = patSxg.matcher(str);
				if (!m.matches() || m.groupCount() != 10) return null;
				double latSec = makeDecimal(m.group(3), m.group(4));
				latMin = Integer.parseInt(m.group(2));
				// Seconds and minutes must each be below 60.
				if (latSec >= 60d || latMin >= 60) return null;
				lat = Integer.parseInt(m.group(1)) + latMin / 60d + latSec / 3600d;
				double lonSec = makeDecimal(m.group(8), m.group(9));
				lonMin = Integer.parseInt(m.group(7));
				if (lonSec >= 60d || lonMin >= 60) return null;
				lon = Integer.parseInt(m.group(6)) + lonMin / 60d + lonSec / 3600d;
				return new GeoCoordinate(m.group(5).equals("S") ? -lat : lat, m.group(10).equals("W") ? -lon : lon);
			default:
				throw new IllegalArgumentException("Unknown coordinate format: " + format);
		}
	}
	
	private static double makeDecimal(String first, String second) {
		// An empty fraction parses as a whole number. Otherwise the parts are joined with "." so
		// parsing does not depend on locale. For example, "62" and "123456" give 62.123456.
		if (second.isEmpty()) return Integer.parseInt(first);
		return Double.parseDouble(first + "." + second);
	}
	
	private static String formatDecMin(double angle, NumberFormat nf) {
		// Callers pass an absolute value, so the cast floors. For example, 62.123456 gives 62° and
		// 60 × 0.123456 = 7.40736, printed as "7.4074'".
		int deg = (int) angle;
		double min = 60d * (angle - deg);
		// Minutes that round up to 60 carry into the degrees.
		if (nf.format(min).equals(nf.format(60d))) {
			deg++;
			min = 0d;
		}
		return String.valueOf(deg) + "°" + nf.format(min) + "'";
	}
	
	private static String formatSxg(double angle, NumberFormat nf) {
		int deg = (int) angle;
		// For example, 62.123456 gives min 7.40736, minute 7, and sec 24.4416, printed as "24.44".
		double min = 60d * (angle - deg);
		int minute = (int) min;
		double sec = 60d * (min - minute);
		// Seconds that round up to 60 carry into the minutes, and 60 minutes into the degrees.
		if (nf.format(sec).equals(nf.format(60d))) {
			sec = 0d;
			minute++;
			if (minute == 60) {
				minute = 0;
				deg++;
			}
		}
		return String.valueOf(deg) + "°" + String.valueOf(minute) + "'" + nf.format(sec) + "\"";
	}
	
	private static double asinh(double x) {
		return Math.log(x + Math.sqrt(x * x + 1));
	}
		
	public static double atanh(double x) {
		// Finite only for |x| < 1. At ±1 it gives infinity, and beyond that NaN.
		return 0.5 * (Math.log(x + 1) - Math.log(1 - x));
	}

	private static Point wgs84ToUtm(GeoCoordinate coordinate, double centralMeridian) {
		final double latRad = Math.toRadians(coordinate.getLatitude());
		final double lonRad = Math.toRadians(coordinate.getLongitude());
		
		// Isometric latitude on the sphere, used to get the conformal latitude
		final double isoLatitude = asinh(Math.tan(latRad));
		// chi is the conformal latitude, the isometric latitude corrected by the eccentricity
		// term.
		final double chi = Math.atan(Math.sinh(isoLatitude
			- eccentricity * atanh(eccentricity * Math.sin(latRad))));
		// etaPrime measures the longitude offset from the zone's central meridian. Both converters
		// depend on the same meridian being passed in and out.
		final double etaPrime = atanh(Math.cos(chi) * Math.sin(lonRad - centralMeridian));
		final double phiPrime = Math.asin(Math.sin(chi) * Math.cosh(etaPrime));
		final double x1 = krugerCoefficient1Prime * Math.sin(2 * phiPrime) * Math.cosh(2 * etaPrime);
		final double x2 = krugerCoefficient2Prime * Math.sin(4 * phiPrime) * Math.cosh(4 * etaPrime);
		final double x3 = krugerCoefficient3Prime * Math.sin(6 * phiPrime) * Math.cosh(6 * etaPrime);
		final double x4 = krugerCoefficient4Prime * Math.sin(8 * phiPrime) * Math.cosh(8 * etaPrime);
		final double y1 = krugerCoefficient1Prime * Math.cos(2 * phiPrime) * Math.sinh(2 * etaPrime);
		final double y2 = krugerCoefficient2Prime * Math.cos(4 * phiPrime) * Math.sinh(4 * etaPrime);
		final double y3 = krugerCoefficient3Prime * Math.cos(6 * phiPrime) * Math.sinh(6 * etaPrime);
		final double y4 = krugerCoefficient4Prime * Math.cos(8 * phiPrime) * Math.sinh(8 * etaPrime);
		
		// The false easting puts the central meridian at x = 500000. Northing counts from the
		// equator with no false northing.
		double xTM = (etaPrime + y1 + y2 + y3 + y4) * meridianRadius * scaleFactor + falseEasting;
		double yTM = (phiPrime + x1 + x2 + x3 + x4) * meridianRadius * scaleFactor;
		return new Point(xTM, yTM);
	}
	
	private static GeoCoordinate utmToWgs84(Point point, double centralMeridian) {
		// This undoes the false easting and scale of wgs84ToUtm, so the constants must stay in
		// step with that method.
		final double etaPrime = (point.getX() - falseEasting) / (meridianRadius * scaleFactor);
		final double phiPrime = point.getY() / (meridianRadius * scaleFactor);
		final double x1 = krugerCoefficient1 * Math.sin(2 * phiPrime) * Math.cosh(2 * etaPrime);
		final double x2 = krugerCoefficient2 * Math.sin(4 * phiPrime) * Math.cosh(4 * etaPrime);
		final double x3 = krugerCoefficient3 * Math.sin(6 * phiPrime) * Math.cosh(6 * etaPrime);
		final double x4 = krugerCoefficient4 * Math.sin(8 * phiPrime) * Math.cosh(8 * etaPrime);
		final double y1 = krugerCoefficient1 * Math.cos(2 * phiPrime) * Math.sinh(2 * etaPrime);
		final double y2 = krugerCoefficient2 * Math.cos(4 * phiPrime) * Math.sinh(4 * etaPrime);
		final double y3 = krugerCoefficient3 * Math.cos(6 * phiPrime) * Math.sinh(6 * etaPrime);
		final double y4 = krugerCoefficient4 * Math.cos(8 * phiPrime) * Math.sinh(8 * etaPrime);

		final double phiStar = phiPrime - x1 - x2 - x3 - x4;
		final double etaStar = etaPrime - y1 - y2 - y3 - y4;
		final double chi = Math.asin(Math.sin(phiStar) / Math.cosh(etaStar));

		// Isometric latitude on the ellipsoid, solved by four fixed-point iterations
		final double conformalIsoLat = asinh(Math.tan(chi));
		// Each nested term feeds the previous estimate back in, giving four fixed-point iterations
		// from the conformal value.
		final double isoLat = conformalIsoLat
			+ eccentricity * atanh(eccentricity * Math.tanh(conformalIsoLat
			+ eccentricity * atanh(eccentricity * Math.tanh(conformalIsoLat
			+ eccentricity * atanh(eccentricity * Math.tanh(conformalIsoLat
			+ eccentricity * atanh(eccentricity * Math.tanh(conformalIsoLat))))))));

		final double latRad = Math.atan(Math.sinh(isoLat));
		final double lonRad = centralMeridian +
			Math.asin(Math.tanh(etaStar) / Math.cos(chi));
		
		return new GeoCoordinate(Math.toDegrees(latRad), Math.toDegrees(lonRad));
	}
	
	/**
	 * Convert WGS84 coordinate to TM35FIN.
	 *
	 * @param coordinate The coordinate to convert.
	 * @return The converted coordinate or null if the coordinate cannot be
	 * represented in TM35FIN.
	 */
	public static Point wgs84ToTm35fin(GeoCoordinate coordinate) {
		// These are degree bounds. Outside them null is returned, and print shows "--".
		if (coordinate.getLatitude() < 59.3d || coordinate.getLatitude() > 70.13d ||
			coordinate.getLongitude() < 19.09d || coordinate.getLongitude() > 31.59d)
			return null;
		return wgs84ToUtm(coordinate, centralMeridianFin);
	}
	
	/**
	 * Convert TM35FIN coordinate to WGS84.
	 *
	 * @param p The coordinate to convert.
	 * @return The converted coordinate or null if the point is outside
	 * the TM35FIN area.
	 */
	public static GeoCoordinate tm35finToWgs84(Point p) {
		// These bounds are in projected metres, checked before any trigonometry.
		if (p.getX() < 56000d || p.getX() > 740000d || p.getY() < 6594000d || p.getY() > 7782000d)
			return null;
		return utmToWgs84(p, centralMeridianFin);
	}
	
	/**
	 * Convert WGS84 to SWEREF99.
	 *
	 * @param coordinate The coordinate to convert.
	 * @return The converted coordinate or null if the coordinate cannot be
	 * represented in SWEREF99.
	 */
	public static Point wgs84ToSweref99(GeoCoordinate coordinate) {
		if (coordinate.getLatitude() < 55.2d || coordinate.getLatitude() > 69.1d ||
			coordinate.getLongitude() < 10.57d || coordinate.getLongitude() > 24.18d)
			return null;
		return wgs84ToUtm(coordinate, centralMeridianSweref);
	}
	
	/**
	 * Convert SWEREF99 to WGS84.
	 *
	 * @param p The coordinate to convert.
	 * @return The converted coordinate or null if the point is outside
	 * the SWEREF99 area.
	 */
	public static GeoCoordinate sweref99ToWgs84(Point p) {
		if (p.getX() < 260000d || p.getX() > 920000d || p.getY() < 6110000d || p.getY() > 7680000d)
			return null;
		return utmToWgs84(p, centralMeridianSweref);
	}
}
