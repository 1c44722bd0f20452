/*
 * Tracks, per audio URI, whether the file is cached, its CacheState, file path, download progress
 * and playback position. All item access goes through the map's own monitor. Listener calls and
 * file deletion happen outside the lock, so a listener can call back into the map. save and load
 * turn the items into a JSON object with an items array, written through AtomicFile so a failed
 * write leaves the earlier file readable.
 */
package com.priteren.panduaniduladha;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapping from audio URIs to their cache items, kept as JSON in an internal file. Every status
 * set on an item is passed to the status listener; files dropped by a merge are deleted and
 * reported to the delete listener.
 */
public class AudioCacheMap {

    /** Result of deleting the file of an item. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Placeholder for "no map". */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * Both listeners are read once into a local before use, so one cleared from another thread
     * between the check and the call is never invoked as null.
     */
    public CacheLoader.StatusListener statusListener;
    public DeleteListener deleteListener;

    /** Items by key, guarded by this map's lock. */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Take the items of another map. An item of the other map replaces this map's item unless
     * only this map's item is cached. A cached file no longer referenced is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A null source or the map itself is a no-op.
        if (other == null || other == this)
            return;
        Map<String, CacheItem> otherItems;
        // Only one lock is held at a time: the other map's items are copied under its lock, then
        // applied under this one, so two maps merging into each other at once cannot deadlock.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Example: mine cached at /a.mp3 and theirs not cached keeps mine. Mine cached at
                // /a.mp3 and theirs cached at /b.mp3 takes theirs and queues /a.mp3 for deletion.
                // When mine is not cached, theirs always wins and nothing is deleted.
                if (mine != null && mine.cached && !theirs.cached)
                    continue;
                if (mine != null && mine.cached && mine.filePath.length() > 0
                        && !mine.filePath.equals(theirs.filePath))
                    dropped.add(new String[] { entry.getKey(), mine.filePath });
                items.put(entry.getKey(), theirs.copy());
            }
        }
        // Deletion starts only after the lock is released.
        for (String[] item : dropped)
            deleteFile(item[0], item[1]);
    }

    private void deleteFile(final String key, final String path) {
        // A file that is already gone produces no delete callback.
        if (!new File(path).exists())
            return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                // The listener is read when the deletion finishes, not when it starts, so one set
                // in between receives the result.
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(key, path, success);
            }
        }).execute(path);
    }

    /** The item for the key, created when missing; null for an empty key. */
    private CacheItem item(String key) {
        // Callers hold this map's lock. Each setter that goes through here can add a key as a side
        // effect, e.g. setProgress("u", 5) on an unknown "u" creates its item first.
        if (key == null || key.length() <= 0)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = item(key);
            // With a null status the key has still been added by item(), but its state is
            // unchanged and no listener call follows.
            if (item == null || status == null)
                return;
            item.state = status;
        }
        // The listener runs after the lock is released, and it is called even when the status
        // equals the old one.
        CacheLoader.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int percentage) {
        CacheItem item = item(key);
        if (item != null)
            item.progress = percentage;
    }

    public synchronized void setAvailable(String key, boolean available) {
        CacheItem item = item(key);
        if (item != null)
            item.cached = available;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        if (item != null)
            item.filePath = (path != null) ? path : "";
    }

    public synchronized void setPosition(String key, int position) {
        CacheItem item = item(key);
        if (item != null)
            item.position = position;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Untracked keys read as NONE without being added, unlike with the setters.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the item for the key, or an empty item when it is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.cached;
    }

    /** The path of the item's file, or "" when none. */
    public synchronized String getPath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.filePath : "";
    }

    /** The app's audio cache folder: "audio" in the external cache folder, else the internal one. */
    public String getDirectory() {
        // Uses AndromoApplication's context, since this method takes none; the folder is only
        // named here, not created.
        Context context = AndromoApplication.getContext();
        File base = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache is used instead.
        if (base == null)
            base = context.getCacheDir();
        return new File(base, "audio").getAbsolutePath();
    }

    /** A path in the cache folder named by a digest of the URI, keeping its file extension. */
    public String createPath(String uri) {
        String name;
        try {
            // The same URI always gives the same name: 20 SHA-1 bytes become 40 lowercase hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            name = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-1 the name is the URI's hash code in hex.
            name = Integer.toHexString(uri.hashCode());
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        // Only an extension of 1 to 5 letters or digits is kept: ".../song.mp3" adds ".mp3", while
        // ".../clip.flac7x" adds nothing because "flac7x" has six characters.
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
            name += segment.substring(dot);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Write the items to the internal file. */
    void save(Context context, String filename) throws IOException {
        String json;
        try {
            // The JSON is built under the lock but written after it, so disk I/O does not block
            // other map calls.
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("cached", item.cached)
                            .put("state", item.state.name())
                            .put("path", item.filePath)
                            .put("progress", item.progress)
                            .put("position", item.position));
                }
            }
            json = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            // JSONException is wrapped so that callers only handle IOException.
            throw new IOException(e);
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            // finishWrite replaces the old file only after a full write; on failure failWrite
            // discards the partial file and the exception goes on to the caller.
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * Read a map from the internal file.
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // readFully throws FileNotFoundException, an IOException, when no file exists, and the
        // callers treat that case separately.
        String json = new String(file.readFully(), StandardCharsets.UTF_8);
        // A loaded map has no listeners; whoever takes it must set them.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // Missing fields fall back through the opt methods to false, "" and 0; only key is
                // required, and a missing key fails the whole load.
                item.cached = object.optBoolean("cached");
                try {
                    // An unknown or empty state name becomes NONE instead of failing the load.
                    item.state = CacheItem.CacheState.valueOf(object.optString("state"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                item.filePath = object.optString("path");
                item.progress = object.optInt("progress");
                item.position = object.optInt("position");
                // A key that appears twice in the file keeps its later entry, since put replaces.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
