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
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio540072's track info, which its own callback classes fill: a stream's figures are its notes,
 * every track shows its URL, and a stream whose server failed is not asked again. The host's part:
 * the player's binder, the playlist manager's intents and a status server on localhost:8072.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540072Test {
    private static final String LIVE = "http://localhost:8072/live";
    private static final String REMOTE = "http://localhost:8072/audio/remote_track.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile String statusPage = "<html><body>5,1,20,100,4,128,Night Song</body></html>";
    private HttpServer server;
    private Audio540072_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.wellevex.djhaninglagudayak.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        manager = Robolectric.buildService(Audio540072_PlaylistManager.class).create().get();
        // Another run of this test may hold the port a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8072), 0);
            } catch (java.net.BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage != null ? statusPage.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(statusPage != null ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs posted work and hands the playlist manager the intents the screen starts. */
    private void run() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (intent.getComponent().getClassName().equals(Audio540072_PlaylistManager.class.getName())) {
                handle.invoke(manager, intent);
            }
        }
    }

    /** Long-presses row index of a screen and picks "Track info"; returns the dialog's view. */
    private View info(Audio540072 screen, int index) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
            }
        }
        run();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** A fresh screen for each dialog: Robolectric prepares a managed dialog only once. */
    private View info(int index) throws Exception {
        Audio540072 screen = Robolectric.buildActivity(Audio540072.class).setup().visible().get();
        run();
        return info(screen, index);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void notesAndUrlFillTheDialogAndAFailedStreamIsNotAskedAgain() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dayak Band");
        View stream = info(2);
        assertEquals("Live radio\n\nNight Song", text(stream, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(stream, R.id.notes_text));
        assertEquals(LIVE, text(stream, R.id.url_text));
        assertEquals(View.GONE, stream.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, stream.findViewById(R.id.year_heading).getVisibility());
        View remote = info(1);
        assertEquals("Remote track", text(remote, R.id.title_text));
        assertEquals("Dayak Band", text(remote, R.id.artist_text));
        assertEquals("A file served over HTTP", text(remote, R.id.description_text));
        assertEquals(REMOTE, text(remote, R.id.url_text));
        assertEquals(View.GONE, remote.findViewById(R.id.notes_heading).getVisibility());

        // The server has no status page (HTTP 404): the dialog shows the bare stream, and the
        // screen does not ask that server again.
        statusPage = null;
        statusRequests.set(0);
        Audio540072 screen = Robolectric.buildActivity(Audio540072.class).setup().visible().get();
        run();
        View failed = info(screen, 2);
        assertEquals("Live radio", text(failed, R.id.title_text));
        assertEquals(View.GONE, failed.findViewById(R.id.notes_heading).getVisibility());
        assertEquals(LIVE, screen.failedUrl);
        info(screen, 2);
        assertEquals(1, statusRequests.get());
    }
}
