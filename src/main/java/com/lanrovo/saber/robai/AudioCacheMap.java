/*
 * Keeps per-key cache state (file path, keep flag, progress, download state) in a concurrent map
 * and saves or restores it with Java object streams. Setters create a missing entry on demand,
 * while getItem returns a new empty item without storing it. Changing an item's path deletes the
 * file at the old path and reports that to the delete listener, and changing its state reports to
 * the status listener. createPath picks a file in the audio subfolder that clashes with neither a
 * file on disk nor a stored path.
 */
package com.lanrovo.saber.robai;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fileName, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, so get, put or containsKey with a null key throws
     * NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    DeleteListener deleteListener;
    AudioCache.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-insert, so every setter changes an item that stays in the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A new empty item for a missing key is not stored, so changes made to it are lost.
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        // Both parts are needed: an item with a path but keep false, or with keep true and an
        // empty path, is not cached.
        return item.keep && item.path.length() > 0;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        CacheItem item = item(key);
        String oldPath = item.path;
        item.path = path;
        // The old file is deleted only when the old path is non-empty and differs, so setting the
        // same path again keeps the file; the listener hears only about files that existed.
        if (oldPath.length() > 0 && !oldPath.equals(path)) {
            File file = new File(oldPath);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) deleteListener.onDeleteResult(key, oldPath, success);
            }
        }
    }

    public void setKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheItemState state) {
        CacheItem item = item(key);
        // The listener fires only on a real change; setting the current state again is silent.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) statusListener.onStatusChanged(key, state);
        }
    }

    // Android points java.io.tmpdir at the app's cache folder.
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // A new file named after the URI's last segment, that is no existing file and no item's path.
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A URI with no path segments, or an empty last one, falls back to the name "audio".
        if (name == null || name.length() == 0) name = "audio";
        File file = new File(getDirectory(), name);
        // Example: if "song.mp3" exists or is some item's path, the loop tries "1_song.mp3", then
        // "2_song.mp3", until one is free.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) return true;
        }
        return false;
    }

    public void moveItemsFrom(AudioCacheMap other) {
        // Entries from other replace same-key entries here; the CacheItem objects themselves move,
        // not copies, and other ends up empty.
        items.putAll(other.items);
        other.items.clear();
    }

    void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        // Copied into a plain HashMap, which readFrom casts back; the listeners are not written.
        stream.writeObject(new HashMap<String, CacheItem>(items));
        stream.flush();
    }

    @SuppressWarnings("unchecked")
    void readFrom(InputStream in) throws IOException {
        try {
            // Read entries are merged in, overwriting existing keys; ClassNotFoundException is
            // wrapped so callers handle only IOException.
            items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
