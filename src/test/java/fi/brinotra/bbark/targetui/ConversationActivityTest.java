package fi.brinotra.bbark.targetui;

import static fi.brinotra.bbark.targetui.Screens.texts;
import static fi.brinotra.bbark.targetui.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TestTargets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        Screens.freshTargets();
        App.getInstance().checkUiFlag(R.id.ui_started_up); // as MainActivity does on its first start
        LicenseManager.getInstance().onStart(); // no licence key: "NO LICENSE", as on a first start
        LicenseManager.getInstance().onStop();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void conversationShowsCollarMessagesAndSendsNew() throws Exception {
        MobileTarget rex = TestTargets.collar(server, "+358402222222", null, false);
        Screens.point(server, rex, 2, "Found a bird");
        Screens.point(server, rex, 1, null);
        Intent intent = new Intent(App.getInstance(), ConversationActivity.class).putExtra("target", rex.getUUID().toString());
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        View messages = conversation.findViewById(R.id.messages);
        waitFor(() -> texts(messages).contains("Found a bird"));
        assertEquals("+358402222222", conversation.getSupportActionBar().getTitle());

        // The message goes to the cloud; the app sends no credentials while the licence is refused, so its
        // answer (which would add the message) is a refusal.
        ((EditText) conversation.findViewById(R.id.new_message)).setText("On my way");
        conversation.findViewById(R.id.send).performClick();
        waitFor(() -> server.log.contains("POST cloud.example/api/v2/target/" + rex.getUUID() + "/data"));
        assertEquals("", ((EditText) conversation.findViewById(R.id.new_message)).getText().toString());
    }
}
