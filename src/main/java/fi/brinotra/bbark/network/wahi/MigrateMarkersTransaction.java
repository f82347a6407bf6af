/*
 * Uploads a list of markers with PUT to the migration endpoint. It uses the plain JsonTransaction
 * rather than the authenticated one, and the Result carries a tag string.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.JsonTransaction;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.MarkerData;

import java.util.List;

public class MigrateMarkersTransaction extends JsonTransaction<List<MarkerData>,
                                                               MigrateMarkersTransaction.Result> {
    public static class Result extends SimpleResult {
        public String getTag() { return tag; }

        String tag;
    }

    public MigrateMarkersTransaction(List<MarkerData> markers) {
        super("https://team-api.example/api/v3/migration/markers", markers, Result.class);

        setMethod("PUT");
    }
}
