package fi.brinotra.bbark.network;

import android.util.Log;

import fi.brinotra.mapview.GeoCoordinate;

import java.util.Locale;

public class GetDeclinationTransaction extends HttpTransaction<Double> {
    private static final String TAG = "DeclTrans";
    private static final String REQUEST_URI = "https://www.ngdc.noaa.gov/geomag-web/calculators/calculateDeclination?lat1=%1$f&lon1=%2$f&resultFormat=csv";

    public GetDeclinationTransaction(GeoCoordinate point) {
        super(String.format(Locale.ROOT, REQUEST_URI, point.getLatitude(), point.getLongitude()));
        bypassThrottle();
    }

    @Override
    protected Double processResponse(byte[] data) {
        if (data == null)
        {
            Log.d(TAG, "Declination retrieval failed");
            return null;
        }

        String text = new String(data);
        for (String line : text.split("[\\r\\n]"))
        {
            line = line.trim();
            if (line.isEmpty())
                continue;
            if (line.charAt(0) == '#')
                continue;
            String[] tokens = line.split(",");
            try {
                return Double.parseDouble(tokens[4]);
            }
            catch (NumberFormatException | ArrayIndexOutOfBoundsException ex)
            {
                Log.d(TAG, "Error parsing declination from the line " + line);
            }
        }

        Log.d(TAG, "Unable to parse declination from the server response");
        return null;
    }
}
