/*
 * Drives MainActivity through its menu, map buttons, line measuring and help cards, with a
 * replacement server answering network calls. Each test starts a server, resets singletons through
 * ServerTests.freshStart, runs SplashActivity and builds MainActivity from the intent the splash
 * starts. Helpers open the drawer with the more button and tap rows by title, read the private
 * draggables map for the map buttons, walk view trees to click rows or find edit fields, and step
 * animations by advancing the looper while scrolling the drawer by hand. Started activities are
 * read from the shadow's queue, which each menu call clears first.
 */
package fi.brinotra.bbark.main;

import static fi.brinotra.bbark.ServerTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.ServerTests;
import fi.brinotra.bbark.SplashActivity;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.settings.SettingsActivity;
import fi.brinotra.bbark.settings.TeamPreferencesFragment;
import fi.brinotra.bbark.target.LineTarget;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.targetui.EditTargetActivity;
import fi.brinotra.bbark.targetui.TargetListActivity;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.LocalServer;

/** MainActivity's own jobs, on the screen the real start (SplashActivity) reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private LocalServer server;
    /**
     * Set by start; null until a test calls it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        ServerTests.freshStart();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The start, as StartTest makes it; the help cards wait unless asked for. */
    private void start(boolean hints) throws Exception {
        // Both flags are stored negated: start(true) leaves them false so the cards are due, and
        // start(false) marks them as seen so no card covers the screen.
        Settings.getInstance().hintsInitial.set(!hints);
        Settings.getInstance().hintsFullMode.set(!hints);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent the splash actually started, so it gets the same
        // extras as on a real start.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Idling runs the work posted during creation before the test begins.
        idle();
    }

    @Test
    public void aNewerReleaseIsOfferedAtStart() throws Exception {
        // The check runs while a stored key is still being checked (the licence host refuses it),
        // on a first start of the licence manager.
        TestTargets.drop(LicenseManager.class);
        LicenseManager.setup(FileStorage.getLicenseDirectory(App.getInstance()));
        Settings.getInstance().licenseId.set("not a key");
        // The server reports 9.0.0 as the latest release for the update check.
        server.app.latest = "9.0.0";
        start(false);
        String text = main.getString(R.string.new_version_text);
        // Polls every shown dialog for a message equal to the new-version text; contentEquals
        // compares the characters of the CharSequence.
        await(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(android.R.id.message);
                if (message != null && text.contentEquals(message.getText()))
                    return true;
            }
            return false;
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A second of animations; the drawer slides as it is drawn, so that is done by hand. */
    private void settle() {
        // Twenty steps of 50 ms make one second of looper time, and computeScroll after each step
        // moves the drawer as a draw pass would.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @SuppressWarnings("unchecked")
    private MapViewFunction function(int id) throws Exception {
        // draggables is a private SparseArray keyed by view id, read by reflection; an id not in
        // it gives null.
        Field draggables = MainActivity.class.getDeclaredField("draggables");
        draggables.setAccessible(true);
        return ((SparseArray<MapViewFunction>) draggables.get(main)).get(id);
    }

    private void menu(int title) throws Exception {
        menu(title, false);
    }

    /** Opens the menu with its button and taps (or long-presses) the row with this title; the menu closes. */
    private void menu(int title, boolean longPress) throws Exception {
        // Clearing first means started() returns the activity this tap started, not one left over
        // from an earlier step.
        shadowOf(main).clearNextStartedActivities();
        function(R.id.func_more).getButton().performClick();
        settle();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListView list = main.findViewById(R.id.menu_list);
        ListAdapter adapter = list.getAdapter();
        String text = main.getString(title);
        // Only MainMenuItem rows are compared by title; if no row matches, the AssertionError
        // below names the missing text.
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            Object item = adapter.getItem(pos);
            if (item instanceof MainMenuItem && text.equals(((MainMenuItem) item).getTitle())) {
                // A fresh row view from the adapter stands in for the on-screen row in the click.
                View row = adapter.getView(pos, null, list);
                if (longPress)
                    list.getOnItemLongClickListener().onItemLongClick(list, row, pos, adapter.getItemId(pos));
                else
                    list.performItemClick(row, pos, adapter.getItemId(pos));
                settle();
                // Each menu action must close the drawer, or the next menu call would open an open
                // drawer.
                assertFalse(drawer.isDrawerOpen(Gravity.START));
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private String started() {
        // getNextStartedActivity removes the intent from the queue; with nothing started this
        // throws a NullPointerException.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private View chooser(int type) {
        // The chooser is the dialog fragment tagged mapSelectDialog; checking its type catches the
        // base-map and layer choosers being swapped.
        MapLayerChooserDialog chooser = (MapLayerChooserDialog) main.getSupportFragmentManager().findFragmentByTag("mapSelectDialog");
        assertEquals(type, chooser.getType());
        return chooser.getView();
    }

    /** Clicks the list row that shows this text. */
    private static boolean tap(View view, String text) {
        // Depth-first search; the matching label's parent gets the click, since that parent is
        // what is clicked as the row, and the walk stops at the first match or returns false.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            ((View) view.getParent()).performClick();
            idle();
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }

    /**
     * Depth-first search that returns the first EditText found, or null.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void menuItemsStartTheirScreens() throws Exception {
        start(false);
        menu(R.string.menu_item_target_list);
        assertEquals(TargetListActivity.class.getName(), started());
        menu(R.string.menu_item_settings);
        assertEquals(SettingsActivity.class.getName(), started());
        menu(R.string.title_preferences_teams);
        Intent teams = shadowOf(main).getNextStartedActivity();
        // The teams entry starts an activity that carries the fragment's class name in the page
        // extra.
        assertEquals(TeamPreferencesFragment.class.getName(), teams.getStringExtra("page"));

        Map map = main.findViewById(R.id.map_view);
        // The new POI intent must carry this map centre as its latitude and longitude.
        map.setCenter(new GeoCoordinate(61.5, 23.75));
        menu(R.string.menu_item_new_poi);
        Intent poi = shadowOf(main).getNextStartedActivity();
        assertEquals(EditTargetActivity.class.getName(), poi.getComponent().getClassName());
        assertEquals("POI", poi.getStringExtra("newTarget"));
        assertEquals(61.5, poi.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(23.75, poi.getDoubleExtra("longitude", 0), 1e-6);

        // Base map and overlays in the map chooser; search needs a searchable base map.
        assertFalse(function(R.id.func_map_search).isEnabled());
        menu(R.string.menu_item_base_map);
        tap(chooser(MapLayerChooserDialog.TYPE_BASE_MAP), "Relief map");
        assertEquals("relief", Settings.getInstance().mapBaseLayer.get());
        // Picking a base map closes the chooser, while the layers chooser stays open until back is
        // pressed.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("mapSelectDialog"));
        assertTrue(function(R.id.func_map_search).isEnabled());
        menu(R.string.menu_item_map_layers);
        tap(chooser(MapLayerChooserDialog.TYPE_LAYERS), "Trails");
        assertTrue(Settings.getInstance().mapAdditionalLayers.get().contains("trails"));
        main.onBackPressed();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("mapSelectDialog"));

        // Share position: a name, the server's link, then the share chooser.
        menu(R.string.menu_item_share_position);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // The share dialog's name field is found by walking its decor view.
        editText(share.getWindow().getDecorView()).setText("Camp");
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The link comes from the server, so the chooser starts only after its reply.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the name, an en dash, then the link.
        assertTrue(text, text.startsWith("Camp – http"));
    }

    @Test
    public void menuItemsRunTheirFunctions() throws Exception {
        start(false);
        View lineBar = main.findViewById(R.id.topbar_line_area);
        menu(R.string.menu_item_measure_line);
        assertEquals(View.VISIBLE, lineBar.getVisibility());
        // New area is disabled while line measuring is open.
        assertFalse(function(R.id.func_new_area).isEnabled());
        menu(R.string.menu_item_close_line_marker);
        assertNotEquals(View.VISIBLE, lineBar.getVisibility());
        menu(R.string.menu_item_new_area);
        assertEquals(View.VISIBLE, main.findViewById(R.id.line_area_area).getVisibility());
        menu(R.string.menu_item_close_area_marker);
        assertNotEquals(View.VISIBLE, lineBar.getVisibility());

        View timeline = main.findViewById(R.id.topbar_timeline);
        menu(R.string.menu_item_timeline);
        assertEquals(View.VISIBLE, timeline.getVisibility());
        menu(R.string.menu_item_close_timeline);
        assertNotEquals(View.VISIBLE, timeline.getVisibility());

        // GPS on: the explanation, the permission, then the GPS (the platform's, as Play services are missing).
        menu(R.string.menu_item_turn_gps_on);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(main.getApplication()).grantPermissions(asked);
        // Request code 2, and each grant result 0 is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(2, asked, new int[] {0, 0});
        // The button follows the GPS from 2.5 s after the start.
        MapViewFunction gps = function(R.id.func_gps);
        // Up to 400 rounds of 10 ms, enough to pass the 2.5 s before the button follows the GPS.
        for (int i = 0; i < 400 && !gps.isChecked(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(TargetManager.getInstance().getLocalUser().isGpsOn());
        // The system runs the foreground service the app starts; then GPS can go off.
        Robolectric.buildService(OreoBackgroundLocationService.class,
                shadowOf(main.getApplication()).getNextStartedService()).create();
        menu(R.string.menu_item_turn_gps_off);
        assertFalse(TargetManager.getInstance().getLocalUser().isGpsOn());
        assertFalse(gps.isChecked());

        // The markers go to the server, which gives a tag to show.
        menu(R.string.menu_item_migrate_markers);
        // The tag is saved in settings when the server answers, and the dialog shown then must
        // contain it.
        await(() -> Settings.getInstance().upgradeTrabbentMarkerTag.get() != null);
        TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(shown.getText().toString().contains(Settings.getInstance().upgradeTrabbentMarkerTag.get()));
    }

    @Test
    public void zoomAndNorthUpChangeTheMapAndMenuItemsDropAsButtons() throws Exception {
        // The full UI, where the map turns and the north-up button shows.
        Settings.getInstance().easyUi.set(false);
        start(false);
        Map map = main.findViewById(R.id.map_view);
        // Each button press moves one zoom level: 10 in to 11, then out twice to 9.
        map.setZoomLevel(10);
        function(R.id.func_zoom_in).getButton().performClick();
        assertEquals(11, map.getZoomLevel(), 1e-9);
        function(R.id.func_zoom_out).getButton().performClick();
        function(R.id.func_zoom_out).getButton().performClick();
        assertEquals(9, map.getZoomLevel(), 1e-9);

        // A heading of 90 makes the north-up button show; its click animates the heading back to
        // 0, and settle lets that run.
        map.setHeading(90);
        MapViewFunction north = function(R.id.func_map_north);
        assertTrue(north.isViewVisible());
        north.getButton().performClick();
        settle();
        assertEquals(0, map.getHeading(), 1e-6);

        // A long press on a menu item puts its button on the map.
        MapViewFunction timeline = function(R.id.func_timeline);
        assertFalse(timeline.isViewVisible());
        // A long press adds the row's button to the map and stores its view id name in
        // draggablesVisible.
        menu(R.string.menu_item_timeline, true);
        assertTrue(timeline.isViewVisible());
        assertTrue(Settings.getInstance().draggablesVisible.get().contains("func_timeline"));
        timeline.getButton().performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.topbar_timeline).getVisibility());
    }

    @Test
    public void measuredLineIsSavedAsLineTarget() throws Exception {
        start(false);
        Map map = main.findViewById(R.id.map_view);
        TextView length = main.findViewById(R.id.line_area_length);
        menu(R.string.menu_item_measure_line);
        // The crosshair and the bar's button add the map centre; the last point follows the centre.
        map.setCenter(new GeoCoordinate(61, 23));
        main.findViewById(R.id.crosshair).performClick();
        map.setCenter(new GeoCoordinate(61.1, 23.1));
        main.findViewById(R.id.line_area_add).performClick();
        map.setCenter(new GeoCoordinate(61, 23.2));
        String three = length.getText().toString();
        main.findViewById(R.id.line_area_remove).performClick();
        assertNotEquals(three, length.getText().toString());
        map.setCenter(new GeoCoordinate(61.2, 23.3));
        main.findViewById(R.id.line_area_save).performClick();
        settle();
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.topbar_line_area).getVisibility());

        Intent save = shadowOf(main).getNextStartedActivity();
        assertEquals("LINE", save.getStringExtra("newTarget"));
        // The save intent is run through EditTargetActivity, and its result goes back to main with
        // request code 5.
        EditTargetActivity edit = Robolectric.buildActivity(EditTargetActivity.class, save).setup().get();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        main.onActivityResult(5, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The saved line's UUID comes back as a string in the result's target extra.
        LineTarget line = (LineTarget) TargetManager.getInstance().getTarget(UUID.fromString(
                shadowOf(edit).getResultIntent().getStringExtra("target")));
        assertEquals(2, line.getPoints().size());
        assertEquals(0, line.getPoints().get(0).getDistanceTo(new GeoCoordinate(61, 23)), 0.01);
        assertEquals(0, line.getPoints().get(1).getDistanceTo(new GeoCoordinate(61.2, 23.3)), 0.01);
        // The map selects the new line.
        assertEquals(View.VISIBLE, main.findViewById(R.id.topbar_target_info).getVisibility());
    }

    @Test
    public void helpCardsShowAndAreDismissed() throws Exception {
        start(true);
        View cards = main.findViewById(R.id.info_card);
        // The cards stay hidden at first and show after three seconds of settling.
        assertNotEquals(View.VISIBLE, cards.getVisibility());
        settle();
        settle();
        settle();
        assertEquals(View.VISIBLE, cards.getVisibility());
        ViewPager pager = main.findViewById(R.id.card_pager);
        // Three cards: two next taps reach the last one, where close appears.
        assertEquals(3, pager.getAdapter().getCount());
        View card = pager.getChildAt(0);
        assertEquals(main.getString(R.string.card_fresh_welcome), ((TextView) card.findViewById(R.id.card_text)).getText().toString());
        // Its picture comes from the help host.
        await(() -> card.findViewById(R.id.card_image).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.card_next).performClick();
        main.findViewById(R.id.card_next).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_close).getVisibility());
        main.findViewById(R.id.card_close).performClick();
        settle();
        assertEquals(View.GONE, cards.getVisibility());
        // Closing the cards sets hintsInitial, so the start cards count as seen.
        assertTrue(Settings.getInstance().hintsInitial.get());
    }
}
