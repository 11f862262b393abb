package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio540069 opened from the launcher, as a person uses it. Its list is expandable: two bundled
 * tones, a remote file, a live stream and a bundled .m3u of two more tones. The host's part is
 * played here: started services get their intents, the player has media info, a server on
 * localhost:8069 serves the remote entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540069Test {
    private static final String P = "com.wellevex.djhaninglagudayak.";
    private static final String REMOTE = "http://localhost:8069/audio/remote_track.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> pages = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private final Map<String, Service> managers = new HashMap<>();
    private HttpServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        IBinder binder = service.onBind(null);
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(P + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), binder);
        }
        // The list's remote entries name port 8069; another run of this test may hold it a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8069), 0);
            } catch (java.net.BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The system's part: each started service gets its intent, and posted work runs. */
    private void run() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                if (!managers.containsKey(name)) {
                    managers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(managers.get(name), intent);
            } else {
                started.add(intent);
            }
        }
    }

    /** Taps the screen's title on the launcher and opens what the launcher starts. */
    private ActivityController<Audio540069> launch() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int index = 0;
        while (!"Dayak Mix".equals(list.getAdapter().getItem(index))) {
            index++;
        }
        list.performItemClick(null, index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Audio540069> controller = Robolectric.buildActivity(Audio540069.class, intent).setup().visible();
        run();
        return controller;
    }

    private Activity open() throws Exception {
        return launch().get();
    }

    private static View row(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    private void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void pick(Activity activity, int index, int title) throws Exception {
        select(activity, index, title);
        run();
    }

    private static void select(Activity activity, int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(activity.getString(title))) {
                activity.onContextItemSelected(item);
            }
        }
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String controls(Activity activity, int id) {
        return text(activity.findViewById(R.id.music_controls), id);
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
        assertEquals("Live radio", text(row(screen, 3), R.id.title_text));
        assertEquals("Tone D", text(row(screen, 5), R.id.title_text));
        assertEquals("No track", controls(screen, R.id.track_title));

        menu(screen, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        Activity screen = open();
        row(screen, 1).performClick();
        run();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone B", controls(screen, R.id.track_title));
        assertEquals("0:05", controls(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.state_icon).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", controls(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        click(screen, R.id.next);
        assertEquals("Remote track", controls(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone B", controls(screen, R.id.track_title));
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", controls(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptForTheNextVisit() throws Exception {
        Activity screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        menu(screen, R.id.shuffle_mode_on);

        Activity again = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(again, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromARowAndGoesToTheCurrentTrack() throws Exception {
        Activity screen = open();
        row(screen, 1).performClick();
        run();
        menu(screen, R.id.share);
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pick(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the info of one row on a fresh screen: Robolectric prepares a managed dialog only when
     * it creates it, while a device prepares it on every showDialog.
     */
    private View info(int index) throws Exception {
        Activity screen = open();
        pick(screen, index, R.string.audio_context_menu_track_info);
        return dialog();
    }

    @Test
    public void trackInfoForABundledTrackARemoteFileAndALiveStreamAndItsFailureToast() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dayak Band");
        pages.put("/7.html", "<html><body>5,1,20,100,4,128,Night Song</body></html>");

        View tone = info(0);
        assertEquals("Tone A", text(tone, R.id.title_text));
        assertEquals("A bundled tone", text(tone, R.id.description_text));
        View remote = info(2);
        assertEquals("Remote track", text(remote, R.id.title_text));
        assertEquals("Dayak Band", text(remote, R.id.artist_text));
        assertEquals(View.GONE, remote.findViewById(R.id.album_text).getVisibility());
        View stream = info(3);
        assertEquals("Live radio\n\nNight Song", text(stream, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(stream, R.id.shoutcast_text));

        // A stream whose server gave no status page is not asked again: its empty info is ready at
        // once. The phone is turned right then, and the new screen has no lookup left to show.
        pages.clear();
        ActivityController<Audio540069> controller = launch();
        pick(controller.get(), 3, R.string.audio_context_menu_track_info);
        select(controller.get(), 3, R.string.audio_context_menu_track_info);
        controller.recreate();
        // The system shows again the progress dialog that was up (Robolectric keeps managed dialogs
        // out of the saved state).
        controller.get().showDialog(3);
        run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adapterRowsShowThePlayersStateOnTheCurrentTrackOnly() {
        Playlist playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio540069_track_files,
                R.array.Audio540069_track_titles, R.array.Audio540069_track_descriptions, R.array.Audio540069_track_types).build();
        PlaylistAdapter adapter = new PlaylistAdapter(app, null, null, null, R.layout.audio_list_row_audio540069);
        assertEquals(0, adapter.getItemCount());
        assertEquals(null, adapter.getItem(0));
        adapter.setPlaylist(playlist);
        assertEquals(null, adapter.getItem(5));
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(app));
        PlaylistAdapter.ViewHolder current = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(current, 1);
        PlaylistAdapter.ViewHolder other = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(other, 0);
        assertEquals(View.VISIBLE, current.itemView.findViewById(R.id.state_icon).getVisibility());
        assertTrue(current.itemView.isActivated());
        assertEquals(View.INVISIBLE, other.itemView.findViewById(R.id.state_icon).getVisibility());
        playlist.playerState = AudioService.PlayerState.Stopped;
        adapter.bindViewHolder(current, 1);
        assertEquals(View.INVISIBLE, current.itemView.findViewById(R.id.state_icon).getVisibility());
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent lastRingtoneRequest() {
        Intent intent = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionPrompts() throws Exception {
        Activity screen = open();
        canWrite(false);
        pick(screen, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWrite(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals(1, lastRingtoneRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone B", ((AudioItem) lastRingtoneRequest().getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        pick(screen, 4, R.string.audio_context_menu_notification_sound);
        assertEquals(2, lastRingtoneRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        pick(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, lastRingtoneRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(REMOTE, ((AudioItem) lastRingtoneRequest().getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void refreshReExpandsTheListAndTheErrorsShowToasts() throws Exception {
        Activity screen = open();
        Playlist before = Audio540069_PlaylistManager.getCurrentPlaylist();
        menu(screen, R.id.refresh);
        assertTrue(before != Audio540069_PlaylistManager.getCurrentPlaylist());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(screen, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals("Unable to set ringtone: no external storage", ShadowToast.getTextOfLatestToast());
    }
}
