/*
 * Requests the list of available maps, telling the server the user's language and each account the
 * app can log in with, and converts MapsListResponse to and from UTF-8 JSON streams. The request
 * body is built entirely in the MapsListRequest constructor, which reads the system locale, the
 * license state and stored Settings at the moment the transaction is created. The static stream
 * helpers use the shared Gson instance and do not depend on the transaction itself.
 */
package fi.brinotra.bbark.network.tanger;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.LocaleList;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.JsonTransaction;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FetchMapsListTransaction extends JsonTransaction<FetchMapsListTransaction.MapsListRequest,MapsListResponse> {

    private static final String REQUEST_PATH = "maps/list";
    
    /**
     * Languages sent to the server; the first is the fallback when none of the device's languages
     * match.
     */
    private static final String[] VALID_LANGUAGES = { "en", "fi", "sv", "no", "nb", "et" };

    private static final String BBARK_ANDROID_APP = "YOUR_APPLICATION_ID";

    public FetchMapsListTransaction() {
        super("https://maps.example/api/v1/" + REQUEST_PATH, 
                new MapsListRequest(),
                MapsListResponse.class);
        bypassThrottle();
    }
    
    /**
     * The reader, and with it the stream, is closed even when parsing throws, and parse errors
     * still reach the caller.
     */
    public static MapsListResponse processFromStream(InputStream is) {
        MapsListResponse response = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Util.UTF_8));
        try {
            response = Util.getGson().fromJson(reader, MapsListResponse.class);
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException e) {
                // a failed close is ignored
            }
        }
        return response;
    }
    
    /**
     * Closing the writer flushes the buffered text into os and then closes os, so the stream
     * cannot be reused afterwards.
     */
    public static void processToStream(MapsListResponse response, OutputStream os) {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, Util.UTF_8));
        try {
            Util.getGson().toJson(response, MapsListResponse.class, writer);
        }
        finally {
            try {
                writer.close();
            }
            catch (IOException e) {
                // a failed close is ignored
            }
        }
    }
    
    public static class MapsListRequest {
        
        public String language;
        public String application = BBARK_ANDROID_APP;
        /**
         * Each map is one account entry keyed by "account"; the list is empty when there is no
         * valid license, no complete login and no tags.
         */
        public List<Map<String, String>> login;

        public MapsListRequest() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                decideLanguageNougat();
            } else {
                decideLanguageLegacy();
            }

            // Entries go in this order: license account, then the login-and-password account, then
            // one per stored tag.
            login = new ArrayList<>();
            Settings settings = Settings.getInstance();
            
            if (LicenseManager.getInstance().isLicenseValid()) {
                HashMap<String, String> bbarkLogin = new HashMap<>();
                bbarkLogin.put("account", "b-bark");
                bbarkLogin.put("license", settings.licenseId.get());
                bbarkLogin.put("uuid", settings.uid.get());
                login.add(bbarkLogin);
            }
            
            String reviiriLogin = settings.reviiriLogin.get();
            String reviiriPassword = settings.reviiriPassword.get();
            // Both login and password must be non-null and non-empty; if either is missing, no
            // entry is sent.
            if (reviiriLogin != null && !reviiriLogin.isEmpty() && reviiriPassword != null && !reviiriPassword.isEmpty()) {
                HashMap<String, String> reviiri = new HashMap<>();
                reviiri.put("account", "reviiri");
                reviiri.put("userid", reviiriLogin);
                reviiri.put("password", reviiriPassword);

                login.add(reviiri);
            }
            
            Set<String> omaRiistaTags = settings.omaRiistaTags.get();
            if (omaRiistaTags != null) {
                // One entry per tag, e.g. tag "a" gives account "oma-riista/a"; each carries the
                // device uid and, only while the license is valid, the license id.
                for (String tag : omaRiistaTags) {
                    HashMap<String, String> omaRiista = new HashMap<>();
                    omaRiista.put("account", "oma-riista/" + tag);
                    omaRiista.put("uuid", settings.uid.get());

                    if (LicenseManager.getInstance().isLicenseValid()) {
                        omaRiista.put("license", settings.licenseId.get());
                    }

                    login.add(omaRiista);
                }
            }
        }

        /**
         * Uses only the primary locale: a device set to "de" gets "en", while "sv" is kept.
         */
        private void decideLanguageLegacy() {
            language = App.getInstance().getResources().getConfiguration().locale.getLanguage();
            for (String validLanguage : VALID_LANGUAGES) {
                if (validLanguage.equals(language)) {
                    return;
                }
            }
            language = VALID_LANGUAGES[0];
        }

        /**
         * Walks the user's locale list in preference order and keeps the first supported language,
         * e.g. [de, sv, fi] yields "sv"; with no match it falls back to the first supported one.
         */
        @TargetApi(Build.VERSION_CODES.N)
        private void decideLanguageNougat() {
            LocaleList localeList = App.getInstance().getResources().getConfiguration().getLocales();
            for (int index = 0; index < localeList.size(); index++) {
                String systemLanguage = localeList.get(index).getLanguage();
                for (String validLanguage: VALID_LANGUAGES) {
                    if (validLanguage.equals(systemLanguage)) {
                        language = systemLanguage;
                        return;
                    }
                }
            }
            language = VALID_LANGUAGES[0];
        }
    }
}
