/*
 * Keeps one cache file's track entries in a ConcurrentHashMap keyed by URL, so entries can be
 * added and read from several threads without locking the whole map. Setters go through item(),
 * which creates a missing entry, while readers use getItem(), which returns an empty item without
 * storing it. State or downloaded-flag changes fire the status listener. merge folds another map
 * in and deletes duplicate files through FileDeleteTask. save and load turn the map into and out
 * of a JSON object in an app-private file.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.webkit.URLUtil;

import com.mivorio.dev130378.app146358.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: track URL to {@link CacheItem}. Setters create missing
 * entries; state and downloaded-flag changes are reported to the status listener.
 */
public class AudioCacheMap {
    public interface FileDeletionListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    /**
     * A shared instance with no deletion listener: setters called on it change it for every
     * holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Either listener may be null, and its callbacks are then skipped. load always builds maps
     * with a null deletion listener, so one must be set before merge for deletions to be heard.
     */
    public FileDeletionListener deletionListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    public boolean contains(String key) {
        // ConcurrentHashMap rejects null keys, so a null key is answered false here instead of
        // throwing NullPointerException.
        return (key != null) && items.containsKey(key);
    }

    /** The entry for key, or an empty item when it is not tracked. */
    public CacheItem getItem(String key) {
        // Same null guard as contains, for the same reason.
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Used only by the setters, so a key is added the first time anything is set for it. A null
     * key throws, because the map rejects it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheState state) {
        CacheItem item = item(key);
        // Only a real change notifies, so setting the same state twice fires the listener once.
        if (item.state != state) {
            item.state = state;
            notifyStatus(key, item);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        if (item.downloaded != downloaded) {
            // The listener receives the item's state, not the flag, so a downloaded change is
            // reported with the state it already had.
            item.downloaded = downloaded;
            notifyStatus(key, item);
        }
    }

    private void notifyStatus(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * Progress and path are stored without notifying the listener.
     */
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setPath(String key, String path) {
        item(key).fileName = path;
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /** The cached file's path, or "" when there is none. */
    public String getPath(String key) {
        String path = getItem(key).fileName;
        return (path != null) ? path : "";
    }

    /** The app-private folder that holds the downloaded files. */
    public String getDirectory() {
        // Computed on each call from the application context, not from any map state.
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A path in the cache folder for the URL: its hash, then the file name it names. */
    public String createPath(String key) {
        // For a key ending in /a/song.mp3, guessFileName gives "song.mp3", and a hex hash such as
        // 1a2b3c makes "1a2b3c_song.mp3". Two URLs with the same file name still get different
        // paths unless their hashes collide.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes in the other map's entries this one lacks, and the other's downloaded file where this
     * one has none. When both hold a downloaded file at different paths, the other's file is
     * deleted and the deletion listener told.
     */
    public void merge(AudioCacheMap other) {
        // An absent key adopts the other map's item object itself, so both maps then share it.
        // merge writes fields directly, so the status listener is not called for merged changes.
        // Keys downloaded only here, or downloaded nowhere, are left as they are.
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            final String key = e.getKey();
            final CacheItem theirs = e.getValue();
            final CacheItem mine = items.get(key);
            if (mine == null) {
                items.put(key, theirs);
            } else if (theirs.downloaded && !mine.downloaded) {
                mine.downloaded = true;
                mine.fileName = theirs.fileName;
            } else if (theirs.downloaded && (theirs.fileName != null) && !theirs.fileName.equals(mine.fileName)) {
                final String path = theirs.fileName;
                // The deletion listener field is read when the task reports back, not when merge
                // runs.
                new FileDeleteTask(new FileDeleteTask.ResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (deletionListener != null) {
                            deletionListener.onFileDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** Writes the map as JSON to the app-private file. */
    public void save(Context context, String filename) throws IOException {
        // Each entry becomes an object with state, downloaded, fileName and progress under its
        // URL. JSONObject.put drops a null fileName, and load's optString turns the absent key
        // back into null.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("downloaded", item.downloaded)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        // FileOutputStream truncates the existing file, so the new JSON replaces the old content
        // whole.
        OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map written by save; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[8192];
            // Copies the file in 8 KB chunks until read reports the end of the stream.
            for (int n; (n = in.read(b)) > 0; ) {
                buffer.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // Decoded as UTF-8 to match the bytes save wrote.
            JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = CacheItem.empty();
                // valueOf throws IllegalArgumentException for an unknown state name; it is caught
                // below with the JSON errors, so one bad entry fails the whole load.
                item.state = CacheState.valueOf(o.getString("state"));
                item.downloaded = o.getBoolean("downloaded");
                item.fileName = o.optString("fileName", null);
                item.progress = o.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }
}
