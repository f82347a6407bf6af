/*
 * Checks timeline playback end to end. An MPTP collar gets three fixes one minute apart, each 0.01
 * degrees further north, the first ten minutes ago, and each fix is reported to TimeCursor through
 * dataTick. MainActivity first shows the collar at its latest fix. Dragging the timeline ruler
 * moves TimeCursor back, and pressing play advances it with the main looper clock, so the collar's
 * position follows the cursor. The finally block resets TimeCursor and stops the local server.
 */
package fi.brinotra.bbark.target;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.main.MainActivity;
import fi.brinotra.bbark.main.TimelineView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class TimelinePlaybackTest {
    @Test
    public void playbackMovesCollarToItsPositionAtTheChosenTime() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            TargetManager tm = TestTargets.fresh();
            MptpTarget collar = tm.newMptpCollar("+358401234567");
            // Fixes fall at t0, t0 + 60 s and t0 + 120 s, all in the past.
            long t0 = System.currentTimeMillis() - 600000;
            for (int minute = 0; minute < 3; minute++) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(61.5 + minute * 0.01);
                fix.setLongitude(23.75);
                fix.setTime(t0 + minute * 60000);
                collar.addTrackData(new TrackDataPoint(fix));
                TimeCursor.getInstance().dataTick(fix.getTime());
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The latest fix is minute 2: 61.5 + 2 × 0.01 = 61.52.
            assertEquals(61.52, collar.getPosition().getLatitude(), 1e-9);

            // As func_timeline opens it; then drag the ruler 90 s back (80 dip a minute).
            main.findViewById(R.id.topbar_timeline).setVisibility(View.VISIBLE);
            TimelineView ruler = main.findViewById(R.id.timeline);
            float density = main.getResources().getDisplayMetrics().density;
            // At 80 dip a minute, 1.5 minutes of drag moves the cursor from t0 + 120000 back to t0
            // + 30000; that lies between the first and second fix, so the collar shows the first
            // fix, 61.5.
            ruler.onScroll(null, null, -1.5f * 80 * density, 0);
            assertEquals(t0 + 30000, TimeCursor.getInstance().getCurrentTimeMillis());
            assertEquals(61.5, collar.getPosition().getLatitude(), 1e-9);

            // Playing at 1x for 35 s: past the second point (ticks may run a few ms late).
            main.findViewById(R.id.timeline_play).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
            // 35 s of playing from t0 + 30000 reaches t0 + 65000, just past the second fix at t0 +
            // 60000, so the collar shows 61.51.
            assertEquals(61.51, collar.getPosition().getLatitude(), 1e-9);
        } finally {
            TimeCursor.getInstance().reset(); // later tests expect a cursor that follows new data
            server.stop();
        }
    }
}
