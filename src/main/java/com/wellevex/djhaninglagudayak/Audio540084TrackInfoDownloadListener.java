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
        public final void onError(String html, int code)
        {
            // Only these two codes keep the html. Any other code is ignored.
            if ((code == -3) || (code == -1))
                this.activity.lastBadHtml = html;
        }

        @Override
        public final void onStreamInfo(final StreamInfo metadata) 
        {
            this.activity.showTrackInfo(this.item, metadata);
        }
    }
