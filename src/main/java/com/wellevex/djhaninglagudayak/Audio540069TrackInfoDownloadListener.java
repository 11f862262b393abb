package com.wellevex.djhaninglagudayak;

/**
 * Download callbacks bound to one AudioItem; stream info goes to the outer Audio540069 together
 * with that item.
 */
class Audio540069TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio540069 outer;
    final AudioItem item;

    Audio540069TrackInfoDownloadListener(Audio540069 param1Audio540069, AudioItem param1AudioItem) {
        this.outer = param1Audio540069;
        this.item = param1AudioItem;
    }

    public final void onError(String param1String, int param1Int) {
        // Only codes -3 and -1 store the URL; other codes are ignored.
        if (param1Int == -3 || param1Int == -1)
            this.outer.lastBadHtml = param1String;
    }

    public final void onStreamInfo(StreamInfo param1StreamInfo) {
        this.outer.onTrackInfoLoaded(this.item, param1StreamInfo);
    }
}
