package fi.brinotra.bbark.targetui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.cloud.License;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TimeCursor;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import stubs.server.LocalServer;

/** Shared steps of the target screen tests: a fresh TargetManager, views by text, the collar cloud. */
class Screens {
    static TargetManager freshTargets() throws Exception {
        Field instance = TargetManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
        TimeCursor.getInstance().reset();
        waitFor(() -> TargetManager.getInstance().isInitialized());
        return TargetManager.getInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (transactions answer on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    /** Texts of the shown TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Clicks the shown text's nearest clickable view, or its item of a list. */
    static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (view.isClickable()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** A JSON request straight to the collar cloud stand-in, as another phone of the account would send it. */
    static JsonObject cloud(LocalServer server, String path, String json) throws Exception {
        Request request = new Request.Builder().url(server.url() + "/cloud.example/api/v2/" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        return JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
    }

    /** The collar as the cloud's sync now reports it. */
    private static SyncTrackingTargetsResponse.Tracked synced(LocalServer server, String uuid) throws Exception {
        for (JsonElement t : cloud(server, "session/S/target/sync", "{\"settings\":[]}").getAsJsonArray("tracked")) {
            if (t.getAsJsonObject().get("uuid").getAsString().equals(uuid))
                return Util.getGson().fromJson(t, SyncTrackingTargetsResponse.Tracked.class);
        }
        throw new AssertionError("not in the session: " + uuid);
    }

    /**
     * A collar added through TargetManager, as the list does once its licence check has passed:
     * the licence host refused the licence, which still names session S (no credentials are sent).
     */
    static MobileTarget collar(String phone, String pin, boolean owned) throws Exception {
        Field license = LicenseManager.class.getDeclaredField("license");
        license.setAccessible(true);
        license.set(LicenseManager.getInstance(), new License("UNKNOWN_LICENSE") {
            @Override
            public String getSessionUuid() {
                return "S";
            }
        });
        List<TargetBase> created = new ArrayList<>();
        TargetManager.getInstance().newTrackedTarget(phone, pin, owned ? TargetManager.ADD_OWNED_COLLAR
                : TargetManager.ADD_FOLLOWED_COLLAR, new TargetManager.OnTargetCreationCompleted() {
            @Override
            public void onTargetCreationCompleted(TargetBase target) {
                created.add(target);
            }

            @Override
            public void onPinRequired(String phoneNumber) {
            }
        });
        waitFor(() -> !created.isEmpty());
        return (MobileTarget) created.get(0);
    }

    /** The collar reports a point (with a message, if not null), and the next sync brings it in as the sync does. */
    static void point(LocalServer server, MobileTarget collar, int minutesAgo, String message) throws Exception {
        cloud(server, "target/" + collar.getUUID() + "/data", "{\"time\":\"" + LocalServer.time(DateTime.now().minusMinutes(minutesAgo))
                + "\",\"lat\":61.5,\"long\":23.75" + (message == null ? "" : ",\"msg\":\"" + message + "\"") + "}");
        SyncTrackingTargetsResponse.Tracked tracked = synced(server, collar.getUUID().toString());
        Method update = MobileTarget.class.getDeclaredMethod("updateFromSync", SyncTrackingTargetsResponse.Tracked.class);
        update.setAccessible(true);
        update.invoke(collar, tracked);
        TimeCursor.getInstance().dataTick(tracked.latest.time.getMillis());
    }
}
