package fi.brinotra.bbark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.SplashActivity;
import fi.brinotra.bbark.widget.DraggableImageButton;
import fi.brinotra.mapview.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void splashLeadsToMainMap() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.map_view) instanceof Map);
        ListView menu = main.findViewById(R.id.menu_list);
        assertTrue(menu.getAdapter().getCount() > 5);
        ViewGroup layout = main.findViewById(R.id.layout_main);
        int buttons = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof DraggableImageButton && v.getVisibility() == View.VISIBLE)
                buttons++;
        }
        assertTrue(buttons >= 5);
    }
}
