/*
 * Drives AudioCacheService with start intents against an HttpServer on a free localhost port, and
 * plays the system's part by creating and starting each cache service that gets started. runUntil
 * idles the main looper, then delivers queued service starts, repeating until a condition holds or
 * ten seconds pass. Local broadcasts are collected into events in order of arrival. Starts of
 * services outside the cache set are kept in otherStarts, where autoplay is checked. The cache
 * maps for both index names are held statically, so each test clears them at the end.
 */
package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * AudioCacheService driven by its intents against files served on localhost. The test plays the
 * system's part: it starts each service that the cache services start.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, extra and service class name here.
     */
    private static final String P = "com.wellevex.djhaninglagudayak.";
    /**
     * One 64 KiB response body, filled in setUp and compared byte for byte with the stored file.
     */
    private static final byte[] AUDIO = new byte[65536];
    /**
     * Only these classes are created and started by runUntil; any other start goes to otherStarts.
     */
    private static final List<String> CACHE_SERVICES = Arrays.asList(P + "AudioCacheService", P + "FileDownloader",
            P + "AudioCacheLoader", P + "AudioCacheSaver", P + "AudioCacheUpdater");

    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private BroadcastReceiver receiver;
    private AudioCacheService service;
    /**
     * One instance per class, created on its first start and reused after that, the way a running
     * service receives further starts.
     */
    private final Map<String, Service> started = new HashMap<>();
    /**
     * Starts counted per class; downloads() reads the count for FileDownloader.
     */
    private final Map<String, Integer> startCounts = new HashMap<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> events = new ArrayList<>();
    /**
     * Rises across all services and is never reused, like the system's start ids.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Byte i holds i % 251, so byte 251 is 0 and byte 252 is 1; a shifted or cut copy fails
        // assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i % 251);
        // Port 0 takes any free port; the chosen one is read back into base.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends no body; the error message the test expects carries the
                    // 404 status.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/page.mp3")) {
                    // An HTML page with an .mp3 path, to check that the content type is checked
                    // and not the name; the declared length of 5 matches the five bytes written.
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, 5);
                    out.write("<html".getBytes());
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    boolean slow = path.equals("/slow.mp3");
                    // The slow file is 100 copies, 6,553,600 bytes, with 100 ms after each, so it
                    // lasts about ten seconds and is still running when it is cancelled.
                    exchange.sendResponseHeaders(200, slow ? 100 * AUDIO.length : AUDIO.length);
                    for (int i = 0; i < (slow ? 100 : 1); i++) {
                        out.write(AUDIO);
                        out.flush();
                        if (slow) Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A pool, so a slow response does not hold up other requests made during the same test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Any of the service's broadcasts may be awaited by a test, so all five are listened for.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // The saver's own SAVED action is separate, and is what the service sends when it ends.
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        // An intent filter matches only if it holds every category of the intent, so broadcasts
        // that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        };
        // Registered before the service is created, so no broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test: its receivers are taken off.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // Clears the static maps so the next test starts with nothing held in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio540069_cache.dat", null);
    }

    private void startCacheService() {
        // Only created: every start goes through runUntil, which calls onStartCommand itself.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Recorded so that starts aimed at AudioCacheService reach this instance and not a new
        // one.
        started.put(P + "AudioCacheService", service);
    }

    private void send(String action, String uri, PendingIntent play) {
        // The explicit component is what runUntil reads to route the start.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // Autoplay extras are sent only when a play intent is given.
        if (play != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true);
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", play);
        }
        app.startService(intent);
    }

    /** Runs posted work and starts the services asked for, as the system would, until done. */
    @SuppressWarnings("unchecked")
    private void runUntil(Callable<Boolean> done) throws Exception {
        // A deadline of 10 s, checked after each pass, so a wait that never ends fails as "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Posted work runs first, since it can queue the starts taken below.
            ShadowLooper.idleMainLooper();
            Intent intent;
            // All queued starts are drained before the condition is checked, including those
            // queued by starts made in this same pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!CACHE_SERVICES.contains(name)) {
                    otherStarts.add(intent);
                    continue;
                }
                if (!started.containsKey(name))
                    started.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create().get());
                startCounts.put(name, startCounts.getOrDefault(name, 0) + 1);
                // Called directly with flags 0, as the system would call it for a new start.
                started.get(name).onStartCommand(intent, 0, ++startId);
            }
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the server and download threads time between passes.
            Thread.sleep(10);
        }
    }

    private void settle() throws Exception {
        // Waits out 300 ms with no other condition, for tests that check nothing happened.
        long end = System.currentTimeMillis() + 300;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    private Intent event(String action) {
        // Returns the first match only, so tests clear events before waiting again for the same
        // action.
        for (Intent intent : events)
            if (intent.getAction().equals(action)) return intent;
        return null;
    }

    private Callable<Boolean> has(String action) {
        return () -> event(P + "AudioCache.broadcast." + action) != null;
    }

    private int downloads() {
        return startCounts.getOrDefault(P + "FileDownloader", 0);
    }

    @Test
    public void downloadStoresTrackWithNotificationAndAutoplays() throws Exception {
        String uri = base + "/song.mp3";
        // An explicit class outside the cache set, so its start shows up in otherStarts.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        send("DOWNLOAD", uri, PendingIntent.getService(app, 1, play, 0));
        ShadowService shadow = shadowOf(service);
        // The foreground notification is up while the download runs.
        runUntil(() -> shadow.getLastForegroundNotification() != null);
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertEquals("Downloading",
                shadow.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        runUntil(has("DOWNLOADED"));

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.flagged);
        assertEquals(item.path, service.getItemPath(uri));
        // Screens look the file up by the item's path.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(item.path)).toPath()));
        // The notification is taken down once the download ends.
        assertTrue(shadow.isForegroundStopped());
        // The autoplay intent was sent after the file was stored.
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());

        // A stored track is reported from the cache: no second download, no notification left up.
        send("DOWNLOAD", uri, null);
        runUntil(has("ALREADY_IN_CACHE"));
        // Still one FileDownloader start: the second request was answered from the cache.
        assertEquals(1, downloads());
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreReportedWithTheirMessage() throws Exception {
        String missing = base + "/missing.mp3";
        send("DOWNLOAD", missing, null);
        runUntil(has("ERROR"));
        Intent error = event(P + "AudioCache.broadcast.ERROR");
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        // The broadcast carries the server's status code in its message.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);

        // An HTML page is not taken for audio.
        String page = base + "/page.mp3";
        // Cleared so that the earlier ERROR does not end the next wait at once.
        events.clear();
        send("DOWNLOAD", page, null);
        runUntil(has("ERROR"));
        assertTrue(event(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // Nothing of the page is kept under the item's path.
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndCancelStopsDownload() throws Exception {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri, null);
        runUntil(has("DOWNLOADED"));
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        send("DELETE", uri, null);
        runUntil(has("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isStored(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);

        String slow = base + "/slow.mp3";
        // Called directly rather than through an intent; it reports the download as accepted.
        assertTrue(service.startDownload(slow));
        // Waits for DOWNLOADING so that the cancel hits a running transfer; the slow file would
        // take about 10 s.
        runUntil(() -> service.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(slow);
        runUntil(() -> service.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getItemPath(slow)).exists());
        // Both the final file and the partial temporary file are gone.
        assertFalse(new File(service.getItemTempPath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsStillReported() throws Exception {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri, null);
        runUntil(has("DOWNLOADED"));
        File file = new File(service.getItemPath(uri));

        // The service ends before the delete reports back.
        assertTrue(service.deleteItem(uri));
        controller.destroy();
        runUntil(has("DELETED"));
        assertFalse(file.exists());
        // A fresh service, so that tearDown has a live controller to destroy.
        startCacheService();
    }

    @Test
    public void offlineNothingIsQueuedOrDeleted() throws Exception {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri, null);
        runUntil(has("DOWNLOADED"));
        File file = new File(service.getItemPath(uri));

        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String other = base + "/other.mp3";
        send("DELETE", uri, null);
        send("DOWNLOAD", other, null);
        // Nothing is expected to happen, so the test waits the fixed time and does not wait on a
        // condition.
        settle();

        assertTrue(file.exists());
        assertTrue(service.isStored(uri));
        assertFalse(service.hasItem(other));
        // Still only the first download's start.
        assertEquals(1, downloads());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherIndexIsFinishedByTheUpdater() throws Exception {
        String own = "Audio540069_cache.dat";
        String uri = base + "/song.mp3";
        // The download is made while the screen's own index is active.
        service.switchFile(own);
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        send("DOWNLOAD", uri, PendingIntent.getService(app, 1, play, 0));
        runUntil(() -> downloads() == 1);
        // Switched back before the downloader's replies arrive; the result must still land in the
        // first index.
        service.switchFile("audio_cache.dat"); // before the downloader's replies are handled

        runUntil(has("DOWNLOADED"));
        // The shared index never learns of the track.
        assertFalse(service.hasItem(uri));
        // The own index is read from the static registry, since the service now holds the shared
        // one.
        assertTrue(AudioCacheService.getCacheMap(own).isStored(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCacheMap(own).getItem(uri).state);
        assertTrue(app.getFileStreamPath(own).exists());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void indexIsSavedLoadedAndKeptAcrossFileSwitches() throws Exception {
        String own = "Audio540069_cache.dat";
        String shared = "audio_cache.dat";
        String uri = base + "/song.mp3";
        send("DOWNLOAD", uri, null);
        runUntil(has("DOWNLOADED"));

        // Bound as the screens bind it; the first switch keeps what is in memory.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) service.onBind(null)).serviceRef.get();
        bound.switchFile(own);
        // The screen's index has no file yet, so loading it fails, but what was in memory is kept.
        runUntil(has("ERROR")); // the screen's index has no file yet
        assertTrue(bound.hasItem(uri));

        // Switching saves the screen's index under its name; the shared index is another one.
        bound.switchFile(shared);
        // Waits for both the saved index file and its SAVED broadcast.
        runUntil(() -> app.getFileStreamPath(own).exists() && event(P + "AudioCache.broadcast.SAVED") != null);
        // The shared index, now active, does not hold the track.
        assertFalse(bound.hasItem(uri));

        // The screen's index is merged into the shared one and its file deleted.
        bound.mergeAndDelete(own);
        // Done when the track is in the shared index and the screen's file is gone.
        runUntil(() -> bound.hasItem(uri) && !app.getFileStreamPath(own).exists());
        assertTrue(bound.isStored(uri));

        // The shared index is saved when the service ends and loaded by the next one.
        events.clear();
        controller.destroy();
        runUntil(() -> event(P + "AudioCacheSaver.broadcast.SAVED") != null);
        // Both static maps are cleared so the next service must load its index from disk.
        AudioCacheService.registerCacheMap(shared, null);
        AudioCacheService.registerCacheMap(own, null);
        startCacheService();
        service.switchFile(shared);
        // The item comes back from the saved file with its state and its file on disk.
        runUntil(() -> service.hasItem(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(new File(service.getItemPath(uri)).exists());
    }
}
