/*
 * Takes download requests as start intents and runs them one at a time on a single worker thread.
 * Each stage (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) goes out as a local broadcast
 * whose action is the BROADCAST prefix plus that stage. onStartCommand keeps the list of live
 * requests on the main thread. A CANCEL intent only flags matching entries, and the worker checks
 * that flag before starting and between buffer reads. When the list empties, the service stops
 * itself with the latest start id.
 */
package com.wellevex.djhaninglagudayak;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file per request, one after the other, and reports each step as a local
 * broadcast that carries the extras of the request. A CANCEL request stops the downloads of its
 * uri that were asked for before it, also while one is running.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every broadcast action. response() appends the stage name, e.g. "PROGRESS" or
     * "ERROR".
     */
    private static final String BROADCAST = "com.wellevex.djhaninglagudayak.FileDownloader.broadcast.";

    /**
     * Changed only on the main thread (onStartCommand and the posted removal), so it needs no
     * lock. The worker sees a request only through its own cancelled flag.
     */
    private final List<Request> requests = new ArrayList<>();
    private ExecutorService executor;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest start id. By the Service contract, stopSelf with it stops the service only if no
     * newer start has arrived since.
     */
    private int lastStartId;

    private static final class Request {
        final Intent intent;
        final String fromUri;
        final long timestamp;
        /**
         * Volatile because the main thread sets it while the worker thread reads it during the
         * download loop.
         */
        volatile boolean cancelled;

        Request(Intent intent) {
            this.intent = intent;
            fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI");
            // A request without a TIMESTAMP reads as 0, so any CANCEL for its uri with a
            // non-negative timestamp covers it.
            timestamp = intent.getLongExtra("com.wellevex.djhaninglagudayak.extra.TIMESTAMP", 0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A CANCEL is never queued itself. It flags queued requests for the same FROM_URI whose
        // TIMESTAMP is not later than its own, e.g. a cancel stamped 1000 flags requests stamped 0
        // to 1000 but not one stamped 1001.
        if ("com.wellevex.djhaninglagudayak.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.FROM_URI");
            // Without a TIMESTAMP the cancel defaults to Long.MAX_VALUE and so covers every
            // request for that uri.
            long timestamp = intent.getLongExtra("com.wellevex.djhaninglagudayak.extra.TIMESTAMP", Long.MAX_VALUE);

            for (Request request : requests) {
                if (request.fromUri != null && request.fromUri.equals(fromUri) && request.timestamp <= timestamp)
                    request.cancelled = true;
            }

            if (requests.isEmpty())
                stopSelf(lastStartId);
        }
        else {
            final Request request = new Request(intent);
            requests.add(request);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(request);
                    // Removal is posted back to the main thread because the list is only changed
                    // there. The service stops once the last request has finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            requests.remove(request);
                            if (requests.isEmpty())
                                stopSelf(lastStartId);
                        }
                    });
                }
            });
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void download(Request request) {
        Intent intent = request.intent;
        String toPath = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.TO_PATH");
        String accept = intent.getStringExtra("com.wellevex.djhaninglagudayak.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.wellevex.djhaninglagudayak.extra.OVERWRITE", false);
        ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.wellevex.djhaninglagudayak.extra.UNACCEPTABLE_MIME_TYPES");

        // A request cancelled while it waited in the queue reports CANCELLED without touching the
        // network or the file.
        if (request.cancelled) {
            broadcast(request, "CANCELLED");
            return;
        }

        File target = new File(toPath);

        // Without OVERWRITE a file already at the path counts as the download.
        if (target.exists() && !overwrite) {
            broadcast(request, "DOWNLOADED");
            return;
        }

        broadcast(request, "DOWNLOADING");

        // Data is written to a sibling .tmp file first, so the target path never holds a partial
        // download.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(request.fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error, e.g. 304 / 100 gives 3 and 404 / 100
            // gives 4.
            if (code / 100 != 2) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String type = connection.getContentType();
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(request, "Unacceptable content type " + type);
                return;
            }

            long total = connection.getContentLength();
            long received = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);

            try {
                int count;
                // The cancelled flag is checked before each read, so a cancel takes effect within
                // one 8192-byte buffer.
                while (!request.cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    received += count;

                    long now = System.currentTimeMillis();
                    // Progress broadcasts are throttled to at most one per 500 ms. lastProgress
                    // starts at 0, so the first chunk always broadcasts.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        broadcastProgress(request, received, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (request.cancelled) {
                temp.delete();
                broadcast(request, "CANCELLED");
                return;
            }

            broadcastProgress(request, received, total);

            // With OVERWRITE the old file is removed before the rename. Without it, the target did
            // not exist when it was checked earlier.
            if (overwrite)
                target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }

            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, including a malformed or unreachable URL, removes the partial temp
            // file and reports the exception text as ERROR_MESSAGE.
            temp.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent response(Request request, String what) {
        Intent response = new Intent(BROADCAST + what);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers can match a broadcast to its download by
        // FROM_URI, TO_PATH or TIMESTAMP.
        response.putExtras(request.intent);
        return response;
    }

    private void broadcast(Request request, String what) {
        localBroadcastManager.sendBroadcast(response(request, what));
    }

    private void broadcastProgress(Request request, long received, long total) {
        Intent response = response(request, "PROGRESS");
        response.putExtra("com.wellevex.djhaninglagudayak.extra.PROGRESS_BYTES", received);
        response.putExtra("com.wellevex.djhaninglagudayak.extra.TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(response);
    }

    private void broadcastError(Request request, String message) {
        Intent response = response(request, "ERROR");
        response.putExtra("com.wellevex.djhaninglagudayak.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(response);
    }
}
