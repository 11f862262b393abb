/*
 * A plain holder filled field by field by StreamInfoTask.parse; a new one has every count at 0, so
 * status 0 means off air.
 */
package com.wellevex.djhaninglagudayak;

/**
 * A live stream server's status: its listener figures, whether a source is on air (status is
 * nonzero), the bitrate in kbps and the song playing. empty() is the one value that stands for
 * "no status"; the screens compare with it by identity.
 */
final class StreamInfo {
    /**
     * Never filled, so its counts stay 0 and its title "". It must not be changed, since every
     * call to empty() returns this same object.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song playing, "" when the server gives none. */
    String getSongTitle() {
        return songTitle;
    }
}
