/*
 * Checks that once MainActivity turns GPS on, the background location service is started as a
 * foreground service with an ongoing notification, and that turning GPS off stops it again. The
 * test grants location permissions and builds MainActivity. It waits on a private flag, read by
 * reflection, until the activity follows the GPS state. It then builds the service from the intent
 * Robolectric recorded, since Robolectric only records a started service and does not create it.
 * The finally block resets Settings and stops the local server even when an assertion fails.
 */
package fi.brinotra.bbark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.util.Settings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PositioningServiceTest {
    @Test
    public void foregroundServiceRunsWhileGpsIsOn() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            // Resets the targets before MainActivity is built, so the local user read below
            // belongs to this test's start.
            TestTargets.fresh();
            ShadowApplication app = shadowOf(App.getInstance());
            // Granted before the activity is built, so both permissions are already in place when
            // it starts.
            app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // Without a licence the first start opens the licence wizard; GPS is asked for on return.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
            UserTarget user = TargetManager.getInstance().getLocalUser();
            // MainActivity follows the GPS state from 2.5 s after its start.
            Field following = MainActivity.class.getDeclaredField("okToUpdateGpsStatus");
            following.setAccessible(true);
            // Polls the flag until it turns true; GPS is only checked after this point.
            TestTargets.waitFor(() -> following.getBoolean(main));
            assertTrue(user.isGpsOn());
            // Takes the recorded start request off the shadow's queue, so a second call would
            // return the next one rather than this one.
            Intent start = app.getNextStartedService();
            assertEquals(OreoBackgroundLocationService.class.getName(), start.getComponent().getClassName());
            ServiceController<OreoBackgroundLocationService> service =
                    Robolectric.buildService(OreoBackgroundLocationService.class, start).create().startCommand(0, 1);
            Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
            assertEquals("bbark_positioning", shown.getChannelId());
            assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

            // Turning GPS off is what should stop the service; the check comes only after idling
            // the main looper runs whatever this change queued there.
            user.setGpsOn(false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(start.getComponent(), app.getNextStoppedService().getComponent());
            // destroy drives onDestroy, after which the service's static started state must read
            // false.
            service.destroy();
            assertFalse(OreoBackgroundLocationService.hasStarted());
        } finally {
            TestTargets.drop(Settings.class); // GPS is left off in these settings
            server.stop();
        }
    }
}
