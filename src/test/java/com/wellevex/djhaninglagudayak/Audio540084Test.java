package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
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
        return 8084;
    }

    @Override
    protected String title() {
        return "Dayak Dance";
    }

    /** Alarm sound through both prompts: the settings screen, then the storage permission. */
    @Test
    public void setsAlarmSoundAfterSettingsAndStoragePrompts() throws Exception {
        fromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        host.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, storage.requestCode);
        shadowOf(host.app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(3, storage.requestedPermissions, new int[]{0});
        host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefusedAsNotificationSound() throws Exception {
        host.allowWriteSettings(true);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        fromRowMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    /** A file whose tags cannot be read still shows its title and description. */
    @Test
    public void unreadableTagsShowTheTrackAsListed() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/audio/remote_track.wav")),
                new IllegalArgumentException("unreadable"));
        fromRowMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remote track", infoText(dialog, R.id.title_text));
        assertEquals(null, infoText(dialog, R.id.artist_text));
        assertEquals("A file served over HTTP", infoText(dialog, R.id.description_text));
    }
}
