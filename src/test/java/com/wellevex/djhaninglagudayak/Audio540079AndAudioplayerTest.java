/*
 * Checks the track-info dialogs of two player screens against a local host that serves a stream
 * status page and tags one remote file with a genre and a year. Each case opens a fresh screen for
 * each row, picks the info item and compares dialog fields through shown with the expected text or
 * null. Row 0 is a bundled tone, row 1 the remote file and row 2 the live stream. Each test ends
 * by clearing the host's pages, so the stream lookup fails, and reads the URL the screen kept as
 * failed.
 */
package com.wellevex.djhaninglagudayak;

import static com.wellevex.djhaninglagudayak.Host.shown;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The track-info flow of Audio540079 and Audioplayer_1580193332_21e19f6fa6: their callback
 * classes fill fields the siblings do not have (genre, comment, path).
 * The host's part (Host) serves the stream's status page on the screen's localhost port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540079AndAudioplayerTest {
    /**
     * The context-menu item that every pick in this class uses.
     */
    private static final int INFO = R.string.audio_context_menu_track_info;
    /**
     * One host per test, closed after each test.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so whatever serve opened does not outlive the test.
        host.close();
    }

    private void serve(int port) throws Exception {
        host.serve(port);
        // failingStream clears this page to make the stream's status lookup fail.
        host.pages.put("/7.html", Host.STATUS);
        String remote = "http://localhost:" + port + "/audio/remote_track.wav";
        // Both keys are tagged, but each screen shows only one: Audio540079 shows the genre "Folk"
        // and no year, and the other screen shows the year "2019" and no genre.
        Host.tag(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        Host.tag(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    /**
     * The info of one row, on a fresh screen: Robolectric prepares a managed dialog only when it
     * creates it, while a device prepares it on every showDialog.
     */
    private View info(Class<? extends Activity> type, int index) throws Exception {
        // A new screen for every call, for the reason given in the comment above.
        Activity screen = host.open(type);
        host.pick(screen, index, INFO);
        return Host.dialog(screen);
    }

    /**
     * Both screens show this same text in the comment field for the live stream.
     */
    private static final String STATS = "Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps";

    /**
     * A stream without a status page is remembered and not asked again; a screen recreated while
     * the progress dialog is up has no lookup left and shows the failure toast.
     */
    private Activity failingStream(Class<? extends Activity> type) throws Exception {
        host.pages.clear();
        // Started through a controller so that the same screen can be recreated below.
        ActivityController<? extends Activity> controller = host.start(new Intent(host.app, type));
        host.pick(controller.get(), 2, INFO);
        // With no status page, the title holds only the stream name, without the song that a
        // served page adds.
        assertEquals("Live radio", shown(Host.dialog(controller.get()), R.id.title_text));
        // The first instance is kept because the test reads its lastFailedUrl after the recreate.
        Activity screen = controller.get();
        Host.select(screen, 2, INFO);
        // Recreated while the progress dialog is up, so the new instance has no lookup left to
        // finish.
        controller.recreate();
        controller.get().showDialog(3);
        // Runs the pending work; the only result left is the failure toast.
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        return screen;
    }

    @Test
    public void audio540079ShowsGenreCommentAndPath() throws Exception {
        // The port must match the host name in the expected path below.
        serve(8079);
        View tone = info(Audio540079.class, 0);
        assertEquals("Tone B", shown(tone, R.id.title_text));
        assertEquals("audio/tone_b.wav", shown(tone, R.id.path_text));
        // This screen has no description field, so nothing is shown there.
        assertEquals(null, shown(tone, R.id.description_text));
        View remote = info(Audio540079.class, 1);
        assertEquals("Folk", shown(remote, R.id.genre_text));
        assertEquals(null, shown(remote, R.id.year_text));
        View stream = info(Audio540079.class, 2);
        assertEquals("Live radio\n\nNight Song", shown(stream, R.id.title_text));
        assertEquals(STATS, shown(stream, R.id.comment_text));
        // The status text goes to the comment field, and the shoutcast field stays empty.
        assertEquals(null, shown(stream, R.id.shoutcast_text));
        assertEquals("http://localhost:8079/live", shown(stream, R.id.path_text));

        // The URL remembered as failed is the live stream of row 2.
        assertEquals("http://localhost:8079/live", ((Audio540079) failingStream(Audio540079.class)).lastFailedUrl);
    }

    @Test
    public void audioplayerShowsYearCommentAndDescription() throws Exception {
        // Same setup on this screen's own port, 8032.
        serve(8032);
        View tone = info(Audioplayer_1580193332_21e19f6fa6.class, 0);
        assertEquals("Tone A", shown(tone, R.id.title_text));
        assertEquals("A bundled tone", shown(tone, R.id.description_text));
        View remote = info(Audioplayer_1580193332_21e19f6fa6.class, 1);
        assertEquals("2019", shown(remote, R.id.year_text));
        // Only the year is shown here, the opposite of Audio540079.
        assertEquals(null, shown(remote, R.id.genre_text));
        View stream = info(Audioplayer_1580193332_21e19f6fa6.class, 2);
        assertEquals(STATS, shown(stream, R.id.comment_text));
        assertEquals(null, shown(stream, R.id.shoutcast_text));
        assertEquals("A live stream", shown(stream, R.id.description_text));

        assertEquals("http://localhost:8032/live",
                ((Audioplayer_1580193332_21e19f6fa6) failingStream(Audioplayer_1580193332_21e19f6fa6.class)).lastFailedUrl);
    }
}
