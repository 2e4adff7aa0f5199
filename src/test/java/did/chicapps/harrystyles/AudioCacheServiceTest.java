/*
 * Runs AudioCacheService under Robolectric against a local HttpServer that serves numbered bodies,
 * and records the cache's local broadcasts through LocalBroadcasts. setUp creates the service with
 * a START intent. Each test then drives it through start intents or direct calls. The work that
 * the service queues as further started services does not run on its own: runStartedServices pops
 * each queued intent and calls onHandleIntent on the test thread, so the tests control when
 * downloads and loads happen. tearDown must unregister the recorders and delete the cache
 * directory, because both outlive a test.
 */
package did.chicapps.harrystyles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * One prefix serves the actions, the extras and the broadcast names alike.
     */
    private static final String PREFIX = "did.chicapps.harrystyles.";

    private Application context;
    private HttpServer server;
    /**
     * Synchronized because the HttpServer handler runs on the server's own threads. Its size, read
     * after each add, also numbers the response bodies, so the first request gets "body 1".
     */
    private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<>());
    private LocalBroadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // *.mp3 answers audio with a body that counts the requests, page.html answers HTML, the rest 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            final byte[] body = ("body " + acceptHeaders.size() + " of " + path).getBytes(StandardCharsets.UTF_8);
            // Only .mp3 and .html count as found, so "/missing.mp3x" gets a 404. Every path not
            // ending in .mp3, the 404s included, is labelled text/html.
            final boolean found = path.endsWith(".mp3") || path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The body length is fixed before writing, so the response is sent with a
            // Content-Length rather than chunked.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Short names are widened here to full actions; LocalBroadcasts.actions() cuts them back
        // to the part after the last dot.
        final String[] names = {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"};
        for (int i = 0; i < names.length; i++) {
            names[i] = PREFIX + "AudioCache.broadcast." + names[i];
        }
        broadcasts = new LocalBroadcasts(context, names);
        // The service is created and started once per test, with flags 0 and start id 1.
        controller = Robolectric.buildService(AudioCacheService.class, cacheIntent("action.START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide instance, so the recorders are unregistered;
        // otherwise the next test would also see their broadcasts. The service object is still
        // read after destroy, for its cache directory.
        controller.destroy();
        LocalBroadcasts.unregisterAll();
        server.stop(0);
        deleteAll(new File(service.getCacheDirectory()));
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a directory
     * that is not empty. listFiles gives null for a plain or missing file, which ends the loop.
     */
    private static void deleteAll(File file) {
        final File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    private static Intent cacheIntent(String action) {
        return new Intent(PREFIX + "AudioCache." + action);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent downloadIntent(String url) {
        return cacheIntent("action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url);
    }

    /**
     * withIntent replaces the intent that the controller delivers, so the running instance
     * receives it through onStartCommand.
     */
    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs, as the host would, each service that was asked for, in order, with the main looper idled after each. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes the intent it returns. Services queued while one of them
        // runs are picked up by the same loop.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            final Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            final Object started = Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), intent).create().get();
            // Called by reflection because onHandleIntent is protected and the worker thread that
            // would call it is never started here. Idling afterwards delivers the local broadcasts
            // that the service posted.
            final Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(started, intent);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void boundClientGetsTheServiceAndItsStatusChanges() throws Exception {
        final LocalBroadcasts statusChanges = new LocalBroadcasts(context, PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        // onBind is expected to return a ServiceBinder holding the service as its AudioCacheApi.
        @SuppressWarnings("unchecked")
        final AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(cacheIntent("action.START"))).getService();
        final List<String> told = new ArrayList<>();
        api.setStatusListener((key, status) -> told.add(key + " " + status));

        api.setItemSizeAndStatus("item", 42, CacheItem.Status.QUEUED);
        // The listener has already been told when the setter returns, so the status change reaches
        // it synchronously.
        assertEquals(Arrays.asList("item QUEUED"), told);
        final Intent change = statusChanges.last("STATUS_CHANGE");
        assertEquals("item", change.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(42, api.getItem("item").size);
        // an item is cached only while it is kept
        assertTrue(api.containsItem("item"));
        assertFalse(api.isItemCached("item"));
        api.setItemKeep("item", true);
        assertTrue(api.isItemCached("item"));
        assertFalse(api.containsItem("other"));
        // An unknown key has no path and yields an empty string.
        assertEquals("", api.getItemPath("other"));
    }

    @Test
    public void downloadFetchesItemsIntoTheCache() throws Exception {
        final String first = url("/first.mp3");
        final String second = url("/second.mp3");
        // Autoplay hands this PendingIntent to the download, and the pending intent fires as an
        // ordinary broadcast.
        final PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(downloadIntent(first).putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        // A download that was queued returns true, and the service stays in the foreground while
        // downloads are pending.
        assertTrue(service.downloadWithoutOverwrite(second));
        assertFalse(shadowOf(service).isForegroundStopped());
        runStartedServices();

        // runStartedServices handles the queue in order, so the first item finishes before the
        // second starts.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
        assertEquals(Arrays.asList("audio/*", "audio/*"), acceptHeaders);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(first).status);
        assertTrue(service.isItemCached(second));
        // Bodies 1 and 2 show that each URL was fetched exactly once, in the order queued.
        assertEquals("body 1 of /first.mp3", read(service.getItemPath(first)));
        assertEquals("body 2 of /second.mp3", read(service.getItemPath(second)));
        assertEquals(service.getItemPath(second), broadcasts.last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // Index 0 is the connectivity broadcast sent in setUp, so the autoplay broadcast is the
        // second one recorded.
        assertEquals("test.AUTOPLAY", shadowOf(context).getBroadcastIntents().get(1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedItemsOverwriteAndConnectivityDecideWhetherToFetch() throws Exception {
        final String item = url("/item.mp3");
        service.downloadWithoutOverwrite(item);
        runStartedServices();

        // cached with its file present: no fetch, and the download notification stays down
        assertTrue(service.downloadWithoutOverwrite(item));
        // Index 2 follows the first download's DOWNLOADING and DOWNLOADED.
        assertEquals("ALREADY_IN_CACHE", broadcasts.actions().get(2));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE fetches the file again
        start(downloadIntent(item).putExtra(PREFIX + "extra.OVERWRITE", true));
        runStartedServices();
        // Body 2 means the server was asked a second time, so OVERWRITE skipped the cache check.
        assertEquals("body 2 of /item.mp3", read(service.getItemPath(item)));

        assertFalse(service.downloadWithoutOverwrite(""));
        final Intent offline = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The offline flag has to be delivered by idling the main looper before the next download
        // sees it.
        context.sendBroadcast(offline.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        ShadowLooper.idleMainLooper();
        // While offline, the download is refused outright: nothing is queued and the foreground
        // state stays stopped.
        assertFalse(service.downloadWithoutOverwrite(url("/other.mp3")));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedFetchIsAnError() throws Exception {
        // page.html is answered with 200 but labelled text/html, so only its content type can make
        // it fail.
        final String page = url("/page.html");
        final String missing = url("/missing.mp3x");
        service.downloadWithoutOverwrite(page);
        service.downloadWithoutOverwrite(missing);
        runStartedServices();

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions());
        final Intent refused = broadcasts.received.get(1);
        assertEquals(page, refused.getStringExtra(PREFIX + "extra.FILE"));
        // The header sent was "text/html; charset=utf-8", yet the message names only the media
        // type, without its parameters.
        assertEquals("Unacceptable content type text/html", refused.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals("HTTP 404 Not Found", broadcasts.last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        // A refused fetch leaves no file behind at the item's path.
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheFileIsSavedAndLoaded() throws Exception {
        // Switching to a cache file that does not exist queues a loader, and that loader
        // broadcasts ERROR.
        service.switchCacheMap("saved_cache", false);
        runStartedServices();
        // the file does not exist yet
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());

        service.setItemSizeAndStatus("item", 7, CacheItem.Status.READY);
        service.setItemKeep("item", true);
        start(cacheIntent("action.SAVE_CACHE"));
        runStartedServices();
        assertEquals("saved_cache", broadcasts.last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // Dropping the in-memory map for saved_cache forces the next switch back to read the file
        // instead of reusing the map.
        AudioCacheService.putCacheMap("saved_cache", null);
        service.switchCacheMap("empty_cache", false);
        service.switchCacheMap("saved_cache", false);
        // The item is missing until the queued loader has run.
        assertFalse(service.containsItem("item"));
        runStartedServices();
        assertEquals("saved_cache", broadcasts.last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(7, service.getItem("item").size);
        assertTrue(service.isItemCached("item"));

        // LOAD_CACHE rereads the file, so the unsaved size 8 is replaced by the saved 7.
        service.setItemSize("item", 8);
        start(cacheIntent("action.LOAD_CACHE"));
        runStartedServices();
        assertEquals(7, service.getItem("item").size);
        assertEquals(Arrays.asList("ERROR", "SAVED", "LOADED", "LOADED"), broadcasts.actions());
    }

    @Test
    public void mergeAndDeleteLoadMergesTheCurrentItemsAndDeletesTheLoadedFile() throws Exception {
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setSize("loaded", 3);
        other.writeTo(context.getFileStreamPath("other_cache"));
        service.switchCacheMap("current_cache", false);
        // Drops the loader queued by switchCacheMap, so only the merging loader below runs.
        shadowOf(context).clearStartedServices();
        service.setItemSize("current", 5);

        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "other_cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        runStartedServices();
        assertEquals("other_cache", broadcasts.last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(3, service.getItem("loaded").size);
        assertEquals(5, service.getItem("current").size);
        // Merging keeps the current map object registered under its own name and removes the
        // loaded file's map from the registry.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current_cache"));
        assertNull(AudioCacheService.getCacheMap("other_cache"));
        // The loaded file may still exist when LOADED arrives, so this polls for up to 500 × 10 ms
        // = 5 s.
        for (int i = 0; i < 500 && context.getFileStreamPath("other_cache").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(context.getFileStreamPath("other_cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        final String item = url("/elsewhere.mp3");
        service.switchCacheMap("first_cache", false);
        service.downloadWithoutOverwrite(item);
        // The download was queued while first_cache was active, and the switch happens before it
        // runs.
        service.switchCacheMap("second_cache", false);
        runStartedServices();

        assertEquals(item, broadcasts.last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        // The result goes into first_cache's file, not into the map now in use, so it is read back
        // from that file.
        assertFalse(service.containsItem(item));
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(context.getFileStreamPath("first_cache"));
        assertTrue(saved.isCached(item));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(item).status);
        assertEquals("body 1 of /elsewhere.mp3", read(saved.getPath(item)));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() throws Exception {
        final String item = url("/deleted.mp3");
        service.downloadWithoutOverwrite(item);
        runStartedServices();
        final String path = service.getItemPath(item);

        // DELETE is handled in onStartCommand itself, so no queued service has to run before the
        // checks.
        start(cacheIntent("action.DELETE").putExtra(PREFIX + "extra.FROM_URI", item));
        assertEquals(path, broadcasts.last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(item));
        // Deleting keeps the entry, back at READY, and only uncaches it; a second delete therefore
        // returns false.
        assertEquals(CacheItem.Status.READY, service.getItem(item).status);
        assertFalse(service.deleteCacheItem(item));
    }

    @Test
    public void limitDropsTheLeastRecentlyUsedItemsAndDeletesTheirFiles() throws Exception {
        final File directory = new File(service.getCacheDirectory());
        directory.mkdirs();
        service.cacheMap.setFileName("oldest", "oldest.mp3");
        final File oldest = new File(service.getItemPath("oldest"));
        // A one-byte file gives the eviction a real file to delete.
        Files.write(oldest.toPath(), new byte[] {1});
        service.cacheMap.setFileName("undeletable", "undeletable");
        final File undeletable = new File(service.getItemPath("undeletable"));
        // A directory with a child cannot be removed by File.delete, which makes its eviction
        // fail.
        new File(undeletable, "inside").mkdirs();
        // oldest + undeletable + (N − 2) items = N entries, where N is the default cache size, so
        // the cache is exactly full.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 2; i++) {
            service.setItemStatus("item" + i, CacheItem.Status.READY);
        }
        assertTrue(service.containsItem("oldest"));

        // Each of these two additions evicts one entry, least recently used first: oldest, then
        // undeletable. The failed delete still drops the entry but broadcasts ERROR, and item0
        // survives.
        service.setItemStatus("newest", CacheItem.Status.READY);
        service.setItemStatus("newer", CacheItem.Status.READY);
        assertEquals(Arrays.asList("DELETED", "ERROR"), broadcasts.actions());
        assertEquals(oldest.getPath(), broadcasts.last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("Unable to delete file " + undeletable.getPath(),
                broadcasts.last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertFalse(oldest.exists());
        assertFalse(service.containsItem("oldest"));
        assertFalse(service.containsItem("undeletable"));
        assertTrue(service.containsItem("item0"));
    }
}
