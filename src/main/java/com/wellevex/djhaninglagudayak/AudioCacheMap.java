/*
 * Keeps the cache index in a LinkedHashMap from track uri to CacheItem, guarded by the map's own
 * lock, and writes it with DataOutputStream in a count-prefixed format that load reads back. The
 * setters that take a path or a status create missing items. setItem and merge then trim the
 * oldest entries beyond maxSize, deleting their files outside the lock and reporting each deletion
 * to deleteListener. Status changes reach statusListener after the lock is released. getItem hands
 * out copies, so callers never hold a live CacheItem from it.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per track uri, kept in the order the items were added. When it
 * holds more than maxSize items, the oldest ones are dropped and their files deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Read once into a local before each call, so a listener replaced between the null check and
     * the call is not a problem.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * The largest item count a trim leaves. setStatus, setSizeAndStatus and load insert without
     * trimming, so the map can stay above it until the next setItem or merge.
     */
    private final int maxSize;
    /**
     * Insertion order is eviction order. A put on an existing key keeps its place, so setting an
     * item again does not make it newer.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by save.
     */
    public static AudioCacheMap load(InputStream stream) throws IOException {
        // Format: an int count, then for each item the key, the path and the state name as UTF
        // strings, the flagged boolean and the int size, in the order save writes them.
        DataInputStream in = new DataInputStream(stream);
        // Loaded maps get the default cache size and no delete listener, whatever they had when
        // saved. A file with more items than that is kept whole, since load never trims.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        int count = in.readInt();

        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            // valueOf throws IllegalArgumentException on an unknown state name, which ends the
            // whole load.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.flagged = in.readBoolean();
            item.size = in.readInt();
            cacheMap.items.put(key, item);
        }

        return cacheMap;
    }

    /**
     * Holding the lock keeps entries from changing partway through the write.
     */
    public synchronized void save(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.flagged);
            out.writeInt(item.size);
        }

        // Flushing passes the written bytes to the underlying stream; closing that stream is left
        // to the caller.
        out.flush();
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns a copy of the item, or a default item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Changes to the returned copy never reach the map; only the setters change stored items.
        return (item != null) ? copy(item) : CacheItem.getDefaultCacheItem();
    }

    /**
     * A new key goes last in order, so trim drops older items first; with a maxSize of 0, even the
     * new item is dropped at once.
     */
    public void setItem(String key, String path) {
        synchronized (this) {
            obtain(key).path = path;
        }
        trim();
    }

    /**
     * A new file path in the cache directory whose last segment is the file name of the uri.
     */
    public String generatePath(String uri) {
        String name = uri;
        int end = name.indexOf('?');

        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The file path of the item with this key. Anything else is taken as a path itself, relative
     * to the cache directory unless it is absolute.
     */
    public synchronized String getPath(String key) {
        // A known key wins even if it looks like a path. For example, an unknown "x.mp3" becomes
        // the cache directory plus "/x.mp3", while an absolute path is returned unchanged.
        CacheItem item = (key != null) ? items.get(key) : null;

        if (item != null)
            return item.path;
        if (key == null || key.length() == 0)
            return "";

        return new File(key).isAbsolute() ? key : new File(getCacheDirectory(), key).getAbsolutePath();
    }

    public String getTempPath(String key) {
        String path = getPath(key);
        // An empty path stays empty instead of becoming ".tmp".
        return (path.length() > 0) ? path + ".tmp" : "";
    }

    public String getCacheDirectory() {
        Context context = AndromoApplication.getAppContext();
        // A missing app context or external files directory both give an empty string rather than
        // null.
        File dir = (context != null) ? context.getExternalFilesDir("audio_cache") : null;

        return (dir != null) ? dir.getAbsolutePath() : "";
    }

    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public synchronized void setStored(String key, boolean stored) {
        // Like setSize, this never creates an item; it does nothing for an unknown key.
        CacheItem item = items.get(key);

        if (item != null)
            item.flagged = stored;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).state = status;
        }
        // Creates a missing item but never trims. The listener runs outside the lock.
        notifyStatus(key, status);
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = items.get(key);

        if (item != null)
            item.size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.size = size;
            item.state = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Adds all items of other; on a key held by both, the item of other wins.
     */
    public void merge(AudioCacheMap other) {
        // Items are copied, so the two maps never share a CacheItem. A key already present keeps
        // its place in the order; only new keys go to the end.
        synchronized (this) {
            synchronized (other) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                    items.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        trim();
    }

    /**
     * Callers must hold the lock. A new item goes last and so is the last one trimmed.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.path = item.path;
        copy.flagged = item.flagged;
        copy.size = item.size;
        return copy;
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        AudioCacheApi.StatusListener listener = statusListener;

        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Collects dropped entries under the lock, then deletes their files without it. Only non-empty
     * paths of existing files are deleted and reported, with the result of delete. Example: with
     * maxSize 2 and keys a, b, c, key a is removed and its file deleted.
     */
    private void trim() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();

        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();

            while (items.size() > maxSize && it.hasNext()) {
                dropped.add(it.next());
                it.remove();
            }
        }

        for (Map.Entry<String, CacheItem> entry : dropped) {
            String path = entry.getValue().path;
            File file = new File(path);

            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;

                if (listener != null)
                    listener.onDelete(entry.getKey(), path, success);
            }
        }
    }
}
