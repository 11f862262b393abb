/*
 * Opens Audio540077 and Audio540078 through Host, each test serving its own port first, and checks
 * rows, playback, modes, sharing, track info, ringtone prompts and refresh. Audio540077's rows are
 * a bundled tone, the remote file, the stream and then the bundled .m3u's two tones. Audio540078's
 * rows are a tone, the remote file, the stream and then the entries of /remote.m3u, which must be
 * in host.pages before the screen opens. The helpers grant both rights and read the last
 * SetRingtoneService request; service is the host's single AudioService, shared by every screen a
 * test opens.
 */
package com.wellevex.djhaninglagudayak;

import static com.wellevex.djhaninglagudayak.Host.controls;
import static com.wellevex.djhaninglagudayak.Host.dialog;
import static com.wellevex.djhaninglagudayak.Host.row;
import static com.wellevex.djhaninglagudayak.Host.tag;
import static com.wellevex.djhaninglagudayak.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio540077 (a bundled .m3u among asset, remote file and live stream) and Audio540078 (a .m3u
 * at a URL among the same) opened as the launcher opens them. The host's part (Host) serves the
 * remote entries and the stream status page on the screen's localhost port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540077And78Test {
    /**
     * One relative entry, read against the served playlist's URL; the refresh tests append a
     * second.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:3,Remote one\none.wav\n";
    private final Host host = new Host();
    private final AudioService service = host.service;

    @After
    public void tearDown() {
        host.close();
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Write-settings access plus storage permission lets a ringtone pick skip every prompt.
     */
    private void grantSettingsAndStorage() {
        host.canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Reads the extras of the last started intent, so it only makes sense after a pick that
     * started SetRingtoneService.
     */
    private int lastRingtoneType() {
        return host.lastStarted().getIntExtra(Host.P + "SetRingtoneService.RINGTONE_TYPE", 0);
    }

    private String lastRingtoneTitle() {
        return ((AudioItem) host.lastStarted().getParcelableExtra(Host.P + "SetRingtoneService.AUDIO_ITEM")).title;
    }

    @Test
    public void screen77ExpandsItsBundledListPlaysAndRefreshes() throws Exception {
        host.serve(8077);
        Activity screen = host.open(Audio540077.class);
        assertEquals("Dayak Hits", screen.getTitle().toString());
        // Five rows: Tone B, the remote track, the stream, then Tone C and Tone D from the bundled
        // .m3u.
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals("Tone C", text(row(screen, 3), R.id.title_text));

        host.tap(screen, 0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone B", controls(screen, R.id.track_title));
        host.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        host.click(screen, R.id.next);
        assertEquals("Remote track", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Seeks to 1500 ms; idling the main looper lets the seek reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, service.getPosition());
        host.click(screen, R.id.prev);
        assertEquals("Tone B", service.getNowPlayingText());
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // Refresh builds the list again from the arrays and the bundled file.
        Playlist before = service.getPlaylist();
        host.menu(screen, R.id.refresh);
        assertNotSame(before, service.getPlaylist());
        assertEquals(5, service.getPlaylist().size());
        // The screen shows the rebuilt list, whose last row is still the .m3u's Tone D.
        assertEquals("Tone D", text(row(screen, 4), R.id.title_text));
    }

    @Test
    public void screen77KeepsModesSharesAndToasts() throws Exception {
        host.serve(8077);
        Activity screen = host.open(Audio540077.class);
        // A row share of the remote file includes its URL; the menu share below names Tone B
        // alone.
        host.pick(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track http://localhost:8077/audio/remote_track.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.menu(screen, R.id.share);
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        grantSettingsAndStorage();
        host.pick(screen, 2, R.string.audio_context_menu_notification_sound);
        // Row 2 is the stream, which is refused as a notification sound.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The menu sets repeat to one track; on the reopened screen a single indicator tap moves
        // it on to all.
        host.menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Opened again, the screen starts from the saved modes.
        Activity again = host.open(Audio540077.class);
        host.click(again, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The menu turns off the shuffle that was saved on, so the next indicator tap turns it on
        // again.
        host.menu(again, R.id.shuffle_mode_off);
        host.click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfo77ForStreamFileAndAssetAndItsFailureToast() throws Exception {
        host.serve(8077);
        // Fields of the status line: the first, 7, gives the listener count; the fifth, 6, the
        // unique listeners; the last, Morning Song, is added to the stream's title after a blank
        // line.
        host.pages.put("/7.html", "<html><body>7,1,9,50,6,64,Morning Song</body></html>");
        // Tags on the remote file take the place of its item title in the dialog, so it reads
        // Sungai instead of Remote track.
        tag("http://localhost:8077/audio/remote_track.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Sungai");
        tag("http://localhost:8077/audio/remote_track.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Activity screen = host.open(Audio540077.class);

        host.pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio\n\nMorning Song", text(dialog(screen), R.id.title_text));
        assertTrue(text(dialog(screen), R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (6 unique)"));
        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Sungai", text(dialog(screen), R.id.title_text));
        assertEquals("2019", text(dialog(screen), R.id.year_text));
        host.pick(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Tone B", text(dialog(screen), R.id.title_text));
        // A bundled tone has no stream figures, so that line is hidden.
        assertEquals(View.GONE, dialog(screen).findViewById(R.id.shoutcast_text).getVisibility());

        // A saved list (under a day old) that names an asset this build no longer has.
        Playlist saved = new Playlist.PlaylistExpander(Audio540077.class.getName(), "Audio540077/playlist_4")
                .expand(new String[]{"audio/gone.wav"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"}).build();
        // Saved under Audio540077_playlist.json, this list is used by the next open instead of a
        // new build, so row 0 reads Gone.
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio540077_playlist.json");
        Activity reopened = host.open(Audio540077.class);
        assertEquals("Gone", text(row(reopened, 0), R.id.title_text));
        host.pick(reopened, 0, R.string.audio_context_menu_track_info);
        // The named asset cannot be read, so track info ends in the failure toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfo77OfABundledTrackComesThroughATurnWhileTheListLoads() throws Exception {
        host.serve(8077);
        // start keeps the controller, so the screen can be recreated below.
        ActivityController<? extends Activity> controller = host.start(new Intent(host.app, Audio540077.class));
        // The phone is turned while the lookup runs; the new screen's list is still loading.
        Host.select(controller.get(), 0, R.string.audio_context_menu_track_info);
        controller.recreate();
        // The system shows again the progress dialog that was up (Robolectric keeps managed dialogs
        // out of the saved state).
        controller.get().showDialog(3);
        host.run();
        // The lookup started before the turn fills the new screen's dialog.
        assertEquals("Tone B", text(dialog(controller.get()), R.id.title_text));
    }

    @Test
    public void ringtone77AsksAgainWithItsReasonFirst() throws Exception {
        host.serve(8077);
        Activity screen = host.open(Audio540077.class);
        host.canWrite(true);
        // Write settings is already allowed; the rationale flag makes the storage request show its
        // reason dialog first.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        host.pick(screen, 3, R.string.audio_context_menu_ringtone);
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) reason.findViewById(android.R.id.message)).getText().toString());
        host.confirm();
        // Once the reason dialog is confirmed, the permission request goes out with request code
        // 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.grant(screen);
        assertEquals(SetRingtoneService.class.getName(), host.lastStarted().getComponent().getClassName());
        assertEquals(1, lastRingtoneType());
        // Row 3 is Tone C from the bundled .m3u, set as ringtone with type 1.
        assertEquals("Tone C", lastRingtoneTitle());
    }

    @Test
    public void screen78AutoPlaysFromItsRemoteListAndRefreshes() throws Exception {
        host.serve(8078);
        host.pages.put("/remote.m3u", M3U);
        // AutoPlayTrack 3 names row 3, Remote one, the .m3u entry that follows the tone, the
        // remote file and the stream.
        Activity screen = host.open(new Intent(host.app, Audio540078.class).putExtra("AutoPlayTrack", 3));
        assertEquals("Dayak Live", screen.getTitle().toString());
        assertEquals(4, list(screen).getAdapter().getItemCount());
        // The launch asked for track 3, and the stopped service started it.
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Remote one", controls(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The time stands still while the track plays, also on the screen opened again meanwhile.
        Activity again = host.open(Audio540078.class);
        // Two half-second ticks on the looper; at each tick the time must be visible on both
        // screens, so a view toggled on a timer would fail here.
        for (int tick = 0; tick < 2; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            assertEquals(View.VISIBLE, again.findViewById(R.id.time_current).getVisibility());
        }

        // Prev from row 3 goes to row 2, the stream.
        host.click(screen, R.id.prev);
        assertEquals("Live radio", service.getNowPlayingText());
        host.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        host.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        host.menu(screen, R.id.share);
        assertEquals("Listening to Live radio http://localhost:8078/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.menu(screen, R.id.shuffle_mode_on);
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // Appending an entry to the served file and refreshing makes five rows.
        host.pages.put("/remote.m3u", M3U + "#EXTINF:3,Remote two\ntwo.wav\n");
        host.menu(screen, R.id.refresh);
        assertEquals(5, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void trackInfo78ShowsTagsOrTheItemAndRemembersAFailedStream() throws Exception {
        host.serve(8078);
        host.pages.put("/remote.m3u", M3U);
        tag("http://localhost:8078/audio/remote_track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dayak Band");
        Activity screen = host.open(Audio540078.class);

        host.pick(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", text(dialog(screen), R.id.title_text));
        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Remote track", text(dialog(screen), R.id.title_text));
        assertEquals("Dayak Band", text(dialog(screen), R.id.artist_text));
        // No status page: the stream shows its item only, and its server is not asked again.
        host.pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", text(dialog(screen), R.id.title_text));
        // The request count before and after a second pick shows that the stream's server was not
        // asked again.
        int asked = host.requests.size();
        host.pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals(asked, host.requests.size());
        assertEquals(View.GONE, dialog(screen).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtone78SetsAnAlarmAtOnceAndToastsWithoutStorage() throws Exception {
        host.serve(8078);
        host.pages.put("/remote.m3u", M3U);
        Activity screen = host.open(Audio540078.class);
        // Both rights are granted up front, so the alarm pick starts the service without prompts,
        // with type 4.
        grantSettingsAndStorage();

        host.pick(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, lastRingtoneType());
        assertEquals("Tone A", lastRingtoneTitle());
        // Unmounted storage counts as no storage: the notification pick ends in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.pick(screen, 1, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }
}
