/*
 * Drives the Audio540069 screen through Host, which launches it, taps rows, clicks controls and
 * picks context-menu and options-menu items. Each test then checks what the screen, the shared
 * AudioService and the started intents show. Every test gets its own Host, served on port 8069
 * before the test and closed after it. Most tests open a fresh screen with open(). Tests that turn
 * the phone keep the ActivityController from launch() instead. Shuffle and repeat modes outlive
 * one opening of the screen, so a second open() sees the modes the first one set.
 */
package com.wellevex.djhaninglagudayak;

import static com.wellevex.djhaninglagudayak.Host.controls;
import static com.wellevex.djhaninglagudayak.Host.row;
import static com.wellevex.djhaninglagudayak.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio540069 opened from the launcher, as a person uses it. Its list is expandable: two bundled
 * tones, a remote file, a live stream and a bundled .m3u of two more tones. The host's part
 * (Host) serves the remote entries on localhost:8069.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540069Test {
    /**
     * The URL the remote row carries. The share text for row 2 and the alarm request's uri must
     * both equal it, so its port has to match the one served in setUp.
     */
    private static final String REMOTE = "http://localhost:8069/audio/remote_track.wav";
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.serve(8069);
    }

    @After
    public void tearDown() {
        // Paired with serve in setUp, so each test talks to its own host.
        host.close();
    }

    /**
     * Returns the controller rather than the activity, for tests that must recreate the screen as
     * a turned phone does; the launcher intent picks the screen by its title.
     */
    private ActivityController<? extends Activity> launch() throws Exception {
        return host.start(Host.launcher("Dayak Mix"));
    }

    private Activity open() throws Exception {
        return launch().get();
    }

    @Test
    public void opensWithItsTitleAndTracksAndUpLeadsToTheLauncher() throws Exception {
        Activity screen = open();
        assertEquals("Dayak Mix", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The bundled .m3u is replaced by the two tones it lists.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Tone A", text(row(screen, 0), R.id.title_text));
        assertEquals("A bundled tone", text(row(screen, 0), R.id.description_text));
        // Rows 0 to 3 are the two tones, the remote file and the stream; rows 4 and 5 are the
        // .m3u's tones, so row 3 reads Live radio and row 5 reads Tone D.
        assertEquals("Live radio", text(row(screen, 3), R.id.title_text));
        assertEquals("Tone D", text(row(screen, 5), R.id.title_text));
        // No track has been chosen yet, so the controls show the placeholder title.
        assertEquals("No track", controls(screen, R.id.track_title));

        // Up must both start MainActivity and finish this screen.
        host.menu(screen, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openingBindsTheCacheServiceToTheSharedIndexAndMergesTheScreensOwn() throws Exception {
        // Registering null first means the non-null check after open() proves that opening the
        // screen registered the shared index again.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        open();
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat") != null);
        List<String> loads = new ArrayList<>();
        // Records each AudioCacheLoader start as its file name, with " merged" added when the
        // merge-and-delete flag is set, so one list comparison checks both the files and their
        // order.
        for (Intent intent : host.started) {
            if (intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
                loads.add(intent.getStringExtra(Host.P + "extra.FILENAME")
                        + (intent.getBooleanExtra(Host.P + "extra.MERGE_AND_DELETE", false) ? " merged" : ""));
            }
        }
        // The shared index is loaded first without the flag, and the screen's own cache file
        // second with it.
        assertEquals(Arrays.asList("audio_cache.dat", "Audio540069_cache.dat merged"), loads);
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        Activity screen = open();
        AudioService service = host.service;
        // Row 1 is Tone B, a five-second tone: the total reads 0:05 and the seek bar's maximum is
        // 5000, so seek positions are in milliseconds.
        host.tap(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone B", controls(screen, R.id.track_title));
        assertEquals("0:05", controls(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The row of the playing track also shows its state icon.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.state_icon).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Calls the listener as a user drag would (fromUser true); host.run lets pending work
        // finish, so a seek to 2000 reads back as position 2000 and shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", controls(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Next from Tone B goes to row 2, the remote track, and prev comes back to row 1.
        host.click(screen, R.id.next);
        assertEquals("Remote track", controls(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals("Tone B", controls(screen, R.id.track_title));
        // Stop comes from the options menu; it brings back the play button and resets the current
        // time to 0:00.
        host.menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", controls(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptForTheNextVisit() throws Exception {
        Activity screen = open();
        // Indicator taps step the modes: shuffle goes from off to on, and repeat goes from off to
        // one track.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
        // Menu entries set a mode directly, whatever the indicators chose last.
        host.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
        host.menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service.getPlaylist().shuffleMode);
        host.menu(screen, R.id.shuffle_mode_on);
        // The shuffled rows are redrawn, so a row shows the track a tap on it plays.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertEquals(adapter.getItem(i).title, text(row(screen, i), R.id.title_text));
        }

        // The reopened screen reads the saved modes, shuffle on and repeat all tracks. One more
        // tap on each then gives shuffle off and repeat off, so repeat cycles off, one, all, off.
        Activity again = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getPlaylist().shuffleMode);
        host.click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        host.click(again, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromARowAndGoesToTheCurrentTrack() throws Exception {
        Activity screen = open();
        host.tap(screen, 1);
        // The menu share names the playing Tone B with no URL; the row share of the remote track
        // adds its URL.
        host.menu(screen, R.id.share);
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.pick(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the info of one row on a fresh screen. */
    private View info(int index) throws Exception {
        Activity screen = open();
        host.pick(screen, index, R.string.audio_context_menu_track_info);
        // Host.dialog gives the view of the dialog that the pick opened.
        return Host.dialog(screen);
    }

    @Test
    public void trackInfoForABundledTrackARemoteFileAndALiveStreamAndItsFailureToast() throws Exception {
        // The artist tag and the status page are set up before any dialog opens, so the remote and
        // stream dialogs can show them.
        Host.tag(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dayak Band");
        host.pages.put("/7.html", Host.STATUS);

        View tone = info(0);
        assertEquals("Tone A", text(tone, R.id.title_text));
        assertEquals("A bundled tone", text(tone, R.id.description_text));
        View remote = info(2);
        assertEquals("Remote track", text(remote, R.id.title_text));
        assertEquals("Dayak Band", text(remote, R.id.artist_text));
        // The remote file has no album tag, so its album line is hidden rather than shown empty.
        assertEquals(View.GONE, remote.findViewById(R.id.album_text).getVisibility());
        View stream = info(3);
        // The stream's title gets the song from the status page, placed after a blank line.
        assertEquals("Live radio\n\nNight Song", text(stream, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(stream, R.id.shoutcast_text));

        // A stream whose server gave no status page is not asked again: its empty info is ready at
        // once. The phone is turned right then, and the new screen has no lookup left to show.
        host.pages.clear();
        // launch() keeps the controller, so this same screen can be recreated below.
        ActivityController<? extends Activity> controller = launch();
        host.pick(controller.get(), 3, R.string.audio_context_menu_track_info);
        Host.select(controller.get(), 3, R.string.audio_context_menu_track_info);
        controller.recreate();
        // The system shows again the progress dialog that was up (Robolectric keeps managed dialogs
        // out of the saved state).
        controller.get().showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adapterRowsShowThePlayersStateOnTheCurrentTrackOnly() {
        // Builds the playlist straight from the screen's resource arrays, outside any activity, to
        // test the adapter on its own.
        Playlist playlist = new Playlist.PlaylistExpander(host.app).fromResources(host.app, R.array.Audio540069_track_files,
                R.array.Audio540069_track_titles, R.array.Audio540069_track_descriptions, R.array.Audio540069_track_types).build();
        PlaylistAdapter adapter = new PlaylistAdapter(host.app, null, null, null, R.layout.audio_list_row_audio540069);
        // With no playlist set, the adapter is empty and getItem gives null instead of throwing.
        assertEquals(0, adapter.getItemCount());
        assertEquals(null, adapter.getItem(0));
        adapter.setPlaylist(playlist);
        // This directly built playlist has no item at index 5, and getItem again gives null.
        assertEquals(null, adapter.getItem(5));
        // Row 1 becomes current while the player is paused; whether the icon shows depends on
        // both.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        RecyclerView parent = new RecyclerView(host.app);
        parent.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(host.app));
        PlaylistAdapter.ViewHolder current = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(current, 1);
        PlaylistAdapter.ViewHolder other = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(other, 0);
        assertEquals(View.VISIBLE, current.itemView.findViewById(R.id.state_icon).getVisibility());
        assertTrue(current.itemView.isActivated());
        // The other row's icon is INVISIBLE, not GONE, so rows without an icon keep the same
        // layout as the current one.
        assertEquals(View.INVISIBLE, other.itemView.findViewById(R.id.state_icon).getVisibility());
        playlist.playerState = AudioService.PlayerState.Stopped;
        adapter.bindViewHolder(current, 1);
        // Stopped hides the icon even on the current row.
        assertEquals(View.INVISIBLE, current.itemView.findViewById(R.id.state_icon).getVisibility());
    }

    /**
     * Checks that the latest started component is SetRingtoneService before its extras are read.
     */
    private Intent lastRingtoneRequest() {
        Intent intent = host.lastStarted();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionPrompts() throws Exception {
        Activity screen = open();
        // Holding neither right, the pick first asks for confirmation, then opens the
        // write-settings screen, then requests storage permission. Only after the grant is
        // SetRingtoneService started.
        host.pick(screen, 1, R.string.audio_context_menu_ringtone);
        host.confirm();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.allowSettings(screen, settings);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        host.grant(screen);
        // Type 1 for a ringtone, 2 for a notification and 4 for an alarm, the same values as
        // RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        assertEquals(1, lastRingtoneRequest().getIntExtra(Host.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone B", ((AudioItem) lastRingtoneRequest().getParcelableExtra(Host.P + "SetRingtoneService.AUDIO_ITEM")).title);

        // Both rights are now held, so the next picks start the service at once, with no prompts.
        host.pick(screen, 4, R.string.audio_context_menu_notification_sound);
        assertEquals(2, lastRingtoneRequest().getIntExtra(Host.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        host.pick(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, lastRingtoneRequest().getIntExtra(Host.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The alarm request carries the remote row's item, whose uri is the served URL.
        assertEquals(REMOTE, ((AudioItem) lastRingtoneRequest().getParcelableExtra(Host.P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void refreshReExpandsTheListAndTheErrorsShowToasts() throws Exception {
        Activity screen = open();
        // Refresh must put a new playlist object in place, yet the re-expanded list still has six
        // rows.
        Playlist before = Audio540069_PlaylistManager.getCurrentPlaylist();
        host.menu(screen, R.id.refresh);
        assertTrue(before != Audio540069_PlaylistManager.getCurrentPlaylist());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Both rights are granted up front, so only the checks that end in toasts remain.
        host.canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, which is refused as an alarm sound.
        host.pick(screen, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, even a bundled tone cannot be set as ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.pick(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals("Unable to set ringtone: no external storage", ShadowToast.getTextOfLatestToast());
    }
}
