package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetStyle;

import org.joda.time.DateTime;

/**
 * Data class for the settings of one target sent in a sync request,
 * identified by client id or collar id.
 */
public class TargetSettingsForSync
{
    /**
     * Every field is a reference type, so any setting can be left null. The target is identified
     * by collarId or clientId.
     */
    public Long collarId;
    public Long clientId;
    public DateTime modified;

    public String name;
    public TargetColor color;
    public TargetStyle icon;
    public Integer tailLenMins;
    public Boolean visible;
    public Integer barkLimitBpm;
    public TargetColor barkTailColor;
    public String barkTailStyle;
}
