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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio540070 (a list built at once: asset, remote file, live stream) and Audio540071 (an
 * expandable list with a playlist file at a URL) opened as the launcher opens them. The host's part
 * is played here: started services get their intents, the player has media info, a server on the
 * screen's localhost port serves the remote entries.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540070And71Test {
    private static final String P = "com.wellevex.djhaninglagudayak.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private final Map<String, Service> managers = new HashMap<>();
    private HttpServer server;
    private AudioService service;

    @Before
    public void setUp() {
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
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves pages (a path not in pages answers 404) on the screen's localhost port. */
    private void serve(int port) throws Exception {
        // Another run of these tests may hold the port a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (java.net.BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = pages.containsKey(path) ? pages.get(path).getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(pages.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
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
    private Activity open(String title) throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().visible().get();
        run();
        return activity;
    }

    /** The row's view, after a layout pass (the host draws no frames between the test's steps). */
    private static View row(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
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
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(activity.getString(title))) {
                activity.onContextItemSelected(item);
            }
        }
        run();
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void list70PlaysWithControlsAndKeepsModes() throws Exception {
        serve(8070);
        Activity screen = open("Dayak Classics");
        assertEquals("Dayak Classics", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", text(row(screen, 1), R.id.title_text));

        row(screen, 0).performClick();
        run();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone C", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        click(screen, R.id.next);
        assertEquals("Remote track", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        assertEquals(2000, service.getPosition());
        click(screen, R.id.prev);
        assertEquals("Tone C", service.getNowPlayingText());
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Opened again, the screen starts from the saved modes.
        Activity again = open("Dayak Classics");
        click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(again, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfo70ShowsStreamStatusAndRemembersAFailedStream() throws Exception {
        serve(8070);
        pages.put("/7.html", "<html><body>5,1,20,100,4,128,Night Song</body></html>");
        Activity screen = open("Dayak Classics");

        pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio\n\nNight Song", text(dialog(), R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(dialog(), R.id.shoutcast_text));
        // A failed lookup is remembered: the next one for that stream asks no server. (The host
        // prepares a reused dialog only once, so the later results are read from the screen.)
        Audio540070 audio = (Audio540070) screen;
        pages.clear();
        pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", audio.trackInfoTitle);
        assertEquals("", audio.trackInfoShoutcast);
        int asked = requests.size();
        pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals(asked, requests.size());
        assertEquals("Live radio", audio.trackInfoTitle);

        pick(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Tone C", audio.trackInfoTitle);
        assertEquals("A bundled tone", audio.trackInfoDescription);
        assertTrue(audio.showingTrackInfo);
    }

    @Test
    public void alarm70GoesThroughThePermissionPromptsAndShareAndToasts() throws Exception {
        serve(8070);
        Activity screen = open("Dayak Classics");
        canWrite(false);

        pick(screen, 0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWrite(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        Intent ringtone = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(4, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone C", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        pick(screen, 2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        pick(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track http://localhost:8070/audio/remote_track.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void list71ExpandsARemotePlaylistAndRefreshes() throws Exception {
        serve(8071);
        pages.put("/remote.m3u", "#EXTM3U\n#EXTINF:3,Remote one\none.wav\n#EXTINF:-1,Radio\nhttp://localhost:8071/live\n");
        Activity screen = open("Dayak Radio");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Dayak Radio", screen.getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Remote one", text(row(screen, 1), R.id.title_text));

        pages.put("/remote.m3u", pages.get("/remote.m3u") + "#EXTINF:3,Remote two\ntwo.wav\n");
        menu(screen, R.id.refresh);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Remote two", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);
    }

    @Test
    public void screen71PlaysSharesAndShowsTags() throws Exception {
        serve(8071);
        pages.put("/remote.m3u", "#EXTINF:3,Remote one\none.wav\n#EXTINF:-1,Radio\nhttp://localhost:8071/live\n");
        Activity screen = open("Dayak Radio");

        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone D", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        menu(screen, R.id.share);
        assertEquals("Listening to Tone D", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        String one = "http://localhost:8071/one.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(one, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dayak Band");
        pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Remote one", text(dialog(), R.id.title_text));
        assertEquals("Dayak Band", text(dialog(), R.id.artist_text));
        assertEquals(View.GONE, dialog().findViewById(R.id.album_text).getVisibility());

        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(2, started.get(started.size() - 1).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        pick(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        menu(screen, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }
}
