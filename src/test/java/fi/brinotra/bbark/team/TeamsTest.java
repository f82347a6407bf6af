/*
 * Exercises team features end to end against a local stub server that is started before each test
 * and stopped after it. There are two clients. Alice's requests are sent straight through
 * transactions carrying her Basic credentials. Bob's side is the TeamsManager singleton, rebuilt
 * for each test, which receives team lists through teamsUpdated. Most tests first have Alice
 * create a team and Bob join it. They then check messages, roles, markers, joining, safety and
 * refused joins from both sides, polling with the main looper idled until asynchronous effects
 * show.
 */
package fi.brinotra.bbark.team;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.ServerTests;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.network.HttpTransaction;
import fi.brinotra.bbark.network.cloud.ListMarkersTransaction;
import fi.brinotra.bbark.network.cloud.UploadMarkerTransaction;
import fi.brinotra.bbark.network.wahi.CreateTeamTransaction;
import fi.brinotra.bbark.network.wahi.FetchSafetyTargetsTransaction;
import fi.brinotra.bbark.network.wahi.FetchTeamMessagesTransaction;
import fi.brinotra.bbark.network.wahi.FetchTeamTransaction;
import fi.brinotra.bbark.network.wahi.JoinTeamTransaction;
import fi.brinotra.bbark.network.wahi.PostTeamMessageTransaction;
import fi.brinotra.bbark.network.wahi.PublishMarkerToTeamTransaction;
import fi.brinotra.bbark.network.wahi.QueryLicenseTeamsTransaction;
import fi.brinotra.bbark.network.wahi.QuerySafetyTransaction;
import fi.brinotra.bbark.network.wahi.RecallMarkerFromTeamTransaction;
import fi.brinotra.bbark.network.wahi.RemoveTeamMemberTransaction;
import fi.brinotra.bbark.network.wahi.SetSafetyTransaction;
import fi.brinotra.bbark.network.wahi.UpdateTeamJoiningTransaction;
import fi.brinotra.bbark.network.wahi.UpdateTeamMemberRoleTransaction;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Credentials;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

/**
 * Team jobs against the replacement server. The licence stays invalid, so the app sends no
 * credentials: each client's requests carry the header that the licence answer would give, set by
 * the test, and TeamsManager (the app of the second client, Bob) takes the answers behind its
 * licence check, as its refresh does.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamsTest {
    /**
     * Ready-made Basic authorization header values, one per member, that as() puts on a
     * transaction.
     */
    private static final String ALICE = Credentials.basic("alice", "a1"), BOB = Credentials.basic("bob", "b2");
    /**
     * Started anew in setUp and stopped in tearDown, so each test runs against its own server
     * instance.
     */
    private LocalServer server;
    /**
     * Reassigned when a test simulates an app restart, so tests reach Bob's app only through this
     * field.
     */
    private TeamsManager bobsApp;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Dropping the singleton makes getInstance() below build a fresh manager for this test
        // instead of reusing the previous test's one.
        TestTargets.drop(TeamsManager.class);
        TestTargets.noLicence();
        bobsApp = TeamsManager.getInstance();
        LicenseManager.getInstance().removeListener(bobsApp); // "no licence" would wipe the teams
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the transaction with the member's credentials and waits for its answer. */
    private static <T> T as(String member, HttpTransaction<T> transaction) throws Exception {
        transaction.setHeader("Authorization", member);
        transaction.execute();
        // Waits at most ten seconds for the answer.
        return transaction.get(10, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main
        // looper each round so that posted callbacks run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Bob's app refreshes its teams. */
    private void refresh() throws Exception {
        // An empty team list marks Bob's first refresh, and teamsUpdated is told so through its
        // second argument.
        boolean initial = bobsApp.getTeams().isEmpty();
        // The query is given the teams Bob's app already holds, and its answer goes into the
        // manager behind the licence check.
        bobsApp.teamsUpdated(as(BOB, new QueryLicenseTeamsTransaction(bobsApp.getTeams())), initial);
    }

    /** Alice creates a team and Bob joins it with its token; Alice's view of it. */
    private Team aliceCreatesBobJoins() throws Exception {
        Team created = as(ALICE, new CreateTeamTransaction("Hirvi", "Alice"));
        // A null status marks a successful answer; a refused join instead gives a non-null status,
        // as joinWithWrongTokenIsRefusedAndTeamsKept checks.
        assertNull(created.getStatus());
        assertTrue(created.amManager());
        Team joined = as(BOB, new JoinTeamTransaction(created.getJoinToken(), "Bob"));
        assertNull(joined.getStatus());
        assertEquals(created.getUUID(), joined.getUUID());
        // Bob's app learns of the team only through this refresh, so bobsApp.getTeam finds it only
        // afterwards.
        refresh();
        // Alice fetches the team again because her creation answer came before Bob joined, and the
        // caller needs a view that lists Bob.
        return as(ALICE, new FetchTeamTransaction(created.getUUID()));
    }

    @Test
    public void createAndJoinWithToken() throws Exception {
        Team alices = aliceCreatesBobJoins();
        // In each view the first member is the other person: Bob here, and Alice in Bob's view
        // below.
        assertEquals("Bob", alices.getMembers().get(0).getName());
        assertEquals(Team.ROLE_FOLLOWER, alices.getMembers().get(0).getRole());
        Team bobs = bobsApp.getTeam(alices.getUUID());
        assertEquals("Hirvi", bobs.getName());
        assertEquals("Bob", bobs.getUsername());
        // Bob joined as a follower, so his team does not report him as an author either.
        assertFalse(bobs.amAuthor());
        assertEquals("Alice", bobs.getMembers().get(0).getName());
        assertNull(bobs.getMembers().get(0).getTag()); // only managers may act on members
    }

    @Test
    public void textAndVoiceMessagesReachTheOtherMember() throws Exception {
        Team team = aliceCreatesBobJoins();
        assertTrue(as(ALICE, new PostTeamMessageTransaction(team, new Team.Message("Koira haukkuu"))).isSuccessful());
        File amr = File.createTempFile("voice", "amr");
        // Any small content serves: the test checks only that the same bytes, including the zero
        // and negative ones, come back.
        Files.write(amr.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0, -1});
        PostTeamMessageTransaction.Result voice = as(ALICE,
                new PostTeamMessageTransaction(team, new Team.Message(Team.Message.TYPE_VOICE, amr)));
        // The voice message follows the text message, whose id is 1, so its previous points back
        // to that message.
        assertEquals(Long.valueOf(1), voice.getPrevious());

        // The two nulls and the limit of 20 ask for a page that holds both messages, with the text
        // at index 0 and the voice at index 1.
        FetchTeamMessagesTransaction.Result fetched = as(BOB, new FetchTeamMessagesTransaction(team, null, null, 20));
        Team.Message text = fetched.getMessages().get(0);
        assertEquals("Koira haukkuu", text.getText());
        assertEquals("Alice", text.getFrom());
        assertFalse(text.isItMe());
        assertEquals(voice.getData(), fetched.getMessages().get(1).getData());
        // The audio is downloaded directly with the shared HTTP client, using the data path from
        // the post answer resolved against the local server.
        byte[] audio = HttpTransaction.client.newCall(new Request.Builder()
                .url(HttpTransaction.localUrl(voice.getData())).build()).execute().body().bytes();
        assertArrayEquals(Files.readAllBytes(amr.toPath()), audio);
    }

    @Test
    public void roleChangeAndRemovalSeenAfterRefresh() throws Exception {
        Team team = aliceCreatesBobJoins();
        // Taken from Alice's view, because only a manager's view carries the member tags that the
        // role and removal requests need.
        Team.Member bob = team.getMembers().get(0);
        assertTrue(as(ALICE, new UpdateTeamMemberRoleTransaction(team, bob.getTag(), Team.ROLE_AUTHOR)).isSuccessful());
        refresh();
        assertTrue(bobsApp.getTeam(team.getUUID()).amAuthor());

        assertTrue(as(ALICE, new RemoveTeamMemberTransaction(team, bob.getTag())).isSuccessful());
        refresh();
        // After the removal, the refreshed list no longer contains the team, so Bob's app holds no
        // teams at all.
        assertTrue(bobsApp.getTeams().isEmpty());
        assertTrue(as(ALICE, new FetchTeamTransaction(team.getUUID())).getMembers().isEmpty());
    }

    @Test
    public void publishedMarkerIsListedAndRecalled() throws Exception {
        Field instance = TargetManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance by reflection makes setup below build a new TargetManager
        // on this test's data directory.
        instance.set(null, null);
        TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
        TargetManager targets = TargetManager.getInstance();
        // Initialisation runs asynchronously, so the wait ensures lookups by UUID below see a
        // ready manager.
        await(targets::isInitialized);
        Team team = aliceCreatesBobJoins();
        PoiTarget poi = new PoiTarget(UUID.randomUUID(), "CLOUD");
        poi.setName("Passi 7");
        poi.setStyle(TargetStyle.TOWER, TargetColor.RED);
        poi.setPosition(new GeoCoordinate(61.5, 23.75));
        assertTrue(as(ALICE, new UploadMarkerTransaction(poi, true)).isSuccessful());

        assertTrue(as(ALICE, new PublishMarkerToTeamTransaction(team, poi)).isSuccessful());
        refresh();
        // The refresh brings the team's markers into Bob's TargetManager, where the marker keeps
        // the UUID Alice gave it.
        MarkerTarget shared = (MarkerTarget) targets.getTarget(poi.getUUID());
        assertEquals("Passi 7", shared.getName());
        assertEquals(team.getUUID(), shared.getTeam().getUUID());
        // Once published to the team, the marker is gone from Alice's own cloud list; after the
        // recall below it is listed there again.
        assertTrue(as(ALICE, new ListMarkersTransaction()).isEmpty());

        assertTrue(as(ALICE, new RecallMarkerFromTeamTransaction(team, poi)).isSuccessful());
        refresh();
        assertNull(targets.getTarget(poi.getUUID()));
        assertEquals(poi.getUUID(), as(ALICE, new ListMarkersTransaction()).get(0).uuid);
    }

    /** Behind the licence check, Bob's app as a manager of the team: its own update requests set and remove the login. */
    @Test
    public void sharedReviiriLoginGivesMembersTheLayerAndIsRemoved() throws Exception {
        ServerTests.freshStart();
        Team team = aliceCreatesBobJoins();
        assertTrue(as(ALICE, new UpdateTeamMemberRoleTransaction(team, team.getMembers().get(0).getTag(), Team.ROLE_MANAGER))
                .isSuccessful());
        // From here on, Bob's app sends its own requests with Bob's credentials, so the manager
        // role given above takes effect.
        TestTargets.licensed("bob", "b2");
        refresh();
        Team bobs = bobsApp.getTeam(team.getUUID());
        bobs.setReviiri("korpi-era@reviiri.org", "hirvi2024");
        // Each round refreshes Bob's teams, because the map layer is looked up only after a
        // refresh has brought the team back.
        ServerTests.await(() -> {
            refresh();
            return MapManager.getInstance().getMapById("reviiri-areas") != null;
        });

        bobs.setReviiri(null, null);
        // Clearing the login is confirmed on the server rather than locally, by fetching the team
        // until its user id is null.
        ServerTests.await(() -> as(BOB, new FetchTeamTransaction(team.getUUID())).getReviiriUserid() == null);
    }

    @Test
    public void refusedJoiningChangeRollsBack() throws Exception {
        Team team = aliceCreatesBobJoins();
        team.setJoiningEnabled(false); // sent without credentials, so refused
        // The local flag turns false at once, before the server answers.
        assertFalse(team.isJoinable());
        // Once the refusal arrives, the flag is restored to true.
        await(team::isJoinable);
    }

    /**
     * Behind the licence check, Bob's app as a manager, restarted from a team file without "joinable" (joining never
     * set): switching joining on reaches the server.
     */
    @Test
    public void joiningSwitchedOnFromATeamStoredWithoutJoinable() throws Exception {
        ServerTests.freshStart();
        Team team = aliceCreatesBobJoins();
        assertTrue(as(ALICE, new UpdateTeamMemberRoleTransaction(team, team.getMembers().get(0).getTag(), Team.ROLE_MANAGER))
                .isSuccessful());
        // Joining is switched off on the server first, so the stored file holds a joinable key
        // that can then be removed.
        assertTrue(as(ALICE, new UpdateTeamJoiningTransaction(team, UpdateTeamJoiningTransaction.JOINING_OFF)).isSuccessful());
        TestTargets.licensed("bob", "b2");
        refresh();
        File stored = new File(FileStorage.getTeamsDataDirectory(App.getInstance()), team.getUUID() + ".json");
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        // The non-null result proves the key was present; removing it gives a file like one where
        // joining was never set.
        assertNotNull(json.remove("joinable"));
        Files.write(stored.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        TestTargets.drop(TeamsManager.class); // the app starts again
        bobsApp = TeamsManager.getInstance();
        LicenseManager.getInstance().removeListener(bobsApp);

        Team bobs = bobsApp.getTeam(team.getUUID());
        // With the key missing, the loaded team reads as not joinable.
        assertFalse(bobs.isJoinable());
        bobs.setJoiningEnabled(true);
        assertTrue(bobs.isJoinable());
        ServerTests.await(() -> as(BOB, new FetchTeamTransaction(team.getUUID())).isJoinable());
        // Unlike in refusedJoiningChangeRollsBack, the accepted request leaves the local flag as
        // it was set.
        assertTrue(bobs.isJoinable());
    }

    @Test
    public void safetyOnAndOff() throws Exception {
        // near lies about 0.56 km north and 0.53 km east of stand, roughly 0.77 km away.
        GeoCoordinate stand = new GeoCoordinate(61.5, 23.75), near = new GeoCoordinate(61.505, 23.76);
        assertTrue(as(ALICE, new SetSafetyTransaction(true)).isSuccessful());
        assertEquals("ACTIVE", as(ALICE, new QuerySafetyTransaction()).getStatus());
        // Alice's fetch gives the server her position at stand, which Bob's fetch from near then
        // finds as one target.
        as(ALICE, new FetchSafetyTargetsTransaction(stand));
        as(BOB, new SetSafetyTransaction(true));
        assertEquals(1, as(BOB, new FetchSafetyTargetsTransaction(near)).getTargets().size());

        assertTrue(as(ALICE, new SetSafetyTransaction(false)).isSuccessful());
        assertEquals("INACTIVE", as(ALICE, new QuerySafetyTransaction()).getStatus());
        // After Alice switches safety off, she is no longer among the targets that Bob sees.
        assertTrue(as(BOB, new FetchSafetyTargetsTransaction(near)).getTargets().isEmpty());
    }

    @Test
    public void joinWithWrongTokenIsRefusedAndTeamsKept() throws Exception {
        Team team = aliceCreatesBobJoins();
        assertNotNull(as(BOB, new JoinTeamTransaction("WRONG123", "Bob")).getStatus());

        // A one-element array lets the callback write the result, and starting it at team means a
        // null proves the callback ran with a refusal.
        final Team[] joined = {team};
        bobsApp.joinTeam("WRONG123", "Bob", t -> joined[0] = t);
        await(() -> joined[0] == null);
        // The failed join leaves Bob's existing membership untouched.
        assertEquals(1, bobsApp.getTeams().size());
        assertEquals(team.getUUID(), bobsApp.getTeams().get(0).getUUID());
    }
}
