/*
 * Converts between a location report text line and its fields: battery percentage, position, UTC
 * timestamp, speed and direction. parse matches a whole line against RESPONSE and fills a fresh
 * instance through the private constructor, while the two public constructors build one from a
 * coordinate or a track point. toString writes the same fields back through RESPONSE_FORMAT, which
 * must keep the layout RESPONSE accepts. Coordinates travel as degrees, minutes, seconds and
 * tenths of a second in both directions.
 */
package fi.brinotra.bbark.util;

import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MptpMessage {

    public static final String REQUEST = "?LOC";
    /**
     * Groups in order: battery; latitude hemisphere, degrees, minutes, seconds, tenth; longitude
     * hemisphere, three-digit degrees, minutes, seconds, tenth; day, month, year; hour, minute,
     * second; speed in km/h; direction in degrees. Anything after "deg" is ignored.
     */
    private static final Pattern RESPONSE = Pattern.compile("^!LOC_01/01_...._(\\d\\d\\d)%_..._\\d_([NS])(\\d\\d)\\.(\\d\\d).(\\d\\d),(\\d)_([EW])(\\d\\d\\d)\\.(\\d\\d)\\.(\\d\\d),(\\d)_(\\d\\d).(\\d\\d).(\\d\\d\\d\\d)_(\\d\\d):(\\d\\d):(\\d\\d)_(\\d\\d\\d)[kK][mM]/[hH]_(\\d\\d\\d)[dD][eE][gG].*");

    private int battery;
    private GeoCoordinate position;
    private DateTime timestamp;
    private int speed;
    private int direction;

    private MptpMessage() {
    }

    /**
     * Copies the coordinate and fills the fields a coordinate lacks with a full battery, the
     * current UTC time, and zero speed and direction.
     */
    public MptpMessage(GeoCoordinate position) {
        battery = 100;
        this.position = new GeoCoordinate(position);
        timestamp = Util.utcNow();
        speed = 0;
        direction = 0;
    }

    public MptpMessage(TrackDataPoint point) {
        battery = point.getBattery();
        position = new GeoCoordinate(point);
        timestamp = new DateTime(point.getTime());
        // Track speed is rounded to a whole number for the three-digit speed field.
        speed = (int)Math.round(point.getSpeed());
        direction = point.getHeading();
    }

    public static MptpMessage parse(String message) {
        Matcher m = RESPONSE.matcher(message);
        if(!m.matches()) {
            // A line that does not match the whole pattern yields null, so callers must check.
            // Each numeric group holds only digits, so the parseInt calls below cannot fail.
            return null;
        }
        MptpMessage result = new MptpMessage();
        result.battery = Integer.parseInt(m.group(1));
        boolean south = m.group(2).equals("S");
        int latDeg = Integer.parseInt(m.group(3));
        int latMin = Integer.parseInt(m.group(4));
        int latSec = Integer.parseInt(m.group(5));
        int latMs = Integer.parseInt(m.group(6));
        boolean west = m.group(7).equals("W");
        int lonDeg = Integer.parseInt(m.group(8));
        int lonMin = Integer.parseInt(m.group(9));
        int lonSec = Integer.parseInt(m.group(10));
        int lonMs = Integer.parseInt(m.group(11));

        result.position = new GeoCoordinate(hmsfToDeg(south, latDeg, latMin, latSec, latMs),
                hmsfToDeg(west, lonDeg, lonMin, lonSec, lonMs));

        int day = Integer.parseInt(m.group(12));
        int month = Integer.parseInt(m.group(13));
        int year = Integer.parseInt(m.group(14));
        int hour = Integer.parseInt(m.group(15));
        int min = Integer.parseInt(m.group(16));
        int sec = Integer.parseInt(m.group(17));
        // The fields are read as UTC. An impossible date such as month 13 makes the Joda
        // constructor throw instead of returning null.
        result.timestamp = new DateTime(year, month, day, hour, min, sec, DateTimeZone.UTC);

        // Timestamps in the future are cut to utcNow().
        DateTime now = Util.utcNow();
        if(result.timestamp.isAfter(now)) {
            result.timestamp = now;
        }

        result.speed = Integer.parseInt(m.group(18));
        result.direction = Integer.parseInt(m.group(19));
        return result;
    }

    private static double hmsfToDeg(boolean neg, int h, int m, int s, int f) {
        // The last part counts tenths of a second, hence 36000 per degree: N 60.10.30,5 gives 60 +
        // 10/60 + 30/3600 + 5/36000 ≈ 60.175139.
        double degs = h + m / 60.0 + s / 3600.0 + f / 36000.0;
        return neg ? -degs : degs;
    }

    public int getBattery() {
        return battery;
    }
    public GeoCoordinate getPosition() {
        return position;
    }
    public DateTime getTimestamp() {
        return timestamp;
    }
    public int getSpeed() {
        return speed;
    }
    public int getDirection() {
        return direction;
    }

    /**
     * "norm" and "gps_1" fill the slots the pattern leaves open, and every number is zero-padded
     * to the width the pattern expects.
     */
    private static final String RESPONSE_FORMAT = "!LOC_01/01_norm_%1$03d%%_gps_1_%2$s%3$02d.%4$02d.%5$02d,%6$d_%7$s%8$03d.%9$02d.%10$02d,%11$d_%12$02d.%13$02d.%14$04d_%15$02d:%16$02d:%17$02d_%18$03dkm/h_%19$03ddeg";
    @Override
    public String toString() {
        double lat = Math.abs(position.getLatitude());
        // Works in whole tenths of a second so rounding happens once and carries correctly:
        // 60.175139 gives 2166305, split into 60 degrees, 10 minutes, 30 seconds and 5 tenths, the
        // reverse of hmsfToDeg. The sign goes into the hemisphere letter instead.
        int latTenthSec = (int)Math.round(lat * 60 * 60 * 10);
        int latDeg = latTenthSec / (10 * 60 * 60);
        latTenthSec -= latDeg * 10 * 60 * 60;
        int latMin = latTenthSec / (10 * 60);
        latTenthSec -= latMin * 10 * 60;
        int latSec = latTenthSec / 10;
        int latMillis = latTenthSec - latSec * 10;
        double lon = Math.abs(position.getLongitude());
        int lonTenthSec = (int)Math.round(lon * 60 * 60 * 10);
        int lonDeg = lonTenthSec / (10 * 60 * 60);
        lonTenthSec -= lonDeg * 10 * 60 * 60;
        int lonMin = lonTenthSec / (10 * 60);
        lonTenthSec -= lonMin * 10 * 60;
        int lonSec = lonTenthSec / 10;
        int lonMillis = lonTenthSec - lonSec * 10;
        // Converted to UTC because parse reads the fields back as UTC.
        DateTime time = timestamp.withZone(DateTimeZone.UTC);
        // Locale.ROOT keeps ASCII digits whatever the device locale is.
        return String.format(Locale.ROOT, RESPONSE_FORMAT,
                battery, position.getLatitude() < 0 ? "S" : "N", latDeg, latMin, latSec, latMillis,
                position.getLongitude() < 0 ? "W" : "E", lonDeg, lonMin, lonSec, lonMillis,
                time.getDayOfMonth(), time.getMonthOfYear(), time.getYear(), time.getHourOfDay(),
                time.getMinuteOfHour(), time.getSecondOfMinute(),
                speed, direction);
    }
}
