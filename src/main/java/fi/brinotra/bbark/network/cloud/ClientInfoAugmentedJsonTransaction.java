/*
 * Sends JSON requests tagged with X-BBK-* headers that describe the client: OS and its version,
 * app version and build, device vendor and model, SIM country, screen metrics, metric-system
 * preference and locale. No credentials are added. Headers are set while the request is prepared.
 * An unexpected exception stops the remaining headers and is only logged, so the request can go
 * out with a partial set.
 */
package fi.brinotra.bbark.network.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.network.JsonTransaction;
import fi.brinotra.bbark.util.NumberFormatter;

import java.lang.reflect.Type;
import java.util.Locale;

import okhttp3.Request;

public class ClientInfoAugmentedJsonTransaction<TRequest, TResponse> extends JsonTransaction<TRequest, TResponse> {
    public ClientInfoAugmentedJsonTransaction(String url, TRequest request, Type responseType) {
        super(url, request, responseType);
    }

    @Override
    protected void prepareRequest(Request.Builder builder) {
        // Set before the try so the OS header is present even if collecting everything else fails.
        builder.header("X-BBK-OS", "Android");
        try {
            Context c = App.getInstance();

            String version = null;
            String versionCode = null;
            try {
                String pkgName = c.getPackageName();
                PackageInfo info = c.getPackageManager().getPackageInfo(pkgName, 0);
                version = info.versionName;
                versionCode = Integer.toString(info.versionCode);
            } catch (PackageManager.NameNotFoundException nnfe) {
            }

            String vendorName = Build.MANUFACTURER;
            String model = Build.MODEL;

            // Strips a repeated vendor prefix: vendor "V" with model "V 10" gives "10"; a model
            // equal to the vendor is kept whole.
            if (model.startsWith(vendorName) && model.length() > vendorName.length()) {
                model = model.substring(vendorName.length()).trim();
            }

            try {
                TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String country = tm.getSimCountryIso();
                    if (country != null && country.length() > 0) {
                        builder.header("X-BBK-Country", country.toUpperCase());
                    }
                }
            } catch (SecurityException sec) {
            }

            DisplayMetrics dm = c.getResources().getDisplayMetrics();

            builder.header("X-BBK-OS-Ver", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            if (version != null) {
                builder.header("X-BBK-Ver", version);
            }
            if (versionCode != null) {
                builder.header("X-BBK-Build", versionCode);
            }
            builder.header("X-BBK-Vendor", vendorName);
            builder.header("X-BBK-Model", model);
            builder.header("X-BBK-Scr-Scale", Float.toString(dm.density));
            builder.header("X-BBK-Scr-Res-X", Integer.toString(dm.widthPixels));
            builder.header("X-BBK-Scr-Res-Y", Integer.toString(dm.heightPixels));
            builder.header("X-BBK-Scr-Dpi", Integer.toString(dm.densityDpi));
            builder.header("X-BBK-Scr-Metric-System", NumberFormatter.metricSystem() ? "1" : "0");
            builder.header("X-BBK-Lang", Locale.getDefault().toString());
        }
        catch (Exception ex) {
            Log.w("bbark/Http", "Failed to set device headers: " + ex);
        }
    }
}
