/*
 * Work runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the
 * item, folder and type extras, and copyToMediaStore opens the track through openTrack and writes
 * it into public storage as a media store entry. The returned URI then becomes the default sound
 * for the type. Any exception or a null URI leaves the ERROR action in place, so exactly one
 * broadcast goes out per intent.
 */
package com.wellevex.djhaninglagudayak;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, the notification sound or the alarm sound. The screens start it
 * with the item, the playlist folder and the type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
 * or TYPE_ALARM) once storage, permissions and the item have been checked. The result goes out as
 * a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra, the type defaults to the ringtone.
        int type = intent.getIntExtra("com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and changes only after the default sound has been set.
        String action = "com.wellevex.djhaninglagudayak.SetRingtoneService.ERROR";

        try {
            Uri uri = copyToMediaStore(item, folder, type);
            if (uri != null) {
                // Writing the system default needs the permission to change settings; a
                // SecurityException from a refusal is caught below and ERROR is sent.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.wellevex.djhaninglagudayak.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
        }

        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category of the intent has
        // to match the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder when one is set.
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                // For example, folder "music" with uri "a.mp3" opens "music/a.mp3"; a null or
                // empty folder opens "a.mp3".
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }

        // A copy kept by AudioCacheService in the shared index saves downloading the file again.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // A missing index, a URI that is not stored, or a cached file gone from disk all fall
        // through to the network.
        if (cacheMap != null && cacheMap.isStored(item.uri)) {
            File cached = new File(cacheMap.getPath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        // Blocking network reads are fine here because this runs on the worker thread.
        return new URL(item.uri).openStream();
    }

    /**
     * Copies the track into the public folder of its sound type, under the last segment of its URI,
     * and adds it to the media store flagged with that type. Returns the new media store entry.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String dirName = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dirName = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dirName = Environment.DIRECTORY_ALARMS;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Only the flag of the chosen type is true; IS_MUSIC false marks the copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The track is opened before any row is written, so a failed open leaves nothing in the
        // media store.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file itself, and the bytes are written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert result skips the copy and is returned, which onHandleIntent
                // reports as ERROR.
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
                return uri;
            }

            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // The result is not checked; if the folder cannot be made, FileOutputStream throws
            // FileNotFoundException.
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            // Before Q, the row points at the file through its absolute path in DATA.
            values.put(MediaStore.MediaColumns.DATA, path);
            // A row left from an earlier copy of the same file is replaced.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            return resolver.insert(table, values);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream and may fill less than the buffer, so
            // only count bytes are written.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closes the output on every path; the caller closes the input.
            out.close();
        }
    }
}
