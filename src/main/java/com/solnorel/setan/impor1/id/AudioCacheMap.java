package com.solnorel.setan.impor1.id;

import android.content.Context;
import android.webkit.URLUtil;

import com.solnorel.setan.impor1.id.CacheItem.CacheItemState;
import com.solnorel.setan.impor1.id.FileDeleteTask.FileDeleteCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the URL each was downloaded from. The files live in
 * one directory in app-private storage. A cache file holds the map as a plain JSON object.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map"; AudioCacheService never makes it current.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every setState at once; may be null. */
    CacheStateListener stateListener;
    /** Told of the files merge deletes; may be null. */
    CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns null when the map has no item for the key.
     */
    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    public synchronized CacheItemState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItemState.READY;
    }

    /**
     * Creates the item when it is new, and tells the state listener at once.
     */
    public void setState(String key, CacheItemState state) {
        synchronized (this) {
            item(key).state = state;
        }

        CacheStateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public String getDirectory() {
        return new File(MainApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * The name guessed from the URL, numbered when a file of that name is already on disk.
     */
    public String createFileName(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        for (int n = 1; new File(getDirectory(), name).exists(); n++) {
            name = base + "-" + n + extension;
        }

        return name;
    }

    /**
     * The directory and the item's file name, or "" while the item has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }

        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * Takes the items of another map into this one. Another map's item replaces this map's item
     * of the same key unless only this one is cached; a cached file that the replaced item leaves
     * behind is deleted, and the delete listener told.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }

        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            String orphan = null;

            synchronized (this) {
                CacheItem mine = items.get(key);
                if (mine != null && mine.cached && !item.cached) {
                    continue;
                }
                if (mine != null && mine.cached && !mine.fileName.equals(item.fileName)) {
                    orphan = getPath(key);
                }
                items.put(key, item);
            }

            if (orphan != null) {
                final String path = orphan;
                new FileDeleteTask(new FileDeleteCallback() {

                    @Override
                    public void onComplete(boolean success) {
                        CacheDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(key, path, success);
                        }
                    }

                }).execute(path);
            }
        }
    }

    /**
     * Reads the cache file of that name from app-private storage. A missing file throws
     * FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }

        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);

            CacheItem item = new CacheItem();
            item.state = CacheItemState.valueOf(value.getString("state"));
            item.cached = value.getBoolean("cached");
            item.progress = value.getInt("progress");
            item.fileName = value.getString("fileName");
            map.items.put(key, item);
        }

        return map;
    }

    /**
     * Writes the map to the cache file of that name in app-private storage.
     */
    public void save(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("cached", item.cached)
                        .put("progress", item.progress)
                        .put("fileName", item.fileName));
            }
        }

        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

}
