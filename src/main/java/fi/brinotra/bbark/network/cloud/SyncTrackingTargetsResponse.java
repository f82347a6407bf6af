/*
 * Holds the decoded reply of a target sync: the server's time and one record per tracked target.
 * Each record has its latest track data, display settings, ownership and device details, and an
 * optional subscription status.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetStyle;

import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Data class for the target sync response: server time and the tracked targets,
 * each with its latest track data and settings such as tail length, bark limit and style.
 */
public class SyncTrackingTargetsResponse
{
    /**
     * Starts as an empty list, so a reply without tracked targets leaves it empty rather than null
     * when the default constructor runs.
     */
    public ArrayList<Tracked> tracked = new ArrayList<>();
    public DateTime serverTime;

    /**
     * The possible values of Easy.status.
     */
    public static final String EASY_ACTIVE  = "ACTIVE";
    public static final String EASY_EXPIRED = "EXPIRED";


    public static class Easy {
        public String status;         // EASY_x
        public DateTime expires;
        public int validityPeriod;
    }

    public static class TargetSettings {
        public boolean visible;
        public DateTime modified;
        public String name;
        public TargetColor color;
        public TargetStyle icon;
        public int barkLimitBpm;
        public int tailLenMins;
        public TargetColor barkTailColor;
        public String barkTailStyle;
    }

    public static class Tracked
    {
        public long id;
        public UUID uuid;
        public long trackerId;
        public String type;
        public String status;
        public CloudTrackData latest;
        public TargetSettings settings;
        /**
         * Boxed types here and in reset let a missing value stay null instead of defaulting to
         * zero.
         */
        public Long clientId;
        public Long collarId;
        public String ownership;
        public String phoneNumber;
        public DateTime added;
        public DateTime lastSeen;
        public String hw;
        public String fw;
        public Double reset;

        public Easy easy;
    }
}
