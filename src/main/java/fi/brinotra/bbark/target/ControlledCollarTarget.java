/*
 * Extends the collar with data available to an owner or master: an ownership flag, hardware and
 * firmware versions, an easy status string and a CollarSettings object. Each of these raises
 * CHANGE_FLAG_COLLAR_SETTINGS when it changes. updateFromSync refuses follower entries, refreshes
 * these fields and then runs the collar update. Settings come either from updateSettings, which
 * merges into the stored object, or from changeSettings, which replaces it.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.bbark.network.cloud.CollarSettings;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse.Tracked;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.DateTime;

public class ControlledCollarTarget extends CollarTarget {

    public static final String TYPE = "CONTROLLED_COLLAR";

    public static final int CHANGE_FLAG_COLLAR_SETTINGS = 1048576;

    private boolean owned = true;
    private ArrayList<Master> masters = new ArrayList<>();
    private String firmwareVersion = null;
    private String hardwareVersion = null;
    private String easyStatus = null;
    private CollarSettings settings;

    public class Master {
        private String phoneNumber = null;
        private DateTime expires = null;
    }

    protected ControlledCollarTarget() {
        super();
    }

    ControlledCollarTarget(Tracked t) {
        super(TYPE, t);
        // Only OWNER counts as owned, so a MASTER entry leaves owned false.
        owned = Util.equal(t.ownership, OWNERSHIP_OWNER);
        firmwareVersion = t.fw;
        hardwareVersion = t.hw;
    }

    public ControlledCollarTarget(UUID trackId, String externalId) {
        super(trackId, externalId);
    }

    @Override
    boolean updateFromSync(Tracked t) {
        if (Util.equal(t.ownership, OWNERSHIP_FOLLOWER)) {
            return false;
        }
        // With no easy data the status is null. An expiry time is shown as a date-time. Otherwise
        // the date is computed as validityPeriod days after the current UTC time, for example 30
        // days from now.
        String easyStatus = null;
        if (t.easy != null) {
            if (t.easy.expires != null) {
                easyStatus = NumberFormatter.formatDateTime(t.easy.expires);
            } else {
                // Because this is computed from the current time on every sync, the formatted date
                // can move forward between syncs and then counts as a change.
                DateTime date = Util.utcNow().plusDays(t.easy.validityPeriod);
                easyStatus = NumberFormatter.formatDate(date);
            }
        }
        boolean owned = Util.equal(t.ownership, OWNERSHIP_OWNER);
        // Any difference among the four values refreshes all of them and raises a single change.
        if (!Util.equal(hardwareVersion, t.hw) ||
                !Util.equal(firmwareVersion, t.fw) ||
                !Util.equal(this.easyStatus, easyStatus) ||
                this.owned != owned) {
            this.owned = owned;
            hardwareVersion = t.hw;
            firmwareVersion = t.fw;
            this.easyStatus = easyStatus;
            changed(1, CHANGE_FLAG_COLLAR_SETTINGS);
        }
        // CollarTarget's check still requires the entry type to be "COLLAR".
        return super.updateFromSync(t);
    }

    void updateSettings(CollarSettings data) {
        // The first settings received are stored as given. After that, sync merges the data and
        // reports whether anything changed, and only then is a change raised.
        if (settings == null) {
            settings = data;
            changed(1, CHANGE_FLAG_COLLAR_SETTINGS);
        } else {
            if (settings.sync(data)) {
                changed(1, CHANGE_FLAG_COLLAR_SETTINGS);
            }
        }
    }

    public boolean isOwned() {
        return owned;
    }

    public CollarSettings getSettings() {
        return settings;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getEasyStatus() {
        return easyStatus;
    }

    /**
     * A local edit replaces the settings object and always raises the change.
     */
    public void changeSettings(CollarSettings data) {
        settings = data;
        changed(3, CHANGE_FLAG_COLLAR_SETTINGS);
    }

}
