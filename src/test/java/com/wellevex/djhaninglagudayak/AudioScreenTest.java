package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an audio screen, run from the launcher's start on the real screen, service and
 * playlist manager. Each screen's list holds a bundled tone, a remote file, a live stream and a
 * bundled playlist of two tones; subclasses add the paths that differ per screen.
 */
public abstract class AudioScreenTest {
    protected ScreenHost host;
    protected Activity screen;

    protected abstract int port();

    protected abstract String title();

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(port());
        screen = host.launch(title());
    }

    @After
    public void tearDown() {
        host.close();
    }

    protected String url(String path) {
        return "http://localhost:" + port() + path;
    }

    protected String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected String label(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected String rowTitle(int position) {
        return text(ScreenHost.row(screen, position), R.id.title_text);
    }

    protected void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.pump();
    }

    protected MenuBuilder optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void select(int id) throws Exception {
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(id));
        host.pump();
    }

    protected void fromRowMenu(int position, int titleRes) throws Exception {
        ScreenHost.pickFromRowMenu(screen, position, titleRes);
        host.pump();
    }

    protected String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Closes the track-info dialog with OK. Robolectric prepares a managed dialog only when it
     * creates it (Android prepares it on every show), so the dialog is also removed, to be
     * created and prepared again by the next lookup.
     */
    protected void closeInfo(Dialog dialog) throws Exception {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
        host.pump();
    }

    /** The track-info dialog's text for a section, or null when the section is hidden. */
    protected String infoText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTitleAndTracksAndUpLeadsToLauncher() throws Exception {
        assertEquals(title(), screen.getTitle().toString());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", rowTitle(1));
        // The bundled playlist's entry is replaced by the two tracks it lists.
        assertEquals("Tone C", rowTitle(3));
        assertEquals("Tone D", rowTitle(4));
        // The screen's cache binding names the download cache's shared index.
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedRowPlaysAndControlsFollowTheService() throws Exception {
        ScreenHost.row(screen, 1).performClick();
        host.pump();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Remote track", label(R.id.track_title));
        assertEquals("1:00", label(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Live radio", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(rowTitle(0), host.audioService.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, host.audioService.getPosition());
        assertEquals("0:30", label(R.id.time_current));
        select(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenOpenedAgain() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        select(R.id.repeat_mode_single);
        rowTitle(0);
        select(R.id.shuffle_mode_on);
        // The shuffled rows are redrawn: each shows the track a tap on it plays.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertEquals(adapter.getItem(i).title, rowTitle(i));
        }
        host.leave(screen);
        Activity again = host.launch(title());
        MenuBuilder menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesPlayingTrackFromMenuAndAnyTrackFromItsRow() throws Exception {
        ScreenHost.row(screen, 1).performClick();
        host.pump();
        select(R.id.share);
        assertEquals("Listening to Remote track " + url("/audio/remote_track.wav"), sharedText());
        fromRowMenu(0, R.string.audio_context_menu_share);
        String text = sharedText();
        assertTrue(text, text.startsWith("Listening to Tone "));
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoOfRemoteLiveAndBundledTracks() throws Exception {
        String remote = url("/audio/remote_track.wav");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album Dayak");
        fromRowMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote track", infoText(dialog, R.id.title_text));
        assertEquals("Penyanyi", infoText(dialog, R.id.artist_text));
        assertEquals("Album Dayak", infoText(dialog, R.id.album_text));
        assertEquals(null, infoText(dialog, R.id.year_text));
        closeInfo(dialog);
        fromRowMenu(2, R.string.audio_context_menu_track_info);
        dialog = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Live radio" + separator + separator + "Lagu Dayak", infoText(dialog, R.id.title_text));
        assertTrue(infoText(dialog, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        closeInfo(dialog);
        fromRowMenu(0, R.string.audio_context_menu_track_info);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(rowTitle(0), infoText(dialog, R.id.title_text));
        assertEquals("A bundled tone", infoText(dialog, R.id.description_text));
        assertEquals(null, infoText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void refreshExpandsTheBundledPlaylistAgain() throws Exception {
        select(R.id.refresh);
        String action = host.delivered.get(host.delivered.size() - 1).getAction();
        assertTrue(action, action.endsWith(".PlaylistManager.action.EXPAND"));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone D", rowTitle(4));
    }
}
