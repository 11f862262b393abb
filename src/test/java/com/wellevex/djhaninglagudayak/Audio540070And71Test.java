/*
 * Opens Audio540070 and Audio540071 through Host, by launcher title, and checks playback, modes,
 * track info, ringtone prompts, sharing and refresh. Each test serves its own port first, 8070 or
 * 8071, because the remote rows carry URLs on that port. Audio540071's list is expanded from
 * /remote.m3u, so that page must be in host.pages before the screen opens. service is this host's
 * one AudioService, so a screen opened again sees the same player and modes.
 */
package com.wellevex.djhaninglagudayak;

import static com.wellevex.djhaninglagudayak.Host.row;
import static com.wellevex.djhaninglagudayak.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio540070 (a list built at once: asset, remote file, live stream) and Audio540071 (an
 * expandable list with a playlist file at a URL) opened as the launcher opens them. The host's part
 * (Host) serves the remote entries on the screen's localhost port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540070And71Test {
    private static final String M3U = "#EXTM3U\n#EXTINF:3,Remote one\none.wav\n#EXTINF:-1,Radio\nhttp://localhost:8071/live\n";
    private final Host host = new Host();
    /**
     * Taken once from the host; every screen the test opens works with this same service.
     */
    private final AudioService service = host.service;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void list70PlaysWithControlsAndKeepsModes() throws Exception {
        host.serve(8070);
        Activity screen = host.open("Dayak Classics");
        assertEquals("Dayak Classics", screen.getTitle().toString());
        // Three rows built at once: Tone C, the remote track and the live stream.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", text(row(screen, 1), R.id.title_text));

        host.tap(screen, 0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone C", Host.controls(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        host.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Next moves from Tone C to the remote file, which the service reports as streaming.
        host.click(screen, R.id.next);
        assertEquals("Remote track", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user seek to 2000 ms reaches the service once host.run lets pending work finish.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        host.click(screen, R.id.prev);
        assertEquals("Tone C", service.getNowPlayingText());
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // After stop, the taps still step the modes: shuffle goes from off to on, and repeat goes
        // from off to one track.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Opened again, the screen starts from the saved modes.
        Activity again = host.open("Dayak Classics");
        // Starting from the saved shuffle on and repeat one, the taps give shuffle off and repeat
        // all.
        host.click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        host.click(again, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screen70TurnedWhileItsLaunchTrackPlaysLetsItPlayOn() throws Exception {
        host.serve(8070);
        // AutoPlayTrack 0 starts row 0 as soon as the screen opens.
        ActivityController<? extends Activity> controller = host.start(
                new Intent(host.app, Audio540070.class).putExtra("AutoPlayTrack", 0));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Seeking first gives a position that a restart of the track would lose.
        service.seekTo(2000);
        controller.recreate();
        host.run();
        // The turned screen reads the launch's track again, but the track is not started anew.
        assertTrue(service.getPosition() >= 2000);
    }

    @Test
    public void trackInfo70ShowsStreamStatusAndRemembersAFailedStream() throws Exception {
        host.serve(8070);
        // The status page must be served before the pick, because the stream's dialog is filled
        // from it.
        host.pages.put("/7.html", Host.STATUS);
        Activity screen = host.open("Dayak Classics");

        host.pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio\n\nNight Song", text(Host.dialog(screen), R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(Host.dialog(screen), R.id.shoutcast_text));
        // A failed lookup is remembered: the next one for that stream asks no server. (The later
        // results are read from the screen.)
        Audio540070 audio = (Audio540070) screen;
        host.pages.clear();
        host.pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", audio.trackInfoTitle);
        assertEquals("", audio.trackInfoShoutcast);
        // The host's request count is taken before a second pick and compared after it, to show
        // that no new request went out.
        int asked = host.requests.size();
        host.pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals(asked, host.requests.size());
        assertEquals("Live radio", audio.trackInfoTitle);

        // The remote file's info comes from its tags, so tagging its URL makes the artist appear.
        Host.tag("http://localhost:8070/audio/remote_track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dayak Band");
        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Dayak Band", audio.trackInfoArtist);

        host.pick(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Tone C", audio.trackInfoTitle);
        assertEquals("A bundled tone", audio.trackInfoDescription);
        // The screen records that a track-info dialog is showing.
        assertTrue(audio.showingTrackInfo);
    }

    @Test
    public void alarm70GoesThroughThePermissionPromptsAndShareAndToasts() throws Exception {
        host.serve(8070);
        Activity screen = host.open("Dayak Classics");

        // An alarm pick on the bundled tone goes through confirmation, write settings and storage
        // permission before the service starts with type 4.
        host.pick(screen, 0, R.string.audio_context_menu_alarm_sound);
        host.confirm();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.allowSettings(screen, settings);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        host.grant(screen);
        Intent ringtone = host.lastStarted();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(4, ringtone.getIntExtra(Host.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone C", ((AudioItem) ringtone.getParcelableExtra(Host.P + "SetRingtoneService.AUDIO_ITEM")).title);

        // Row 2 is the stream, which cannot be set as ringtone.
        host.pick(screen, 2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        host.pick(screen, 1, R.string.audio_context_menu_share);
        // A row share of the remote file appends its URL to the title.
        assertEquals("Listening to Remote track http://localhost:8070/audio/remote_track.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void list71ExpandsARemotePlaylistAndRefreshes() throws Exception {
        host.serve(8071);
        host.pages.put("/remote.m3u", M3U);
        Activity screen = host.open("Dayak Radio");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Dayak Radio", screen.getTitle().toString());
        // Three rows: a bundled tone and the two entries of remote.m3u.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Remote one", text(row(screen, 1), R.id.title_text));

        // Changing the served file and refreshing fetches it again: the added entry makes four
        // rows, the new one last.
        host.pages.put("/remote.m3u", M3U + "#EXTINF:3,Remote two\ntwo.wav\n");
        host.menu(screen, R.id.refresh);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Remote two", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
    }

    @Test
    public void screen71PlaysSharesAndShowsTags() throws Exception {
        host.serve(8071);
        host.pages.put("/remote.m3u", M3U);
        Activity screen = host.open("Dayak Radio");

        // Play with no track chosen starts Tone D.
        host.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone D", Host.controls(screen, R.id.track_title));
        host.menu(screen, R.id.share);
        assertEquals("Listening to Tone D", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Tags the URL that one.wav resolves to against the playlist's URL.
        Host.tag("http://localhost:8071/one.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dayak Band");
        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Remote one", text(Host.dialog(screen), R.id.title_text));
        assertEquals("Dayak Band", text(Host.dialog(screen), R.id.artist_text));
        // The entry has no album tag, so the album line is hidden.
        assertEquals(View.GONE, Host.dialog(screen).findViewById(R.id.album_text).getVisibility());

        // Both rights are granted up front, so the notification pick starts the service at once
        // with type 2.
        host.canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.pick(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(2, host.lastStarted().getIntExtra(Host.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        host.pick(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // The mode entries in the options menu reach the shared service.
        host.menu(screen, R.id.shuffle_mode_on);
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }
}
