/*
 * Holds one weather response filled by Gson through nested holder classes and turns it into
 * display values, with each getter returning null when its holder or field is absent. Icon lookup
 * decides day or night from the current UTC time against the report's sunrise and sunset and maps
 * each condition id to a drawable. getWeatherColor then maps such a drawable to a color. For two
 * country codes the city name is swapped through a table loaded once from resources into a static
 * map.
 */
package fi.brinotra.bbark.network.weather;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class WeatherReport {

    /**
     * Shared by all instances and filled on the first getCityName call for a matching country;
     * keys are names as reported, values their replacements.
     */
    private static final Map<String, String> FINNISH_PLACES = new HashMap<>();

    private Coord coord;
    private Clouds clouds;
    private RainMetric rain;
    private RainMetric snow;
    private Sys sys;
    private Weather[] weather;
    private Main main;
    private String name;
    private Wind wind;
    /**
     * Epoch seconds; being primitive it reads 0 when absent, so getTime then gives the epoch
     * start.
     */
    private long dt;

    /**
     * Both latitude and longitude are required; a report with only one of them yields null.
     */
    public GeoCoordinate getCoordinates() {
        if (coord == null || coord.lon == null || coord.lat == null)
            return null;
        else
            return new GeoCoordinate(coord.lat, coord.lon);
    }

    /**
     * Returns one drawable id per weather entry in the same order, or null when the array is
     * missing or empty.
     */
    public int[] getWeatherIcons() {
        if (weather == null || weather.length <= 0)
            return null;

        int[] icons = new int[weather.length];

        // Without sunrise and sunset data the icons default to their day variants.
        boolean day = true;

        if (sys != null && sys.sunrise != null && sys.sunset != null) {
            // Divided to seconds to match sunrise and sunset; both bounds count as day, so with
            // sunrise 1000 and sunset 5000 a time of 5000 is day and 5001 is night.
            long time = Util.utcNow().getMillis() / 1000;
            day = !(time < sys.sunrise || time > sys.sunset);
        }

        for (int i = 0; i < weather.length; i++) {
            // A missing id becomes 0, which matches no case and gets the default icon.
            int id = weather[i].id == null ? 0 : weather[i].id;
            icons[i] = drawableForWeather(id, day);
        }

        return icons;
    }

    /**
     * Expects a drawable id as returned by getWeatherIcons; any icon not listed here, including
     * most day and night variants, falls through to the calm color.
     */
    public int getWeatherColor(int icon) {
        switch (icon) {
            case R.drawable.ic_weather_f00d:

                return ContextCompat.getColor(App.getInstance(), R.color.weather_sun);
            case R.drawable.ic_weather_f01c:
            case R.drawable.ic_weather_f01e:
            case R.drawable.ic_weather_f015:

                return ContextCompat.getColor(App.getInstance(), R.color.weather_water);
            case R.drawable.ic_weather_f014:
            case R.drawable.ic_weather_f013:
            case R.drawable.ic_weather_f011:
            case R.drawable.ic_weather_f021:

                return ContextCompat.getColor(App.getInstance(), R.color.weather_cloud);
            case R.drawable.ic_weather_f062:
            case R.drawable.ic_weather_f063:
            case R.drawable.ic_weather_f0b6:

                return ContextCompat.getColor(App.getInstance(), R.color.weather_fog);
            case R.drawable.ic_weather_f072:
            case R.drawable.ic_weather_f073:
            case R.drawable.ic_weather_f056:

                return ContextCompat.getColor(App.getInstance(), R.color.weather_extreme);
            case R.drawable.ic_weather_f074:

                return ContextCompat.getColor(App.getInstance(), R.color.weather_ash);
            case R.drawable.ic_weather_f076:

                return ContextCompat.getColor(App.getInstance(), R.color.weather_ice);
            default:

                return ContextCompat.getColor(App.getInstance(), R.color.weather_calm);
        }
    }

    public int getWindColor() {
        int id;

        // The threshold is strict: a speed of exactly 20 keeps the normal wind color, 20.5 gets
        // the extreme one, and missing wind data counts as normal.
        if (wind != null && wind.speed != null && wind.speed > 20)
            id = R.color.weather_extreme;
        else
            id = R.color.weather_wind;

        return ContextCompat.getColor(App.getInstance(), id);
    }

    /**
     * Null for a missing or empty name; for country FI or AX the name is looked up in the table
     * and returned unchanged when it has no entry.
     */
    public String getCityName() {
        if (name == null || name.isEmpty())
            return null;

        if (sys != null && sys.country != null && (sys.country.equals("FI") || sys.country.equals("AX"))) {
            if (FINNISH_PLACES.isEmpty()) {
                // The array is read as alternating key and value entries, so it needs an even
                // length; entries [A, B, C, D] give A to B and C to D.
                String[] places = App.getInstance().getResources().getStringArray(R.array.finnish_places);
                for (int i = 0; i < places.length; i += 2)
                    FINNISH_PLACES.put(places[i], places[i + 1]);
            }

            String swe = FINNISH_PLACES.get(name);
            return swe == null ? name : swe;
        } else
            return name;
    }

    public DateTime getTime() {
        // dt is in seconds and DateTime takes milliseconds, so dt 1500000000 becomes
        // 1500000000000.
        return new DateTime(dt * 1000);
    }

    public Double getTemperature() {
        return main == null ? null : main.temp;
    }

    public Double getWindSpeed() {
        return wind == null ? null : wind.speed;
    }

    public Integer getWindDirection() {
        return wind == null ? null : wind.deg;
    }

    public Double getHumidity() {
        return main == null ? null : main.humidity;
    }

    public Double getPressure() {
        return main == null ? null : main.pressure;
    }

    /**
     * Same seconds-to-milliseconds conversion as getTime, but a missing value yields null rather
     * than the epoch.
     */
    public DateTime getSunriseTime() {
        if (sys == null || sys.sunrise == null)
            return null;

        return new DateTime(sys.sunrise * 1000);
    }

    public DateTime getSunsetTime() {
        if (sys == null || sys.sunset == null)
            return null;

        return new DateTime(sys.sunset * 1000);
    }

    /**
     * Many ids choose between a day and a night drawable, the rest return one drawable regardless
     * of time, and unlisted ids, including the 0 used for a missing id, get the default.
     */
    private static int drawableForWeather(int id, boolean day) {

        switch (id) {
            case 200:
            case 201:
            case 202:
            case 210:
            case 230:
            case 231:
            case 232:

                return day ? R.drawable.ic_weather_f00e : R.drawable.ic_weather_f03a;
            case 211:
            case 212:
            case 221:

                return day ? R.drawable.ic_weather_f010 : R.drawable.ic_weather_f03b;
            case 300:
            case 301:
            case 302:
            case 310:
            case 311:
            case 312:
            case 313:
            case 314:
            case 321:

                return day ? R.drawable.ic_weather_f00b : R.drawable.ic_weather_f039;
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:

                return day ? R.drawable.ic_weather_f008 : R.drawable.ic_weather_f036;
            case 511:

                return day ? R.drawable.ic_weather_f006 : R.drawable.ic_weather_f034;
            case 520:
            case 521:
            case 522:
            case 531:

                return day ? R.drawable.ic_weather_f009 : R.drawable.ic_weather_f037;
            case 600:
            case 601:
            case 602:

                return day ? R.drawable.ic_weather_f00a : R.drawable.ic_weather_f038;
            case 611:
            case 612:

                return day ? R.drawable.ic_weather_f0b2 : R.drawable.ic_weather_f0b3;
            case 615:
            case 616:
            case 620:
            case 621:
            case 622:

                return day ? R.drawable.ic_weather_f006 : R.drawable.ic_weather_f034;
            case 701:

                return R.drawable.ic_weather_f01c;
            case 711:

                return R.drawable.ic_weather_f062;
            case 721:

                return R.drawable.ic_weather_f0b6;
            case 731:

                return R.drawable.ic_weather_f011;
            case 741:

                return R.drawable.ic_weather_f014;
            case 751:

                return R.drawable.ic_weather_f011;
            case 761:

                return R.drawable.ic_weather_f063;
            case 762:

                return R.drawable.ic_weather_f074;
            case 771:

                return R.drawable.ic_weather_f085;
            case 781:

                return R.drawable.ic_weather_f056;
            case 800:

                return day ? R.drawable.ic_weather_f00d : R.drawable.ic_weather_f02e;
            case 801:

                return day ? R.drawable.ic_weather_f002 : R.drawable.ic_weather_f031;
            case 900:

                return R.drawable.ic_weather_f056;
            case 901:
            case 902:

                return R.drawable.ic_weather_f073;
            case 903:

                return R.drawable.ic_weather_f076;
            case 904:

                return R.drawable.ic_weather_f072;
            case 905:

                return R.drawable.ic_weather_f021;
            case 906:

                return R.drawable.ic_weather_f015;
            case 951:

                return day ? R.drawable.ic_weather_f00d : R.drawable.ic_weather_f02e;
            case 952:
            case 953:
            case 954:
            case 955:
            case 956:
            case 957:
            case 958:
            case 959:

                return R.drawable.ic_weather_f011;
            case 960:
            case 961:

                return R.drawable.ic_weather_f01e;
            case 962:

                return R.drawable.ic_weather_f011;
            default:

                return R.drawable.ic_weather_f013;
        }
    }

    /**
     * Holder classes mirror nested JSON objects; wrapper types let an absent key stay null instead
     * of becoming zero.
     */
    public static class Coord {

        Double lon;
        Double lat;

    }

    public static class Weather {

        Integer id;
        String main;
        String description;
        String icon;

    }

    public static class Main {

        Double temp;
        Double tempMin;
        Double tempMax;
        Double humidity;
        Double pressure;
        Double seaLevel;
        Double grndLevel;

    }

    public static class Wind {

        Double speed;
        Integer deg;

    }

    public static class Clouds {

        Double all;

    }

    public static class RainMetric {

        /**
         * The JSON key starts with a digit and is not a valid Java identifier, so the annotation
         * binds it to this field.
         */
        @SerializedName("3h")
        Double threeHours;

    }

    /**
     * sunrise and sunset are epoch seconds, compared directly with the current time in
     * getWeatherIcons.
     */
    public static class Sys {

        String country;
        Long sunrise;
        Long sunset;

    }

}
