/*
 * Tests AudioService on its own: it sends the service intents through its ServiceController and
 * lets the main looper run. Each local broadcast the service sends is logged as one word: its
 * state, its now-playing text or error message, or else its action name. Playlists are built with
 * PlaylistExpander from asset tones or urls and handed over with setPlaylist before any play
 * intent. play(ms) moves the fake clock on so that preparing and each track's end happen in a
 * known order, and takeEvents drains the log so each assertion sees only what came after the
 * previous drain.
 */
package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.wellevex.djhaninglagudayak.AudioService.PlayerState;
import com.wellevex.djhaninglagudayak.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AudioService driven by its intents. The host's part: every data source is a one-second track
 * that takes 10 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The prefix of the app's actions, extras and class names.
     */
    private static final String P = "com.wellevex.djhaninglagudayak.";
    /**
     * Screen 69's class name, used both as a playlist id and as the screen the notification must
     * open.
     */
    private static final String SCREEN = P + "Audio540069";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private AudioCacheService cache;
    /**
     * Filled in arrival order by the receiver below and emptied by takeEvents.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // A broadcast carrying the default category would not match a filter that lacks it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so P + "broadcast.TRACK_CHANGED" is logged as
                // "TRACK_CHANGED".
                String name = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // State comes first, then text, then error, then the bare name; a state change
                // with "Playing" logs "Playing", and a track change with no extras logs
                // "TRACK_CHANGED".
                events.add(state != null ? state : text != null ? text : error != null ? error : name);
            }
        }, filter);
        // The host's part: the service's bind to AudioCacheService reaches a running one.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered before the service is created, so the bind it makes there reaches the cache
        // built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Runs what the service posted while it was created.
        ShadowLooper.idleMainLooper();
        // Clears the log so getNextStartedService later returns only services started during the
        // test, such as the manager's load intent.
        shadowOf(app).clearStartedServices();
    }

    /** Three bundled tones in the "audio" asset folder, as screen 69's list. */
    private Playlist tones(String id, String... files) {
        // Titles are fixed as Tone A to C and matched to the files by position, so a missing.wav
        // given second is still titled Tone B.
        Playlist playlist = new Playlist.PlaylistExpander(id, "Audio540069/playlist_0")
                .expand(files, new String[]{"Tone A", "Tone B", "Tone C"}, new String[3],
                        new String[]{"asset", "asset", "asset"}).build();
        // Points the asset entries at the audio folder.
        playlist.folder = "audio";
        return playlist;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Integer.MIN_VALUE means no index extra at all; pause, stop, next and previous send none.
        if (index != Integer.MIN_VALUE) intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Idling afterwards delivers everything the command posted, including its broadcasts.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The "download and play" request of screen 69's context menu. */
    private Intent downloadAndPlay(int index, String title) {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", index);
        play.putExtra(P + "extra.PLAYLIST_ID", SCREEN);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio540069.PlaylistManager.");
        play.putExtra(P + "extra.TITLE", title);
        // The load intent names the file the manager reads the list from; wrapped in a
        // PendingIntent, the service can start it later itself.
        Intent load = Audio540069_PlaylistManager.createLoadIntent(app, "Audio540069_playlist.json");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        // Returned so the test can compare it with the intent the service actually started.
        return load;
    }

    /** Runs the clock on by ms, delivering what the player and the service post meanwhile. */
    private void play(long ms) {
        // Advances the scheduler clock by ms and runs each task that falls due, in time order.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private List<String> takeEvents() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playsAnAssetTrackPausesResumesAndStops() {
        Playlist playlist = tones(SCREEN, "tone_a.wav", "tone_b.wav", "tone_c.wav");
        service.setPlaylist(playlist);
        ShadowLooper.idleMainLooper();
        // Handing over a playlist neither plays anything nor broadcasts.
        assertTrue("handing over starts nothing", service.isStopped() && takeEvents().isEmpty());

        send(service.getPlayAction(), 1);
        // Preparing takes 10 ms, so "Playing" arrives only after the clock moves.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Tone B", "Preparing"), takeEvents());
        play(10);
        assertEquals(Arrays.asList("Playing"), takeEvents());
        assertEquals(PlayerState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        // Duration comes from the media info set in setUp: 1000 ms.
        assertEquals(1000, service.getDuration());
        assertFalse("an asset is not streamed", service.isStreaming());

        // In the foreground, with a notification that opens the playing screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        // 300 ms in, so the paused position is past the start.
        play(300);
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertEquals(Arrays.asList("Paused"), takeEvents());
        int pausedAt = service.getPosition();
        play(500);
        // 500 more ms do not move a paused player.
        assertEquals(pausedAt, service.getPosition());
        // Pausing leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Play on the paused current track resumes it where it was.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), takeEvents());
        assertEquals(pausedAt, service.getPosition());

        send(service.getStopAction(), Integer.MIN_VALUE);
        assertEquals(Arrays.asList("Stopped"), takeEvents());
        assertFalse(service.isPrepared());
        // Stopping releases the player, and the position then reads -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndAnIndexOutsideItPlaysTheCurrentTrack() {
        Playlist playlist = tones(SCREEN, "tone_a.wav", "tone_b.wav", "tone_c.wav");
        service.setPlaylist(playlist);

        // Index -1 and index 7 lie outside the three tracks, so both play the current track, which
        // is still index 0.
        send(service.getPlayAction(), -1);
        assertEquals("Tone A", service.getCurrentItem().title);
        send(service.getPlayAction(), 7);
        assertEquals("Tone A", service.getCurrentItem().title);

        send(service.getNextAction(), Integer.MIN_VALUE);
        play(10);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone B", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // From index 1 the first step back reaches 0 and the second wraps around to 2.
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        play(10);
        assertEquals("before the first comes the last", 2, playlist.getCurrentIndex());
        assertEquals("Tone C", service.getCurrentItem().title);
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        Playlist playlist = tones(SCREEN, "tone_a.wav", "tone_b.wav", "tone_c.wav");
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 1);
        // 10 ms to prepare, then a 1000 ms track whose end advances to index 2 under the default
        // OFF mode.
        play(10);
        play(1000);
        assertEquals("OFF goes on to the next track", 2, playlist.getCurrentIndex());
        // Prepares index 2; the drain leaves only what its end sends.
        play(10);
        takeEvents();
        play(1000);
        assertEquals("and stops after the last", Arrays.asList("Stopped"), takeEvents());
        assertEquals(2, playlist.getCurrentIndex());

        // The mode is written through to the playlist's own field.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertEquals(RepeatMode.ALL_TRACKS, playlist.repeatMode);
        send(service.getPlayAction(), 2);
        // 1010 ms covers preparing index 2 and playing it through; the next 10 ms prepare index 0.
        play(1010);
        play(10);
        assertEquals("ALL_TRACKS goes from the last back to the first", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        takeEvents();
        // Index 0 was already prepared, so 1010 ms reach its end, and 10 ms more prepare the
        // replay.
        play(1010);
        play(10);
        assertEquals(0, playlist.getCurrentIndex());
        // A replay broadcasts exactly what a fresh play does.
        assertEquals("ONE_TRACK plays it again", Arrays.asList("TRACK_CHANGED", "Tone A", "Preparing", "Playing"),
                takeEvents());
    }

    @Test
    public void aRemoteTrackPlaysItsCachedCopyWhenTheCacheHasOneAndIsStreamedOtherwise() throws Exception {
        String cached = "http://localhost:1/cached.mp3";
        String remote = "http://localhost:1/remote.mp3";
        // A finished download: the cache holds the file under the path it gave the downloader.
        cache.download(cached, false, false, null);
        // The cache's path for the url; the file has to exist there before the entry is flagged.
        String path = cache.getItemPath(cached);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        cache.setItemFlag(cached, true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each player's shadow in creation order; both checks below read players.get(0),
        // so the same player carries the second track too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service.setPlaylist(new Playlist.PlaylistExpander(SCREEN, "Audio540069/playlist_0")
                .expand(new String[]{cached, remote}, new String[]{"Cached", "Remote"}, new String[2],
                        new String[]{"file", "file"}).build());

        send(service.getPlayAction(), 0);
        play(10);
        assertTrue(service.isPlaying());
        // The cached entry plays from the local path, not from its url.
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        assertFalse(service.isStreaming());
        send(service.getNextAction(), Integer.MIN_VALUE);
        play(10);
        assertTrue(service.isPlaying());
        // The remote entry has no cached copy, so its url is given to the player and streamed.
        assertEquals(DataSource.toDataSource(remote), players.get(0).getDataSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aTrackThatCannotBeOpenedSendsAnError() {
        service.setPlaylist(tones(SCREEN, "tone_a.wav", "missing.wav"));

        send(service.getPlayAction(), 1);
        // The track that cannot be opened gets no "Preparing"; the service stops and then reports
        // "Unable to play" with the title.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Tone B", "Stopped", "Unable to play Tone B"), takeEvents());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
    }

    @Test
    public void downloadAndPlayReloadsTheOtherPlaylistThroughItsManagerAndThenPlaysIt() throws Exception {
        // The service starts out holding another screen's list.
        service.setPlaylist(tones(P + "Audio540070", "tone_a.wav"));
        Playlist saved = tones(SCREEN, "tone_a.wav", "tone_b.wav", "tone_c.wav");
        // Saved under the file name the load intent names, so the manager finds it.
        new Playlist.PlaylistLoader(saved).save(app, "Audio540069_playlist.json");

        Intent load = downloadAndPlay(2, "Tone C");
        // Only the requested title is broadcast until the list arrives.
        assertEquals("the title shows while the list loads", Arrays.asList("Tone C"), takeEvents());

        // The host's part: the system starts the manager with the load intent the service sent.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // handleIntent runs the manager on this thread; the list it loads reaches the service,
        // which switches to it and plays index 2.
        Robolectric.buildIntentService(Audio540069_PlaylistManager.class, sent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        // Prepares the track.
        play(10);

        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Once played, a later load of the list (a screen opening) hands nothing to the service.
        service.setPlaylist(null);
        // The same list arriving after the play has already used it.
        AudioService.onPlaylistLoaded(saved);
        ShadowLooper.idleMainLooper();
        assertNull(service.getPlaylist());
    }

    @Test
    public void aReloadThatFindsNoSavedListEndsTheWaitAndAnExpandedListReplacesAStoppedOne() {
        Playlist mine = tones(P + "Audio540070", "tone_a.wav");
        service.setPlaylist(mine);
        // No list was saved in this test, so the manager finds nothing and the service broadcasts
        // "No playlist".
        downloadAndPlay(0, null);
        Robolectric.buildIntentService(Audio540069_PlaylistManager.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("No playlist"), takeEvents());

        // The wait has already ended, so a later list for the same screen is not taken and the
        // service keeps its own.
        AudioService.onPlaylistLoaded(tones(SCREEN, "tone_a.wav"));
        ShadowLooper.idleMainLooper();
        assertSame(mine, service.getPlaylist());
        assertTrue(service.isStopped());

        // A stopped service lets go of a list its manager has replaced by an expanded one.
        AudioService.onPlaylistExpanded(mine);
        ShadowLooper.idleMainLooper();
        assertNull(service.getPlaylist());
    }
}
