/*
 * Runs SetRingtoneService synchronously through Robolectric's intent service controller with the
 * intent the screens send. It checks the single local broadcast the service sends, RINGTONE_SET or
 * ERROR. It also checks the state left behind: the default sound URI for each type, the media
 * store row it points at, and the bytes of the file that row names. Tracks come from bundled
 * assets, from a local JDK HttpServer, or from a copy registered in AudioCacheService's shared
 * cache index. tearDown unregisters that copy so later tests run without it.
 */
package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefixes both the extras and the broadcast actions. results keeps only the part after it,
     * such as RINGTONE_SET.
     */
    private static final String P = "com.wellevex.djhaninglagudayak.SetRingtoneService.";
    private final List<String> results = new ArrayList<>();
    private Context context;
    private HttpServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Registering null for "audio_cache.dat" drops the map the remote test registered, so the
        // next test runs without a cached copy.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        if (server != null) server.stop(0);
    }

    /** Starts the service as the screens do and returns the broadcast it sent. */
    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // resolveService returns null unless the service is declared with a matching component, so
        // this catches a missing manifest entry.
        assertNotNull(context.getPackageManager().resolveService(intent, 0)); // declared in the manifest
        results.clear();
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** The media store row the default sound of this type points at: its file and its flags. */
    private String defaultRow(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(cursor.moveToFirst());
        String row = cursor.getString(0) + " " + cursor.getInt(1) + cursor.getInt(2) + cursor.getInt(3);
        cursor.close();
        return row;
    }

    private static byte[] fileOf(String row) throws IOException {
        // Cutting at the last space keeps the full path even when it contains spaces.
        return read(new FileInputStream(row.substring(0, row.lastIndexOf(' '))));
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarmSound() throws IOException {
        byte[] asset = read(context.getAssets().open("audio/tone_a.wav"));
        AudioItem item = new AudioItem("tone_a.wav", "Tone A", "", AudioItem.TrackType.ASSET);
        File storage = Environment.getExternalStorageDirectory();

        // The folder "audio" and the name "tone_a.wav" together form the asset path read above.
        assertEquals("RINGTONE_SET", run(item, "audio", RingtoneManager.TYPE_RINGTONE));
        assertEquals("RINGTONE_SET", run(item, "audio", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("RINGTONE_SET", run(item, "audio", RingtoneManager.TYPE_ALARM));

        // Each type keeps its own copy, in its own folder, flagged for that type alone.
        String ringtone = defaultRow(RingtoneManager.TYPE_RINGTONE);
        String notification = defaultRow(RingtoneManager.TYPE_NOTIFICATION);
        String alarm = defaultRow(RingtoneManager.TYPE_ALARM);
        // The ".*" lets the copied file carry extra characters after "tone_a" and before the
        // extension.
        assertTrue(ringtone, ringtone.matches(Pattern.quote(storage + "/Ringtones/tone_a") + ".*\\.wav 100"));
        assertTrue(notification, notification.matches(Pattern.quote(storage + "/Notifications/tone_a") + ".*\\.wav 010"));
        assertTrue(alarm, alarm.matches(Pattern.quote(storage + "/Alarms/tone_a") + ".*\\.wav 001"));
        assertArrayEquals(asset, fileOf(ringtone));
        assertArrayEquals(asset, fileOf(notification));
        assertArrayEquals(asset, fileOf(alarm));
    }

    @Test
    public void remoteTrackComesFromItsUrlOrFromItsCachedCopy() throws IOException {
        final byte[] served = "served audio bytes".getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            // The handler answers every request to /song.mp3 with the same bytes. Other paths get
            // the server's default not-found reply.
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();

        // A FILE item with a full URL and an empty folder is fetched from that URL, and its bytes
        // end up in the ringtone file.
        AudioItem song = new AudioItem(base + "/song.mp3", "Song", "", AudioItem.TrackType.FILE);
        assertEquals("RINGTONE_SET", run(song, "", RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(served, fileOf(defaultRow(RingtoneManager.TYPE_RINGTONE)));

        // The server no longer has gone.mp3: only a copy stored in the shared cache index can be used.
        AudioItem gone = new AudioItem(base + "/gone.mp3", "Gone", "", AudioItem.TrackType.FILE);
        // No cache map is registered yet, so the failed download leaves only the ERROR broadcast.
        assertEquals("ERROR", run(gone, "", RingtoneManager.TYPE_RINGTONE));

        byte[] cachedBytes = "cached audio bytes".getBytes("UTF-8");
        File cached = new File(context.getCacheDir(), "gone_copy.mp3");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(cachedBytes);
        out.close();
        // setItem maps the track's URI to the file written above, and setStored marks it stored.
        // Registering the map under "audio_cache.dat" makes it the shared index the service
        // consults.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cacheMap.setItem(gone.uri, cached.getAbsolutePath());
        cacheMap.setStored(gone.uri, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);

        // The same URI now succeeds, and the ringtone file holds the cached bytes because the
        // server still has no such path.
        assertEquals("RINGTONE_SET", run(gone, "", RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(cachedBytes, fileOf(defaultRow(RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void unreadableBundledTrackGivesErrorAndChangesNothing() {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        assertEquals("ERROR", run(item, "audio", RingtoneManager.TYPE_ALARM));
        // The alarm default is still unset after the error, so a failed copy leaves the settings
        // untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
