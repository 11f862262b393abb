/*
 * Hands the outcome of a stream info download for one AudioItem to the Audio540084 activity:
 * metadata goes to showTrackInfo with that item, and an HTTP status or not-a-status-page error
 * leaves the URL in lastFailedUrl.
 */
package com.wellevex.djhaninglagudayak;

final class Audio540084TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
        final Audio540084 activity;
        final AudioItem item;

        Audio540084TrackInfoDownloadListener(Audio540084 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only these two codes keep the url. Any other code is ignored.
            if ((code == StreamInfoTask.ERROR_HTTP_STATUS) || (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE))
                this.activity.lastFailedUrl = url;
        }

        @Override
        public final void onStreamInfo(final StreamInfo metadata) 
        {
            this.activity.showTrackInfo(this.item, metadata);
        }
    }
