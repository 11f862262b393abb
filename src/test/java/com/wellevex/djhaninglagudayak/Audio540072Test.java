/*
 * Opens Audio540072 with Host on port 8072 and reads the fields of its track-info dialog. A stream
 * shows its status figures as notes, with the headings that do not apply hidden. A remote file
 * shows its tags, description and URL. setUp serves the status page before every test. The failure
 * case clears the pages and the request log before opening a new screen, so the request count
 * covers that screen alone.
 */
package com.wellevex.djhaninglagudayak;

import static com.wellevex.djhaninglagudayak.Host.text;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio540072's track info, which its own callback classes fill: a stream's figures are its notes,
 * every track shows its URL, and a stream whose server failed is not asked again. The host's part
 * (Host) serves the status page on localhost:8072.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540072Test {
    /**
     * The stream row's URL; the dialog's URL line and the screen's lastFailedUrl must both equal
     * it.
     */
    private static final String LIVE = "http://localhost:8072/live";
    private static final String REMOTE = "http://localhost:8072/audio/remote_track.wav";
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.serve(8072);
        host.pages.put("/7.html", Host.STATUS);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Long-presses row index of a screen and picks "Track info"; returns the dialog's view. */
    private View info(Audio540072 screen, int index) throws Exception {
        host.pick(screen, index, R.string.audio_context_menu_track_info);
        return Host.dialog(screen);
    }

    /** A fresh screen for each dialog. */
    private View info(int index) throws Exception {
        // Opens a new screen for each call, so no lookup state carries over between dialogs.
        return info((Audio540072) host.open(Audio540072.class), index);
    }

    @Test
    public void notesAndUrlFillTheDialogAndAFailedStreamIsNotAskedAgain() throws Exception {
        Host.tag(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dayak Band");
        View stream = info(2);
        assertEquals("Live radio\n\nNight Song", text(stream, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(stream, R.id.notes_text));
        assertEquals(LIVE, text(stream, R.id.url_text));
        // In this screen a stream has no shoutcast or year section; its figures go into the notes
        // instead.
        assertEquals(View.GONE, stream.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, stream.findViewById(R.id.year_heading).getVisibility());
        View remote = info(1);
        assertEquals("Remote track", text(remote, R.id.title_text));
        assertEquals("Dayak Band", text(remote, R.id.artist_text));
        assertEquals("A file served over HTTP", text(remote, R.id.description_text));
        assertEquals(REMOTE, text(remote, R.id.url_text));
        // A file has no notes, so the notes heading is hidden.
        assertEquals(View.GONE, remote.findViewById(R.id.notes_heading).getVisibility());

        // The server has no status page (HTTP 404): the dialog shows the bare stream, and the
        // screen does not ask that server again.
        host.pages.clear();
        // Clearing the request log makes the frequency check below count only this screen's
        // requests.
        host.requests.clear();
        Audio540072 screen = (Audio540072) host.open(Audio540072.class);
        View failed = info(screen, 2);
        assertEquals("Live radio", text(failed, R.id.title_text));
        assertEquals(View.GONE, failed.findViewById(R.id.notes_heading).getVisibility());
        // The screen keeps the URL of the stream whose lookup failed.
        assertEquals(LIVE, screen.lastFailedUrl);
        info(screen, 2);
        // Two picks but only one request for the status page: the second lookup skipped the
        // server.
        assertEquals(1, Collections.frequency(host.requests, "/7.html"));
    }
}
