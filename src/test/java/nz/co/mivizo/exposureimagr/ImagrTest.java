/*
 * Tests image loading through Imagr under Robolectric, against a local HTTP server that serves PNG
 * bytes from the served map and counts hits per path in requests. setUp turns caching on, routes
 * AsyncTask work into the downloads list and starts the server. Each test then queues loads, calls
 * runDownloads to run that work and drain the main looper, and checks the width of the bitmap
 * placed in the view, the request counts or the cache folder. Because queued work runs only inside
 * runDownloads, each test decides exactly when network and file reads happen.
 */
package nz.co.mivizo.exposureimagr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImagrTest {
    /**
     * Work captured by the overridden AsyncTask executor; it is added to on the test thread and
     * emptied only by runDownloads.
     */
    private final List<Runnable> downloads = new ArrayList<>();
    /**
     * Updated from the server's handler thread, hence the concurrent map; a path never requested
     * has no entry, so get returns null for it.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private Activity activity;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The flag is static, so it is set before every test rather than inheriting whatever an
        // earlier test left.
        Imagr.allowImageCaching = true;
        // Tasks are stored instead of run, so a load into a view reaches the server only when
        // runDownloads is called.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        activity = Robolectric.buildActivity(Activity.class).get();
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            byte[] body = served.get(path);
            // A missing path answers 404 with length -1, meaning no body; a known path answers 200
            // with its exact byte length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Runs the captured tasks in queue order on the test thread and clears the list so they never
     * run twice, then idles the main looper so results posted back to the UI thread reach the
     * views.
     */
    private void runDownloads() {
        for (Runnable download : downloads) download.run();
        downloads.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the view holds a BitmapDrawable with a bitmap; any other drawable fails the cast.
     */
    private static int shownWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /**
     * The tests count files in this folder under the cache directory to see whether a download was
     * written to disk.
     */
    private File cacheFolder() {
        return new File(activity.getCacheDir(), "exposure_imagr_image_cache");
    }

    @Test
    public void rawResourceIsShown() {
        ImageView view = new ImageView(activity);
        // No runDownloads here, so the resource is expected to be shown before into returns.
        Imagr.with(activity).load(android.R.drawable.star_on).into(view);
        assertEquals(true, shownWidth(view) > 0);
    }

    @Test
    public void nullContextThrows() {
        assertThrows(IllegalArgumentException.class, () -> Imagr.with(null));
    }

    @Test
    public void everyContextGetsTheSharedManager() throws Exception {
        RequestManager manager = Imagr.with(activity);
        assertSame(manager, Imagr.with(new ContextWrapper(activity)));
        assertSame(manager, Imagr.with(RuntimeEnvironment.getApplication()));
        RequestManager[] fromBackground = new RequestManager[1];
        // A one-element array lets the lambda hand its result back to the test thread after join.
        Thread thread = new Thread(() -> fromBackground[0] = Imagr.with(activity));
        thread.start();
        thread.join();
        assertSame(manager, fromBackground[0]);
    }

    @Test
    public void urlIsDownloadedOnceThenShownFromCache() throws Exception {
        served.put("/p2.png", png(7, 3));
        ImageView view = new ImageView(activity);
        Imagr.with(activity).load(base + "/p2.png").into(view);
        runDownloads();
        assertEquals(7, shownWidth(view));
        assertEquals(1, cacheFolder().list().length);

        ImageView again = new ImageView(activity);
        Imagr.with(activity).load(base + "/p2.png").into(again);
        runDownloads();
        assertEquals(7, shownWidth(again));
        // A single hit after two loads shows the second view was filled from the cache, not the
        // network.
        assertEquals(1, (int) requests.get("/p2.png"));
    }

    @Test
    public void fileAndContentUrisAreShown() throws Exception {
        File file = new File(activity.getFilesDir(), "photo.png");
        Files.write(file.toPath(), png(5, 2));
        ImageView view = new ImageView(activity);
        Imagr.with(activity).load(Uri.fromFile(file)).into(view);
        runDownloads();
        assertEquals(5, shownWidth(view));

        Uri gallery = Uri.parse("content://media/external/images/media/1");
        // The shadow resolver returns this registered stream when the content URI is opened.
        shadowOf(activity.getContentResolver()).registerInputStream(gallery,
                new ByteArrayInputStream(png(4, 2)));
        Imagr.with(activity).load(gallery).into(view);
        runDownloads();
        assertEquals(4, shownWidth(view));
    }

    @Test
    public void twoLoadsInARowShowTheirOwnImages() throws Exception {
        served.put("/p3.png", png(3, 3));
        served.put("/p4.png", png(4, 4));
        ImageView v1 = new ImageView(activity);
        ImageView v2 = new ImageView(activity);
        Imagr.with(activity).load(base + "/p3.png").into(v1);
        Imagr.with(activity).load(base + "/p4.png").into(v2);
        runDownloads();
        assertArrayEquals(new int[] {3, 4}, new int[] {shownWidth(v1), shownWidth(v2)});
        // No runDownloads follows, so the earlier p3 image must be shown at once, and the counts
        // below confirm no extra request was made.
        Imagr.with(activity).load(base + "/p3.png").into(v2);
        assertEquals(3, shownWidth(v2));
        assertEquals(1, (int) requests.get("/p3.png"));
        assertEquals(1, (int) requests.get("/p4.png"));
    }

    @Test
    public void failedDownloadIsTriedAgain() throws Exception {
        ImageView view = new ImageView(activity);
        Imagr.with(activity).load(base + "/late.png").into(view);
        runDownloads();
        // After the 404 the view still holds a BitmapDrawable, but with no bitmap.
        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());

        served.put("/late.png", png(6, 2));
        Imagr.with(activity).load(base + "/late.png").into(view);
        runDownloads();
        assertEquals(6, shownWidth(view));
        // Two hits mean the failed first attempt was not cached and the second load went back to
        // the server.
        assertEquals(2, (int) requests.get("/late.png"));
    }

    @Test
    public void cacheTurnedOffBeforeTheFirstLoadStaysOff() throws Exception {
        served.put("/p5.png", png(2, 2));
        // Caching is turned off before this test's first load, so both loads go to the server and
        // no cache folder is created.
        Imagr.get(activity, false);
        Imagr.with(activity);
        RequestManager manager = new RequestManagerRetriever().get(activity);
        manager.load(base + "/p5.png").into(new ImageView(activity));
        runDownloads();
        manager.load(base + "/p5.png").into(new ImageView(activity));
        runDownloads();
        assertEquals(false, cacheFolder().exists());
        assertEquals(2, (int) requests.get("/p5.png"));
    }
}
