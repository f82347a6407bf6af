/*
 * Tracker target tagged TR_COLLAR that adds bark-tail display settings and a bark limit, kept in
 * step with the sync service in both directions. Synced settings arrive through setup or
 * updateFromSync, which decode the style string into dark and thick flags, and getDataForSync
 * encodes them back for a full sync. Local setters raise change notifications, and
 * serializeForWearable uses the limit to flag whether the latest point counts as barking.
 */
package fi.brinotra.bbark.target;

import com.google.android.gms.wearable.DataMap;

import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.network.cloud.TargetSettingsForSync;
import fi.brinotra.bbark.util.Util;

import java.util.UUID;

public class TrackerCollarTarget extends TrackerTarget {
    public static final String TYPE = "TR_COLLAR";

    /**
     * Defaults hold until a synced record with settings arrives.
     */
    private TargetColor barkTailColor = TargetColor.RED;
    private boolean barkTailDark = false;
    private boolean barkTailThick = false;
    private int barkLimit = 30;

    protected TrackerCollarTarget() {
    }

    public TrackerCollarTarget(UUID collarId, String phoneNumber) {
        super(TYPE, collarId, phoneNumber, 0, 0);
    }

    public TrackerCollarTarget(SyncTrackingTargetsResponse.Tracked tracked) {
        super(TYPE, tracked.uuid, tracked.phoneNumber, tracked.id, tracked.trackerId);
        setup(tracked);
    }

    /**
     * Applies synced settings unconditionally and without notification; updateFromSync is the
     * variant that compares timestamps.
     */
    void setup(SyncTrackingTargetsResponse.Tracked tracked) {
        if (tracked.settings != null) {
            barkTailColor = tracked.settings.barkTailColor;
            barkTailDark = tracked.settings.barkTailStyle.contains("DARK");
            barkTailThick = tracked.settings.barkTailStyle.contains("THICK");
            barkLimit = tracked.settings.barkLimitBpm;
        }
    }

    @Override
    public TargetStyle getStyle() {
        TargetStyle s = super.getStyle();
        return s == null || !s.isValidForCollar() ? TargetStyle.VALID_FOR_COLLAR[0] : s;
    }

    @Override
    public TargetSettingsForSync getDataForSync(boolean full) {
        TargetSettingsForSync s = super.getDataForSync(full);

        if (full) {
            s.barkTailColor = barkTailColor != null ? barkTailColor : TargetColor.RED;
            // Example: dark and thick give THICK_DARK, and neither gives THIN_LIGHT; decoding
            // looks only for the DARK and THICK substrings.
            s.barkTailStyle = barkTailDark ? (barkTailThick ? "THICK_DARK" : "THIN_DARK") :
                (barkTailThick ? "THICK_LIGHT" : "THIN_LIGHT");
            s.barkLimitBpm = barkLimit;
        }

        return s;
    }

    @Override
    boolean updateFromSync(SyncTrackingTargetsResponse.Tracked tracked) {
        // Held from here until resumeNotifications at the end, covering both this update and the
        // base class update.
        holdNotifications();
        // Settings apply only when no local modification time exists or the remote one is strictly
        // later, so a local edit wins over an equal or older remote copy.
        if (tracked.settings != null && (getModified() == null ||
                (tracked.settings.modified != null && tracked.settings.modified.isAfter(getModified())))) {
            boolean dark = tracked.settings.barkTailStyle.contains("DARK");
            boolean thick = tracked.settings.barkTailStyle.contains("THICK");

            // Notify only when a value actually differs.
            if (! Util.equal(barkTailColor, tracked.settings.barkTailColor) ||
                    barkTailDark != dark ||
                    barkTailThick != thick ||
                    barkLimit != tracked.settings.barkLimitBpm) {

                barkTailColor = tracked.settings.barkTailColor;
                barkTailDark = dark;
                barkTailThick = thick;
                barkLimit = tracked.settings.barkLimitBpm;
                changed(2, 4608);
            }
        }

        super.updateFromSync(tracked);

        resumeNotifications();
        // Returns true on every path.
        return true;
    }

    public TargetColor getBarkTailColor() {
        return barkTailColor;
    }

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

    public void setBarkLimit(int b) {
        // An unchanged value raises no notification, unlike setBarkTailStyle.
        if (barkLimit != b) {
            barkLimit = b;
            changed(3, 4608);
        }
    }

    @Override
    public void serializeForWearable(DataMap dataMap) {
        super.serializeForWearable(dataMap);

        TrackDataPoint p = getLatest();
        if (p != null) {
            dataMap.putInt("barks", p.getBarks());
            if (p.hasBarksEstimate())
                dataMap.putInt("barksEstimate", p.getBarksEstimate());
            // At or above the limit counts as barking: with the default limit of 30, a count of 30
            // sets the flag.
            dataMap.putBoolean("barking", p.getBarks() >= getBarkLimit());
        }
    }
}
