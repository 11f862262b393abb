/*
 * Gives the shared screen tests their port and title, and checks two branches of setting a sound.
 * In the first, storage was refused before, so an explanation comes first and its OK asks again.
 * In the second, both permissions are present but external storage is removed, so the screen
 * refuses with a toast.
 */
package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio540085Test extends AudioScreenTest {
    /**
     * Used both to make the rationale show and to grant the permission.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Override
    protected int port() {
        return 8085;
    }

    @Override
    protected String title() {
        return "Dayak Songs";
    }

    /** After an earlier refusal of storage, the app explains first; its OK asks again. */
    @Test
    public void setsNotificationSoundAfterStorageExplanation() throws Exception {
        // Writing settings is already allowed, so only the storage branch is exercised.
        host.canWrite(true);
        // With a rationale due, the screen shows the explanation instead of requesting the
        // permission at once.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        host.pick(screen, 1, R.string.audio_context_menu_notification_sound);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        host.confirm();
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // Request code 2 belongs to the notification sound.
        assertEquals(2, storage.requestCode);
        host.grant(screen);
        // Runs the step left pending by the grant, which copies the remote file and sets the
        // sound.
        host.handleLast();
        // The remote file, downloaded from its URL, is now the notification sound.
        assertEquals("content", RingtoneManager.getActualDefaultRingtoneUri(host.app,
                RingtoneManager.TYPE_NOTIFICATION).getScheme());
    }

    @Test
    public void withoutStorageTheSoundIsRefused() throws Exception {
        host.canWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Both permissions are given, so the refusal below can only come from the removed storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.pick(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }
}
