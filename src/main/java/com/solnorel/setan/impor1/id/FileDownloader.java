/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras and calls download, which
 * picks the target file, holds a Wi-Fi lock and passes a ProgressBroadcaster to FileFetcher.fetch,
 * which relays progress back. Cancel requests arrive through onStartCommand on the main thread and
 * set volatile fields that the worker reads, and onDestroy sets the same flags. The broadcast
 * helpers all need broadcastManager, so onCreate must have run before any download starts.
 */
package com.solnorel.setan.impor1.id;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * The name passed to the superclass is used to name its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Bridges FileFetcher callbacks to PROGRESS broadcasts; it keeps its own cancelled flag, which
     * onStartCommand and onDestroy set alongside the service's flag.
     */
    private final class ProgressBroadcaster implements FileFetcher.DownloadCallback {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getBufferSize() {
            // Example: for 100 MB the buffer is 5 MB, for 10 MB the 0.5 MB share is below the
            // floor so 2097152 bytes is used, and before setTotalBytes is called totalBytes is 0,
            // which also gives the floor.
            return (int) Math.max(totalBytes * 0.05, 2*1024*1024); // 5% or at least 2MB
        }

        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }
    }

    /**
     * These three are written on the main thread by onStartCommand or onDestroy and read on the
     * worker, hence volatile; fromUri and timestamp identify the download that a cancel must
     * match.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    ProgressBroadcaster downloadListener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Returns the target file on success or when an existing file is kept, and null on missing
     * arguments or an IOException, after broadcasting ERROR for the latter.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // For a directory, the name guessed from fromUri is appended. If no name is found, the
        // exception is not caught in this class.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }

        // An existing file is returned without downloading or a DOWNLOADING broadcast, so
        // onHandleIntent reports it as DOWNLOADED unless cancelled.
        if (!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if(wifiLock != null) {
                // Not reference-counted, so the single release in finally undoes the acquire
                // whatever happened in between.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, 0, -1, file.getAbsolutePath(), intent);

            // The listener gets a copy of the request intent so its progress broadcasts carry the
            // caller's extras.
            downloadListener = new ProgressBroadcaster(fromUri, new Intent(intent));
            FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, downloadListener);
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        }
        finally {
            // isHeld guards the release because acquire may have thrown and been swallowed above,
            // leaving the lock unheld.
            if(wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return file;
    }

    private void broadcastDownloading(String fromUri, long progressBytes, long totalBytes, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.broadcast.DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the URI and path put afterwards replace any
        // same-named keys from the request; the progress and total arguments are not put in this
        // intent.
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(FileDownloader.extra.FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.extra.TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.broadcast.PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(FileDownloader.extra.FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.extra.PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(FileDownloader.extra.TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.broadcast.CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra(FileDownloader.extra.FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra(FileDownloader.extra.FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.extra.ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so broadcasts stay within the app
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running on the worker see cancellation through
        // onProgress.
        cancelled = true;
        if(downloadListener != null)
            downloadListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(FileDownloader.extra.FROM_URI);
        timestamp = intent.getLongExtra(FileDownloader.extra.TIMESTAMP, 0);
        String toPath = intent.getStringExtra(FileDownloader.extra.TO_PATH);
        String acceptHeader = intent.getStringExtra(FileDownloader.extra.ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.extra.UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(FileDownloader.extra.OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation takes priority: even if a file was returned, CANCELLED is sent instead of
        // DOWNLOADED; a null file without cancellation already had its ERROR broadcast inside
        // download.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        }
        else if (file != null) {
            broadcastDownloaded(fromUri, file, intent);
        }
    }

    private void broadcastDownloaded(String fromUri, File file, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.broadcast.DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(FileDownloader.extra.FROM_URI, fromUri);
        broadcastIntent.putExtra(FileDownloader.extra.TO_PATH, file.getAbsolutePath());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.action.CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.extra.FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.extra.TIMESTAMP, 0);
                // a cancel request older than the current download is ignored
                boolean cancel = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A null URI cancels whatever is running regardless of timestamps, an empty URI
                // matches nothing, and any other URI must equal the current download and pass the
                // timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel)) {
                    cancelled = true;
                    if(downloadListener != null)
                        downloadListener.cancelled = true;
                    // The broadcast names the current download's URI, not the request's, which may
                    // be null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, still goes to the superclass, which queues it
        // for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action a caller sets on a start intent to request cancellation through onStartCommand.
     */
    public static class action {
        public static final String CANCEL = "com.solnorel.setan.impor1.id.FileDownloader.action.CANCEL";
    }
    /**
     * Extra keys shared by request intents and the broadcasts; broadcasts reuse FROM_URI and
     * TO_PATH after copying the request's extras.
     */
    public static class extra {
        public static final String FROM_URI = "com.solnorel.setan.impor1.id.extra.FROM_URI";
        public static final String TIMESTAMP = "com.solnorel.setan.impor1.id.extra.TIMESTAMP";
        public static final String TO_PATH = "com.solnorel.setan.impor1.id.extra.TO_PATH";
        public static final String PROGRESS_BYTES = "com.solnorel.setan.impor1.id.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES = "com.solnorel.setan.impor1.id.extra.TOTAL_BYTES";
        public static final String ERROR_MESSAGE = "com.solnorel.setan.impor1.id.extra.ERROR_MESSAGE";
        public static final String ACCEPT_HEADER = "com.solnorel.setan.impor1.id.extra.ACCEPT_HEADER";
        public static final String UNACCEPTABLE_MIME_TYPES = "com.solnorel.setan.impor1.id.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String OVERWRITE = "com.solnorel.setan.impor1.id.extra.OVERWRITE";
    }
    public static class broadcast {
        /**
         * Each broadcast action below is this prefix plus a stage suffix, so receivers filter on
         * the full action strings.
         */
        public static final String PREFIX = "com.solnorel.setan.impor1.id.FileDownloader.broadcast";
        public static final String PROGRESS = PREFIX + ".PROGRESS";
        public static final String DOWNLOADING = PREFIX + ".DOWNLOADING";
        public static final String DOWNLOADED = PREFIX + ".DOWNLOADED";
        public static final String CANCELLED = PREFIX + ".CANCELLED";
        public static final String ERROR = PREFIX + ".ERROR";
    }
}
