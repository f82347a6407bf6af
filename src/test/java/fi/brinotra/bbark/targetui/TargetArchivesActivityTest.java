package fi.brinotra.bbark.targetui;

import static fi.brinotra.bbark.targetui.Screens.texts;
import static fi.brinotra.bbark.targetui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetManager;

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

    private TargetArchivesActivity open(MobileTarget collar, int rows) throws Exception {
        Intent intent = new Intent(App.getInstance(), TargetArchivesActivity.class).putExtra("target", collar.getUUID().toString());
        TargetArchivesActivity archives = Robolectric.buildActivity(TargetArchivesActivity.class, intent).setup().get();
        View list = archives.findViewById(R.id.archive_list);
        waitFor(() -> texts(list).size() == rows);
        return archives;
    }

    @Test
    public void collarsStoredTracksAreListedDeletedAndOpened() throws Exception {
        MobileTarget rex = Screens.collar("+358401111111", "1234", true);
        Screens.point(server, rex, 1, null);
        // A track is archived when the collar leaves the session; added again, it makes another.
        String remove = "{\"collar_id\":" + rex.getDeviceId() + "}";
        Screens.cloud(server, "session/S/target/remove", remove);
        Thread.sleep(1000); // tracks that start within the same second count as one
        Screens.cloud(server, "session/S/target", "{\"phone_number\":\"+358401111111\",\"type\":\"COLLAR\",\"pin\":\"1234\"}");
        Screens.cloud(server, "session/S/target/remove", remove);

        TargetArchivesActivity archives = open(rex, 3); // the month and its two tracks
        archives.findViewById(R.id.card).performLongClick();
        Screens.idle();
        Screens.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> server.log.toString().contains("DELETE cloud.tracker.example/api/v2/archive/target/"));
        assertEquals(2, texts(archives.findViewById(R.id.archive_list)).size());

        // The one left opens as an archive session, once the collar's PIN is given.
        TargetArchivesActivity left = open(rex, 2);
        left.findViewById(R.id.card).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.getCurrentFocus()).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(left::isFinishing);
        assertEquals(2, shadowOf(left).getResultCode());
        assertTrue(TargetManager.getInstance().isArchivedSession());
    }
}
