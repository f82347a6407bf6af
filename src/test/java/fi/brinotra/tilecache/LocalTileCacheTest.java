/*
 * Sets up LocalTileCache on files in a temporary folder and serves tiles from an HTTP server on
 * this machine. It checks that a requested tile is fetched, reported to a listener, then stored as
 * present and up to date, and that it is not fetched again. The steps run in order: setup, wait
 * until the cache is ready, allow loading, register a layer, add the listener, then request.
 */
package fi.brinotra.tilecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalTileCacheTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();
  /**
   * Kept in a field so that tearDown stops the server even when the test fails.
   */
  private HttpServer server;

  @After
  public void tearDown() {
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void fetchedTileIsStoredAndReadBack() throws Exception {
    // The tile source: a server on this machine answering /z/x/y with the tile's own path.
    final AtomicInteger requests = new AtomicInteger();
    // Port 0 lets the system choose a free port, which is read back through getAddress when the
    // URL is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      // The body is the request path, so the stored bytes show which URL was fetched.
      byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // The path is z/x/y for the tile with x = 1, y = 2 and z = 3, which is the order used by the
    // cache calls below.
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/3/1/2";

    File root = dir.getRoot();
    LocalTileCache.setup(new File(root, "tiles"), new File(root, "tiles.index"),
        new File(root, "persist"), 1 << 20);
    LocalTileCache cache = LocalTileCache.getInstance();
    // Setup finishes in the background, so this waits up to 500 × 10 ms = 5 s for the cache to
    // become ready.
    for (int i = 0; i < 500 && !cache.isReady(); i++) {
      Thread.sleep(10);
    }
    assertTrue(cache.isReady());
    cache.setLoadingAllowed(true);
    int layer = cache.layerIndex("test-map", 1, "png", 256);
    final CountDownLatch ready = new CountDownLatch(1);
    // The latch opens on the first tile callback, which may come from another thread. await then
    // gives the test a view of the cache after that callback.
    cache.addTileListener((l, x, y, z, data, generation) -> ready.countDown());

    // The tile is absent before the first request.
    assertEquals(LocalTileCache.TILE_NOT_PRESENT, cache.isTilePresent(layer, 1, 2, 3));
    cache.requestTile(layer, 1, 2, 3, url);
    assertTrue(ready.await(10, TimeUnit.SECONDS));

    assertEquals(LocalTileCache.TILE_PRESENT_UP_TO_DATE, cache.isTilePresent(layer, 1, 2, 3));
    LocalTileCache.TileInfo info = cache.getTileIfPresent(layer, 1, 2, 3);
    assertArrayEquals("/3/1/2".getBytes(StandardCharsets.UTF_8), info.data);
    assertTrue(info.latest);
    // A stored tile is not fetched again.
    cache.requestTile(layer, 1, 2, 3, url);
    // The counter still reads 1, so the second request was answered from the cache.
    assertEquals(1, requests.get());
  }
}
