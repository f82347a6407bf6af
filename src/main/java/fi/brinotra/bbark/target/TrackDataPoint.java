/*
 * Holds one position sample of a tracked target with its motion, bark counts, battery, satellite
 * counts, signal quality, odometer and an optional message. It is built from a phone Location, an
 * archive record, cloud data, a protocol message or another point. Each source constructor fills
 * every field, setting 0 or null where the source supplies no value. Package-level setters and
 * updateOdometer patch a point after construction, and sanitize replaces a non-finite odometer or
 * speed with 0.
 */
package fi.brinotra.bbark.target;

import android.location.Location;
import android.os.Bundle;

import fi.brinotra.bbark.network.cloud.Archive;
import fi.brinotra.bbark.network.cloud.CloudTrackData;
import fi.brinotra.bbark.util.MptpMessage;
import fi.brinotra.mapview.GeoCoordinate;

public class TrackDataPoint extends GeoCoordinate {

    private long id = 0;
    private double speed = 0;
    private int heading = 0;
    private int barks = 0;
    /**
     * Null when the source has no estimate; getBarksEstimate unboxes it, so call hasBarksEstimate
     * first.
     */
    private Integer barksEstimate = null;
    private int battery = 0;
    private int gpsSatellites = 0;
    private int glonassSatellites = 0;
    private int galileoSatellites = 0;
    private int gsmQuality = 0;
    private double odometer = 0;
    private boolean moving = false;
    private String message = null;
    private String messageFrom = null;

    public TrackDataPoint() {
    }

    TrackDataPoint(Location location) {
        super(location.getLatitude(), location.getLongitude(), location.getTime());
        // The fix time also serves as the id.
        id = location.getTime();
        // Location speed is in metres per second; 5 m/s becomes 18 km/h.
        speed = location.getSpeed()*3.6; // km/h
        heading = Math.round(location.getBearing());
        barks = 0;
        barksEstimate = null;
        battery = 0;

        Bundle extras = location.getExtras();
        // Satellite count comes from the location extras when present, otherwise 0.
        if (extras != null && extras.containsKey("satellites"))
            gpsSatellites = extras.getInt("satellites");
        else
            gpsSatellites = 0;

        glonassSatellites = 0;
        galileoSatellites = 0;
        gsmQuality = 0;
        // Any reported speed above zero counts as moving.
        moving = location.getSpeed() > 0;
        message = null;
        messageFrom = null;
        odometer = 0;
    }

    TrackDataPoint(Archive.ArchivedTrackingData data) {
        // The archive timestamp is in seconds and is scaled to milliseconds; bark frequency is
        // also passed to the base coordinate.
        super(data.getLatitude(), data.getLongitude(), data.getTimestamp() * 1000L, data.getBarkFreq());
        id = data.getReceivedTimestamp();
        speed = data.getSpeed();
        heading = data.getHeading();
        barks = data.getBarkFreq();
        barksEstimate = data.hasBarkFreqEst() ? data.getBarkFreqEst() : null;
        battery = data.getBattery();
        gpsSatellites = data.getGpsSatellites();
        glonassSatellites = data.getGnssSatellites();
        galileoSatellites = data.getGalileoSatellites();
        gsmQuality = data.getGsmSignalStrength();
        odometer = data.getDistance();
        moving = data.getMoving();
        message = data.getMessage();
        messageFrom = data.getMessageFrom();
    }

    /**
     * Cloud data maps field for field; barkEst may be null and stays null.
     */
    TrackDataPoint(CloudTrackData data) {
        super(data.lat, data.lon, data.time.getMillis(), data.bark);
        id = data.id;
        speed = data.speed;
        heading = data.heading;
        barks = data.bark;
        barksEstimate = data.barkEst;
        battery = data.bat;
        gpsSatellites = data.gps;
        glonassSatellites = data.gnss;
        galileoSatellites = data.galileo;
        gsmQuality = data.gsm;
        odometer = data.travel;
        moving = data.moving;
        message = data.msg;
        messageFrom = data.from;
    }

    /**
     * Copies all fields; the message strings are shared, not duplicated.
     */
    TrackDataPoint(TrackDataPoint other) {
        super(other);
        id = other.id;
        speed = other.speed;
        heading = other.heading;
        barks = other.barks;
        barksEstimate = other.barksEstimate;
        battery = other.battery;
        gpsSatellites = other.gpsSatellites;
        glonassSatellites = other.glonassSatellites;
        galileoSatellites = other.galileoSatellites;
        gsmQuality = other.gsmQuality;
        odometer = other.odometer;
        moving = other.moving;
        message = other.message;
        messageFrom = other.messageFrom;
    }

    TrackDataPoint(MptpMessage m) {
        super(m.getPosition().getLatitude(), m.getPosition().getLongitude(), m.getTimestamp().getMillis());
        id = 0;
        speed = m.getSpeed();
        heading = m.getDirection();
        barks = 0;
        barksEstimate = null;
        // The message battery is rescaled with integer arithmetic: 100 gives 127 and 50 gives 63.
        battery = m.getBattery() * 127/100;
        gpsSatellites = 0;
        glonassSatellites = 0;
        galileoSatellites = 0;
        gsmQuality = 0;
        // Moving is derived from the speed just read.
        moving = speed > 0;
        message = null;
        messageFrom = null;
        odometer = 0;
    }

    public long getId() {
        return id;
    }

    public double getSpeed() {
        // km/h
        return speed;
    }

    public int getHeading() {
        return heading;
    }

    public int getBarks() {
        return barks;
    }

    public boolean hasBarksEstimate() {
        return barksEstimate != null;
    }

    public int getBarksEstimate() {
        return barksEstimate;
    }

    public int getBattery() {
        return battery;
    }

    void setBattery(int battery) {
        this.battery = battery;
    }

    public int getGpsSatellites() {
        return gpsSatellites;
    }

    public int getGlonassSatellites() {
        return glonassSatellites;
    }

    public int getGalileoSatellites() {
        return galileoSatellites;
    }

    void setSatellites(int gps, int gnss, int galileo) {
        gpsSatellites = gps;
        glonassSatellites = gnss;
        galileoSatellites = galileo;
    }

    public int getGsmQuality() {
        return gsmQuality;
    }

    void setGsmQuality(int quality) {
        gsmQuality = quality;
    }

    public double getOdometer() {
        return odometer;
    }

    public boolean isMoving() {
        return moving;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    // Carries this point's message over to the other point if it has none.
    public void copyMessage(TrackDataPoint other) {
        // Only fills an empty message; a point that already has one keeps it and its id.
        if (message != null && other.message == null) {
            other.id = Math.max(id, other.id); // the newer id wins
            other.message = message;
            other.messageFrom = messageFrom;
        }
    }

    void updateOdometer(TrackDataPoint other) {
        // A non-finite base odometer is ignored so it cannot spread to later points; otherwise the
        // distance is divided by 1000 and added, so 2.5 plus a distance of 300 gives 2.8.
        if (Double.isNaN(other.odometer) || Double.isInfinite(other.odometer))
            return;
        odometer = other.odometer + other.getDistanceTo(this) / 1000.0;
    }

    /**
     * Adds the value as given, without scaling; non-finite values are dropped.
     */
    void updateOdometer(double m) {
        if (Double.isNaN(m) || Double.isInfinite(m))
            return;
        odometer += m;
    }

    void sanitize() {
        if (Double.isNaN(odometer) || Double.isInfinite(odometer))
            odometer = 0;
        if (Double.isNaN(speed) || Double.isInfinite(speed))
            speed = 0;
    }
}
