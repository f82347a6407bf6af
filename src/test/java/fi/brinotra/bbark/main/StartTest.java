/*
 * Follows one launch from SplashActivity into MainActivity on a fixed 360x640 dp xhdpi screen with
 * native graphics. It checks the map view, the menu length and the visible draggable buttons, then
 * renders the whole window into a bitmap. Each test gets its own LocalServer, started in setUp and
 * stopped in tearDown, so tile requests made while drawing are answered and logged locally.
 */
package fi.brinotra.bbark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.LocalServer;

/**
 * The app's start under Robolectric, its host here: the replacement server, SplashActivity, then
 * MainActivity. The screen it reaches is written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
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
    public void splashLeadsToMainMap() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric records the next activity instead of launching it, so MainActivity is built
        // from that same intent and receives whatever extras the splash put in it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the work posted to the main looper during setup, so the views below are in their
        // started state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.map_view) instanceof Map);
        ListView menu = main.findViewById(R.id.menu_list);
        // Strictly more than five entries, so a menu with exactly five fails.
        assertTrue(menu.getAdapter().getCount() > 5);
        ViewGroup layout = main.findViewById(R.id.layout_main);
        int buttons = 0;
        // Only direct children of the main layout are counted, and only those that are
        // DraggableImageButton and VISIBLE; nested or hidden buttons do not count toward the five.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof DraggableImageButton && v.getVisibility() == View.VISIBLE)
                buttons++;
        }
        assertTrue(buttons >= 5);
    
        // Drawn twice: the first draw asks for the map's tiles and sets the scale; they come, the
        // screen is laid out again, and the second draw is the picture.
        View decor = main.getWindow().getDecorView();
        // The decor view must already be laid out here, since Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // Polls the server log at most 300 times, 10 ms apart, for roughly 3 s, stopping at the
        // first request containing a tiles path; if none comes, the test goes on and draws anyway.
        for (int i = 0; i < 300 && server.log.stream().noneMatch(request -> request.contains("/tiles/")); i++)
            Thread.sleep(10);
        Thread.sleep(300);
        // After a further real 300 ms, advances the main looper clock by 500 ms so the delayed
        // relayout and redraw work runs before the second draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target directory is not there; quality 100 has no effect on
        // lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
