package com.solnorel.setan.impor1.id;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService.putCache registered under FILENAME to the cache file of
 * that name in app-private storage, and answers each request with one SAVED or ERROR broadcast
 * carrying FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
        String result = "SAVED";

        try {
            AudioCacheService.getCache(key).save(this, key);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }

        sendResult(this, "com.solnorel.setan.impor1.id.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * Answers a request of the cache file services with the result action, carrying the
     * request's extras back.
     */
    static void sendResult(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    /**
     * The notification of the cache file services, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

}
