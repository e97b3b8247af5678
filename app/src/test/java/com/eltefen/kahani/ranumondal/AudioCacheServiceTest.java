/*
 * Tests AudioCacheService under Robolectric against a local HTTP server that serves AUDIO, or a
 * small HTML page for paths ending in .html. Services the cache starts do not run on their own:
 * runNext takes the next started intent and builds that service, and await polls the main looper
 * until the wanted broadcast arrives. Each test therefore steps through a command, the worker it
 * starts and the broadcasts that follow, in that order.
 */
package com.eltefen.kahani.ranumondal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioCacheService as Android does, and runs each service it starts from its intent. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PACKAGE = "com.eltefen.kahani.ranumondal.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";
    private static final String PROGRESS = PACKAGE + "FileDownloader.broadcast.PROGRESS";
    /**
     * Filled in setUp; 20000 bytes need at least three reads of 8192 bytes, so a download sends
     * several PROGRESS broadcasts.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast lands here, and await takes them out one by one.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The bytes wrap every 256, so a misplaced chunk in the downloaded file fails the byte
        // comparison.
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port; uri reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The fixed length sets Content-Length, which FileDownloader reports as TOTAL_BYTES.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        // PROGRESS comes straight from FileDownloader; the others are the cache service's own
        // broadcasts.
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(BROADCAST + event);
        // send adds CATEGORY_DEFAULT to every broadcast, and the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Creates the service and delivers the START command with start id 1.
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(PACKAGE + "AudioCache.action.START")).create().startCommand(0, 1);
        service = controller.get();
        // The binder hands back the service object itself, so api calls run directly on it.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void command(String action, String extra, String value) {
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 2);
    }

    /** Builds and starts the service that is started next, from the intent it was started with. */
    private <T extends Service> T runNext(Class<T> type) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, idling the main looper so work posted there can start
        // the service; if none starts, intent stays null and the test fails on it.
        Intent intent;
        for (int i = 0; (intent = shadowOf(context).getNextStartedService()) == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when the cache started another service than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Delivering the intent hands it to the worker, whose broadcasts await then picks up.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms; each round idles the main looper first so posted broadcasts
        // are delivered.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
                if (intent.getAction().equals(action)) {
                    // Removing it means a later await for the same action needs a new broadcast,
                    // and returning at once keeps the loop off the changed list.
                    received.remove(intent);
                    return intent;
                }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** Opens a cache file that is not on disk: the loader finds none and the service says so. */
    private void openMissingCache(String fileName) throws InterruptedException {
        service.openCache(fileName, false);
        runNext(AudioCacheLoader.class);
        // The missing file is reported as ERROR with an empty FILE extra.
        assertEquals("", await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
    }

    /**
     * Returns the path the cache gave the file, read from the DOWNLOADED broadcast.
     */
    private String download(String name) throws InterruptedException {
        command("DOWNLOAD", "FROM_URI", uri(name));
        runNext(FileDownloader.class);
        return await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    /**
     * The cache path ends as AudioCacheMap.getDirectory builds it, and a URI never downloaded is
     * not cached.
     */
    @Test
    public void startsAndBinds() {
        assertTrue(api.getCachePath().endsWith("cache/audio"));
        assertFalse(api.isCached(uri("a.mp3")));
    }

    @Test
    public void downloadsWithProgressAndRefusesHtml() throws Exception {
        command("DOWNLOAD", "FROM_URI", uri("song.mp3"));
        // Right after the command the service is in the foreground, and it leaves it once the
        // download ends.
        assertFalse(shadowOf(service).isForegroundStopped());
        runNext(FileDownloader.class);
        Intent progress = await(PROGRESS);
        // TOTAL_BYTES is the server's Content-Length, 20000.
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, api.getFilePath(uri("song.mp3")));
        assertTrue(api.isAvailable(uri("song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The server answers 200 but with text/html, which the cache refuses; the item ends as
        // ERROR and no file is left.
        command("DOWNLOAD", "FROM_URI", uri("page.html"));
        runNext(FileDownloader.class);
        await(BROADCAST + "ERROR");
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(uri("page.html")).status);
        assertFalse(new File(api.getFilePath(uri("page.html"))).exists());
    }

    /**
     * Both URIs end in same.mp3, so the second gets a numbered name from createFileName, such as
     * 1_same.mp3.
     */
    @Test
    public void urisOfTheSameFileNameGetTheirOwnFiles() throws Exception {
        String first = download("one/same.mp3");
        String second = download("two/same.mp3");
        assertFalse(first.equals(second));
        assertTrue(new File(first).exists() && new File(second).exists());
    }

    /**
     * A URI already downloaded is answered with ALREADY_IN_CACHE and no worker, and offline
     * downloadItem refuses; in both cases the service leaves the foreground.
     */
    @Test
    public void cachedOrOfflineDownloadLeavesTheForeground() throws Exception {
        // Opening a cache registers a map, so each download after it is followed by an
        // AudioCacheSaver run.
        openMissingCache("cached.cache");
        String path = download("cached.mp3");
        runNext(AudioCacheSaver.class);
        await(BROADCAST + "SAVED");
        Thread.sleep(2);
        command("DOWNLOAD", "FROM_URI", uri("cached.mp3"));
        assertEquals(path, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class);
        await(BROADCAST + "SAVED");

        // ConnectivityChecker reads the no-connectivity extra; its flag is static, so it is reset
        // in finally or later tests would run offline.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertFalse(api.downloadItem(uri("offline.mp3")));
            assertTrue(shadowOf(service).isForegroundStopped());
            // Offline, no FileDownloader is started at all.
            assertNull(shadowOf(context).getNextStartedService());
        } finally {
            // Without the extra, the checker counts as connected again.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }

        // the count is back at zero: the next download's end leaves the foreground
        download("next.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * DELETE removes the file and reports its path; the item is then no longer available.
     */
    @Test
    public void deletesADownloadedFile() throws Exception {
        String path = download("gone.mp3");
        command("DELETE", "FROM_URI", uri("gone.mp3"));
        assertEquals(path, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isAvailable(uri("gone.mp3")));
    }

    /**
     * An empty FILENAME saves under the open cache's name, save.cache, and ONLY_IF_CHANGED starts
     * no saver until an item changes.
     */
    @Test
    public void savesOnlyWhenChanged() throws Exception {
        openMissingCache("save.cache");
        api.setItemStatus(uri("saved.mp3"), CacheItem.Status.READY);
        command("SAVE_CACHE", "FILENAME", "");
        runNext(AudioCacheSaver.class);
        assertEquals("save.cache", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(context, "save.cache").contains(uri("saved.mp3")));

        Intent onlyIfChanged = new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 3);
        assertNull(shadowOf(context).getNextStartedService());

        Thread.sleep(2);
        api.setItemStatus(uri("saved.mp3"), CacheItem.Status.QUEUED);
        service.onStartCommand(onlyIfChanged, 0, 4);
        runNext(AudioCacheSaver.class);
    }

    /**
     * A load asked for while a save of the same file is pending starts only after SAVED, and a
     * different file loads afterwards as well.
     */
    @Test
    public void loadWaitsForTheSaveThenOpensTheFile() throws Exception {
        openMissingCache("load.cache");
        api.setItemStatus(uri("kept.mp3"), CacheItem.Status.READY);
        command("SAVE_CACHE", "FILENAME", "load.cache");
        runNext(AudioCacheSaver.class);
        command("LOAD_CACHE", "FILENAME", "load.cache");
        assertNull(shadowOf(context).getNextStartedService());

        await(BROADCAST + "SAVED");
        // Set after the save and before the load, yet still cached once LOADED arrives.
        api.setItemStatus(uri("added.mp3"), CacheItem.Status.READY);
        runNext(AudioCacheLoader.class);
        await(BROADCAST + "LOADED");
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(api.isCached(uri("kept.mp3")));
        assertTrue(api.isCached(uri("added.mp3")));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(uri("other.mp3"), CacheItem.Status.READY);
        other.write(context, "other.cache");
        command("LOAD_CACHE", "FILENAME", "other.cache");
        runNext(AudioCacheLoader.class);
        await(BROADCAST + "LOADED");
        assertTrue(api.isCached(uri("other.mp3")));
    }

    /**
     * The loader is started directly with MERGE_AND_DELETE: the old file's items join the open
     * cache, the file leaves private storage, and a notfound_ preference for it is set.
     */
    @Test
    public void mergesAndDeletesAnOldFile() throws Exception {
        openMissingCache("current.cache");
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus(uri("old.mp3"), CacheItem.Status.READY);
        old.write(context, "old.cache");

        Intent load = new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        await(BROADCAST + "LOADED");
        assertTrue(api.isCached(uri("old.mp3")));
        // The delete happens after LOADED, so the test polls for it.
        for (int i = 0; i < 1000 && context.getFileStreamPath("old.cache").exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(context.getFileStreamPath("old.cache").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.cache", false));
    }

    /**
     * The DOWNLOAD intent is held back until another cache is opened, so the finished download
     * belongs to a closed file and AudioCacheUpdater writes it there, not into the open map.
     */
    @Test
    public void downloadForAClosedCacheFileIsRecordedByTheUpdater() throws Exception {
        openMissingCache("first.cache");
        command("DOWNLOAD", "FROM_URI", uri("late.mp3"));
        Intent download = shadowOf(context).getNextStartedService();
        openMissingCache("second.cache");

        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        runNext(AudioCacheUpdater.class);
        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertFalse(api.isCached(uri("late.mp3")));
        AudioCacheMap first = AudioCacheMap.read(context, "first.cache");
        assertTrue(first.isDownloaded(uri("late.mp3")));
        assertEquals(path, first.getFilePath(uri("late.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Api setters broadcast STATUS_CHANGE with the key as FILE; SET_ITEM applies a known status
     * name and ignores an unknown or missing one without a broadcast.
     */
    @Test
    public void itemCallsAndSetItemBroadcastStatusChanges() throws Exception {
        String key = uri("item.mp3");
        api.setProgressAndStatus(key, 40, CacheItem.Status.DOWNLOADING);
        Intent change = await(BROADCAST + "STATUS_CHANGE");
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        api.setItemFlag(key, true);
        assertTrue(api.isAvailable(key));
        assertEquals(40, api.getCacheItem(key).progress);
        // The display name is the URI's last path segment.
        assertEquals("item.mp3", api.getDisplayName(key));

        Intent setItem = new Intent(PACKAGE + "AudioCache.action.SET_ITEM").putExtra(EXTRA + "FROM_URI", key);
        service.onStartCommand(new Intent(setItem).putExtra(EXTRA + "STATUS", "ERROR"), 0, 2);
        assertEquals("ERROR", await(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(key).status);

        // Cleared so the assertion below sees only broadcasts of the two ignored commands.
        received.clear();
        service.onStartCommand(new Intent(setItem).putExtra(EXTRA + "STATUS", "LOST"), 0, 3);
        service.onStartCommand(setItem, 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(key).status);
        assertTrue(received.isEmpty());
    }

    /**
     * After one download the map holds one item; adding the default size in new keys makes the
     * count size plus one, so the oldest, untouched since, is evicted and its file deleted.
     */
    @Test
    public void sizeLimitDeletesTheLeastRecentlyUsedFile() throws Exception {
        String path = download("oldest.mp3");
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            api.setItemStatus(uri("n" + i + ".mp3"), CacheItem.Status.READY);
        assertEquals(path, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(uri("oldest.mp3")));
    }

}
