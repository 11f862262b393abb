/*
 * Background task that reads media tags from a bundled asset. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and builds a TrackInfo. It always releases
 * the retriever and closes the descriptor. onPostExecute hands the result, or null on failure, to
 * the callback on the main thread.
 */
package com.wellevex.djhaninglagudayak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file from the descriptor getAssets().openFd gave, and closes the
 * descriptor when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final ResultCallback callback;

    AssetInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are passed because an asset descriptor can cover only a slice
            // of the APK file rather than a whole file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A null result tells the callback that no tags could be read.
            return null;
        } finally {
            try {
                retriever.release();
                // The descriptor is closed here, so the caller must not use it again after
                // execute.
                fd.close();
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
