package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info flow of Audio540079 and Audioplayer_1580193332_21e19f6fa6: their callback
 * classes fill fields the siblings do not have (genre, comment, path).
 * The host's part: started services get their intents, and a server on the screen's localhost
 * port serves the stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540079AndAudioplayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> pages = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.wellevex.djhaninglagudayak.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        pages.put("/7.html", "<html><body>5,1,20,100,4,128,Night Song</body></html>");
        String remote = "http://localhost:" + port + "/audio/remote_track.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    /** The system's part: started services get their intents, and posted work runs. */
    private void run() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class)).create().get(), intent);
            }
        }
    }

    private ActivityController<? extends Activity> launch(Class<? extends Activity> type) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup().visible();
        run();
        return controller;
    }

    /** Long-presses a row and picks "Track info". */
    private static void select(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                activity.onContextItemSelected(item);
            }
        }
    }

    /**
     * The info of one row, on a fresh screen: Robolectric prepares a managed dialog only when it
     * creates it, while a device prepares it on every showDialog.
     */
    private View info(Class<? extends Activity> type, int index) throws Exception {
        select(launch(type).get(), index);
        run();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) view.findViewById(id)).getText().toString() : null;
    }

    private static final String STATS = "Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps";

    /**
     * A stream without a status page is remembered and not asked again; a screen recreated while
     * the progress dialog is up has no lookup left and shows the failure toast.
     */
    private Activity failingStream(Class<? extends Activity> type) throws Exception {
        pages.clear();
        ActivityController<? extends Activity> controller = launch(type);
        select(controller.get(), 2);
        run();
        assertEquals("Live radio", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
        Activity screen = controller.get();
        select(screen, 2);
        controller.recreate();
        controller.get().showDialog(3);
        run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        return screen;
    }

    @Test
    public void audio540079ShowsGenreCommentAndPath() throws Exception {
        serve(8079);
        View tone = info(Audio540079.class, 0);
        assertEquals("Tone B", text(tone, R.id.title_text));
        assertEquals("audio/tone_b.wav", text(tone, R.id.path_text));
        assertEquals(null, text(tone, R.id.description_text));
        View remote = info(Audio540079.class, 1);
        assertEquals("Folk", text(remote, R.id.genre_text));
        assertEquals(null, text(remote, R.id.year_text));
        View stream = info(Audio540079.class, 2);
        assertEquals("Live radio\n\nNight Song", text(stream, R.id.title_text));
        assertEquals(STATS, text(stream, R.id.comment_text));
        assertEquals(null, text(stream, R.id.shoutcast_text));
        assertEquals("http://localhost:8079/live", text(stream, R.id.path_text));

        assertEquals("http://localhost:8079/live", ((Audio540079) failingStream(Audio540079.class)).streamErrorMessage);
    }

    @Test
    public void audioplayerShowsYearCommentAndDescription() throws Exception {
        serve(8032);
        View tone = info(Audioplayer_1580193332_21e19f6fa6.class, 0);
        assertEquals("Tone A", text(tone, R.id.title_text));
        assertEquals("A bundled tone", text(tone, R.id.description_text));
        View remote = info(Audioplayer_1580193332_21e19f6fa6.class, 1);
        assertEquals("2019", text(remote, R.id.year_text));
        assertEquals(null, text(remote, R.id.genre_text));
        View stream = info(Audioplayer_1580193332_21e19f6fa6.class, 2);
        assertEquals(STATS, text(stream, R.id.comment_text));
        assertEquals(null, text(stream, R.id.shoutcast_text));
        assertEquals("A live stream", text(stream, R.id.description_text));

        assertEquals("http://localhost:8032/live",
                ((Audioplayer_1580193332_21e19f6fa6) failingStream(Audioplayer_1580193332_21e19f6fa6.class)).failedFileName);
    }
}
