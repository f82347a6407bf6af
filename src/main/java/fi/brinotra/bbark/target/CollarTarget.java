/*
 * Builds collar targets from cloud tracked entries and holds their bark-tail display style and
 * bark limit. createFromSync chooses the class from the entry's ownership. updateFromSync applies
 * remote settings only when they are newer than the local modification time. getDataForSync writes
 * these settings out again on outgoing syncs. For wearables, serializeForWearable adds bark counts
 * and a barking flag taken from the latest data point.
 */
package fi.brinotra.bbark.target;

import com.google.android.gms.wearable.DataMap;

import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse.Tracked;
import fi.brinotra.bbark.network.cloud.TargetSettingsForSync;
import fi.brinotra.bbark.util.Util;

import java.util.UUID;

public class CollarTarget extends MobileTarget {

    public static final String TYPE = "COLLAR";
    public static final String OWNERSHIP_OWNER = "OWNER";
    public static final String OWNERSHIP_MASTER = "MASTER";
    public static final String OWNERSHIP_FOLLOWER = "FOLLOWER";

    private long deviceId = 0;
    private TargetColor barkTailColor = TargetColor.RED;
    private boolean barkTailDark = false;
    private boolean barkTailThick = false;
    /**
     * Default bark limit. serializeForWearable compares the latest bark count against it.
     */
    private int barkLimit = 30;

    protected CollarTarget() {
        super();
    }

    CollarTarget(Tracked t) {
        super(TYPE, t.uuid, "CLOUD", t.phoneNumber);
        setup(t);
    }

    CollarTarget(String type, Tracked t) {
        super(type, t.uuid, "CLOUD", t.phoneNumber);
        setup(t);
    }

    protected CollarTarget(String type, UUID trackId, String source, String externalId) {
        super(type, trackId, source, externalId);
    }

    public CollarTarget(UUID trackId, String externalId) {
        super(TYPE, trackId, "CLOUD", externalId);
    }

    /**
     * With no settings the field defaults remain. The style string is read by substring, so
     * "THICK_DARK" sets both flags and "THIN_LIGHT" sets neither.
     */
    void setup(Tracked t) {
        deviceId = t.collarId;
        if (t.settings != null) {
            barkTailColor = t.settings.barkTailColor;
            barkTailDark = t.settings.barkTailStyle.contains("DARK");
            barkTailThick = t.settings.barkTailStyle.contains("THICK");
            barkLimit = t.settings.barkLimitBpm;
        }
    }

    @Override
    public TargetStyle getStyle() {
        TargetStyle style = super.getStyle();
        // Falls back to the first entry of VALID_FOR_COLLAR when the style is missing or not valid
        // for a collar.
        if (style == null || !style.isValidForCollar()) {
            return TargetStyle.VALID_FOR_COLLAR[0];
        } else {
            return style;
        }
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public TargetSettingsForSync getDataForSync(boolean outgoing) {
        TargetSettingsForSync data = super.getDataForSync(outgoing);
        // Include collarId in the sync data.
        data.collarId = deviceId;
        // Bark settings are sent only on outgoing syncs. A null color is sent as RED. The two
        // flags rebuild one of four strings; for example dark=true, thick=false gives "THIN_DARK",
        // which setup and updateFromSync parse back to the same flags.
        if (outgoing) {
            data.barkTailColor = barkTailColor != null ? barkTailColor : TargetColor.RED;
            data.barkTailStyle = barkTailDark ?
                    (barkTailThick ? "THICK_DARK" : "THIN_DARK") :
                    (barkTailThick ? "THICK_LIGHT" : "THIN_LIGHT");
            data.barkLimitBpm = barkLimit;
        }
        return data;
    }

    static MobileTarget createFromSync(Tracked t) {
        // Entries without ownership produce no target at all.
        if (t.ownership == null) {
            // Entry with no ownership.
            return null;
        }
        // OWNER and MASTER both become controlled collars. FOLLOWER and any other non-null value
        // become plain collars.
        if (t.ownership.equals(OWNERSHIP_OWNER) || t.ownership.equals(OWNERSHIP_MASTER)) {
            return new ControlledCollarTarget(t);
        } else {
            return new CollarTarget(t);
        }
    }

    @Override
    boolean updateFromSync(Tracked t) {
        // TYPE here is always "COLLAR", even when called through ControlledCollarTarget. An OWNER
        // or MASTER entry is refused unless this object is a ControlledCollarTarget.
        if (!Util.equal(t.type, TYPE) ||
                ((Util.equal(t.ownership, OWNERSHIP_OWNER) || Util.equal(t.ownership, OWNERSHIP_MASTER)) &&
                        !(this instanceof ControlledCollarTarget))) {
            return false;
        }
        holdNotifications();
        if (deviceId != t.collarId) {
            deviceId = t.collarId;
            changed(2, 0);
        }

        if (t.settings != null) {
            // Remote settings win when nothing local is recorded or their timestamp is strictly
            // later. Equal timestamps keep the local values.
            if (getModified() == null ||
                    t.settings.modified.isAfter(getModified())) {
                boolean dark = t.settings.barkTailStyle.contains("DARK");
                boolean thick = t.settings.barkTailStyle.contains("THICK");
                // All four values are replaced together, and only when at least one differs, so an
                // identical sync raises no change.
                if (!Util.equal(barkTailColor, t.settings.barkTailColor) ||
                        barkTailDark != dark ||
                        barkTailThick != thick ||
                        barkLimit != t.settings.barkLimitBpm) {
                    barkTailColor = t.settings.barkTailColor;
                    barkTailDark = dark;
                    barkTailThick = thick;
                    barkLimit = t.settings.barkLimitBpm;
                    changed(2, 4608);
                }
            }
        }
        // Inherited fields are updated inside the same notification hold, after the collar fields.
        super.updateFromSync(t);
        resumeNotifications();
        return true;
    }

    public TargetColor getBarkTailColor() {
        return barkTailColor;
    }

    /**
     * Raises a change on every call, even when nothing differs. setBarkLimit checks for equality
     * first.
     */
    public void setBarkTailStyle(TargetColor color, boolean dark, boolean thick) {
        barkTailColor = color;
        barkTailDark = dark;
        barkTailThick = thick;
        changed(3, 4096);
    }

    public boolean isBarkTailDark() {
        return barkTailDark;
    }

    public boolean isBarkTailThick() {
        return barkTailThick;
    }

    public int getBarkLimit() {
        return barkLimit;
    }

    public void setBarkLimit(int barkLimit) {
        if (this.barkLimit != barkLimit) {
            this.barkLimit = barkLimit;
            changed(3, 4608);
        }
    }

    @Override
    public void serializeForWearable(DataMap data) {
        super.serializeForWearable(data);
        TrackDataPoint latest = getLatest();
        if (latest != null) {
            data.putInt("barks", latest.getBarks());
            // The estimate key is written only when the data point has one.
            if (latest.hasBarksEstimate()) {
                data.putInt("barksEstimate", latest.getBarksEstimate());
            }
            // Reaching the limit counts as barking. With the default 30, exactly 30 barks gives
            // true.
            data.putBoolean("barking", latest.getBarks() >= getBarkLimit());
        }
    }

}
