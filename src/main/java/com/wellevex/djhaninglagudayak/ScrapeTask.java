/*
 * A background task that opens a file with MediaMetadataRetriever, choosing the data source by the
 * URI's scheme. It copies the tags into a TrackInfo and gives that, or null on failure, to the
 * callback on the main thread.
 */
package com.wellevex.djhaninglagudayak;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file by its URI: an http(s) URL is read over the network, a file: URI or
 * a plain path from storage.
 */
final class ScrapeTask extends TrackInfoTask<String, TrackInfo> {
    private final ResultCallback callback;

    ScrapeTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // Network URLs go through the map form of setDataSource; the empty map adds no
                // request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // A file: URI is cut down to its path, and a string with no scheme, e.g.
                // /sdcard/a.mp3, is passed unchanged as a path.
                retriever.setDataSource("file".equalsIgnoreCase(scheme) ? parsed.getPath() : uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on success and on failure alike; the catch is there because release
                // declares IOException.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onResult(trackInfo);
    }
}
