package com.solnorel.setan.impor1.id;

import android.app.IntentService;
import android.content.Intent;

import com.solnorel.setan.impor1.id.CacheItem.CacheItemState;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a download that belongs to a cache file other than the current one: marks KEY cached at
 * PATH (DOWNLOADED) in the cache file AUDIO_CACHE_FILENAME, in its registered map when there is
 * one, and saves it. Each request gets one SAVED or ERROR broadcast carrying the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) back. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.KEY");
        String path = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.PATH");
        String result = "SAVED";

        try {
            AudioCacheMap cache = AudioCacheService.getCache(file);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, file);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }

            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setState(key, CacheItemState.DOWNLOADED);
            cache.save(this, file);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }

        AudioCacheSaver.sendResult(this, "com.solnorel.setan.impor1.id.AudioCacheUpdater.broadcast." + result, intent);
    }

}
