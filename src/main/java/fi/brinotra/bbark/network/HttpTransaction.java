package fi.brinotra.bbark.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.util.PublicLog;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class HttpTransaction<T> extends AsyncTask<Void, Void, T>
{
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";

    protected static final String TAG = "bbark/Http";

    /**
     * System property naming a server on this machine, e.g. http://127.0.0.1:8080. When set, every
     * request goes there with the original host as the first path segment.
     */
    public static final String SERVER_PROPERTY = "bbark.server";

    private static final int THROTTLE_COUNT = 2;

    private static Executor executor = new ThreadPoolExecutor(THROTTLE_COUNT, 2 * THROTTLE_COUNT,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private static final Semaphore throttle = new Semaphore(THROTTLE_COUNT, true);

    private static int nextSequence = 0;
    private static final Object sequenceLock = new Object();

    private static String latestConfiguration = null;

    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    public static final OkHttpClient clientSlow = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private static boolean networkOk = true;

    public interface ProgressListener {
        void progress(long total, long expected);
    }

    private String url;
    private String method = METHOD_GET;
    private Map<String, String> parameters = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private String contentType = "application/octet-stream";
    private byte[] body = null;
    private boolean allowCaching = true;
    private boolean slowConnection = false;
    private boolean throttled = true;
    private byte[] errorBody = null;
    private File downloadFile = null;
    private ProgressListener progressListener = null;
    private RequestBody customBody = null;
    private final String[] NO_HTTPS_FOR = new String[] {
            "http://location.example",
            "http://tracking.example",
            "http://app.example",
            "http://192.168.8.158",
            "http://203.0.113.10",
    };

    public HttpTransaction(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String contentType, byte[] body) {
        this.contentType = contentType;
        this.body = body;
    }

    protected byte[] getBody() {
        return body;
    }

    public void preventCaching() {
        this.allowCaching = false;
    }

    public void bypassThrottle() {
        this.throttled = false;
    }

    public void setSlowConnection(boolean slowConnection) {
        this.slowConnection = slowConnection;
    }

    public void setDownloadFile(File file, ProgressListener listener) {
        this.downloadFile = file;
        this.progressListener = listener;
    }

    public void setCustomBody(RequestBody customBody) {
        this.customBody = customBody;
    }

    @Override
    protected T doInBackground(Void... voids) {
        ConnectivityManager manager = (ConnectivityManager)App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            reportNetworkProblem();
            return null;
        }

        if (throttled) {
            try {
                throttle.acquire();
            } catch (InterruptedException e) {
                return null;
            }
            try {
                return reallyDoInBackground();
            } finally {
                throttle.release();
            }
        } else {
            return reallyDoInBackground();
        }
    }

    private T reallyDoInBackground() {
        String url = this.url;
        if (url.startsWith("http://") && Build.VERSION.SDK_INT >= 19) {
            // Upgrade plain HTTP to HTTPS on Android 4.4 (KitKat) and newer, except for listed hosts.
            boolean bypass = false;
            for (String prefix : NO_HTTPS_FOR) {
                if (this.url.startsWith(prefix)) {
                    bypass = true;
                    break;
                }
            }
            if (!bypass) {
                url = "https://" + this.url.substring(7);
            }
        }

        url = localUrl(url);

        if (!parameters.isEmpty()) {
            StringBuilder urlBuilder = new StringBuilder(url);
            String separator = url.contains("?") ? "&" : "?";
            try {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    String value = entry.getValue();
                    urlBuilder.append(separator);
                    urlBuilder.append(entry.getKey());
                    urlBuilder.append("=");
                    urlBuilder.append(value == null ? "" : URLEncoder.encode(value, "utf-8"));
                    separator = "&";
                }
            } catch (UnsupportedEncodingException e) {
                Log.v(TAG, "URL encoding failed: " + e);
                throw new RuntimeException();
            }
            url = urlBuilder.toString();
        }

        Request.Builder request = new Request.Builder().url(url);

        if (!method.equals(METHOD_GET)) {
            if (method.equals(METHOD_POST)) {
                if (customBody != null) {
                    request.post(customBody);
                } else if (body != null) {
                    request.post(RequestBody.create(MediaType.parse(contentType), body));
                } else {
                    request.post(RequestBody.create(MediaType.parse("application/octet-stream"), new byte[0]));
                }
            } else if (method.equals(METHOD_PUT)) {
                if (customBody != null) {
                    request.put(customBody);
                } else {
                    request.put(RequestBody.create(MediaType.parse(contentType), body));
                }
            } else if (method.equals(METHOD_DELETE)) {
                request.delete();
            } else {
                throw new RuntimeException("Unknown HTTP method: " + method);
            }
        }

        request.header("User-Agent", NetworkConfig.USER_AGENT);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.header(entry.getKey(), entry.getValue());
        }

        if (!allowCaching) {
            request.cacheControl(new CacheControl.Builder()
                    .noCache()
                    .noStore()
                    .noTransform()
                    .build());
        }

        prepareRequest(request);

        Request requestMessage = request.build();

        OkHttpClient client = slowConnection ? clientSlow : this.client;
        Call call = client.newCall(requestMessage);

        String logTag;
        synchronized (sequenceLock) {
            logTag = "[" + String.valueOf(++nextSequence) + "]";
        }

        Response response = null;
        try {
            response = call.execute();
            long started = new Date().getTime();

            int status = response.code();
            String contentTypeName;
            if (response.body() == null || response.body().contentType() == null) {
                contentTypeName = "(null)";
            } else {
                contentTypeName = response.body().contentType().toString();
            }
            if (downloadFile != null && status >= 200 && status < 300) {
                long length = response.body().contentLength();
                byte[] buffer = new byte[16384];
                OutputStream stream = new FileOutputStream(downloadFile);
                InputStream input = response.body().byteStream();
                long total = 0;
                try {
                    while (true) {
                        int read = input.read(buffer);
                        if (read > 0) {
                            stream.write(buffer, 0, read);
                        } else {
                            break;
                        }
                        total += read;
                        long value = total;
                        if (length == 0) {
                            progressListener.progress(value, 0);
                        } else {
                            if (value >= length) {
                                value = length - 1;
                            }
                            progressListener.progress(value, length);
                        }
                    }
                    long duration = new Date().getTime() - started;
                    PublicLog.v(TAG, logTag + " <== (" + String.valueOf(duration) + " ms) " + status + ", " + contentTypeName + ": <file, " + String.valueOf(total) + " bytes>");
                    progressListener.progress(total, total);
                } finally {
                    stream.close();
                    input.close();
                }
            } else {
                byte[] data = response.body() == null ? null : response.body().bytes();
                networkOk = true;
                if (status < 200 || status >= 300) {
                    if (status == 401 || status == 403) {
                        // Recheck the license when the server refuses authorization.
                        LicenseManager.getInstance().recheckLicense();
                    }
                    errorBody = data;
                    return null;
                }

                String configurationRevision = response.header("X-Config-Rev");
                if (configurationRevision != null && (latestConfiguration == null
                        || configurationRevision.compareTo(latestConfiguration) > 0)) {
                    latestConfiguration = configurationRevision;
                    App.getInstance().serverConfigurationStale();
                }

                return processResponse(data);
            }
        } catch (InterruptedIOException e) {
            call.cancel();
            PublicLog.v(TAG, logTag + " <== Interrupted: " + e);
        } catch (Exception e) {
            call.cancel();
            PublicLog.v(TAG, logTag + " <== Failed: " + e);
            reportNetworkProblem();
        } finally {
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }

        return null;
    }

    private void reportNetworkProblem() {
        if (!networkOk) {
            return;
        }
        networkOk = false;

        final int messageResource;
        final int actionResource;
        final View.OnClickListener action;

        if (isAirplaneModeOn()) {
            messageResource = R.string.network_airplane_mode_on;
            actionResource = R.string.action_settings;
            action = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.getInstance().getCurrentActivity()
                            .startActivityForResult(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), 0);
                }
            };
        } else if (!isMobileDataEnabled() && !isWifiConnected()) {
            messageResource = R.string.network_mobile_data_disabled;
            actionResource = R.string.action_settings;
            action = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.getInstance().getCurrentActivity()
                            .startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            };
        } else if (!isConnected()) {
            messageResource = R.string.network_no_connectivity;
            actionResource = 0;
            action = null;
        } else {
            messageResource = R.string.network_problems;
            actionResource = 0;
            action = null;
        }

        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionResource == 0) {
                    Snacker.longSnack(messageResource);
                } else {
                    Snacker.longSnack(messageResource, actionResource, action);
                }
            }
        });
    }

    private boolean isMobileDataEnabled() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
            Method method = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean)method.invoke(connectivityManager);
        } catch (Exception e) {
            Log.v(TAG, "Failed to get mobile data state.", e);
            return true;
        }
    }

    private boolean isAirplaneModeOn() {
        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(App.getInstance().getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(App.getInstance().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager)App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null || info.isConnected();
    }

    private boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager)App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < 21) {
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info == null || info.isConnected();
        } else {
            boolean hasWifi = false;
            for (Network network : manager.getAllNetworks()) {
                NetworkInfo info = manager.getNetworkInfo(network);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (info.isConnected()) {
                        return true;
                    }
                    hasWifi = true;
                }
            }
            return !hasWifi;
        }
    }

    /**
     * The URL itself, or with SERVER_PROPERTY set, its place on that server:
     * https://host/path becomes http://127.0.0.1:PORT/host/path.
     */
    public static String localUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? url : server + "/" + url.substring(url.indexOf("://") + 3);
    }

    protected byte[] getErrorBody() {
        return errorBody;
    }

    protected <E> E getJsonErrorBody(Class<E> clazz) {
        if (errorBody == null) {
            return null;
        }
        String s = new String(errorBody, Util.UTF_8);
        Gson gson = Util.getGson();
        return gson.fromJson(s, clazz);
    }

    /**
     * Executes the transaction on the shared thread pool of this class.
     */
    public void execute() {
        executeOnExecutor(executor);
    }

    protected void prepareRequest(Request.Builder request) {
    }

    protected abstract T processResponse(byte[] body);
}
