/*
 * Asks MapManager's recommendation URL for a position and reads back a result holding a single id.
 * When MapManager gives no URL, the constructor throws RecommendationsUnavailableException instead
 * of creating a request.
 */
package fi.brinotra.bbark.network.tanger;

import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.network.JsonResultTransaction;
import fi.brinotra.mapview.GeoCoordinate;

public class RecommendMapTransaction extends JsonResultTransaction<RecommendMapTransaction.Result> {

    public RecommendMapTransaction(GeoCoordinate position)
            throws RecommendationsUnavailableException {
        // ensure sits inside the super argument because no statement may come before super().
        super(ensure(MapManager.getInstance().getRecommendMapUrl(position)), Result.class);
    }

    private static String ensure(String url) throws RecommendationsUnavailableException {
        if (url == null) {
            throw new RecommendationsUnavailableException("Cannot recommend now");
        }
        return url;
    }

    public static class Result {
        public String id;

        private Result() {}
    }

    public static class RecommendationsUnavailableException extends Exception {

        RecommendationsUnavailableException(String message) {
            super(message);
        }

    }
}
