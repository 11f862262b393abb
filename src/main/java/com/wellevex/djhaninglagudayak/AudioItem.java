/*
 * Holds one playlist track and passes it between components as a Parcelable. TrackType.parse picks
 * the kind from a configured name or from the file, and that kind drives isAsset, isDownloadable
 * and isShareable. isSameAs compares content, so items rebuilt from the same playlist match.
 * artist, album and year are set after construction and are written to the parcel too.
 */
package com.wellevex.djhaninglagudayak;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist folder) for an
 * ASSET, and a URL for a remote FILE or a LIVE_STREAM. A PLAYLIST entry is a .m3u file that
 * Playlist.PlaylistExpander replaces by the tracks it lists.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds the screens tell apart. In the track_types arrays they are written by name, in
     * any case ("asset", "file", "live_stream", "playlist"); an empty or unknown name is taken
     * from the file: a .m3u file is a PLAYLIST, a URL a FILE, anything else an ASSET.
     */
    public enum TrackType {
        ASSET, FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String type, String file) {
            if (type != null) {
                // Example: " Live-Stream " becomes "LIVE_STREAM". Locale.US keeps the upper-casing
                // independent of the device language.
                String name = type.trim().toUpperCase(Locale.US).replace(' ', '_').replace('-', '_');
                for (TrackType trackType : values()) {
                    if (trackType.name().equals(name)) {
                        return trackType;
                    }
                }
            }
            if (file != null && file.toLowerCase(Locale.US).endsWith(".m3u")) {
                return PLAYLIST;
            }
            // A null file with no usable type gives ASSET.
            return file != null && file.contains("://") ? FILE : ASSET;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        // A FILE with an empty uri, which isDownloadable rejects because it has no "://".
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote URL (file or live stream): it can be downloaded, and its uri is worth sharing. */
    public boolean isDownloadable() {
        // Only ASSET is excluded by kind; a LIVE_STREAM or PLAYLIST also qualifies when its uri
        // holds "://".
        return !isAsset() && uri != null && uri.contains("://");
    }

    public boolean isShareable() {
        return isDownloadable();
    }

    /** Same content, not the same object: reloading a playlist makes new items for the same tracks. */
    public boolean isSameAs(AudioItem other) {
        // artist, album and year are left out, so items that differ only in fetched metadata still
        // match.
        return other != null && trackType == other.trackType && equal(uri, other.uri)
                && equal(title, other.title) && equal(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel: uri, title, description,
        // artist, album, year, then the type name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings read become uri,
            // title and description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
