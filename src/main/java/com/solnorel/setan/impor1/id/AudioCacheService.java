/*
 * Keeps a map of audio items for one named cache file at a time and drives helper services
 * (loader, saver, updater, downloader) that report back through in-process local broadcasts.
 * Clients bind to call the public methods directly, or send start commands that onStartCommand
 * routes to the same methods. Download results arrive in FileDownloaderReceiver, which updates
 * item states in the current map; each state change goes through mapCallback, which stamps the
 * change time and re-broadcasts STATUS_CHANGE. Maps are handed between the service and its helpers
 * by file name through the static caches registry. savingFile and loadingFile keep one job per
 * name running, and activeDownloads decides when to save and leave the foreground.
 */
package com.solnorel.setan.impor1.id;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.solnorel.setan.impor1.id.CacheItem.CacheItemState;
import com.solnorel.setan.impor1.id.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Registry of maps by cache file name, static so it outlives a service instance and is
     * reachable from helpers by name alone. It stays null until the first putCache;
     * ConcurrentHashMap accepts neither null keys nor null values, which is why putCache removes
     * the entry when given a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the save job now running, or "" when none (onCreate sets it). startSaver refuses a
     * second save under the same name while it is set, and the saver's SAVED, CANCELLED or ERROR
     * result for that name clears it.
     */
    private String savingFile;
    /**
     * Name of the plain load now running, or "" when none. startLoading ignores a request for this
     * name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are only acted on when
     * they match it.
     */
    private String loadingFile;
    /**
     * Compared with lastSaveTime by hasUnsavedChanges. It is stamped by every item state change
     * and after each load or merge, so the next conditional save writes them out.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the running job; a cancelled or failed save leaves
     * it older, so the changes still count as unsaved and a later saveCurrentCache tries again.
     */
    private long lastSaveTime;
    /**
     * Keys with a download request in flight. It is created on the first add and set back to null
     * whenever a removal empties it, so every reader must allow for null, as isQueued does.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of download requests downloadFile started. Each terminal result for a queued
     * or current key lowers it, clamped at 0. Reaching 0 saves the map and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Built once by getNotificationBuilder and reused, so progress updates and the foreground
     * notification share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Package-private and set in onCreate; every broadcast this service sends or receives goes
     * through this in-process manager, so other apps never see them.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file whose map is cacheMap, or "" before one is chosen. It is also stamped
     * into each download request, so results can be matched to the map they were started for.
     */
    private String currentFile = "";
    /**
     * File to load once the running save ends; each saver result handler starts it and then clears
     * it.
     */
    private String nextFile = "";
    /**
     * Optional second receiver of item state changes, called after the STATUS_CHANGE broadcast and
     * only when non-null.
     */
    private CacheStateListener listener;

    /**
     * Turns a map's delete result into broadcasts: DELETED with the key and path on success,
     * otherwise ERROR carrying the key and a message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {

        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(
                    R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Created with the instance so calls arriving before onCreate find a map; onCreate replaces it
     * if it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as stateListener to every map that becomes current, whether through onCreate,
     * selectCache or the merge load.
     */
    private CacheStateListener mapCallback = new CacheStateListener() {

        @Override
        public void onStateChanged(String key, CacheItemState state) {
            // This stamp is what makes hasUnsavedChanges true, so any item state change leads to a
            // save when the last download ends or the service is destroyed.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.solnorel.setan.impor1.id.extra.STATUS", state.name());
            intent.putExtra("com.solnorel.setan.impor1.id.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call the public methods on the service
        // object itself.
        return new LocalServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. The id "audio_cache" must match the channel id
        // passed to the builder in getNotificationBuilder, or the download notification has no
        // channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A real map must be in place before the state listener is attached on the next line.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Without this listener, state changes made through the map would neither broadcast
        // STATUS_CHANGE nor mark the cache as changed.
        cacheMap.stateListener = mapCallback;

        // Each receiver is registered at most once per instance. Its filter lists every action its
        // onReceive handles; an action left out of the filter never reaches the handler.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.setan.impor1.id.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solnorel.setan.impor1.id.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solnorel.setan.impor1.id.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solnorel.setan.impor1.id.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solnorel.setan.impor1.id.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.setan.impor1.id.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solnorel.setan.impor1.id.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solnorel.setan.impor1.id.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Starting from "" lets the first startSaver call through, since no name equals
                // the empty string once length is checked.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.setan.impor1.id.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solnorel.setan.impor1.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solnorel.setan.impor1.id.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solnorel.setan.impor1.id.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solnorel.setan.impor1.id.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.solnorel.setan.impor1.id.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solnorel.setan.impor1.id.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so results of that save never reach
        // this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            // Clearing savingFile before saveCurrentCache below means a save still running under
            // the current name does not block the final one.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // startSaver puts the map into the static registry under currentFile before cacheMap is
        // set to null below, so the registry still holds it by name.
        saveCurrentCache();

        // The map can live on in the static registry; dropping its listeners stops it calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Routes start commands to the same methods bound clients use. The START action only brings
     * the service up, and START_NOT_STICKY means Android does not restart it on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!action.equals("com.solnorel.setan.impor1.id.AudioCache.action.START")) {
            if (action.equals("com.solnorel.setan.impor1.id.AudioCache.action.SAVE_CACHE")) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFile: with no extra and
                // currentFile "a.cache", "a.cache" is saved. If both are empty, startSaver ignores
                // the empty name.
                if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    key = currentFile;
                }

                // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after
                // the last successful save.
                boolean onlyIfChanged = intent.getBooleanExtra("com.solnorel.setan.impor1.id.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(key);
                }
            } else if (action.equals("com.solnorel.setan.impor1.id.AudioCache.action.LOAD_CACHE")) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
                if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    key = currentFile;
                }

                // startLoading ignores an empty name and the name already being loaded.
                startLoading(key);
            } else if (action.equals("com.solnorel.setan.impor1.id.AudioCache.action.SET_ITEM")) {
                // nothing is done for this action
            } else if (action.equals("com.solnorel.setan.impor1.id.AudioCache.action.DOWNLOAD")) {
                // FROM_URI is the item key; the optional AUTOPLAY_INTENT travels with the download
                // request and is sent when the download completes.
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.solnorel.setan.impor1.id.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.solnorel.setan.impor1.id.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnorel.setan.impor1.id.extra.AUTOPLAY_INTENT");

                downloadFile(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.solnorel.setan.impor1.id.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FROM_URI");

                deleteCachedFile(key);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Handles two kinds of load. A plain load, started by startLoading, makes the loaded map
     * current. A MERGE_AND_DELETE load, started by requestLoad, folds another cache file into the
     * current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solnorel.setan.impor1.id.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.solnorel.setan.impor1.id.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // Only runs for a file other than the current one and only when the loader
                        // left a map for it in the registry; otherwise nothing changes and no
                        // LOADED broadcast is sent.
                        if (key != null && key.length() > 0 && !key.equals(currentFile)) {
                            AudioCacheMap otherCache = AudioCacheService.getCache(key);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteListener = mapListener;
                                    otherCache.stateListener = mapCallback;

                                    // The current map's items are merged into the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFile. Example: current "a", requestLoad("b"): b's map
                                    // takes a's items, becomes cacheMap under "a", and "b" is then
                                    // deleted and forgotten.
                                    if (otherCache != cacheMap && cacheMap != null) {
                                        otherCache.merge(cacheMap);
                                    }

                                    cacheMap = otherCache;
                                    putCache(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs on a FileDeleteTask and its
                                // result is ignored.
                                File file = getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                boolean exists = file.exists();
                                if (exists) {
                                    FileDeleteTask delete = new FileDeleteTask(new FileDeleteCallback() {

                                        @Override
                                        public void onComplete(boolean success) {
                                        }

                                    });

                                    delete.execute(path);
                                }

                                // Marking the name makes later requestLoad calls skip it, since
                                // its contents now live in the current map.
                                markNotFound(AudioCacheService.this, key);

                                if (caches != null && key.length() > 0) {
                                    caches.remove(key);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping a change makes the next conditional save write the merged
                            // map under the current file name.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(key);
                        }
                    } else {
                        // Results for a file that is no longer current are dropped. selectCache
                        // with merge=true merges anything gathered while loading into the loaded
                        // map.
                        if (key.equals(currentFile)) {
                            // Called only after the loader finished, so selectCache finds the
                            // loaded map in the registry instead of starting another load.
                            selectCache(key, true);

                            // Clearing a matching nextFile keeps a saver result from loading this
                            // same file again.
                            if (key.equals(nextFile)) {
                                nextFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(key);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.solnorel.setan.impor1.id.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in progress is reported; clearing loadingFile lets the same name
                // be loaded again later.
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);

                    loadingFile = "";
                }
            } else if ("com.solnorel.setan.impor1.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, the name is marked so requestLoad stops asking for it. For a
                // plain load, a generic error is reported and loadingFile is freed; the empty map
                // selectCache registered for the name stays current.
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solnorel.setan.impor1.id.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            } else if ("com.solnorel.setan.impor1.id.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors on merge loads are dropped without marking the name, so a later
                // requestLoad tries that file again.
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solnorel.setan.impor1.id.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Every result for the running save clears savingFile first and then starts loading nextFile
     * if one is set, so a queued load begins only after the save has finished one way or another.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solnorel.setan.impor1.id.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast after lastSaveTime is updated, so a listener that reacts by
                    // checking for unsaved changes sees the save.
                    broadcastSaved(key);

                    savingFile = "";

                    String nextKey = nextFile;
                    if (nextKey != null && nextKey.length() > 0) {
                        startLoading(nextKey);

                        nextFile = "";
                    }
                }
            } else if ("com.solnorel.setan.impor1.id.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastCancelled(key);

                    savingFile = "";

                    String nextKey = nextFile;
                    if (nextKey != null && nextKey.length() > 0) {
                        startLoading(nextKey);

                        nextFile = "";
                    }
                }
            } else if ("com.solnorel.setan.impor1.id.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    String nextKey = nextFile;
                    if (nextKey != null && nextKey.length() > 0) {
                        startLoading(nextKey);

                        nextFile = "";
                    }
                }
            }
        }

    }

    /**
     * Each downloader result carries AUDIO_CACHE_FILENAME, the currentFile stamped when the
     * request was made; current is true when that file is still current. A result for another file
     * still updates the current map when that map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.AUDIO_CACHE_FILENAME");
            boolean current = (cacheFile != null && cacheFile.equals(currentFile));

            if ("com.solnorel.setan.impor1.id.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marks the item as downloading, records the key as pending so later results
                    // count it down, and passes the event on with the target path.
                    if (current || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.TO_PATH");

                        cacheMap.setState(key, CacheItemState.DOWNLOADING);

                        addPendingDownload(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            // A second if-chain; an intent has one action, so at most one branch across both
            // chains runs.
            if ("com.solnorel.setan.impor1.id.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.TO_PATH");

                        // Cached is set before the state, so a listener reacting to the DOWNLOADED
                        // state change already finds the item cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setState(key, CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.solnorel.setan.impor1.id.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored; the download still counts as
                            // complete.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.solnorel.setan.impor1.id.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the key is removed below, because isQueued reads the
                        // same set and would turn false afterwards.
                        boolean decrement = current || isQueued(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // The counter falls by one per finished request; at 0 the map is saved and
                        // the foreground notification removed. Example: two downloads give 2, the
                        // first result gives 1, the second gives 0 and triggers the save.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map also holds this key. TO_PATH, the key and the
                    // cache file name must all be non-empty.
                    if (!current) {
                        // For a result started under another cache file, the updater service
                        // records it in that file. The original extras are copied and the cache
                        // file name, KEY and PATH are then set explicitly.
                        String path = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.TO_PATH");

                        // the download belongs to another cache file, so let the updater record it there
                        if (cacheFile != null && !cacheFile.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.solnorel.setan.impor1.id.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.solnorel.setan.impor1.id.extra.AUDIO_CACHE_FILENAME",
                                    cacheFile);
                            updaterIntent.putExtra("com.solnorel.setan.impor1.id.extra.KEY", key);
                            updaterIntent.putExtra("com.solnorel.setan.impor1.id.extra.PATH", path);

                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.solnorel.setan.impor1.id.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The notification text is the file name after the last '/' or, failing that, the
                // last '\\': "/data/files/abc.mp3" shows "abc.mp3"; with no TO_PATH the text is
                // empty.
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra(("com.solnorel.setan.impor1.id.extra.PROGRESS_BYTES"), 0);
                        long max = intent.getLongExtra(("com.solnorel.setan.impor1.id.extra.TOTAL_BYTES"), 0);

                        String text = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.TO_PATH");
                        if (text != null) {
                            int index = text.lastIndexOf('/');
                            if (index < 0) {
                                index = text.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                text = text.substring(index + 1);
                            }
                        } else {
                            text = "";
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)max, (int)progress, false)
                                .build();
                        // Uses the id passed to startForeground, so each update replaces the
                        // foreground notification rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.solnorel.setan.impor1.id.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Also handles keys known only from pendingDownloads, such as a request made under
                // a file that is no longer current; the item state is only set when the current
                // map can hold it.
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key) || isQueued(key)) {
                        if (current || cacheMap.contains(key)) {
                            cacheMap.setState(key, CacheItemState.CANCELLED);
                        }

                        boolean decrement = false;
                        // Decided before the key leaves pendingDownloads, as in the DOWNLOADED
                        // branch.
                        if (current || isQueued(key)) {
                            decrement = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.solnorel.setan.impor1.id.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Same matching as CANCELLED, with the error also reported to listeners.
                    if (current || cacheMap.contains(key) || isQueued(key)) {
                        if (current || cacheMap.contains(key)) {
                            cacheMap.setState(key, CacheItemState.ERROR);
                        }

                        String text = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is passed on in the ERROR intent, with the key
                        // in FILE. Without one, the plain error with an empty FILE is used.
                        if (text != null && text.length() > 0) {
                            broadcastErrorMessage(key, text);
                        } else {
                            broadcastError();
                        }

                        boolean decrement = false;
                        // Decided before the key leaves pendingDownloads, for the same reason as
                        // in the other branches.
                        if (current || isQueued(key)) {
                            decrement = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // A failed download releases its count like a finished one, so the service
                        // still saves and leaves the foreground when none remain.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Receives results from the updater service started for downloads that belonged to another
     * cache file. SAVED always rebroadcasts DOWNLOADED; the counter only moves for keys still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solnorel.setan.impor1.id.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.solnorel.setan.impor1.id.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.solnorel.setan.impor1.id.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A download started under a file that is no longer current stays pending
                    // through the downloader's DOWNLOADED when the current map lacks its key, so
                    // it is counted down here instead.
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.solnorel.setan.impor1.id.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only releases a pending key and its count; no
                // AudioCache broadcast is sent.
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentCache();

                        stopForeground(true);
                    }
                }
            } else if ("com.solnorel.setan.impor1.id.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solnorel.setan.impor1.id.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentCache();

                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Ignores a null or empty key. A null map removes the entry, and a second put under the same
     * name replaces the map.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first put, or for a name never registered.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;

        if (key != null && key.length() > 0 && caches != null) {
            cache = caches.get(key);
        }

        return cache;
    }

    /**
     * Built once and shared, so content text set for one use stays until the next caller sets it;
     * downloadFile sets it to "" for that reason before entering the foreground.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Does nothing without a change since the last successful save; with an empty currentFile
     * startSaver ignores the call.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves without checking for changes, and always saves the current map under whatever name is
     * given.
     */
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * Skips an empty name, a null map, or the name already being saved. The map is registered
     * under the name before the saver starts, so the saver gets only the name. ContextCompat uses
     * startForegroundService from Android O on and startService before it.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 &&
                cache != null && !key.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.putCache(key, cache);

            intent.putExtra("com.solnorel.setan.impor1.id.extra.FILENAME", key);

            savingFile = key;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a plain load with startService. A name equal to loadingFile is ignored, so repeated
     * requests during one load start one job.
     */
    final void startLoading(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solnorel.setan.impor1.id.extra.FILENAME", key);

            // Set before the service starts, so a second request for this name arriving meanwhile
            // is refused.
            loadingFile = key;

            startService(intent);

            if (key.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Makes the map registered for key current. If none is registered, an empty map is registered
     * and a load starts. The LOADED handler then calls this again and finds the loaded map. With
     * merge=true, the previous map is merged into the found one.
     */
    private void selectCache(String key, boolean merge) {
        AudioCacheMap other = AudioCacheService.getCache(key);
        if (other == null) {
            cacheMap = new AudioCacheMap(mapListener);

            cacheMap.stateListener = mapCallback;

            AudioCacheService.putCache(key, cacheMap);

            startLoading(key);
        } else {
            other.deleteListener = mapListener;
            other.stateListener = mapCallback;

            if (merge && cacheMap != null && other != cacheMap) {
                other.merge(cacheMap);
            }

            cacheMap = other;
        }

        currentFile = key;
    }

    /**
     * Strictly greater: a change and a save stamped in the same millisecond count as saved.
     * Example: change at 1000, save at 900 gives true.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Safe while the set is null or the key is null; both give false.
     */
    final boolean isQueued(String key) {
        return (pendingDownloads != null && key != null &&
            pendingDownloads.contains(key));
    }

    /**
     * The set is created on demand, and adding a key already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * This and the item accessors below do nothing, or return a default, while cacheMap is null,
     * as it is after onDestroy.
     */
    public final void setItemCached(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(key, value);
        }
    }

    /**
     * Three paths: the same file returns at once; with a file already current, its map is
     * re-registered and saved, then the new file is selected without merging; with no file yet,
     * whatever the first map gathered is merged into the selected one.
     */
    public final void setCurrentFile(String key) {
        if (key.length() > 0) {
            AudioCacheMap cache = cacheMap;

            if (cache != null) {
                if (key.equals(currentFile)) {
                    return;
                } else if (currentFile != null && currentFile.length() > 0) {
                    // Registering here keeps the outgoing map under its name even when startSaver
                    // skips because a save of that name is already running, so selecting it again
                    // later finds it.
                    AudioCacheService.putCache(currentFile, cache);

                    saveCache(currentFile);
                } else {
                    selectCache(key, true);

                    return;
                }
            }

            // Also reached when cacheMap is null. No merge here, so the previous file's items stay
            // with their own name.
            selectCache(key, false);
        }
    }

    public final void setItemState(String key, CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemProgress(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    /**
     * With no map this returns CacheItem.empty(); otherwise it returns whatever the map gives for
     * the key.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem item = null;

        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean hasItem(String key) {
        boolean exists = false;

        if (cacheMap != null) {
            exists = cacheMap.contains(key);
        }

        return exists;
    }

    public final boolean isItemCached(String key) {
        boolean value = false;

        if (cacheMap != null) {
            value = cacheMap.isCached(key);
        }

        return value;
    }

    /**
     * Returns "" with no map; otherwise whatever path the map holds for the key.
     */
    public final String getCachedPath(String key) {
        String value = "";

        if (cacheMap != null) {
            value = cacheMap.getPath(key);
        }

        return value;
    }

    /**
     * Returns true if the key is already pending, already cached with its file on disk, or a new
     * request was started; false with no map, an empty key, or no network. A pending key starts
     * nothing new and does not resend the autoplay intent.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        boolean downloading = false;

        if (isQueued(key)) {
            downloading = true;
        } else {
            boolean cached = false;

            AudioCacheMap cache = this.cacheMap;
            if (cache != null && key != null && key.length() > 0) {
                // A cached item whose file is gone from disk falls through and is downloaded
                // again.
                if (!overwrite && cache.isCached(key)) {
                    String path = cache.getPath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setState(key, CacheItemState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.solnorel.setan.impor1.id.extra.FROM_URI", key);
                        intent.putExtra("com.solnorel.setan.impor1.id.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);

                        cached = true;

                        downloading = true;
                    }
                }

                if (!cached && NetworkUtils.isAvailable()) {
                    cache.setState(key, CacheItemState.QUEUED);

                    // The directory is made first, and the file name is stored in the map so
                    // cache.getPath(key) below gives the target path.
                    File directory = new File(cache.getDirectory());
                    directory.mkdirs();

                    String filename = cache.createFileName(key);
                    cache.setFileName(key, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.solnorel.setan.impor1.id.extra.FROM_URI", key);
                    intent.putExtra("com.solnorel.setan.impor1.id.extra.TO_PATH", cache.getPath(key));
                    intent.putExtra("com.solnorel.setan.impor1.id.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.solnorel.setan.impor1.id.extra.AUTOPLAY", autoplay);
                    // The downloader's results carry this name back, and FileDownloaderReceiver
                    // compares it with currentFile to tell whether they belong to the map now
                    // current.
                    intent.putExtra("com.solnorel.setan.impor1.id.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.solnorel.setan.impor1.id.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.solnorel.setan.impor1.id.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.solnorel.setan.impor1.id.extra.OVERWRITE", false);

                    ArrayList<String> doNotAcceptTypes = new ArrayList<>();
                    // HTML responses are listed as unacceptable, so a page returned instead of
                    // audio is not accepted as the file.
                    doNotAcceptTypes.add("text/html");
                    intent.putStringArrayListExtra("com.solnorel.setan.impor1.id.extra.UNACCEPTABLE_MIME_TYPES",
                            doNotAcceptTypes);

                    // Runs only when a download request is started: it raises activeDownloads
                    // and enters the foreground.
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                    activeDownloads++;

                    // Each new request calls startForeground with the same id, which replaces the
                    // one notification.
                    startForeground(R.id.audio_download_notification, notification);

                    startService(intent);

                    // Added after the request starts, so a later call for the same key sees it as
                    // queued and returns without starting another.
                    addPendingDownload(key);

                    downloading = true;
                }
            }
        }

        return downloading;
    }

    /**
     * A plain request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Sends a cancel only for items in the QUEUED or DOWNLOADING state; the counter and pending
     * set change when the downloader's CANCELLED result arrives in FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        AudioCacheMap cache = cacheMap;

        if (cache != null && key != null && key.length() > 0) {
            CacheItemState state = cache.getState(key);

            if (state == CacheItemState.QUEUED ||
                state == CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.solnorel.setan.impor1.id.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.solnorel.setan.impor1.id.extra.FROM_URI", key);
                intent.putExtra("com.solnorel.setan.impor1.id.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solnorel.setan.impor1.id.extra.AUDIO_CACHE_FILENAME",
                        currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty key, no network, or an item not marked cached; otherwise
     * true, meaning the request was taken, while the real outcome of an existing file's delete
     * comes later as DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean success = true;

        AudioCacheMap cache = cacheMap;

        if (cache != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cache != null && cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask delete = new FileDeleteTask(new FileDeleteCallback() {

                                @Override
                                public void onComplete(boolean success) {
                                    // Runs after the task finishes and updates the map that held
                                    // the item when the delete was asked for.
                                    if (success) {
                                        cache.setCached(key, false);

                                        cache.setState(key, CacheItemState.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                    }
                                }

                            });

                            delete.execute(path);
                        } else {
                            // With the file already gone, the item is just marked uncached and
                            // READY; no DELETED broadcast is sent.
                            if (cache != null) {
                                cache.setCached(key, false);

                                cache.setState(key, CacheItemState.READY);
                            }
                        }
                    }
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Stores a per-name flag in the private "AudioCacheService" preferences; apply writes it in
     * the background, while reads through the same preferences see it at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            final SharedPreferences prefs = context.
                getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks for a merge load of another cache file. Names marked not found and the current file are
     * skipped; loadingFile is not consulted, so repeated calls start repeated loads.
     */
    public final void requestLoad(String key) {
        if (key.length() > 0) {
            boolean load = true;
            boolean missing = false;

            if (key.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);

                if (prefs != null) {
                    missing = prefs.getBoolean("notfound_" + key, false);
                }
            }

            if (missing) {
                load = false;
            } else if (key.equals(currentFile)) {
                load = false;
            }

            if (load) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.solnorel.setan.impor1.id.extra.FILENAME", key);
                intent.putExtra("com.solnorel.setan.impor1.id.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    final void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is left empty, so listeners cannot tell which file failed; broadcastErrorMessage is
     * used where a key is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; listeners tell them apart by a non-empty FILE
     * and an ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the item key and TO_PATH the local file path, the same pair used by the
     * download broadcasts below.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.FROM_URI", from);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.FROM_URI", from);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished in the current map and for results recorded by the updater,
     * so one key can produce it from either receiver.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.setan.impor1.id.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.FROM_URI", from);
        intent.putExtra("com.solnorel.setan.impor1.id.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

}
