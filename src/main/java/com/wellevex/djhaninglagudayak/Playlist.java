/*
 * Holds a screen's ordered AudioItem list with a current index and playback settings. It offers
 * wrap-around navigation, shuffling and several levels of equality. Two nested builders create
 * instances through the private constructor. PlaylistExpander turns resource string arrays into
 * items and can read .m3u lists from assets or the network. PlaylistLoader reads or writes the
 * whole playlist as JSON in private app storage. Both track a PENDING/RUNNING/DONE state and a
 * cancel flag, so one thread can do the work while others poll.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen. Instances come from PlaylistExpander.build() (from the screen's four
 * resource arrays) or from PlaylistLoader.createPlaylist (from the saved JSON file). The id is the
 * screen's class name and tells playlists apart; the name is "AudioNNNNNN/playlist_K".
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum AdvanceReason {MANUAL}

    public enum PlaylistType {AUTOMATIC}

    public String id;
    public String name;
    public String folder;
    public PlaylistType type;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Defaults to Stopped. PlaylistLoader saves and restores it by enum name.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description;
    public String author;
    public String image;
    public String website;

    /**
     * Owned by this playlist: build() and createPlaylist both hand over a new list, and shuffle()
     * reorders it in place.
     */
    private final List<AudioItem> items;
    /**
     * Starts at 0, or -1 for an empty list. setCurrentIndex accepts any value unchecked, and
     * getCurrentItem then returns null for an out-of-range one.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Returns -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves to the previous track, from the first one to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // Wrap example with 3 items: index 0 (or -1) becomes 3 - 1 = 2, and index 2 becomes 1.
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    /** Moves to the next track, from the last one back to the first. */
    public void next(AdvanceReason reason) {
        if (!items.isEmpty()) {
            // Wrap example with 3 items: 2 becomes (2 + 1) % 3 = 0, and a current index of -1
            // becomes 0.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /** Puts the tracks in a random order; the current track stays current at its new position. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // List.indexOf uses equals, which finds the same object again after the shuffle. With
            // no current item, the index is left as it was.
            currentIndex = items.indexOf(current);
        }
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs, so the first equivalent item wins when duplicates
            // exist.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches. An item with a null uri is skipped, because equals is
            // called on the argument.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Sizes must match before the items are compared pairwise by isSameAs.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same id, so the same screen's list, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never counts as the same, not even when compared with this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object, or a playlist with this id, these tracks in this order and this current index. */
    public boolean isEqualTo(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // All three must hold, e.g. the same id and tracks with current index 0 against 1 is not
        // equal.
        return isSamePlaylist(other) && currentIndex == other.currentIndex && hasSameOrder(other);
    }

    /** Called by the screens before they compare playlists; there is nothing to get ready. */
    public static void prepare() {
    }

    /**
     * True when an entry of the arrays is a .m3u playlist (track type "playlist", or a .m3u file with
     * no type), which the playlist manager expands in the background into the tracks it lists.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Stores the application context as a side effect, so later expand calls can open bundled
        // .m3u assets.
        PlaylistExpander.remember(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // The types array may be shorter than files, and missing types are passed to parse as
            // null.
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel arrays (files, titles, descriptions, track types).
     * A file is an asset path or a URL. A .m3u entry, bundled or at a URL, is replaced in expand by
     * the entries it lists: "#EXTINF:seconds,title" names the next entry, -1 seconds marks a live
     * stream, and relative entries are taken from the .m3u's own folder or URL. Bundled .m3u files
     * are read through the application context the screens hand over (isExpandable, the Context
     * constructor), since the managers build with (id, name) alone.
     */
    public static class PlaylistExpander {

        /**
         * Progress of expand: PENDING until it starts, RUNNING during it, DONE afterwards even
         * after a failure or cancel.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        /**
         * Shared by every expander. It holds the application context rather than an activity, so
         * it does not keep a screen alive.
         */
        private static volatile Context appContext;

        public String id;
        public String name;
        public PlaylistType type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description;
        public String author;
        public String image;
        public String website;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        /**
         * Set only by expand's IOException handler, which also ends the loop, so no later entries
         * are added.
         */
        private boolean failed;

        /**
         * Only records the context, so id and name stay null unless assigned.
         */
        public PlaylistExpander(Context context) {
            remember(context);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        static void remember(Context context) {
            appContext = context.getApplicationContext();
        }

        /** Adds one track per array index; the entries are used as they are. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                // Titles, descriptions and types may be shorter than files, and at() fills the
                // missing ones with null.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(trackTypes, i), files[i])));
            }
            return this;
        }

        /** Like fromResources, but .m3u entries are read (from the assets or the network) and replaced by their tracks. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // items is not reset, so a second expand, or an earlier fromResources call, appends to
            // the same list.
            state = RUNNING;
            try {
                // Cancellation is checked before each entry. A cancelled expand still reaches
                // DONE, and build() returns whatever items were added by then.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.parse(at(trackTypes, i), files[i]);
                    if (trackType == AudioItem.TrackType.PLAYLIST) {
                        // The .m3u entry's own title is not used. Each listed track gets its
                        // #EXTINF title and the entry's description.
                        addM3u(files[i], at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                state = DONE;
            }
            return this;
        }

        private void addM3u(String file, String description) throws IOException {
            // Anything containing :// is fetched as a URL, and anything else is opened from the
            // app assets.
            boolean remote = file.contains("://");
            InputStream in;
            if (remote) {
                URLConnection connection = new URL(file).openConnection();
                // Both timeouts are 15 seconds, so an unreachable server ends in an IOException
                // instead of blocking indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else if (appContext != null) {
                in = appContext.getAssets().open(file);
            } else {
                // Without a remembered context, bundled files cannot be opened, and this exception
                // marks the expansion failed.
                throw new FileNotFoundException(file);
            }
            // The folder keeps its trailing slash, e.g. "music/list.m3u" gives "music/", and a
            // name without a slash gives no prefix.
            String folder = file.substring(0, file.lastIndexOf('/') + 1);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:123,My Song" gives the title "My Song". With no comma
                        // the title stays null, and the file name is used later.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        // Live only when the duration starts with a minus sign, e.g. -1. The flag
                        // applies only to the next URI line.
                        live = line.startsWith("#EXTINF:-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = line.contains("://") ? line
                                : remote ? new URL(new URL(file), line).toString() : folder + line;
                        AudioItem.TrackType trackType = live ? AudioItem.TrackType.LIVE_STREAM
                                : uri.contains("://") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET;
                        if (title == null || title.length() == 0) {
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description, trackType));
                        // Reset after each URI so an #EXTINF names only the line that follows it.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private static String at(String[] values, int index) {
            // Bounds-safe lookup: a null array or an index past its end gives null instead of an
            // exception.
            return values != null && index < values.length ? values[index] : null;
        }

        /** Returns null when an expand could not read a .m3u file. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // Copies the items, so later expand or fromResources calls do not change a playlist
            // already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.type = type;
            // Unset shuffle and repeat modes default to SEQUENTIAL and OFF, while type may stay
            // null.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.website = website;
            return playlist;
        }

        /** May be called from another thread while expand runs; expand stops at the next entry or line. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads and writes the saved playlist, a JSON file in the app's private files:
     * {"timestamp":ms, "id", "name", "type", "folder", "shuffleMode", "repeatMode", "currentIndex",
     * "playerState", "description", "author", "image", "website",
     * "items":[{"uri", "title", "description", "artist", "album", "year", "trackType"}]}.
     * load reads the file and its timestamp; createPlaylist then makes the Playlist.
     */
    public static class PlaylistLoader {

        public enum CancelMode {CANCELLED}

        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        /**
         * Set from another thread to stop load, which checks it before starting and between
         * 8192-byte reads.
         */
        public volatile CancelMode cancelMode;
        /**
         * The saved file's timestamp, meaningful only after a successful load.
         */
        public long timestamp;

        private final Playlist playlist;
        private volatile int state = PENDING;
        /**
         * Parsed by load and read by createPlaylist. createPlaylist needs a load that neither
         * failed nor was cancelled first, since otherwise json is null.
         */
        private JSONObject json;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * save writes the playlist given here, so the no-argument form can only load.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; unreadable content sets hasFailed. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load stays PENDING, because state is never changed.
            if (isCancelled()) {
                return;
            }
            state = RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // A cancel mid-read stops early, but the partial bytes are still parsed, and
                    // bad JSON from them sets failed rather than throwing.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp is required, so a file without it also counts as failed.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Only JSON errors are caught. I/O errors, including FileNotFoundException, reach
                // the caller, while state still becomes DONE.
                failed = true;
            } finally {
                state = DONE;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public Playlist createPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // A missing uri, title or description becomes null through optString.
                    // trackType is required, and an unknown name makes valueOf throw
                    // IllegalArgumentException.
                    AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                            object.optString("description", null),
                            AudioItem.TrackType.valueOf(object.getString("trackType")));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                // type is optional: JSONObject.put drops a null value, so a saved null type has no
                // key and stays null here.
                result.type = json.has("type") ? PlaylistType.valueOf(json.getString("type")) : null;
                result.folder = json.optString("folder", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // currentIndex is restored exactly as saved, without being checked against the
                // item count.
                result.currentIndex = json.getInt("currentIndex");
                result.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.image = json.optString("image", null);
                result.website = json.optString("website", null);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // Parse failures and unknown enum names both surface as one IOException with the
                // original as its cause.
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                JSONArray array = new JSONArray();
                // Reads the playlist's private items directly, so the saved order is the current,
                // possibly shuffled one.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                // JSONObject.put leaves null fields such as folder out of the file, and
                // createPlaylist reads them back as null. shuffleMode, repeatMode and playerState
                // must be non-null, or name() throws.
                JSONObject object = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("type", playlist.type != null ? playlist.type.name() : null)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("playerState", playlist.playerState.name()).put("description", playlist.description)
                        .put("author", playlist.author).put("image", playlist.image)
                        .put("website", playlist.website).put("items", array);
                // MODE_PRIVATE replaces any previous file rather than appending, so each save
                // rewrites the whole playlist.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = DONE;
            }
        }
    }
}
