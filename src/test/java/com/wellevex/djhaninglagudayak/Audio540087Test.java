/*
 * Gives the shared screen tests their port and title, and adds three cases. The first sets a
 * ringtone with both permissions already given. The second shows a toast instead of a dialog when
 * tags cannot be read. The third plays the track named in the start intent when the player is
 * stopped.
 */
package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio540087Test extends AudioScreenTest {

    @Override
    protected int port() {
        return 8087;
    }

    @Override
    protected String title() {
        return "Dayak Remix";
    }

    /** With both permissions already given, the ringtone is set at once. */
    @Test
    public void setsRingtoneWhenAlreadyAllowed() throws Exception {
        // With both permissions present, no prompt appears and handleLast alone finishes the
        // setting.
        host.canWrite(true);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        host.pick(screen, 0, R.string.audio_context_menu_ringtone);
        host.handleLast();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void unreadableTagsGiveNoInformationToast() throws Exception {
        // The same unreadable-tags setup as in Audio540084Test, but this screen answers with a
        // toast and no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/audio/remote_track.wav")),
                new IllegalArgumentException("unreadable"));
        host.pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.error_no_info_available), ShadowToast.getTextOfLatestToast());
    }

    /** A screen opened with a track to play (as from the player's notification) plays it while the player is stopped. */
    @Test
    public void autoPlayTrackStartsWhenThePlayerIsStopped() throws Exception {
        // The screen opened by the base class is left first, so the one below is a new screen
        // carrying the extra.
        leave();
        // AutoPlayTrack is a row index; row 2 is the live stream, hence the "Live radio" title.
        host.open(new Intent(host.app, Audio540087.class).putExtra("AutoPlayTrack", 2));
        assertTrue(host.service.isPlaying());
        assertEquals("Live radio", host.service.getCurrentItem().title);
    }
}
