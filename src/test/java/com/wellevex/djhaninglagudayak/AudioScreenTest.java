/*
 * Runs one audio screen end to end under Robolectric through Host. Each test opens the screen from
 * the launcher, acts as the user with taps, clicks and menu picks, then checks the views and the
 * AudioService that Host shares with the screen. setUp must keep its order: the cache map is
 * registered, the server starts on the subclass's port and gets its pages, and only then is the
 * screen started, because starting it runs the services it sets off against that server. The
 * helpers read rows, menus, shared text and the info dialog, and tearDown frees the port for the
 * next test.
 */
package com.wellevex.djhaninglagudayak;

import static com.wellevex.djhaninglagudayak.Host.controls;
import static com.wellevex.djhaninglagudayak.Host.row;
import static com.wellevex.djhaninglagudayak.Host.shown;
import static com.wellevex.djhaninglagudayak.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an audio screen, run from the launcher's start on the real screen, service and
 * playlist manager. Each screen's list holds a bundled tone, a remote file, a live stream and a
 * bundled playlist of two tones; subclasses add the paths that differ per screen. The host's part
 * (Host) serves the remote file (a bundled tone) and the stream's status page on the screen's port.
 */
public abstract class AudioScreenTest {
    /**
     * A fresh Host for each test; it owns the server, the AudioService the screen binds to, and
     * the log of started services.
     */
    protected Host host;
    /**
     * Kept so leave() can take this very screen through the rest of its lifecycle.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;

    /**
     * The localhost port the subclass's screen fetches from; url() and the server in setUp both
     * use it.
     */
    protected abstract int port();

    /**
     * The launcher entry that opens the screen; setUp taps it, and the first test expects it as
     * the screen's title.
     */
    protected abstract String title();

    @Before
    public void setUp() throws Exception {
        // Registered with a null value before the screen opens, so the non-null map the first test
        // finds must come from the screen's own cache binding.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host = new Host();
        host.serve(port());
        // The status page the track-info dialog reads for the live stream.
        host.pages.put("/7.html", Host.STATUS);
        // The asset's bytes are decoded as ISO-8859-1 so that each byte becomes one char; the
        // server encodes them back with the same charset, so the served file matches the asset
        // byte for byte.
        host.pages.put("/audio/remote_track.wav", new String(host.app.getAssets().open("audio/tone_b.wav").readAllBytes(), "ISO-8859-1"));
        // Host.start also runs what the screen sets off, so services started while it opens have
        // already been handled when a test begins.
        screen = (controller = host.start(Host.launcher(title()))).get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    protected String url(String path) {
        return "http://localhost:" + port() + path;
    }

    /**
     * Host.row scrolls to the position and lays the list out first, so rows that are off screen
     * can be read too.
     */
    protected String rowTitle(int position) {
        return text(row(screen, position), R.id.title_text);
    }

    /**
     * Both create and prepare are called, as the system does before it shows the menu, so the
     * check states reflect the current shuffle and repeat modes.
     */
    protected MenuBuilder optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Leaves the screen as Back does: pause, stop, destroy. */
    protected void leave() throws Exception {
        // host.run afterwards handles anything the screen started on its way out before the next
        // screen opens.
        controller.pause().stop().destroy();
        host.run();
    }

    protected String sharedText() {
        // Takes the next started activity, so each share has to be read exactly once and in the
        // order it was made.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track-info dialog's view after picking it from a row's menu. */
    protected View info(int position) throws Exception {
        // Host.dialog prepares the dialog again, so a second info() shows the new row's data and
        // not the first row's.
        host.pick(screen, position, R.string.audio_context_menu_track_info);
        return Host.dialog(screen);
    }

    @Test
    public void opensWithTitleAndTracksAndUpLeadsToLauncher() throws Exception {
        assertEquals(title(), screen.getTitle().toString());
        // Five rows: the tone, the remote file, the stream, and the playlist's two tones standing
        // in for its one entry.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", rowTitle(1));
        // The bundled playlist's entry is replaced by the two tracks it lists.
        assertEquals("Tone C", rowTitle(3));
        assertEquals("Tone D", rowTitle(4));
        // The screen's cache binding names the download cache's shared index.
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
        // Up arrives as the home item; handling it returns true, starts the launcher and finishes
        // the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedRowPlaysAndControlsFollowTheService() throws Exception {
        // Row 1 is the remote file; the tap's run() delivers the play intent to the shared
        // service.
        host.tap(screen, 1);
        assertTrue(host.service.isPlaying());
        assertEquals("Remote track", controls(screen, R.id.track_title));
        // Host gives every source 5000 ms of media, so the total reads 0:05 and the seek bar's
        // maximum is 5000.
        assertEquals("0:05", controls(screen, R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The play button is hidden while playing and shown again once the track is paused or
        // stopped.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.pause);
        assertTrue(host.service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.service.isPlaying());
        // Next from row 1 lands on row 2, the stream.
        host.click(screen, R.id.next);
        assertEquals("Live radio", host.service.getCurrentItem().title);
        // Two steps back from row 2 land on row 0.
        host.click(screen, R.id.prev);
        host.click(screen, R.id.prev);
        assertEquals(rowTitle(0), host.service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; run() then delivers the seek, and 3000 ms shows as
        // 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.service.getPosition());
        assertEquals("0:03", controls(screen, R.id.time_current));
        host.menu(screen, R.id.stop);
        assertTrue(host.service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenOpenedAgain() throws Exception {
        // Repeat cycles with each click: the first click repeats the current song, the second
        // repeats all songs.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        host.menu(screen, R.id.repeat_mode_single);
        // Lays out and draws the rows before shuffling, so the check below tests the redraw and
        // not a first draw.
        rowTitle(0);
        host.menu(screen, R.id.shuffle_mode_on);
        // The shuffled rows are redrawn: each shows the track a tap on it plays.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertEquals(adapter.getItem(i).title, rowTitle(i));
        }
        // The screen is left and opened again from the launcher; the modes must come back through
        // its options menu.
        leave();
        Activity again = host.open(title());
        MenuBuilder menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesPlayingTrackFromMenuAndAnyTrackFromItsRow() throws Exception {
        host.tap(screen, 1);
        host.menu(screen, R.id.share);
        // The menu shares the playing track, the remote file, together with its url.
        assertEquals("Listening to Remote track " + url("/audio/remote_track.wav"), sharedText());
        // A row's share works for a track that is not playing; row 0 is a bundled tone.
        host.pick(screen, 0, R.string.audio_context_menu_share);
        String text = sharedText();
        assertTrue(text, text.startsWith("Listening to Tone "));
        host.menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoOfRemoteLiveAndBundledTracks() throws Exception {
        // Tags are keyed by url, so these attach to the remote file that row 1 plays.
        Host.tag(url("/audio/remote_track.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi");
        Host.tag(url("/audio/remote_track.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album Dayak");
        View dialog = info(1);
        assertEquals("Remote track", shown(dialog, R.id.title_text));
        assertEquals("Penyanyi", shown(dialog, R.id.artist_text));
        assertEquals("Album Dayak", shown(dialog, R.id.album_text));
        // No year tag was set, so the year view is hidden and shown() gives null.
        assertEquals(null, shown(dialog, R.id.year_text));
        // Closing the dialog makes the next info() read a newly shown dialog.
        host.confirm();
        dialog = info(2);
        String separator = System.getProperty("line.separator");
        // The stream's title, a blank line, then the song named on the status page.
        assertEquals("Live radio" + separator + separator + "Night Song", shown(dialog, R.id.title_text));
        // The 5 listeners and 4 unique come from Host.STATUS.
        assertTrue(shown(dialog, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        host.confirm();
        dialog = info(0);
        assertEquals(rowTitle(0), shown(dialog, R.id.title_text));
        assertEquals("A bundled tone", shown(dialog, R.id.description_text));
        // A bundled tone has no stream status, so that section stays hidden.
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void refreshExpandsTheBundledPlaylistAgain() throws Exception {
        // The refresh starts the playlist manager's EXPAND action, and run() hands it to the
        // manager; the list comes back with the same five rows.
        host.menu(screen, R.id.refresh);
        String action = host.lastStarted().getAction();
        assertTrue(action, action.endsWith(".PlaylistManager.action.EXPAND"));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone D", rowTitle(4));
    }
}
