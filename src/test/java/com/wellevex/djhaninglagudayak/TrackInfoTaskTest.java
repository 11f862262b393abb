package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<String> calls = new ArrayList<>();
    private final List<TrackInfo> results = new ArrayList<>();
    private ExecutorService background;
    private final List<HttpServer> servers = new ArrayList<>();
    private String requestPath;
    private String userAgent;

    private final StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
        public void onStreamInfo(StreamInfo info) {
            calls.add(info == StreamInfo.empty() ? "empty" : info.currentListeners + "," + info.status
                    + "," + info.peakListeners + "," + info.maxListeners + "," + info.uniqueListeners
                    + "," + info.bitrate + "," + info.getSongTitle());
        }

        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    };

    private final ResultCallback callback = new ResultCallback() {
        public void onResult(TrackInfo info) {
            results.add(info);
        }
    };

    @Before
    public void setUp() {
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** Serves every request with the given status and body; returns a stream URI on that server. */
    private String serve(final int status, final String body, final CountDownLatch hold) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servers.add(server);
        server.createContext("/", exchange -> {
            requestPath = exchange.getRequestURI().getPath();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the background work, then runs what it posted: callbacks come on the main thread. */
    private void finish() throws Exception {
        background.shutdown();
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
        int before = calls.size() + results.size();
        ShadowLooper.idleMainLooper();
        assertEquals(0, before);
    }

    @Test
    public void statusPageGivesFiguresAndSongTitle() throws Exception {
        String uri = serve(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>5,1,20,100,4,128,Artist - Song, Live</body></html>", new CountDownLatch(0));
        new StreamInfoTask(listener).execute(uri);
        finish();
        assertEquals("/7.html", requestPath);
        assertTrue(userAgent.startsWith("Mozilla/"));
        assertEquals(List.of("5,1,20,100,4,128,Artist - Song, Live"), calls);
    }

    @Test
    public void otherAnswersGiveErrorThenEmptyInfo() throws Exception {
        String uri = serve(404, "not here", new CountDownLatch(0));
        new StreamInfoTask(listener).execute(uri);
        String audio = serve(200, "ID3\u0003\u0000 some audio bytes", new CountDownLatch(0));
        new StreamInfoTask(listener).execute(audio);
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String silent = "http://localhost:" + closed.getLocalPort() + "/stream";
        new StreamInfoTask(listener).execute(silent);
        finish();
        assertEquals(List.of("error " + uri + " -3", "empty", "error " + audio + " -1", "empty",
                "error " + silent + " -2", "empty"), calls);
    }

    @Test
    public void cancelledLookupCallsNothing() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        String uri = serve(200, "<body>1,1,1,1,1,64,Song</body>", hold);
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(uri);
        task.cancel(true);
        hold.countDown();
        finish();
        assertEquals(List.of(), calls);
    }

    @Test
    public void tagsOfBundledFileAndClosesIt() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Lagu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dayak");
        new AssetInfoTask(callback).execute(fd);
        finish();
        TrackInfo info = results.get(0);
        assertEquals("Lagu|Penyanyi|Album|2019|Dayak",
                info.title + "|" + info.artist + "|" + info.album + "|" + info.year + "|" + info.genre);
        assertFalse(fd.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void tagsOfFileByUriOrNullWhenUnreadable() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost/a.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/b.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "B");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        new ScrapeTask(callback).execute("http://localhost/a.mp3");
        new ScrapeTask(callback).execute("file:///sdcard/b.mp3");
        new ScrapeTask(callback).execute("http://localhost/bad.mp3");
        finish();
        assertEquals("Penyanyi", results.get(0).artist);
        assertNull(results.get(0).title);
        assertEquals("B", results.get(1).title);
        assertNull(results.get(2));
        assertEquals(3, results.size());
    }
}
