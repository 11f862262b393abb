/*
 * Supplies the port and title that the shared screen tests in AudioScreenTest use, and adds three
 * cases for this screen. The alarm-sound case walks through both prompts in order: the
 * write-settings prompt leads to the settings screen, and only after returning from it is storage
 * asked for. The other two cases cover a refusal for a live stream and a track whose tag reading
 * throws.
 */
package com.wellevex.djhaninglagudayak;

import static com.wellevex.djhaninglagudayak.Host.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio540084Test extends AudioScreenTest {

    @Override
    protected int port() {
        // Used by the base class; the URLs that this class builds with url() must use the same
        // port.
        return 8084;
    }

    @Override
    protected String title() {
        return "Dayak Dance";
    }

    /** Alarm sound through both prompts: the settings screen, then the storage permission. */
    @Test
    public void setsAlarmSoundAfterSettingsAndStoragePrompts() throws Exception {
        // Nothing is allowed yet, so the first thing shown is the write-settings prompt, not the
        // storage request.
        host.pick(screen, 0, R.string.audio_context_menu_alarm_sound);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The prompt's OK starts the system settings screen for a result, read back on the next
        // line.
        host.confirm();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // Returning from settings with writing allowed is what makes the screen go on to ask for
        // storage.
        host.allowSettings(screen, settings.intent);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // Request code 3 belongs to the alarm sound; the notification sound uses 2 in
        // Audio540085Test.
        assertEquals(3, storage.requestCode);
        host.grant(screen);
        // Runs the step left pending by the grant; without it no ringtone URI is set.
        host.handleLast();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefusedAsNotificationSound() throws Exception {
        // Both permissions are given first, so no prompt comes up and the refusal can only come
        // from the row being a live stream.
        host.canWrite(true);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        host.pick(screen, 2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    /** A file whose tags cannot be read still shows its title and description. */
    @Test
    public void unreadableTagsShowTheTrackAsListed() throws Exception {
        // The exception is keyed by the exact data source, so it must be the URL the screen reads
        // for row 1.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/audio/remote_track.wav")),
                new IllegalArgumentException("unreadable"));
        View dialog = info(1);
        // The dialog falls back to the listed title and description, and the artist field stays
        // empty.
        assertEquals("Remote track", shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.artist_text));
        assertEquals("A file served over HTTP", shown(dialog, R.id.description_text));
    }
}
