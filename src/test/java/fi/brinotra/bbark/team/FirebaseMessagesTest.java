package fi.brinotra.bbark.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.collection.LongSparseArray;

import com.google.firebase.messaging.RemoteMessage;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.ServerTests;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.main.MainActivity;
import fi.brinotra.bbark.network.HttpTransaction;
import fi.brinotra.bbark.network.firebase.BarkFirebaseMessagingService;
import fi.brinotra.bbark.network.wahi.CreateTeamTransaction;
import fi.brinotra.bbark.network.wahi.JoinTeamTransaction;
import fi.brinotra.bbark.network.wahi.QueryLicenseTeamsTransaction;
import fi.brinotra.bbark.network.wahi.UpdateTeamJoiningTransaction;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;
import fi.brinotra.mapview.GeoCoordinateCollectionCollection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.server.LocalServer;

/**
 * Pushed team messages and the push token, from the messaging service on. The licence stays
 * refused, so the app's own requests carry no credentials and the team server refuses them: Bob's
 * teams come in behind the licence check as in TeamsTest (answers fetched with the header the test
 * sets), and what the app then asks of the server is seen in the server's log.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagesTest {
    private static final String ALICE = Credentials.basic("alice", "a1"), BOB = Credentials.basic("bob", "b2");
    private static final String FIREBASE = "POST team-api.example/api/v3/license/firebase";
    private LocalServer server;
    private TeamsManager bobsApp;
    private Team team;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        TestTargets.drop(TeamsManager.class);
        TestTargets.noLicence();
        bobsApp = TeamsManager.getInstance();
        LicenseManager.getInstance().removeListener(bobsApp); // "no licence" would wipe the teams
        team = as(ALICE, new CreateTeamTransaction("Hirvi", "Alice"));
        as(BOB, new JoinTeamTransaction(team.getJoinToken(), "Bob"));
        bobsApp.teamsUpdated(as(BOB, new QueryLicenseTeamsTransaction(null)), true);
        team = bobsApp.getTeam(team.getUUID());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T> T as(String member, HttpTransaction<T> transaction) throws Exception {
        transaction.setHeader("Authorization", member);
        transaction.execute();
        return transaction.get(10, TimeUnit.SECONDS);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** A message as Firebase hands it to the service: sender, then data keys and values. */
    private static void deliver(String from, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        Robolectric.setupService(BarkFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chat(String from, String team) {
        deliver(from, "team", team, "type", "CHAT", "id", "1", "time", LocalServer.time(DateTime.now()),
                "sender", "Alice", "content", "text", "text", "Koira haukkuu");
    }

    private long requests(String request) {
        return new ArrayList<>(server.log).stream().filter(request::equals).count(); // the server logs meanwhile
    }

    @Test
    public void chatMessageIsAddedNotifiedAndSpoken() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Robolectric.buildActivity(BBarkActivity.class).setup();
        App.getInstance().setRunning(true);
        chat("/topics/team-" + team.getUUID(), null);

        assertEquals("Koira haukkuu", team.getMessages().get(0).getText());
        Notification posted = shadowOf((NotificationManager) App.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertEquals("[Alice] Koira haukkuu", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertEquals("Koira haukkuu", speech.getLastSpokenText());

        team.setSpeechOn(false); // now the notification sound plays, and there may be none
        deliver("/topics/team-" + team.getUUID(), "type", "CHAT", "id", "2", "previous", "1", "time", LocalServer.time(DateTime.now()),
                "sender", "Alice", "content", "text", "text", "Hirvi tulee");
        assertEquals("Hirvi tulee", team.getMessages().get(0).getText());
        posted = shadowOf((NotificationManager) App.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
        assertEquals("[Alice] Hirvi tulee", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The refetch's answer is refused (no credentials), so only the request is seen. */
    @Test
    public void updateMessageRefetchesANewerTeam() throws Exception {
        String fetch = "GET team-api.example/api/v3/team/" + team.getUUID();
        deliver(null, "team", team.getUUID().toString(), "type", "UPDATE", "version", "" + team.getVersion());
        deliver(null, "team", team.getUUID().toString(), "type", "UPDATE", "version", "" + (team.getVersion() + 1));
        await(() -> requests(fetch) == 1);
        Thread.sleep(100);
        assertEquals(1, requests(fetch));
    }

    /** Behind the licence check the refetch is answered; the updated team is what the app loads at its next start. */
    @Test
    public void updatedTeamIsKeptAfterRestart() throws Exception {
        await(team::isInitialMessageSetReady); // the refusal of the app's first message fetch rechecks the licence: not after it is given
        ServerTests.freshStart();
        assertTrue(as(ALICE, new UpdateTeamJoiningTransaction(team, UpdateTeamJoiningTransaction.JOINING_OFF)).isSuccessful());
        TestTargets.licensed("bob", "b2"); // from here on the app's requests go as Bob
        deliver(null, "team", team.getUUID().toString(), "type", "UPDATE", "version", "" + (team.getVersion() + 1));
        await(() -> !team.isJoinable());

        TestTargets.drop(TeamsManager.class); // the app starts again
        TeamsManager restarted = TeamsManager.getInstance();
        LicenseManager.getInstance().removeListener(restarted);
        assertEquals(team.getVersion(), restarted.getTeam(team.getUUID()).getVersion());
        assertFalse(restarted.getTeam(team.getUUID()).isJoinable());
    }

    /** The main screen made anew (as on a rotation): a pushed drawing is shown there, and not on the destroyed screen. */
    @Test
    public void pushedDrawingReachesOnlyTheRecreatedMainScreen() throws Exception {
        ServerTests.freshStart();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity destroyed = screen.get();
        screen.recreate();
        GeoCoordinateCollection stroke = new GeoCoordinateCollection();
        stroke.add(new GeoCoordinate(61.5, 23.75));
        stroke.add(new GeoCoordinate(61.51, 23.77));
        GeoCoordinateCollectionCollection drawing = new GeoCoordinateCollectionCollection();
        drawing.add(stroke);
        deliver("/topics/team-" + team.getUUID(), "type", "CHAT", "id", "1", "time", LocalServer.time(DateTime.now()),
                "sender", "Alice", "content", "drawing", "data", Team.Message.getDrawingAsData(drawing));

        Field visuals = MainActivity.class.getDeclaredField("drawingVisuals");
        visuals.setAccessible(true);
        assertEquals(1, ((LongSparseArray<?>) visuals.get(screen.get())).size());
        assertEquals(0, ((LongSparseArray<?>) visuals.get(destroyed)).size());
    }

    @Test
    public void messagesForUnknownTeamsOrMalformedIdsAreDropped() throws Exception {
        chat("/topics/team-" + UUID.randomUUID(), null);
        chat("/topics/team-" + team.getUUID() + "x", null);
        chat(null, UUID.randomUUID().toString());
        chat(null, "team-" + team.getUUID());
        assertTrue(team.getMessages().isEmpty());
    }

    /** The server refuses the token (no credentials), so it is not taken as sent and goes again. */
    @Test
    public void tokenIsSentOneAtATimeUntilTaken() throws Exception {
        BarkFirebaseMessagingService service = Robolectric.setupService(BarkFirebaseMessagingService.class);
        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", Settings.getInstance().firebaseToken.get());
        assertEquals(0, requests(FIREBASE)); // no licence

        LicenseManager licence = LicenseManager.getInstance();
        Method send = LicenseManager.class.getDeclaredMethod("sendFirebaseToken"); // behind the check
        send.setAccessible(true);
        Field updating = LicenseManager.class.getDeclaredField("updatingFBT");
        updating.setAccessible(true);
        send.invoke(licence);
        send.invoke(licence); // while the first is on its way
        await(() -> !updating.getBoolean(licence));
        assertEquals(1, requests(FIREBASE));
        send.invoke(licence);
        await(() -> requests(FIREBASE) == 2);
    }
}
