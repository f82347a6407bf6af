/*
 * Stand-in for the geomagnetic declination calculator (www.ngdc.noaa.gov/geomag-web/calculators/
 * calculateDeclination?lat1=&lon1=&resultFormat=csv). The declination is worked out from the
 * coordinates asked with a centred-dipole field: the bearing from the point to the geomagnetic
 * north pole. The answer is CSV with '#' comment lines, declination in the fifth column.
 */
package stubs.server;

import org.joda.time.LocalDate;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

class DeclinationHost implements LocalServer.Host {
    private static final double POLE_LAT = 80.7, POLE_LON = -72.7;

    @Override
    public LocalServer.Reply handle(LocalServer.Request r) {
        if (!r.is("GET", "geomag-web/calculators/calculateDeclination"))
            return null;
        double lat = Double.parseDouble(r.query.get("lat1")), lon = Double.parseDouble(r.query.get("lon1"));
        String csv = "# Declination\n# Date, Latitude, Longitude, Elevation, Declination, Declination_sv\n"
                + String.format(Locale.ROOT, "%s,%.5f,%.5f,0.0,%.5f,0.0\n", LocalDate.now(), lat, lon, declination(lat, lon));
        return new LocalServer.Reply(200, "text/csv", csv.getBytes(StandardCharsets.UTF_8));
    }

    /** Degrees east of true north. */
    static double declination(double lat, double lon) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(POLE_LAT), dl = Math.toRadians(POLE_LON - lon);
        return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
    }
}
