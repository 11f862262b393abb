/*
 * Tests Playlist and its PlaylistExpander directly, without the manager services. It covers
 * expanding a list whose entry is an .m3u served over HTTP by the JDK's HttpServer. It checks
 * telling from a screen's resource arrays whether its list can be expanded. It also checks moving
 * through and shuffling a playlist while the current item stays the same.
 */
package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandReadsAnM3uAtAUrlAndFailsWhenItCannot() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            // The list holds an entry with duration -1 and an entry given by a relative path. The
            // relative entry is expected to resolve against the list's own URL.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://example.invalid/live\n#EXTINF:95,Song\nsong.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        try {
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[]{base + "radio.m3u", "audio/tone_a.wav"}, new String[]{"Radio list", "Tone"},
                    new String[]{"From the web", "Bundled"}, new String[]{"Playlist", "ASSET"}).build();
            // Two input entries give three items: the .m3u's two entries in its place, then the
            // asset. The second item carries the description given for the .m3u entry.
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).trackType.isLiveStream());
            assertEquals("Radio One", playlist.getItem(0).title);
            assertEquals(base + "song.mp3", playlist.getItemUri(1));
            assertTrue(playlist.getItem(1).isDownloadable());
            assertEquals("From the web", playlist.getItem(1).description);
            assertTrue(playlist.getItem(2).isAsset());

            // A missing .m3u gives no playlist, which the managers report as ERROR_EXPANDING.
            assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[]{base + "gone.m3u"},
                    new String[]{"t"}, new String[]{"d"}, new String[]{""}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void onlyListsWithAnM3uEntryAreExpandable() {
        // Only Audio540069's arrays contain an .m3u entry, so Audio540070's list is reported as
        // not expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio540069_track_types, R.array.Audio540069_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio540070_track_types, R.array.Audio540070_track_files));
    }

    @Test
    public void movingAndShufflingKeepTheCurrentTrack() {
        Playlist playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio540070_track_files,
                R.array.Audio540070_track_titles, R.array.Audio540070_track_descriptions,
                R.array.Audio540070_track_types).build();
        assertEquals(0, playlist.getCurrentIndex());
        // previous wraps from the first index to the last, and next wraps from the last back to 0.
        playlist.previous();
        assertEquals(playlist.size() - 1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        AudioItem current = playlist.getCurrentItem();
        // assertSame requires that the very same object stays current after each of the ten
        // shuffles, not just an equal one.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
    }
}
