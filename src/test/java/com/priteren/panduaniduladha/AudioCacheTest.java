/*
 * Drives AudioCacheService directly through onStartCommand and serves audio from a local HTTP
 * server. It follows each job through the worker services it starts: the intents queued for
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater are taken from the
 * shadow's started-service list and run by hand with onHandleIntent. The main looper is then idled
 * so results and local broadcasts arrive, and every broadcast under the cache actions is
 * collected. The LocalBroadcastManager singleton and the registered cache maps are static and
 * outlive a test, so setUp and tearDown reset both, and every built service and activity is
 * destroyed after each test.
 */
package com.priteren.panduaniduladha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache jobs through AudioCacheService's intents, its helpers and the list's binding. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name used below.
     */
    private static final String P = "com.example.panduaniduladha.";
    /**
     * The cache file name the list binding selects, shared by most tests.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Static and refilled in setUp with a counting pattern, so a copied file can be compared byte
     * for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order; broadcast() returns the first of an action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Built services and activities, destroyed after each test so no receiver outlives it. */
    private final List<Runnable> cleanup = new ArrayList<>();
    private HttpServer server;
    /**
     * Root URL of the local server, ending in a slash so track names append directly.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // Services that earlier tests left alive must not take this test's broadcasts or maps.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the private static singleton makes the next getInstance create a fresh manager
        // with no receivers registered.
        instance.set(null, null);
        forgetMaps();
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in .html gets an HTML page typed text/html, and every other path
            // gets AUDIO as audio/mpeg; the refused-type test relies on the page.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent up front, so the client sees a Content-Length header.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Runs before any request, so every download returns the same bytes; (byte) i wraps,
        // giving 0 at 256 and -56 at 200.
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR" })
            filter.addAction(P + "AudioCache.broadcast." + action);
        // An IntentFilter matches only when it holds every category of the intent, so intents
        // carrying CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Unregistering goes in cleanup so this receiver does not collect the next test's
        // broadcasts.
        cleanup.add(() -> LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver));
        // The delete task runs inline; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Runs in list order; the binding test puts its activity first, so the activity stops
        // before the built services are destroyed.
        for (Runnable step : cleanup)
            step.run();
        // stop(0) closes the server without waiting for open exchanges to finish.
        server.stop(0);
        forgetMaps();
        // Restores the normal AsyncTask executor replaced in setUp.
        ShadowPausedAsyncTask.reset();
    }

    private static void forgetMaps() {
        // Registering null under each file name drops its static map, so no test sees maps built
        // by another; these are all the names the tests create.
        for (String name : new String[] { SHARED, "other_cache.dat", "Audio158714_cache.dat" })
            AudioCacheService.registerCacheMap(name, null);
    }

    private static Intent request(String action, String uri) {
        // Cache requests carry only the track's uri as extra.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /** A cache service with the file selected as current, as the list's binding does. */
    private AudioCacheService cacheService(String file) {
        // Built with no intent, so only onCreate runs; selectFile then picks the cache map.
        AudioCacheService service = build(AudioCacheService.class, null);
        service.selectFile(file, false);
        return service;
    }

    private static void idle() {
        // Runs tasks posted to the main looper, which include LocalBroadcastManager deliveries and
        // AsyncTask results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(AudioCacheService service, Intent intent) {
        // Called directly rather than through startService, with startId 1 each time.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** The last started service intent of the class, taken off the list of started services. */
    private Intent started(Class<? extends Service> cls) {
        Intent found = null;
        // Intents without a component are skipped, and the last match wins.
        for (Intent intent : shadowOf(app).getAllStartedServices())
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                found = intent;
        // Clears the started intents of every class, so a later call for another class no longer
        // sees those started before this one.
        shadowOf(app).clearStartedServices();
        return found;
    }

    private <T extends Service> T build(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        // destroy is queued for tearDown so onDestroy runs even when the test fails.
        cleanup.add(controller::destroy);
        return controller.get();
    }

    private void runDownloader(Intent intent) {
        // onHandleIntent runs synchronously on the test thread instead of the IntentService
        // worker.
        build(FileDownloader.class, intent).onHandleIntent(intent);
        idle();
    }

    private Intent broadcast(String action) {
        // Returns the first matching broadcast, or null when none of that action arrived.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                return intent;
        return null;
    }

    @Test
    public void downloadLandsInCacheShowsProgressAndSavesAfterLastDownload() throws Exception {
        AudioCacheService service = cacheService(SHARED);
        String first = base + "first.mp3";
        String second = base + "second.mp3";
        // Two downloads are queued before either runs, so the first to finish is not the last one
        // pending.
        send(service, request("DOWNLOAD", first));
        Intent firstDownload = started(FileDownloader.class);
        send(service, request("DOWNLOAD", second));
        Intent secondDownload = started(FileDownloader.class);
        // The item stays QUEUED until its downloader runs, and the service holds a foreground
        // notification meanwhile.
        assertEquals(CacheItem.CacheState.QUEUED, service.cacheMap.getState(first));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        runDownloader(firstDownload);
        // getPath gives where the cache map puts the file, and its bytes must equal AUDIO exactly.
        File file = new File(service.getPath(first));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(service.cacheMap.getDirectory(), file.getParent());
        CacheItem item = service.getItem(first);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(first, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The progress notification is expected to show all 20000 bytes read and the file's name.
        Notification progress = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file.getName(), String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The second download is still pending, so no saver has been started yet.
        assertNull("saved only after the last download", started(AudioCacheSaver.class));

        runDownloader(secondDownload);
        // Once the last pending download ends, a saver is started for the selected file and
        // foreground ends.
        Intent save = started(AudioCacheSaver.class);
        assertEquals(SHARED, save.getStringExtra(P + "extra.FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached: answered from the cache, nothing downloaded.
        send(service, request("DOWNLOAD", first));
        // TO_PATH carries the cached file's path.
        assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(started(FileDownloader.class));
        assertTrue("no download runs, so none holds foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineStartsNoDownload() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network reports DISCONNECTED.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AudioCacheService service = cacheService(SHARED);
        send(service, request("DOWNLOAD", base + "a.mp3"));
        // Nothing is started or tracked, and no foreground notification is left behind.
        assertNull(started(FileDownloader.class));
        assertFalse(service.isTracked(base + "a.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelAndRefusedTypeEndAsCancelledAndError() {
        AudioCacheService service = cacheService(SHARED);
        String uri = base + "a.mp3";
        send(service, request("DOWNLOAD", uri));
        Intent download = started(FileDownloader.class);
        // The list's cancel item, sent while the download is queued.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFile);
        // The cancel names the same uri and cache file as the queued download.
        FileDownloader downloader = build(FileDownloader.class, cancel);
        // Cancel goes through onStartCommand before the queued download is handled, so the
        // downloader knows of it when the download starts.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        idle();
        // The cancelled item ends CANCELLED with no file left.
        assertEquals(CacheItem.CacheState.CANCELLED, service.cacheMap.getState(uri));
        assertFalse(new File(service.getPath(uri)).exists());

        String page = base + "page.html";
        // The .html page arrives as text/html, which the download refuses: the item ends in ERROR,
        // is not cached and an ERROR broadcast goes out.
        send(service, request("DOWNLOAD", page));
        runDownloader(started(FileDownloader.class));
        assertEquals(CacheItem.CacheState.ERROR, service.cacheMap.getState(page));
        assertFalse(service.isCached(page));
        assertNotNull(broadcast("ERROR"));
    }

    @Test
    public void deleteRemovesFileAndResetsItem() {
        AudioCacheService service = cacheService(SHARED);
        String uri = base + "a.mp3";
        send(service, request("DOWNLOAD", uri));
        runDownloader(started(FileDownloader.class));
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        // Deletion runs in an AsyncTask made inline by setUp, and send's idle delivers its result
        // and the DELETED broadcast.
        send(service, request("DELETE", uri));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // The item goes back to READY rather than leaving the map.
        assertEquals(CacheItem.CacheState.READY, service.cacheMap.getState(uri));
        assertEquals(uri, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void savedCacheLoadsIntoNewService() {
        AudioCacheService first = cacheService(SHARED);
        String uri = base + "a.mp3";
        // Path, availability, state and position are set directly, with no download.
        first.cacheMap.setPath(uri, "/cache/a.mp3");
        first.setAvailable(uri, true);
        first.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        first.setPosition(uri, 4200);
        // ONLY_IF_CHANGED still leads to a saver, since the map was just changed.
        send(first, new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Intent save = started(AudioCacheSaver.class);
        AudioCacheSaver saver = build(AudioCacheSaver.class, save);
        // The saver shows a foreground notification while it runs.
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        saver.onHandleIntent(save);
        idle();
        assertEquals(SHARED, broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Dropping the registered map makes the second service load the file from disk instead of
        // sharing the first service's map in memory.
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService second = build(AudioCacheService.class, null);
        // currentFile is set by hand instead of through selectFile.
        second.currentFile = SHARED;
        send(second, new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", SHARED));
        Intent load = started(AudioCacheLoader.class);
        build(AudioCacheLoader.class, load).onHandleIntent(load);
        idle();
        assertNotNull(broadcast("LOADED"));
        // Every saved value, position 4200 included, comes back from the file.
        CacheItem item = second.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("/cache/a.mp3", item.filePath);
        assertEquals(4200, item.position);
    }

    @Test
    public void downloadTaggedWithAnotherFileIsRecordedThroughUpdater() throws Exception {
        AudioCacheService service = cacheService("other_cache.dat");
        String uri = base + "a.mp3";
        send(service, request("DOWNLOAD", uri));
        Intent download = started(FileDownloader.class);
        // The service switches to the shared file while the download tagged with other_cache.dat
        // is still pending.
        service.selectFile(SHARED, false);
        runDownloader(download);

        // The result for the old file goes through an AudioCacheUpdater, which shows a foreground
        // notification while it works.
        Intent update = started(AudioCacheUpdater.class);
        AudioCacheUpdater updater = build(AudioCacheUpdater.class, update);
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        updater.onHandleIntent(update);
        idle();
        // Read back from disk, the old file records the track as downloaded with an existing file,
        // while the service's current map never tracks it.
        AudioCacheMap other = AudioCacheMap.load(app, "other_cache.dat");
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(uri));
        assertTrue(new File(other.getPath(uri)).exists());
        assertFalse(service.isTracked(uri));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void listBindingSelectsSharedFileAndMergesOldListCache() throws Exception {
        String uri = base + "old.mp3";
        // An old per-list cache file is written first, holding one cached track.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(uri, "/cache/old.mp3");
        old.setAvailable(uri, true);
        old.save(app, "Audio158714_cache.dat");

        ActivityController<Audio158714> activity = Robolectric.buildActivity(Audio158714.class).setup();
        // Inserted first so the activity is paused, stopped and destroyed before the services and
        // the receiver.
        cleanup.add(0, () -> activity.pause().stop().destroy());
        // Building the list registers the shared map at once.
        assertNotNull(AudioCacheService.getCacheMap(SHARED));
        Intent sharedLoad = null;
        Intent mergeLoad = null;
        // The two loader intents differ only by MERGE_AND_DELETE: the shared load lacks it, and
        // the merge load of the old file carries true.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() == null
                    || !AudioCacheLoader.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            if (intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false))
                mergeLoad = intent;
            else
                sharedLoad = intent;
        }
        assertEquals(SHARED, sharedLoad.getStringExtra(P + "extra.FILENAME"));
        assertEquals("Audio158714_cache.dat", mergeLoad.getStringExtra(P + "extra.FILENAME"));

        // Both loads run before idling; afterwards the old track is cached in the shared map, and
        // the old file is deleted and recorded as not found.
        build(AudioCacheLoader.class, sharedLoad).onHandleIntent(sharedLoad);
        build(AudioCacheLoader.class, mergeLoad).onHandleIntent(mergeLoad);
        idle();
        assertTrue(AudioCacheService.getCacheMap(SHARED).isCached(uri));
        assertFalse(app.getFileStreamPath("Audio158714_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio158714_cache.dat"));
    }
}
