/*
 * Describes one archived track: its UUID, the span from added to last seen exposed as start and
 * end, and a deletion-pending flag that callers can set locally.
 */
package fi.brinotra.bbark.network.cloud;

import java.util.UUID;

import org.joda.time.DateTime;

public class ArchivedTrack {
    private UUID uuid;
    private DateTime added;
    private DateTime lastSeen;
    private boolean deletionPending;

    ArchivedTrack() {
    }

    UUID getUuid() {
        return uuid;
    }

    public DateTime getStart() {
        return added;
    }

    public DateTime getEnd() {
        return lastSeen;
    }

    public boolean isDeletionPending() {
        return deletionPending;
    }

    public void setDeletionPending(boolean on) {
        deletionPending = on;
    }
}
