/*
 * Asks the team service which safety targets are near a position, with the coordinates passed as
 * query parameters. The Result turns its nearby list into a map from UUID to coordinate.
 */
package fi.brinotra.bbark.network.wahi;

import fi.brinotra.bbark.network.cloud.AuthenticatedJsonResultTransaction;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class FetchSafetyTargetsTransaction extends AuthenticatedJsonResultTransaction<FetchSafetyTargetsTransaction.Result> {
    private static final String REQUEST_PATH = "safety/at?latitude=%s&longitude=%s";

    static class SafetyTarget {
        String uuid;
        String timestamp;
        double latitude;
        double longitude;
    }

    public static class Result {
        /**
         * The list starts empty, so a Result created this way yields an empty map rather than
         * failing.
         */
        Result() {
            nearby = new ArrayList<SafetyTarget>();
        }

        /**
         * UUID.fromString throws IllegalArgumentException on a malformed uuid string, and a
         * repeated uuid keeps its last position.
         */
        public HashMap<UUID, GeoCoordinate> getTargets() {
            HashMap<UUID, GeoCoordinate> targets = new HashMap<UUID, GeoCoordinate>();
            for (SafetyTarget t: nearby) {
                targets.put(UUID.fromString(t.uuid),
                        new GeoCoordinate(t.latitude, t.longitude));
            }

            return targets;
        }

        String status;
        ArrayList<SafetyTarget> nearby;
    }

    public FetchSafetyTargetsTransaction(GeoCoordinate position) {
        // String.valueOf(double) does not depend on the locale, so the decimal separator is always
        // '.', for example "60.1".
        super("https://team-api.example/api/v3/" + String.format(REQUEST_PATH, String.valueOf(position.getLatitude()), String.valueOf(position.getLongitude())),
              Result.class);
    }
}
