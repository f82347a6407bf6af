package fi.brinotra.bbark.targetui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.target.TimeCursor;
import fi.brinotra.bbark.util.FileStorage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import stubs.server.LocalServer;

/** Shared steps of the target screen tests: a fresh TargetManager, views by text, collar points. */
public class Screens {
    static TargetManager freshTargets() throws Exception {
        TestTargets.noLicence();
        TestTargets.drop(TargetManager.class);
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

    /** The views of the class under the view, in layout order. */
    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    public static View find(View view, String text) {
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

    /** The collar reports a point (with a message, if not null), and the next sync brings it in as the sync does. */
    static void point(LocalServer server, MobileTarget collar, int minutesAgo, String message) throws Exception {
        TestTargets.cloud(server, "target/" + collar.getUUID() + "/data", "{\"time\":\"" + LocalServer.time(DateTime.now().minusMinutes(minutesAgo))
                + "\",\"lat\":61.5,\"long\":23.75" + (message == null ? "" : ",\"msg\":\"" + message + "\"") + "}");
        SyncTrackingTargetsResponse.Tracked tracked = TestTargets.synced(server, collar.getUUID());
        Method update = MobileTarget.class.getDeclaredMethod("updateFromSync", SyncTrackingTargetsResponse.Tracked.class);
        update.setAccessible(true);
        update.invoke(collar, tracked);
        TimeCursor.getInstance().dataTick(tracked.latest.time.getMillis());
    }
}
