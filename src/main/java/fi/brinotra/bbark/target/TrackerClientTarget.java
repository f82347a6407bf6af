/*
 * Tracker target tagged TR_CLIENT, built either from a client id and phone number with both ids 0,
 * or from a synced record; its style falls back to the first client-valid style when none is set
 * or the set one is not valid for clients.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;

import java.util.UUID;

public class TrackerClientTarget extends TrackerTarget {
    public static final String TYPE = "TR_CLIENT";

    public TrackerClientTarget(UUID clientId, String phoneNumber) {
        super(TYPE, clientId, phoneNumber, 0, 0);
    }

    public TrackerClientTarget(SyncTrackingTargetsResponse.Tracked tracked) {
        super(TYPE, tracked.uuid, tracked.phoneNumber, tracked.id, tracked.trackerId);
    }

    protected TrackerClientTarget() {
    }

    @Override
    public TargetStyle getStyle() {
        TargetStyle s = super.getStyle();
        return s == null || !s.isValidForClient() ? TargetStyle.VALID_FOR_CLIENT[0] : s;
    }

}
