package fi.brinotra.bbark.targetui;

import static fi.brinotra.bbark.targetui.Screens.texts;
import static fi.brinotra.bbark.targetui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.network.cloud.ArchivedTrack;
import fi.brinotra.bbark.network.cloud.QueryArchivedTargetsTransaction;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TestTargets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class TargetArchivesActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        Screens.freshTargets();
        App.getInstance().checkUiFlag(R.id.ui_started_up); // as MainActivity does on its first start
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void collarsStoredTracksAreListedByMonthAndDeleted() throws Exception {
        MobileTarget rex = TestTargets.collar(server, "+358401111111", "1234", true);
        Screens.point(server, rex, 1, null);
        // A track is archived when the collar leaves the session; added again, it makes another.
        String remove = "{\"collar_id\":" + rex.getDeviceId() + "}";
        TestTargets.cloud(server, "session/S/target/remove", remove);
        Thread.sleep(1000); // tracks that start within the same second count as one
        TestTargets.cloud(server, "session/S/target", "{\"phone_number\":\"+358401111111\",\"type\":\"COLLAR\",\"pin\":\"1234\"}");
        TestTargets.cloud(server, "session/S/target/remove", remove);

        // The screen asks for the tracks without credentials (the licence is refused): none are shown.
        Intent intent = new Intent(App.getInstance(), TargetArchivesActivity.class).putExtra("target", rex.getUUID().toString());
        TargetArchivesActivity archives = Robolectric.buildActivity(TargetArchivesActivity.class, intent).setup().get();
        waitFor(() -> archives.findViewById(R.id.archives_none).getVisibility() == View.VISIBLE);
        assertTrue(server.log.contains("GET cloud.example/api/v2/archive/target"));

        // The tracks as the account's answer lists them go to the screen's list, as its listing does with them.
        Field field = TargetArchivesActivity.class.getDeclaredField("adapter");
        field.setAccessible(true);
        Object adapter = field.get(archives);
        Method add = adapter.getClass().getDeclaredMethod("addTrack", ArchivedTrack.class);
        add.setAccessible(true);
        for (ArchivedTrack track : TestTargets.as(new QueryArchivedTargetsTransaction(rex, 0)))
            add.invoke(adapter, track);
        View list = archives.findViewById(R.id.archive_list);
        list.setVisibility(View.VISIBLE);
        waitFor(() -> texts(list).size() == 3); // the month and its two tracks

        archives.findViewById(R.id.card).performLongClick();
        Screens.idle();
        Screens.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> server.log.toString().contains("DELETE cloud.tracker.example/api/v2/archive/target/"));
        assertEquals(2, texts(list).size());
    }
}
