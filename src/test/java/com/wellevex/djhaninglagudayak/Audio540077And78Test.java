package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio540077 (a bundled .m3u among asset, remote file and live stream) and Audio540078 (a .m3u
 * at a URL among the same) opened as the launcher opens them. The host's part is played here:
 * started services get their intents, the player has media info, a server on the screen's
 * localhost port serves the remote entries and the stream status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540077And78Test {
    private static final String P = "com.wellevex.djhaninglagudayak.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> pages = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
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

    private void serve(int port) throws Exception {
        // The last test's server lets its port go a moment after stop.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (java.net.BindException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(20);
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

    private Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().visible().get();
        run();
        return activity;
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        return open(new Intent(app, screen));
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int index) {
        list(activity).scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        return list(activity).findViewHolderForAdapterPosition(index).itemView;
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

    private void grantSettingsAndStorage() {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent lastStarted() {
        return started.get(started.size() - 1);
    }

    /** The info dialog; Android prepares a managed dialog on every showDialog, Robolectric only once. */
    private static View dialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ReflectionHelpers.ClassParameter.from(int.class, 2), ReflectionHelpers.ClassParameter.from(Dialog.class, dialog));
        return dialog.findViewById(R.id.scrollview);
    }

    private static void tag(String url, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), key, value);
    }

    @Test
    public void screen77ExpandsItsBundledListPlaysAndRefreshes() throws Exception {
        serve(8077);
        Activity screen = open(Audio540077.class);
        assertEquals("Dayak Hits", screen.getTitle().toString());
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals("Tone C", text(row(screen, 3), R.id.title_text));

        row(screen, 0).performClick();
        run();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone B", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        click(screen, R.id.next);
        assertEquals("Remote track", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, service.getPosition());
        click(screen, R.id.prev);
        assertEquals("Tone B", service.getNowPlayingText());
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // Refresh builds the list again from the arrays and the bundled file.
        Playlist before = service.getPlaylist();
        menu(screen, R.id.refresh);
        assertNotSame(before, service.getPlaylist());
        assertEquals(5, service.getPlaylist().size());
        assertEquals("Tone D", text(row(screen, 4), R.id.title_text));
    }

    @Test
    public void screen77KeepsModesSharesAndToasts() throws Exception {
        serve(8077);
        Activity screen = open(Audio540077.class);
        pick(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track http://localhost:8077/audio/remote_track.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.share);
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        grantSettingsAndStorage();
        pick(screen, 2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Opened again, the screen starts from the saved modes.
        Activity again = open(Audio540077.class);
        click(again, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        menu(again, R.id.shuffle_mode_off);
        click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfo77ForStreamFileAndAssetAndItsFailureToast() throws Exception {
        serve(8077);
        pages.put("/7.html", "<html><body>7,1,9,50,6,64,Morning Song</body></html>");
        tag("http://localhost:8077/audio/remote_track.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Sungai");
        tag("http://localhost:8077/audio/remote_track.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Activity screen = open(Audio540077.class);

        pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio\n\nMorning Song", text(dialog(screen), R.id.title_text));
        assertTrue(text(dialog(screen), R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (6 unique)"));
        pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Sungai", text(dialog(screen), R.id.title_text));
        assertEquals("2019", text(dialog(screen), R.id.year_text));
        pick(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Tone B", text(dialog(screen), R.id.title_text));
        assertEquals(View.GONE, dialog(screen).findViewById(R.id.shoutcast_text).getVisibility());

        // A saved list (under a day old) that names an asset this build no longer has.
        Playlist saved = new Playlist.PlaylistExpander(Audio540077.class.getName(), "Audio540077/playlist_4")
                .expand(new String[]{"audio/gone.wav"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio540077_playlist.json");
        Activity reopened = open(Audio540077.class);
        assertEquals("Gone", text(row(reopened, 0), R.id.title_text));
        pick(reopened, 0, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtone77AsksAgainWithItsReasonFirst() throws Exception {
        serve(8077);
        Activity screen = open(Audio540077.class);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        pick(screen, 3, R.string.audio_context_menu_ringtone);
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) reason.findViewById(android.R.id.message)).getText().toString());
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals(SetRingtoneService.class.getName(), lastStarted().getComponent().getClassName());
        assertEquals(1, lastStarted().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone C", ((AudioItem) lastStarted().getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void screen78AutoPlaysFromItsRemoteListAndRefreshes() throws Exception {
        serve(8078);
        pages.put("/remote.m3u", "#EXTM3U\n#EXTINF:3,Remote one\none.wav\n");
        Activity screen = open(new Intent(app, Audio540078.class).putExtra("AutoPlayTrack", 3));
        assertEquals("Dayak Live", screen.getTitle().toString());
        assertEquals(4, list(screen).getAdapter().getItemCount());
        // The launch asked for track 3, and the stopped service started it.
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Remote one", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.prev);
        assertEquals("Live radio", service.getNowPlayingText());
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        menu(screen, R.id.share);
        assertEquals("Listening to Live radio http://localhost:8078/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        pages.put("/remote.m3u", pages.get("/remote.m3u") + "#EXTINF:3,Remote two\ntwo.wav\n");
        menu(screen, R.id.refresh);
        assertEquals(5, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void trackInfo78ShowsTagsOrTheItemAndRemembersAFailedStream() throws Exception {
        serve(8078);
        pages.put("/remote.m3u", "#EXTINF:3,Remote one\none.wav\n");
        tag("http://localhost:8078/audio/remote_track.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dayak Band");
        Activity screen = open(Audio540078.class);

        pick(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", text(dialog(screen), R.id.title_text));
        pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Remote track", text(dialog(screen), R.id.title_text));
        assertEquals("Dayak Band", text(dialog(screen), R.id.artist_text));
        // No status page: the stream shows its item only, and its server is not asked again.
        pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", text(dialog(screen), R.id.title_text));
        int asked = requests.size();
        pick(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals(asked, requests.size());
        assertEquals(View.GONE, dialog(screen).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtone78SetsAnAlarmAtOnceAndToastsWithoutStorage() throws Exception {
        serve(8078);
        pages.put("/remote.m3u", "#EXTINF:3,Remote one\none.wav\n");
        Activity screen = open(Audio540078.class);
        grantSettingsAndStorage();

        pick(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, lastStarted().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) lastStarted().getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(screen, 1, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(R.id.music_controls), id);
    }
}
