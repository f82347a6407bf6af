/*
 * Converts a list of track points into an array of flat records and posts that array as the JSON
 * body of an authenticated request, expecting a simple result. The conversion happens once, in the
 * constructor, so the request carries the values the points had at that moment.
 */
package fi.brinotra.bbark.network.cloud;

import com.google.gson.annotations.SerializedName;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.TrackDataPoint;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Network transaction for posting the user's own tracking points to the BBark server.
 * Each point carries latitude, longitude, time, heading, speed and number of GPS satellites.
 */
public class SendUserDataTransaction extends AuthenticatedJsonTransaction<SendUserDataTransaction.UserData[],SimpleResult>
{
    private final static String REQUEST_URI = "mdata";

    public SendUserDataTransaction( List<TrackDataPoint> data )
    {
        super( "https://cloud.vendor.example/api/v2/" + REQUEST_URI, pointsToData(data), SimpleResult.class );
    }

    /**
     * Fills an array the same size as the list with one record per point, in iteration order; an
     * empty list yields an empty array.
     */
    private static UserData[] pointsToData( List<TrackDataPoint> data )
    {
        UserData[] result = new UserData[data.size()];
        int i = 0;
        for (TrackDataPoint point : data)
        {
            result[i] = new UserData(point);
            i+=1;
        }

        return result;
    }

    static class UserData
    {
        double lat;
        /**
         * Gson writes this field under the JSON key long.
         */
        @SerializedName("long")
        double lon;
        DateTime time;
        int heading;
        double speed;
        int gps;

        UserData( TrackDataPoint point )
        {
            lat = point.getLatitude();
            lon = point.getLongitude();
            // The point's time becomes a date pinned to the UTC zone, so it serializes the same
            // whatever the device's zone is.
            time = new DateTime(point.getTime(), DateTimeZone.UTC);
            heading = point.getHeading();
            speed = point.getSpeed();
            gps = point.getGpsSatellites();

        }
    }
}
