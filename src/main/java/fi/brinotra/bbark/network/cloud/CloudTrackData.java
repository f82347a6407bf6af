/*
 * Holds one tracking point as received from the cloud JSON, with longitude read from the key
 * "long". TimeComparator orders points by ascending time.
 */
package fi.brinotra.bbark.network.cloud;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

import org.joda.time.DateTime;

public class CloudTrackData {
    public long targetId;
    public long id;
    public double lat;
    @SerializedName("long")
    public double lon;
    public int bark;
    public Integer barkEst;
    public int gps;
    public int gsm;
    public int bat;
    public boolean moving;
    public double travel;
    public int heading;
    public double speed;
    public String from;
    public String msg;
    public int galileo;
    public int gnss;
    public DateTime time;

    public static class TimeComparator implements Comparator<CloudTrackData> {
        @Override
        public int compare(CloudTrackData lhs, CloudTrackData rhs) {
            // Returning the sign of the long difference, rather than casting it to int, keeps
            // large millisecond gaps from overflowing into the wrong sign.
            long diff = lhs.time.getMillis() - rhs.time.getMillis();
            return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
        }
    }
}
