/*
 * Base for tracked devices identified by a phone number, which stands in as the name when no name
 * is set, and carrying a device id and a tracker id that default to 0.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.bbark.network.cloud.TargetSettingsForSync;

import java.util.UUID;

public class TrackerTarget extends MobileTarget {
    protected String shareName; // phone number
    private long deviceId;
    private long trackerId;

    protected TrackerTarget() {
        deviceId = trackerId = 0;
    }

    public TrackerTarget(String type, UUID clientId, String phoneNumber, long dId, long tId) {
        super(type, clientId, "SHICHI", null);
        shareName = phoneNumber;
        deviceId = dId;
        trackerId = tId;
    }

    public String getShareName() {
        return shareName;
    }

    @Override
    public String getName() {
        String name = super.getName();

        // An empty name counts as unset, the same as null.
        if (name != null && name.length() != 0)
            return name;

        return shareName;
    }

    @Override
    public String getFullName() {
        String name = super.getFullName();

        if (name != null && name.length() != 0)
            return name;

        return shareName;
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public TargetSettingsForSync getDataForSync(boolean full) {
        TargetSettingsForSync s = super.getDataForSync(full);
        // The device id is sent in the sync record's clientId field.
        s.clientId = deviceId;
        return s;
    }

    public long getTrackerId() {
        return trackerId;
    }
}
