/*
 * A cloud-synced mobile target for a client device. It takes its device id from a tracked entry's
 * clientId. It reports a style that is always valid for clients and writes the id back into sync
 * data. updateFromSync updates the id and then the inherited fields, with notifications held
 * around both steps.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse.Tracked;
import fi.brinotra.bbark.network.cloud.TargetSettingsForSync;
import fi.brinotra.bbark.util.Util;

import java.util.UUID;

public class ClientTarget extends MobileTarget {
    public static final String TYPE = "CLIENT";

    private long deviceId = 0;

    protected ClientTarget() {
        super();
    }

    ClientTarget(Tracked t) {
        super(TYPE, t.uuid, "CLOUD", t.phoneNumber);
        deviceId = t.clientId;
    }

    protected ClientTarget(String type, UUID trackId, String source, String externalId) {
        super(type, trackId, source, externalId);
    }

    public ClientTarget(UUID trackId, String externalId) {
        super(TYPE, trackId, "CLOUD", externalId);
    }

    @Override
    public TargetStyle getStyle() {
        // Fall back to the first client style when the current one does not suit a client.
        TargetStyle style = super.getStyle();
        // A null style, or one that a client cannot use, is replaced by the first entry of
        // VALID_FOR_CLIENT.
        if (style == null || !style.isValidForClient()) {
            return TargetStyle.VALID_FOR_CLIENT[0];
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
        // Include clientId in the sync data.
        data.clientId = deviceId;
        return data;
    }

    @Override
    boolean updateFromSync(Tracked t) {
        // Entries of another type return false before any state or notification is touched.
        if (!Util.equal(t.type, TYPE)) {
            return false;
        }
        // Changes raised from here until resumeNotifications, including those from super, are
        // deferred. The resume call must come after the inherited update.
        holdNotifications();
        if (deviceId != t.clientId) {
            deviceId = t.clientId;
            // Raised only when the id actually differs, so a repeated sync with the same clientId
            // raises nothing here.
            changed(2, 0);
        }
        super.updateFromSync(t);

        resumeNotifications();
        // Returns true whatever the inherited update returned.
        return true;
    }

}
