package fi.brinotra.bbark.target;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.HttpTransaction;
import fi.brinotra.bbark.network.cloud.License;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.joda.time.DateTime;

import stubs.server.LocalServer;

/**
 * Settings, the licence state and a TargetManager set up afresh (singletons outlive a Robolectric test); waiting
 * on the main looper. The licence host refuses every licence, so the app sends no credentials and has no session:
 * the tests act as the account with the header that a licence answer would give, set by the test on what it calls
 * directly, or begin behind the licence check (licensed).
 */
public class TestTargets {
    public static final String ACCOUNT = Credentials.basic("hunter", "h1");

    public static TargetManager fresh() throws Exception {
        drop(Settings.class);
        drop(TargetManager.class);
        noLicence();
        TimeCursor.getInstance().reset();
        TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
        waitFor(() -> TargetManager.getInstance().isInitialized());
        return TargetManager.getInstance();
    }

    /** A LicenseManager as a start without a licence file sets it up: no licence left by an earlier test. */
    public static void noLicence() throws Exception {
        drop(LicenseManager.class);
        LicenseManager.setup(FileStorage.getLicenseDirectory(App.getInstance()));
    }

    /**
     * Behind the licence check, in test code alone: the state that a passed check leaves, an active licence of the
     * account (made-up values, session S) in LicenseManager's license field, then its own notifyUpdate. The app
     * goes on from there through its own code; this waits for the fresh TargetManager's first target sync.
     */
    public static void licensed(String username, String password) throws Exception {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", License.STATUS_ACTIVE);
        answer.addProperty("username", username);
        answer.addProperty("password", password);
        answer.addProperty("phone_number", "+358401000000");
        answer.addProperty("session_uuid", "S");
        answer.add("valid_until", Util.getGson().toJsonTree(DateTime.now().plusYears(1)));
        Field license = LicenseManager.class.getDeclaredField("license");
        license.setAccessible(true);
        license.set(LicenseManager.getInstance(), Util.getGson().fromJson(answer, License.class));
        final boolean[] synced = {false};
        TargetManager.getInstance().addOnInitializationDoneListener(new TargetManager.OnInitializationDoneListener() {
            @Override
            public void onInitializationDone() {}

            @Override
            public void onInitialTargetCloudSyncDone() {
                synced[0] = true;
            }
        });
        Method notify = LicenseManager.class.getDeclaredMethod("notifyUpdate");
        notify.setAccessible(true);
        notify.invoke(LicenseManager.getInstance());
        waitFor(() -> synced[0]);
    }

    /** The phone's GPS switched on (the platform GPS, as Play services are not on this device) and giving a fix. */
    public static void gpsFix(double lat, double lon) throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        UserTarget user = TargetManager.getInstance().getLocalUser();
        user.setGpsPermission(true);
        waitFor(user::isGpsOn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // a report period, and a poll interval
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // a later fix is not dropped as too soon
        shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void drop(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Runs an app transaction with the account's header, then its onPostExecute; its answer. */
    public static <T> T as(HttpTransaction<T> transaction) throws Exception {
        transaction.setHeader("Authorization", ACCOUNT);
        transaction.execute();
        T result = transaction.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** A JSON request straight to the collar cloud, as another phone of the account sends it. */
    public static JsonObject cloud(LocalServer server, String path, String json) throws Exception {
        Request request = new Request.Builder().url(server.url() + "/cloud.example/api/v2/" + path)
                .header("Authorization", ACCOUNT).post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        return JsonParser.parseString(HttpTransaction.client.newCall(request).execute().body().string()).getAsJsonObject();
    }

    /** The target as the sync of the account's session S now reports it. */
    public static SyncTrackingTargetsResponse.Tracked synced(LocalServer server, UUID uuid) throws Exception {
        for (JsonElement t : cloud(server, "session/S/target/sync", "{\"settings\":[]}").getAsJsonArray("tracked")) {
            SyncTrackingTargetsResponse.Tracked tracked = Util.getGson().fromJson(t, SyncTrackingTargetsResponse.Tracked.class);
            if (tracked.uuid.equals(uuid))
                return tracked;
        }
        throw new AssertionError("not in the session: " + uuid);
    }

    /**
     * A collar that another phone of the account added to session S (taking ownership if owned), taken into
     * TargetManager as the answer to adding it is, behind the licence check: createFromSync, then addTarget.
     */
    public static MobileTarget collar(LocalServer server, String phone, String pin, boolean owned) throws Exception {
        JsonObject added = cloud(server, "session/S/target", "{\"phone_number\":\"" + phone + "\",\"type\":\"COLLAR\""
                + (pin == null ? "" : ",\"pin\":\"" + pin + "\"") + "}").getAsJsonObject("target");
        if (owned)
            cloud(server, "collar/" + added.get("collar_id").getAsLong() + "/owner", "{}");
        MobileTarget collar = MobileTarget.createFromSync(synced(server, UUID.fromString(added.get("uuid").getAsString())));
        Method add = TargetManager.class.getDeclaredMethod("addTarget", TargetBase.class, TargetManager.OnTargetCreationCompleted.class);
        add.setAccessible(true);
        add.invoke(TargetManager.getInstance(), collar, null);
        return collar;
    }
}
