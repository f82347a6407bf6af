/*
 * Drives SettingsActivity as the app reaches it, with the main screen started first. It also holds
 * the static helpers that the other settings tests share: openSettings, openPage, current and tap.
 * The tests open each header page, remove a team collar through a confirm dialog, show a map
 * button on the main screen, and store a coordinate format that the map's coordinate view then
 * uses. Settings and MapManager are rebuilt before each test, and a local stub server runs for the
 * whole test.
 */
package fi.brinotra.bbark.settings;

import static fi.brinotra.bbark.license.LicenseWizardActivityTest.resetSingleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.ServerTests;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.main.MainActivity;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.network.wahi.AddTeamCollarTransaction;
import fi.brinotra.bbark.network.wahi.CreateTeamTransaction;
import fi.brinotra.bbark.network.wahi.FetchTeamTransaction;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.targetui.Screens;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.CoordinateFormatter;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.Map;
import stubs.server.LocalServer;

/** Settings as the app reaches them: from the main screen, which has started first. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        resetSingleton(Settings.class);
        // MapManager is rebuilt so that each test fetches its own maps list from this test's
        // server.
        resetSingleton(MapManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The main screen; its first onResume sets the started-up flag that settings need. */
    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's first onResume is posted to the main looper, so idling is needed before
        // the started-up flag is set.
        idle();
        return main;
    }

    private static void idle() {
        // Robolectric runs main-looper tasks only when told to; this runs everything queued so
        // far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As MainActivity.startSettings opens it: with the corners of the map's visible area. */
    static SettingsActivity openSettings() {
        Intent intent = new Intent(App.getInstance(), SettingsActivity.class);
        // The eight values are four latitude-longitude pairs: (60.21, 24.90), (60.21, 24.92),
        // (60.20, 24.90) and (60.20, 24.92). They give a box about 0.01 by 0.02 degrees.
        intent.putExtra("mapCorners", new double[] {60.21, 24.90, 60.21, 24.92, 60.20, 24.90, 60.20, 24.92});
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void eachPageOpensFromTheHeaders() {
        startMain();
        // With the easy UI off, the menu also holds the private-maps row.
        Settings.getInstance().easyUi.set(false); // the private maps row shows in the full UI only
        SettingsActivity activity = openSettings();
        ListView headers = activity.findViewById(R.id.settings_list);
        SettingsMenu menu = (SettingsMenu) headers.getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            // Group titles open nothing.
            if (!menu.isEnabled(i))
                continue;
            // Each enabled row must open a page with a view and set the action bar title to the
            // row's title.
            Fragment page = openPage(activity, menu.getFragment(i));
            assertNotNull(page.getView());
            assertEquals(menu.getTitle(i), activity.getSupportActionBar().getTitle());
            // Going back to the headers keeps the back stack from growing as the loop opens page
            // after page.
            activity.getFragmentManager().popBackStackImmediate();
        }
        // Pages that open from other pages: preload and the map buttons have their own tests.
        tap(openPage(activity, MapPreferencesFragment.class), "dummy.privateMaps");
        // The private maps page opens from a row on the map page, not from the headers, so it is
        // reached through tap.
        assertNotNull(((PrivateMapsFragment) current(activity)).getView());
        assertEquals(activity.getString(R.string.prefs_map_private), activity.getSupportActionBar().getTitle());
    }

    /** Opens the page of the given class by tapping its row in the headers. */
    static <T extends Fragment> T openPage(SettingsActivity activity, Class<T> page) {
        ListView headers = activity.findViewById(R.id.settings_list);
        SettingsMenu menu = (SettingsMenu) headers.getAdapter();
        // The scan assumes the class is in the menu; it compares classes by identity, and the
        // first matching row is clicked.
        int i = 0;
        while (menu.getFragment(i) != page)
            i++;
        shadowOf(headers).performItemClick(i);
        // current idles the looper, so the page the click opened has been committed by the time it
        // is fetched.
        return page.cast(current(activity));
    }

    static Fragment current(SettingsActivity activity) {
        idle();
        // Every page is placed in the settings_content container, so whatever fragment sits there
        // is the page on show.
        return activity.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /** A tap on a preference row, as PreferenceScreen passes it on. */
    static void tap(PreferenceFragment page, String key) {
        Preference row = page.findPreference(key);
        // The listener is called directly, with the row passed in, instead of through a simulated
        // touch.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
    }

    /**
     * Behind the licence check, the account as its team's manager, with a collar that has an owner in the stored team:
     * removing it on the team's collars page takes its row away.
     */
    @Test
    public void ownedCollarIsRemovedOnTheTeamCollarsPage() throws Exception {
        ServerTests.freshStart();
        // The team is created on the server with the account's header, and the collar is added to
        // it.
        Team team = TestTargets.as(new CreateTeamTransaction("Hirvi", "Hunter"));
        assertTrue(TestTargets.as(new AddTeamCollarTransaction(team, "+358401234567", "Musti")).isSuccessful());
        // The team is fetched back, an owner is given to its first collar, and the result is
        // written as the stored team file the app reads at start-up.
        JsonObject stored = Util.getGson().toJsonTree(TestTargets.as(new FetchTeamTransaction(team.getUUID()))).getAsJsonObject();
        stored.getAsJsonArray("collars").get(0).getAsJsonObject().addProperty("owner", "Hunter");
        Files.write(new File(FileStorage.getTeamsDataDirectory(App.getInstance()), team.getUUID() + ".json").toPath(),
                stored.toString().getBytes(StandardCharsets.UTF_8));
        resetSingleton(TeamsManager.class); // the app starts with the stored team
        // Without this, a licence change would make TeamsManager refresh from the server, which
        // would replace the stored team and its owner field.
        LicenseManager.getInstance().removeListener(TeamsManager.getInstance()); // and no refresh replaces it
        startMain();
        TestTargets.licensed("hunter", "h1");

        SettingsActivity activity = openSettings();
        Bundle args = new Bundle();
        args.putString("team", team.getUUID().toString());
        // As the team page's collars row opens it.
        activity.replaceFragment(R.string.title_preferences_team_collars, TeamCollarsFragment.class, args, true);
        View page = current(activity).getView();
        View row = Screens.find(page, "Musti");
        // The collar's name text is inside the row, so the test climbs to the first clickable
        // ancestor to reach the view that handles the click.
        while (!row.isClickable())
            row = (View) row.getParent();
        row.performClick();
        // The positive button confirms the removal; the server call follows it asynchronously.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerTests.await(() -> TestTargets.as(new FetchTeamTransaction(team.getUUID())).getCollars().isEmpty());
        // The row is gone only after the server reports no collars, so this checks that the page
        // updates after the reply.
        assertNull(Screens.find(page, "Musti"));
    }

    @Test
    public void chosenMapButtonsShowOnTheMainScreen() {
        Settings.getInstance().easyUi.set(false);
        MainActivity main = startMain();
        View coordinates = main.findViewById(R.id.current_coordinate_view);
        // The coordinate view starts hidden because no button has been chosen yet.
        assertNotEquals(View.VISIBLE, coordinates.getVisibility());

        SettingsActivity activity = openSettings();
        tap(openPage(activity, DisplayPreferencesFragment.class), "dummy.draggables");
        DraggablePreferencesFragment page = (DraggablePreferencesFragment) current(activity);
        RecyclerView list = page.getView().findViewById(R.id.list);
        String title = activity.getString(R.string.func_map_coordinates);
        View row = null;
        // The RecyclerView lays out only the rows on screen, so the test scrolls to each position
        // and idles before it searches the children. It stops as soon as a row is found.
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView t = list.getChildAt(c).findViewById(R.id.title);
                if (t != null && title.contentEquals(t.getText()))
                    row = list.getChildAt(c);
            }
        }
        row.findViewById(R.id.visibility).performClick();

        // One click must both store the "info_coordinates" key and show the view on the running
        // main screen; a second click hides it again.
        assertTrue(Settings.getInstance().draggablesVisible.get().contains("info_coordinates"));
        assertEquals(View.VISIBLE, coordinates.getVisibility());
        row.findViewById(R.id.visibility).performClick();
        assertNotEquals(View.VISIBLE, coordinates.getVisibility());
    }

    @Test
    public void aCoordinateFormatChosenOnTheDisplayPageIsStoredAndShownOnTheMap() {
        Settings settings = Settings.getInstance();
        settings.easyUi.set(false);
        // The coordinate view is made visible ahead of time, and the map position and zoom are
        // fixed, so the text checked below is known in advance.
        settings.draggablesVisible.set(new HashSet<>(Collections.singleton("info_coordinates")));
        settings.mapLatitude.set(60.17);
        settings.mapLongitude.set(24.94);
        settings.mapZoom.set(12);
        MainActivity main = startMain();
        DisplayPreferencesFragment page = openPage(openSettings(), DisplayPreferencesFragment.class);
        ListPreference format = (ListPreference) page.findPreference("ui.coordinateFormat");
        // What the list dialog does with a choice.
        if (format.getOnPreferenceChangeListener().onPreferenceChange(format, CoordinateFormatter.FORMAT_MGRS))
            format.setValue(CoordinateFormatter.FORMAT_MGRS);
        idle();
        assertEquals(CoordinateFormatter.FORMAT_MGRS, settings.coordinateFormat.get());
        assertEquals("MGRS (1 m)", format.getSummary());

        ((Map) main.findViewById(R.id.map_view)).setZoomLevel(13);
        idle();
        TextView coordinates = main.findViewById(R.id.current_coordinate_view);
        assertEquals("35V LG 85700 72127", coordinates.getText().toString());
    }
}
