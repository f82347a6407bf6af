package fi.brinotra.bbark.network;

public class NetworkConfig {
    public static final String HELP_CARD_URL = "http://app.example/android/";
    public static final String LATEST_VERSION_URL = "http://app.example/android/latest-version";
    public static final String LOCATION_API_URL = "http://location.example/api/v2/";
    public static final String SHICHI_API_URL = "http://tracking.example/api/v3/";
    public static final String WAHI_API_URL = "https://farm.example/api/v3/";
    public static final String TANGER_API_URL = "https://terrain.example/api/v1/";
    public static final String TANGER_HEIGHT_QUERY_URL = "https://terrain.example/data/st-height";
    public static final String RENEW_SERVICE_URL = "https://store.example/api/v1/renew-license";
    public static final String USER_AGENT = "b-bark Android";

    public static String getApiUrl(String farm) {
        switch (farm) {
            case "CLOUD": return LOCATION_API_URL;
            case "SHICHI": return SHICHI_API_URL;
            default: throw new RuntimeException("getApiUrl for invalid source: " + farm);
        }
    }
}
