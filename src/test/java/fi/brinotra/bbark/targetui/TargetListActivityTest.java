package fi.brinotra.bbark.targetui;

import static fi.brinotra.bbark.targetui.Screens.click;
import static fi.brinotra.bbark.targetui.Screens.idle;
import static fi.brinotra.bbark.targetui.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.wahi.CreateTeamTransaction;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.target.TrackerTarget;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row of a page
public class TargetListActivityTest {
    private LocalServer server;
    private TargetListActivity list;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        TargetManager.getInstance().onStop(); // a started poll would outlive the test
        server.stop();
    }

    private List<String> page(int page) {
        ((ViewPager) list.findViewById(R.id.container)).setCurrentItem(page);
        idle();
        return texts(list.getTargetListFragment(page).getView());
    }

    /** Picks a type from the add button's dialog, then fills in and accepts the dialog that follows; that dialog. */
    private Dialog add(String type, String... inputs) throws Exception {
        list.findViewById(R.id.fab_add).performClick();
        idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
        return answer(null, inputs);
    }

    /** Fills in the next dialog shown after the previous one, each EditText in turn, and accepts it; that dialog. */
    private Dialog answer(Dialog previous, String... inputs) throws Exception {
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        Screens.collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < inputs.length; i++)
            fields.get(i).setText(inputs[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void listShowsTargetsBySectionAndNewOnesAppearInIt() throws Exception {
        TargetManager tm = Screens.freshTargets();
        PoiTarget tower = new PoiTarget(UUID.randomUUID(), "LOCAL");
        tower.setName("Tower");
        tower.setPosition(new GeoCoordinate(61.5, 23.75));
        tm.newMarker(tower);
        list = Robolectric.buildActivity(TargetListActivity.class).setup().get();
        idle();

        List<String> markers = page(2);
        assertEquals(markers.indexOf("General") + 1, markers.indexOf("Tower"));
        add("Folder", "Stands");
        assertTrue(page(2).toString(), page(2).contains("Stands"));

        List<String> followed = page(1);
        assertTrue(followed.toString(), followed.contains("SMS collars"));
        add("SMS collar (MPTP)", "+358401234567");
        followed = page(1);
        assertEquals(followed.toString(), followed.indexOf("SMS collars") + 1, followed.indexOf("+358401234567"));

        // A marker shared by its tag is asked for; without credentials (the licence is refused) it is not had.
        page(2);
        add("Shared marker by tag", "CABIN123");
        Screens.waitFor(() -> texts(list.getWindow().getDecorView()).contains("Could not download the marker"));
        assertTrue(server.log.contains("GET cloud.tracker.example/api/v2/license/marker"));

        // A row opens the target's details.
        page(2);
        click(list.getTargetListFragment(2).getView(), "Tower");
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(TargetDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(tower.getUUID().toString(), details.getStringExtra("target"));

        // A long press gives the target's actions.
        ((View) Screens.find(list.getTargetListFragment(2).getView(), "Tower").getParent().getParent()).performLongClick();
        idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(tm.getTarget(tower.getUUID()));
        assertFalse(page(2).contains("Tower"));
    }

    /** Behind the licence check: a collar to follow asks for its PIN until the right one, and the next sync keeps it. */
    @Test
    public void collarAddedByPhoneNumberAsksForItsPin() throws Exception {
        // Its owner's other phone of the account named the collar first, with its PIN.
        TestTargets.cloud(server, "session/O/target", "{\"phone_number\":\"+358401000021\",\"type\":\"COLLAR\",\"pin\":\"4321\"}");
        TargetManager tm = Screens.freshTargets();
        TestTargets.licensed("hunter", "h1");
        list = Robolectric.buildActivity(TargetListActivity.class).setup().get();
        idle();
        Dialog number = add("Collar to follow", "+358401000021");
        Dialog wrong = answer(number, "0000"); // asked for the PIN
        answer(wrong, "4321"); // asked again
        Screens.waitFor(() -> tm.filterByClass(CollarTarget.class).iterator().hasNext());
        CollarTarget collar = tm.filterByClass(CollarTarget.class).iterator().next();
        assertEquals("+358401000021", collar.getPhoneNumber());
        assertTrue(page(1).toString(), page(1).contains(collar.getName()));

        TestTargets.cloud(server, "target/" + collar.getUUID() + "/data", "{\"time\":\"" + LocalServer.time(DateTime.now())
                + "\",\"lat\":61.5,\"long\":23.75}");
        tm.refreshTargets();
        Screens.waitFor(() -> collar.getLatest() != null);
        assertSame(collar, tm.getTarget(collar.getUUID()));
    }

    /** Behind the licence check: a tracker collar added by its share name and password moves with the tracker poll. */
    @Test
    public void trackerAddedByShareNameMovesWithThePoll() throws Exception {
        server.tracking.report("lassie", "secret", "COLLAR", 61.5, 23.75);
        TargetManager tm = Screens.freshTargets();
        TestTargets.licensed("hunter", "h1");
        list = Robolectric.buildActivity(TargetListActivity.class).setup().get();
        idle();
        page(1);
        add("Tracker collar", "lassie", "secret");
        Screens.waitFor(() -> tm.filterByClass(TrackerTarget.class).iterator().hasNext());
        TrackerTarget tracker = tm.filterByClass(TrackerTarget.class).iterator().next();
        assertTrue(page(1).toString(), page(1).contains(tracker.getName()));

        Thread.sleep(1000); // its next report comes at a later second (report times are whole seconds)
        server.tracking.report("lassie", "secret", "COLLAR", 61.6, 23.8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // a poll interval since the start
        tm.onStart(); // as the map screen does
        Screens.waitFor(() -> tracker.getLatest() != null && Math.abs(tracker.getLatest().getLatitude() - 61.6) < 1e-6);
    }

    /** Behind the licence check: a tracker collar read back from its file at a restart still moves with the poll. */
    @Test
    public void trackerMovesWithThePollAfterARestart() throws Exception {
        server.tracking.report("lassie", "secret", "COLLAR", 61.5, 23.75);
        Screens.freshTargets();
        TestTargets.licensed("hunter", "h1");
        list = Robolectric.buildActivity(TargetListActivity.class).setup().get();
        idle();
        page(1);
        add("Tracker collar", "lassie", "secret");
        Screens.waitFor(() -> TargetManager.getInstance().filterByClass(TrackerTarget.class).iterator().hasNext());

        TargetManager tm = Screens.freshTargets(); // the app starts again from its stored target files
        TestTargets.licensed("hunter", "h1");
        TrackerTarget tracker = tm.filterByClass(TrackerTarget.class).iterator().next();
        Screens.waitFor(() -> tracker.getLatest() != null); // the start's tracker sync brought its latest point
        Thread.sleep(1000); // its next reports come at later seconds (report times are whole seconds)
        server.tracking.report("lassie", "secret", "COLLAR", 61.6, 23.8);
        Thread.sleep(1000);
        server.tracking.report("lassie", "secret", "COLLAR", 61.7, 23.85);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // a poll interval since the start
        tm.onStart(); // as the map screen does; its poll fetches every point since the last one it saw
        Screens.waitFor(() -> Math.abs(tracker.getLatest().getLatitude() - 61.7) < 1e-6);
        List<Double> track = new ArrayList<>();
        for (GeoCoordinate point : tracker.getTrack())
            track.add(point.getLatitude());
        assertTrue(track.toString(), track.contains(61.6)); // a sync would bring only the latest
    }

    @Test
    public void teamsGetPagesWhereOnlyAuthorsAdd() throws Exception {
        Screens.freshTargets();
        UUID team = UUID.randomUUID();
        try (FileWriter w = new FileWriter(new File(FileStorage.getTeamsDataDirectory(App.getInstance()), team + ".json"))) {
            w.write("{\"uuid\":\"" + team + "\",\"name\":\"Hounds\",\"version\":1,\"role\":\"MEMBER\"}");
        }
        for (Class<?> manager : new Class<?>[] {LicenseManager.class, TeamsManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        LicenseManager.setup(FileStorage.getLicenseDirectory(App.getInstance()));
        list = Robolectric.buildActivity(TargetListActivity.class).setup().get();
        idle();
        ViewPager pager = list.findViewById(R.id.container);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Hounds", pager.getAdapter().getPageTitle(3));

        page(3);
        list.findViewById(R.id.fab_add).performClick();
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(list.getString(R.string.prefs_team_unauthorized)));
    }

    /** Behind the licence check, in the easy UI: a team that arrives while the list is open gets a tab of its own. */
    @Test
    public void teamArrivingWhileTheListIsOpenGetsATab() throws Exception {
        Screens.freshTargets();
        TestTargets.licensed("hunter", "h1");
        Settings.getInstance().easyUi.set(true); // tabs in the action bar
        TestTargets.as(new CreateTeamTransaction("Hounds", "Hunter")); // made on the account's other phone
        TestTargets.drop(TeamsManager.class); // no team yet when the tabs are built; the list's refresh brings it
        list = Robolectric.buildActivity(TargetListActivity.class).setup().get();
        ViewPager pager = list.findViewById(R.id.container);
        Screens.waitFor(() -> pager.getAdapter().getCount() == 4);

        page(3); // swiped to the team's page
        ActionBar bar = list.getSupportActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals("Hounds", bar.getTabAt(3).getText().toString());
        assertEquals(3, bar.getSelectedNavigationIndex());
    }
}
