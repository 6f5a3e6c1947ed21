package com.solnorel.setan.impor1.id;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME from app-private storage, registers the map with
 * AudioCacheService.putCache and answers each request with one LOADED, FILE_NOT_FOUND or ERROR
 * broadcast carrying the request's FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
        String result = "LOADED";

        try {
            AudioCacheService.putCache(key, AudioCacheMap.load(this, key));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }

        AudioCacheSaver.sendResult(this, "com.solnorel.setan.impor1.id.AudioCacheLoader.broadcast." + result, intent);
    }

}
