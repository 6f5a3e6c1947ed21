package com.solnorel.setan.impor1.id;

/**
 * One entry of an AudioCacheMap: the state of its download, whether its file is cached, and the
 * file's name in the map's directory ("" while it has none).
 */
public class CacheItem {

    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheItemState state = CacheItemState.READY;
    public boolean cached;
    public int progress;
    public String fileName = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

}
