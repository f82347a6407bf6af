/*
 * Fetches the positions of nearby trackers from an external location service and turns them into
 * map targets keyed by UUID. The constructor builds a Request from the given position with one
 * fixed "people" filter, and adds an access-token header. That header is a JWT whose "id" claim is
 * the tracker id in base-64 digits. It is signed with HS256 using a key built from a constant plus
 * the current year and week number, so the key changes from week to week. Each Result in the
 * returned list converts its tracker objects into UUID/coordinate pairs, leaving out the ids the
 * caller names.
 */
package fi.brinotra.bbark.network.tracker;

import com.google.gson.reflect.TypeToken;

import fi.brinotra.bbark.network.JsonTransaction;
import fi.brinotra.bbark.util.Type5UUID;
import fi.brinotra.mapview.GeoCoordinate;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class FetchTrackerSafetyTargetsTransaction extends JsonTransaction<FetchTrackerSafetyTargetsTransaction.Request,
                                                                          ArrayList<FetchTrackerSafetyTargetsTransaction.Result>> {
    /**
     * Digit table for uintToBase64: a 6-bit value v is written as the character at index v.
     */
    private static final String B64ch= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String REQUEST_PATH = "https://location-service.example/api/nearby";
    private static final int mSecret = 375442;

    /**
     * The signing key is the base-64 digits of mSecret joined to the base-64 digits of a single
     * integer. That integer is the year's decimal digits followed by the week's, so week 5 and
     * week 50 of one year differ only by a trailing 0.
     */
    private static String clientSecret() {
        // Base64 of the secret number followed by base64 of the year and ISO week written together as digits
        Date date = new Date();
        Calendar cal= Calendar.getInstance();
        cal.setTime(date);
        return uintToBase64(mSecret)+ uintToBase64(Integer.parseInt(Integer.toString(cal.get(Calendar.YEAR))+Integer.toString(getIso8601WeekOfYear(date))));
    }

    /**
     * Takes the week from Calendar.WEEK_OF_YEAR, so the result also depends on the default
     * locale's first day of week and minimal days in the first week.
     */
    private static int getIso8601WeekOfYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Calendar numbers the days with Sunday as 1, so 2 to 4 are Monday to Wednesday.
        int DoW=cal.get(Calendar.DAY_OF_WEEK);
        // Monday to Wednesday are shifted forward by three days before taking the week number.
        if (DoW>1 && DoW<=4) {
            cal.add(Calendar.DAY_OF_MONTH, 3);
        }
        return cal.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Writes the number most significant digit first, with no padding: 0 gives "A", and 65 gives
     * 'B' (65&63 = 1), then 'B' again (65>>6 = 1), so "BB" after reversal.
     */
    private static String uintToBase64(long number) {
        StringBuilder sb= new StringBuilder();
        do {
            sb=sb.append(B64ch.charAt((int)number&0x3f));
            // The mask clears the six bits that the arithmetic shift copies from the sign, so a
            // negative number still reaches zero, after 11 digits.
            number=(number >> 6)&0x3ffffffffffffffL;
        } while (number!=0);
        return sb.reverse().toString();
    }

    /**
     * The "b-" prefix and the digit encoding make up the claim value; the key comes from
     * clientSecret at the moment of the call.
     */
    private static String createTrackerSecureJWT(long id) {
        return Jwts.builder()
                .claim("id", "b-"+uintToBase64(id))
                .signWith(SignatureAlgorithm.HS256, clientSecret()).compact();
    }

    /**
     * The request body: loc holds latitude then longitude, and filters holds the single shared
     * filter.
     */
    static class Request {
        static class Filter {
            Filter(String _type, int _radius) { type=_type; radius=_radius; }
            String type;
            int radius;
        }
        Request(GeoCoordinate position) {
            loc[0] = position.getLatitude();
            loc[1] = position.getLongitude();
            filters[0] = theFilter;
        }
        final static Filter theFilter= new Filter ("people", 2000);
        double[] loc = new double[2];
        Filter[] filters = new Filter[1];
    }
    /**
     * One tracker as the service returns it; getTargets uses it only when loc has exactly two
     * values.
     */
    static class TrackerObject {
        String id; // generated from 'uintToBase64(id)'
        ArrayList<Double> loc= new ArrayList<Double>(); // loc[0]= lat, loc[1]= lon
        double ts;
    }

    public static class Result {
        Result() {
        }

        /**
         * Excluded ids are encoded with the same uintToBase64 so they can be compared with
         * object.id as strings. The list must not be null, and an empty list excludes nothing. A
         * name-based UUID in a fixed namespace gives the same tracker the same UUID on every call,
         * and a repeated id keeps its last position.
         */
        public HashMap<UUID, GeoCoordinate> getTargets(List<Long> excluded) {
            HashSet<String> excludedB64= new HashSet<String>();
            for (Long ex: excluded) excludedB64.add(uintToBase64(ex));
            HashMap<UUID, GeoCoordinate> targets = new HashMap<UUID, GeoCoordinate>();
            for (TrackerObject object: objects) {
                if (object.loc.size() ==2 && !excludedB64.contains(object.id))
                    targets.put(Type5UUID.nameUUIDFromNamespaceAndString(TRACKER_NAMESPACE, object.id),
                            new GeoCoordinate(object.loc.get(0), object.loc.get(1)));
            }
            return targets;
        }

        ArrayList<TrackerObject> objects = new ArrayList<TrackerObject>();
        String type;
        int radius;
    }

    /**
     * Namespace for the name-based tracker UUIDs; changing it changes every UUID that getTargets
     * produces.
     */
    private static final UUID TRACKER_NAMESPACE= UUID.fromString("85f5946a-54ee-4497-9325-196830105b3a");

    /**
     * The TypeToken keeps the generic list type, because ArrayList<Result>.class cannot express
     * it.
     */
    public FetchTrackerSafetyTargetsTransaction(long trackerID, GeoCoordinate position) {
        super(REQUEST_PATH,  new Request(position), new TypeToken<ArrayList<Result>>(){}.getType());
        setHeader("X-Access-Token", createTrackerSecureJWT(trackerID));

    }
}
