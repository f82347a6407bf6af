/*
 * Deletes one archived track by sending an authenticated DELETE to its archive URL, built from the
 * track's UUID, and reads back a SimpleResult status.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;

public class DeleteArchivedTrackTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
    private static final String REQUEST_URI = "archive/target/%1$s";

    public DeleteArchivedTrackTransaction(ArchivedTrack track) {
        super("http://cloud.tracker.example/api/v2/" + String.format(REQUEST_URI, track.getUuid().toString()),
                SimpleResult.class);
        setMethod("DELETE");
    }
}
