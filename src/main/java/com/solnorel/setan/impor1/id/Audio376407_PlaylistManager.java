package com.solnorel.setan.impor1.id;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages loading, expanding and saving of the playlist. It supports the following actions:
 * <p/>
 * LOAD: Loads a Playlist object from the given filename (the FILENAME extra). A playlist older than
 * the MAX_AGE_MILLISECS extra is treated as stale and not loaded.
 * <p/>
 * SAVE: Saves the current playlist under the given filename.
 * <p/>
 * EXPAND: Expands the current playlist and optionally saves the result. The extras define the
 * files, titles, descriptions and types of each track to be added.
 * <p/>
 * CANCEL: Cancels the running operation and stops the service.
 * <p/>
 * Every time its status changes, PlaylistManager saves its new status in a custom
 * SharedPreferences. Components that need to determine the status of the latest request can read
 * it from there, or register broadcast receivers and respond to the following local broadcasts:
 * <p/>
 * PLAYLIST_LOADED: The playlist was loaded and stored in {@link #getCurrentPlaylist()}. You can
 * retrieve the loaded filename by examining the extra FILENAME in the intent.
 * <p/>
 * PLAYLIST_NOT_LOADED: No playlist was loaded. The extra STATUS holds the reason.
 * <p/>
 * PLAYLIST_EXPANDED: The current playlist was expanded.
 * <p/>
 * PLAYLIST_SAVED: The playlist was saved to the filename specified when the SAVE action was called.
 * <p/>
 * ERROR: An error occurred or the operation was cancelled. You can examine the extras STATUS,
 * FILENAME and PLAYLIST_ID in the intent where appropriate.
 */
public class Audio376407_PlaylistManager extends IntentService {

    /**
     * An intent extra specifying the filename including path.
     */
    public static final String FILENAME = "com.example.setan.impor1.id.PlaylistManager.extra.FILENAME";

    /**
     * An intent extra specifying the maximum age in milliseconds of a playlist to be loaded.
     */
    public static final String MAX_AGE_MILLISECS = "com.example.setan.impor1.id.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Indicates whether the manager saves the playlist after expanding it.
     */
    public static final String SAVE_AFTER_EXPANDING = "com.example.setan.impor1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An intent extra specifying the resource id of the array with the files of each track for
     * the playlist expansion.
     */
    public static final String FILES_RES_ID = "com.example.setan.impor1.id.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An intent extra specifying the resource id of the array with the track types for the
     * playlist expansion.
     */
    public static final String TRACK_TYPES_RES_ID = "com.example.setan.impor1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An intent extra specifying the resource id of the array with the descriptions of each track
     * for the playlist expansion.
     */
    public static final String DESCRIPTIONS_RES_ID = "com.example.setan.impor1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An intent extra specifying the resource id of the array with the titles of each track for the
     * playlist expansion.
     */
    public static final String TITLES_RES_ID = "com.example.setan.impor1.id.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An intent extra specifying the status of an operation.
     */
    public static final String STATUS = "com.example.setan.impor1.id.PlaylistManager.extra.STATUS";

    /**
     * The unique ID of the last loaded or expanded playlist.
     */
    public static final String PLAYLIST_ID = "com.example.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The playlist load information preference tag.
     */
    private static final String PREFS_TAG
            = "com.example.setan.impor1.id.Audio376407.PlaylistManager";

    /**
     * The preference key for the load status.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Indicates whether the current operation was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Convenience object to help set up for local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status for the most recent activity.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Handles loading and saving playlists.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Handles playlist expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The cached copy of the current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to IntentService is used for its worker thread, on which onHandleIntent runs
     * one intent at a time.
     */
    public Audio376407_PlaylistManager() {
        super("Audio376407_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
     * loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                Audio376407_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Audio376407_PlaylistManager.class);
        loadIntent.putExtra(Audio376407_PlaylistManager.FILENAME, filename);
        loadIntent.putExtra(Audio376407_PlaylistManager.MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader reports cancellation
     * or failure; the status written here tells those cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Try and load the playlist from the passed filename.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // On loader cancellation or failure no status is written and null is returned; the
                // caller decides what to report.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The timestamp was taken before load, so the age is measured from when the
                    // request started. Example: maxAge 86400000 and a file saved 90000000 ms
                    // earlier gives STALE.
                    long age = timestamp - loader.timestamp;
                    // A negative age means the stored timestamp is later than now, and it is
                    // treated as stale too.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast
                        // is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // ahead of the general one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
        // setStatus writes the same file, so both sides see one store.
        SharedPreferences prefs = context.getSharedPreferences(
                Audio376407_PlaylistManager.PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // Statuses are stored with name(), and valueOf maps them back; a stored string that is
            // no constant name makes valueOf throw IllegalArgumentException.
            statusRead = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return statusRead;
    }

    /**
     * All action names derive from PREFS_TAG, e.g. PREFS_TAG + "." + "action.LOAD"; changing the
     * tag renames every action and the preferences file.
     */
    public static String getActionPrefix() {
        return PREFS_TAG + ".";
    }

    /**
     * The cache is static, so it is shared by all instances of the service and outlives any one of
     * them.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio376407_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
     * broadcast, without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent localBroadcast = new Intent();
                localBroadcast
                        .setAction("com.example.setan.impor1.id.Audio376407.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localBroadcast
                        .addCategory(Intent.CATEGORY_DEFAULT);
                localBroadcast.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(localBroadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before persisting because broadcastError reads it; commit() writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, pStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the status field, so callers must call setStatus first. FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent localBroadcast = new Intent();
        localBroadcast
                .setAction("com.example.setan.impor1.id.Audio376407.PlaylistManager.broadcast.ERROR");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            localBroadcast.putExtra(FILENAME, filename);
        }
        if (playlistID != null) {
            // This literal is the same string as the PLAYLIST_ID constant.
            localBroadcast.putExtra(
                    "com.example.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(localBroadcast);
    }

    /**
     * Returns the cached copy of the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return Whether the playlist manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the last persisted status, not the state of a running worker.
        return Audio376407_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Whether the playlist manager is currently loading or expanding a
     * playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading as well.
        PlaylistStatus statusRead = Audio376407_PlaylistManager.readStatus(context);
        return statusRead == PlaylistStatus.LOADING
                || statusRead == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Whether the playlist manager is currently saving or expanding a
     * playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusRead = Audio376407_PlaylistManager.readStatus(context);
        return statusRead == PlaylistStatus.SAVING
                || statusRead == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops loading and expanding, if running, when the service is destroyed.
     * However, it does not stop saving.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so a save in progress is not abandoned when the
        // service stops.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isParsing())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio376407_PlaylistManager.getActionPrefix() + "action.LOAD")
                    .equals(action)) {
                // LOADING is persisted before the filename check so that status readers see the
                // request has started.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(Audio376407_PlaylistManager.FILENAME);
                // Without the extra the default is 86400000 ms, i.e. 24 hours.
                final long maxAge = intent.getLongExtra(
                        Audio376407_PlaylistManager.MAX_AGE_MILLISECS, 86400000l);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading returns; a cancelled request reports
                // CANCELLED_LOADING even if a playlist was read, and the cache is left unchanged.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent localBroadcast = new Intent();
                        localBroadcast
                                .setAction("com.example.setan.impor1.id.Audio376407.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localBroadcast
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Audio376407_PlaylistManager.currentPlaylist = playlist;
                        localBroadcast
                                .putExtra(Audio376407_PlaylistManager.FILENAME,
                                        filename);
                        localBroadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localBroadcast);
                    }
                } else {
                    final Intent localBroadcast = new Intent();
                    localBroadcast
                            .setAction("com.example.setan.impor1.id.Audio376407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localBroadcast
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS holds whatever loadPlaylist last set, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    localBroadcast.putExtra(STATUS, status.name());
                    localBroadcast
                            .putExtra(Audio376407_PlaylistManager.FILENAME,
                                    filename);
                    broadcastManager.sendBroadcast(localBroadcast);
                }
            } else if ((Audio376407_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                Playlist expanded = null;
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field; it keeps the playlist as it was before
                // expansion.
                Playlist currentPlaylist = getCurrentPlaylist();
                String expandedID = null;
                boolean shouldSave = false;
                if (currentPlaylist != null) {
                    // Captured before expanding so that error broadcasts can name the playlist
                    // being expanded.
                    expandedID = currentPlaylist.id;
                    // Get the resource IDs for the expansion.
                    int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename also passes this check; savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
                        shouldSave = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Expand the playlist.
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResID);
                                String[] types = res
                                        .getStringArray(trackTypesResID);
                                // The expander gets the current playlist's metadata so the
                                // expanded playlist keeps it.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expanded = expander.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // Cancellation during addTracks or build is checked first so that a cancelled
                    // expansion never replaces the cache.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedID);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; the cache switches to it
                        // below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent localBroadcast = new Intent();
                            localBroadcast
                                    .setAction("com.example.setan.impor1.id.Audio376407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localBroadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is updated before PLAYLIST_EXPANDED is sent so receivers
                            // see the expanded playlist.
                            Audio376407_PlaylistManager.currentPlaylist = expanded;
                            localBroadcast
                                    .putExtra(PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(localBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedID);
                        return;
                    }

                    // Saving happens only after PLAYLIST_EXPANDED is sent, so the status moves
                    // from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else {
                    // The current playlist was null!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ((Audio376407_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // This saves the cached playlist; savePlaylist sets SAVING again unless it rejects
                // its arguments.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio376407_PlaylistManager.currentPlaylist,
                        intent
                                .getStringExtra(Audio376407_PlaylistManager.FILENAME)
                );
            } else if ((Audio376407_PlaylistManager.getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * If the intent is a cancel request, cancels the running operation and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // works through a queue, so CANCEL takes effect at once instead of waiting its turn.
        if (intent != null
                && Audio376407_PlaylistManager.getActionPrefix().concat(
                "action.CANCEL").equals(intent.getAction())) {
            // The flag is volatile so the worker thread sees it, and it stays set for the rest of
            // this instance's life.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The service stops after the current intent; intents still waiting in the queue are
            // not handled by this instance.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
