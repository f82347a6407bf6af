package fi.brinotra.bbark.network.weather;

import fi.brinotra.bbark.network.JsonResultTransaction;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.Locale;

/**
 * Current weather at a place, in metric units, answered as a WeatherReport.
 */
public class WeatherReportTransaction extends JsonResultTransaction<WeatherReport> {
    private static final String REQUEST_URI = "https://weather.example/data/2.5/weather?lat=%1$f&lon=%2$f&units=metric";

    public WeatherReportTransaction(GeoCoordinate loc) {
        super(String.format(Locale.ROOT, REQUEST_URI, loc.getLatitude(), loc.getLongitude()), WeatherReport.class);
    }
}
