package com.wellevex.djhaninglagudayak;

final class Audio540087TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio540087 owner;
    final AudioItem item;


    @SuppressWarnings("unused")
	Audio540087TrackInfoDownloadListener(Audio540087 audio540087, AudioItem item) {
        owner = audio540087;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo parsed) {
        owner.showTrackInfo(item, parsed);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Only these two error codes store the HTML on the owner. All other codes are ignored.
        if (errCode == -3 || errCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
