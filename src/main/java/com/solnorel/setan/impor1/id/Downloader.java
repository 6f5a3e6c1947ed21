package com.solnorel.setan.impor1.id;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one track's URL into the audio cache through the bound AudioCacheService and turns
 * the cache's broadcasts for that URL into status reports and one result.
 */
final class Downloader extends BroadcastReceiver {

    /**
     * Receives the status reports and the result of one download.
     */
    interface DownloadListener2 {
        void onResult(DownloadResult result);

        /**
         * A failure before the result: STATUS_FAILED with the cache's error message (the URL when
         * it gave none), STATUS_CANCELLED or STATUS_NOT_STARTED with the URL.
         */
        void onStatus(String text, int code);
    }

    static final int STATUS_FAILED = -1;
    static final int STATUS_CANCELLED = -2;
    static final int STATUS_NOT_STARTED = -3;

    private static final String BROADCAST = "com.solnorel.setan.impor1.id.AudioCache.broadcast.";
    private static final String EXTRA = "com.solnorel.setan.impor1.id.extra.";

    private final LocalBroadcastManager broadcastManager;
    private final AudioCacheService service;
    private final String url;
    private final DownloadListener2 listener;
    /** Set when the item turned ERROR; the cache's ERROR broadcast with the message follows. */
    private boolean failed;

    Downloader(Context context, AudioCacheService service, String url, DownloadListener2 listener) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.service = service;
        this.url = url;
        this.listener = listener;
    }

    /**
     * Starts the download; without a service, or when the service refuses it (no network), the
     * listener hears STATUS_NOT_STARTED and a failed result at once.
     */
    void start() {
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(this, filter);

        if (service == null || !service.downloadFile(url, false, false, null)) {
            finish(STATUS_NOT_STARTED, url, null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
            if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                finish(0, null, intent.getStringExtra(EXTRA + "TO_PATH"));
            }
        } else if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
            if (url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                String state = intent.getStringExtra(EXTRA + "STATUS");
                if ("ERROR".equals(state)) {
                    failed = true;
                } else if ("CANCELLED".equals(state)) {
                    finish(STATUS_CANCELLED, url, null);
                }
            }
        } else if ((BROADCAST + "ERROR").equals(action) && failed) {
            // The cache passes the downloader's error message on in the ERROR_MESSAGE extra.
            String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            finish(STATUS_FAILED, message == null || message.length() == 0 ? url : message, null);
        }
    }

    private void finish(int code, String text, String path) {
        broadcastManager.unregisterReceiver(this);
        if (path == null) {
            listener.onStatus(text, code);
        }
        listener.onResult(new DownloadResult(path));
    }
}
