/*
 * Drives each screen's PlaylistManager service, found by reflection from the screen name and built
 * with Robolectric, using the LOAD, SAVE, EXPAND and CANCEL intents the screens send. The manager
 * answers with local broadcasts on a worker thread. A receiver collects them into a shared list,
 * and await polls that list while idling the main looper. Each broadcast is also checked against
 * the manager's static status helpers. Every test repeats its steps for all twelve screens, so the
 * counts passed to await grow through one screen's steps and start again after use.
 */
package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Drives the twelve playlist managers with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Appending "_PlaylistManager" to each name gives that screen's manager class.
     */
    private static final String[] SCREENS = {"Audio540069", "Audio540070", "Audio540071", "Audio540072",
            "Audio540077", "Audio540078", "Audio540079", "Audio540084", "Audio540085", "Audio540087",
            "Audioplayer_1580193228_ccea77cc08", "Audioplayer_1580193332_21e19f6fa6"};
    /**
     * Extras share this prefix in every manager, while actions and broadcasts carry the per-screen
     * prefix from prefix().
     */
    private static final String EXTRA = "com.wellevex.djhaninglagudayak.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set by use and read by every helper. startId is never reset, so every start command across
     * screens gets a new id.
     */
    private String screen;
    private Class<?> manager;
    private ServiceController<? extends Service> controller;
    private int startId;

    @Before
    public void setUp() {
        // The cancel test builds an expander around a GatedContext so that its expand blocks in
        // getAssets. Building one here with the application before each test puts the plain
        // application context back.
        new Playlist.PlaylistExpander(app);
    }

    /**
     * Creates the manager for one screen, empties the broadcast list and registers a receiver for
     * that screen's five broadcast actions. Receivers from earlier screens stay registered but
     * match only their own screen's actions.
     */
    private void use(String screen) throws Exception {
        this.screen = screen;
        manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        controller = Robolectric.buildService(manager.asSubclass(Service.class)).create();
        broadcasts.clear();
        IntentFilter filter = new IntentFilter();
        // Every category of a broadcast must be in the filter for it to match, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        return "com.wellevex.djhaninglagudayak." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action, String filename) {
        // The filename extra is always put, even when null, as the CANCEL and failing EXPAND steps
        // use.
        return new Intent(prefix() + "action." + action).setClass(app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the main looper until the manager's worker thread has sent the given number of broadcasts. */
    private Intent await(int count) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, give the worker time to finish. The count
        // is cumulative since use, so await(2) after await(1) waits for the second broadcast.
        for (int i = 0; i < 1000 && broadcasts.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The worker may have sent the next broadcast too by the time the looper runs.
        assertTrue(screen, broadcasts.size() >= count);
        return broadcasts.get(count - 1);
    }

    /**
     * The status extra is compared only when the broadcast carries one, but the helpers are always
     * checked.
     */
    private void assertBroadcast(Intent broadcast, String name, PlaylistStatus status) throws Exception {
        assertEquals(screen, prefix() + "broadcast." + name, broadcast.getAction());
        if (broadcast.hasExtra(EXTRA + "STATUS")) {
            assertEquals(screen, status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        // Every status helper of the manager agrees with the stored status.
        for (Method method : manager.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A helper is any static method taking one parameter that a ContextWrapper can be
            // passed as, such as a Context. It is invoked with the application.
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && types.length == 1
                    && types[0].isAssignableFrom(ContextWrapper.class)) {
                method.setAccessible(true);
                Object value = method.invoke(null, app);
                String helper = method.getName();
                // A helper returning PlaylistStatus must equal the status. isExpanding is true
                // only for EXPANDING. Names containing "Loading" are true for LOADING or
                // EXPANDING. Any other helper is taken as a saving check, true for SAVING or
                // EXPANDING. After a SAVED broadcast, for example, every boolean helper must be
                // false.
                Object expected = value instanceof PlaylistStatus ? status
                        : helper.equals("isExpanding") ? status == PlaylistStatus.EXPANDING
                        : helper.contains("Loading") ? status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
                        : status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
                assertEquals(screen + "." + helper, expected, value);
            }
        }
    }

    /**
     * Invokes the first declared method with this name as a static method. The arguments must fit
     * its parameters or invoke throws.
     */
    private Object current(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The skeleton a screen hands to its manager before EXPAND, and the EXPAND intent with its arrays. */
    private Intent expandIntent(String filename) throws Exception {
        // The skeleton's id becomes the PLAYLIST_ID the broadcasts carry. Every screen is given
        // the Audio540069 arrays, whose list holds an .m3u entry.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.name = screen + "/playlist_0";
        builder.id = screen;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        current("setCurrentPlaylist", builder.build());
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio540069_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio540069_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540069_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540069_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandSavesAndLoadReadsTheSavedPlaylist() throws Exception {
        for (String name : SCREENS) {
            use(name);
            String file = name + "_playlist.json";
            start(expandIntent(file));
            assertEquals(name, name, await(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertBroadcast(await(2), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            Playlist expanded = (Playlist) current("getCurrentPlaylist");
            // Four entries as they are, and the bundled .m3u replaced by its two tracks.
            assertEquals(name, 6, expanded.size());
            assertEquals(name, "audio/tone_d.wav", expanded.getItemUri(5));

            start(intent("LOAD", file));
            // The LOAD answer is this screen's third broadcast, after the two from EXPAND.
            Intent loaded = await(3);
            assertBroadcast(loaded, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            assertEquals(name, name, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = (Playlist) current("getCurrentPlaylist");
            // A different object shows the playlist was read back from the file. The order and
            // identity checks show its content survived the round trip.
            assertNotSame(expanded, playlist);
            assertTrue(name, playlist.hasSameOrder(expanded) && playlist.isSamePlaylist(expanded));
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        for (String name : SCREENS) {
            use(name);
            String file = name + "_old.json";
            start(expandIntent(file));
            await(2);
            // Saved two days ago: older than the one-day default.
            String json = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(file).toPath()), "UTF-8");
            long old = System.currentTimeMillis() - 2 * 86400000L;
            // replaceFirst rewrites only the first "timestamp" number in the saved JSON, leaving
            // the tracks as saved.
            write(file, json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old));
            start(intent("LOAD", file));
            assertBroadcast(await(3), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            // createLoadIntent's max age of 0 takes it whatever its age.
            start(intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertBroadcast(await(4), "PLAYLIST_LOADED", PlaylistStatus.FRESH);

            // A file never written gives NOT_FOUND.
            start(intent("LOAD", name + "_missing.json"));
            assertBroadcast(await(5), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
            write(file, "not json");
            start(intent("LOAD", file));
            assertBroadcast(await(6), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            // The timestamp is fresh, so the age check passes and the failure comes from the rest
            // of the content.
            write(file, "{\"timestamp\":" + System.currentTimeMillis() + "}");
            start(intent("LOAD", file));
            assertBroadcast(await(7), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            // An empty filename is reported with the ERROR broadcast rather than
            // PLAYLIST_NOT_LOADED.
            start(intent("LOAD", ""));
            assertBroadcast(await(8), "ERROR", PlaylistStatus.ERROR_LOADING);
        }
    }

    private void write(String file, String text) throws Exception {
        // MODE_PRIVATE replaces the whole file in the directory that getFileStreamPath reads.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndReportsWhatIsMissing() throws Exception {
        for (String name : SCREENS) {
            use(name);
            // The cast passes one null argument rather than a null argument array, so the current
            // playlist is cleared and SAVE has nothing to write.
            current("setCurrentPlaylist", (Object) null);
            start(intent("SAVE", name + "_none.json"));
            assertBroadcast(await(1), "ERROR", PlaylistStatus.ERROR_SAVING);
            // An EXPAND with no filename and no arrays, while no playlist is current, fails with
            // ERROR_EXPANDING.
            start(intent("EXPAND", null));
            assertBroadcast(await(2), "ERROR", PlaylistStatus.ERROR_EXPANDING);

            // With saving off, EXPAND sends only PLAYLIST_EXPANDED, so the empty filename is never
            // used and the next count is 4.
            start(expandIntent("").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
            assertBroadcast(await(3), "PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED);
            start(intent("SAVE", name + "_saved.json"));
            assertBroadcast(await(4), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            assertTrue(name, app.getFileStreamPath(name + "_saved.json").length() > 0);
        }
    }

    /** A screen context whose assets open only when the test lets them, so an expand can be caught running. */
    private static class GatedContext extends ContextWrapper {
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        GatedContext(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            // Returning itself keeps the gate in place when code asks the context for its
            // application context.
            return this;
        }

        @Override
        public AssetManager getAssets() {
            // Signals that a caller has reached the assets, then blocks that caller until the test
            // counts release down.
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.getAssets();
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        for (String name : SCREENS) {
            use(name);
            Intent expand = expandIntent(name + "_cancelled.json");
            GatedContext gate = new GatedContext(app);
            // Expands from here on reach the assets through the gate, until the next setUp builds
            // one with the application.
            new Playlist.PlaylistExpander(gate);
            start(expand);
            // Returns once the worker thread is blocked inside getAssets, so the expand is known
            // to be running.
            gate.entered.await();
            // The worker is reading the bundled .m3u: the helpers report the expand.
            assertBroadcast(new Intent(prefix() + "broadcast.ERROR"), "ERROR", PlaylistStatus.EXPANDING);

            start(intent("CANCEL", null));
            assertTrue(name, org.robolectric.Shadows.shadowOf(controller.get()).isStoppedBySelf());
            // The service is destroyed before the worker is released, so the worker finishes after
            // its service is gone.
            controller.destroy();
            gate.release.countDown();
            // CANCEL itself sent nothing, so the first broadcast for this screen is the cancelled
            // expand's error.
            Intent error = await(1);
            assertBroadcast(error, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
            assertEquals(name, name, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The expand was cancelled before its save, so the file was never written.
            assertFalse(name, app.getFileStreamPath(name + "_cancelled.json").exists());
        }
    }
}
