/*
 * Stand-in for the weather service (weather.example/data/2.5/weather?lat=&lon=&units=metric):
 * current weather worked out from the coordinates and the time (latitude, season and hour of the
 * day for the temperature, the terrain height for the pressure, the sun's declination for sunrise
 * and sunset), in the shape of WeatherReport. The place name is the maps server's nearest place.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

class WeatherHost implements LocalServer.Host {
    @Override
    public LocalServer.Reply handle(LocalServer.Request r) {
        if (!r.is("GET", "data/2.5/weather"))
            return null;
        double lat = Double.parseDouble(r.query.get("lat")), lon = Double.parseDouble(r.query.get("lon"));
        DateTime now = DateTime.now(DateTimeZone.UTC);
        double season = Math.cos(2 * Math.PI * (now.getDayOfYear() - 15) / 365.0) * Math.signum(lat);
        double hour = now.getMinuteOfDay() / 60.0 + lon / 15;
        double temp = 28 - 0.55 * Math.abs(lat) - 12 * season + 4 * Math.sin(2 * Math.PI * (hour - 9) / 24);
        double clouds = 50 + 50 * Math.sin(Math.toRadians(lat * 7 + lon * 5 + now.getDayOfYear() * 40));
        JsonObject weather = new JsonObject();
        JsonObject coord = new JsonObject();
        coord.addProperty("lat", lat);
        coord.addProperty("lon", lon);
        weather.add("coord", coord);
        JsonObject sky = new JsonObject();
        sky.addProperty("id", clouds < 20 ? 800 : clouds < 60 ? 801 : clouds < 85 ? 803 : temp < 0 ? 600 : 500);
        JsonArray skies = new JsonArray();
        skies.add(sky);
        weather.add("weather", skies);
        JsonObject main = new JsonObject();
        main.addProperty("temp", Math.round(temp * 10) / 10.0);
        main.addProperty("temp_min", Math.round(temp * 10 - 20) / 10.0);
        main.addProperty("temp_max", Math.round(temp * 10 + 20) / 10.0);
        main.addProperty("humidity", Math.round(55 + clouds * 0.4));
        main.addProperty("pressure", Math.round(1013 - MapsHost.height(lat, lon) / 8.3));
        weather.add("main", main);
        JsonObject wind = new JsonObject();
        wind.addProperty("speed", Math.round(10 * (2 + 6 * Math.abs(Math.sin(lat * 3) * Math.cos(lon * 2)))) / 10.0);
        wind.addProperty("deg", (int) Math.floorMod(Math.round(lat * 37 + lon * 11), 360));
        weather.add("wind", wind);
        JsonObject cover = new JsonObject();
        cover.addProperty("all", Math.round(clouds));
        weather.add("clouds", cover);
        // Sunrise and sunset: half the day length either side of the local solar noon.
        double sunDeclination = -23.44 * Math.cos(2 * Math.PI * (now.getDayOfYear() + 10) / 365.0);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(sunDeclination)))))) / 15;
        long noon = now.withTimeAtStartOfDay().getMillis() / 1000 + Math.round((12 - lon / 15) * 3600);
        JsonObject sys = new JsonObject();
        sys.addProperty("country", lat >= 59.5 && lat <= 70.1 && lon >= 19 && lon <= 31.6 ? "FI" : "");
        sys.addProperty("sunrise", noon - Math.round(halfDay * 3600));
        sys.addProperty("sunset", noon + Math.round(halfDay * 3600));
        weather.add("sys", sys);
        weather.addProperty("dt", now.getMillis() / 1000);
        MapsHost.Place place = MapsHost.nearest(lat, lon);
        weather.addProperty("name", MapsHost.distance(place.lat, place.lon, lat, lon) < 20000 ? place.name : "");
        return LocalServer.Reply.json(weather);
    }
}
