/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread. Each
 * phase is recorded as a PlaylistStatus both in a field and in private SharedPreferences under
 * "STATUS", so the static helpers can query progress from any context. A load reads a file through
 * a PlaylistLoader, may reject it by age, and stores the result as the static current playlist. An
 * expand builds a new playlist from that current playlist plus string-array resources and can go
 * on to save it. Cancel requests are handled in onStartCommand on the main thread, and every
 * outcome is reported through local broadcasts.
 */
package com.solnorel.setan.impor1.id;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous load/expand/save
 * requests in a service on a separate handler thread.
 */
public class Audio376412_PlaylistManager extends IntentService {

    /**
     * Actions dispatched in onHandleIntent; CANCEL is also intercepted in onStartCommand before
     * the intent is queued.
     */
    private static final String ACTION_LOAD = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager.action.CANCEL";

    /**
     * The four resource-id extras are read with a default of 0 when absent, and the max-age extra
     * with a default of one day.
     */
    private static final String EXTRA_FILES_RES_ID = "com.solnorel.setan.impor1.id.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solnorel.setan.impor1.id.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.setan.impor1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.setan.impor1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.solnorel.setan.impor1.id.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.setan.impor1.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.setan.impor1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.solnorel.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.solnorel.setan.impor1.id.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager.broadcast.ERROR";

    /**
     * Serves as the preference file name and, with a trailing dot, as getActionPrefix(), which
     * every action and broadcast string above starts with but the extras do not.
     */
    private static final String PREFS_NAME = "com.solnorel.setan.impor1.id.Audio376412.PlaylistManager";
    public static String getActionPrefix() { return PREFS_NAME + "."; }

    /**
     * Worker-thread copy of the last status written; onDestroy and broadcastError read it, while
     * the static helpers read the persisted value instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an intent that asks this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio376412_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
        // would get 86,400,000 ms (one day) instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Shared between the worker thread, which creates and runs it, and the main thread, which
     * marks it CANCELLED from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each call starts a new loader and replaces any earlier one, so a later cancel reaches
		// the load that is actually running.
		loader = null;
        Playlist playlist = null;

		if (loader == null) {
			loader = new Playlist.PlaylistLoader();

			if (loader == null) {
				return playlist;
			}
		}

        try {
            // The time is taken before load, so age is measured from the start of the load; a
            // negative age means the file is dated in the future.
            long now = System.currentTimeMillis(), age;

            loader.load(this, filename);

            // A cancelled or failed load returns null without touching the status, leaving
            // whatever the caller set.
            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }

            // Example: now 10,000, timestamp 4,000, so age is 6,000; with maxAgeMillis 5,000 the
            // playlist is STALE and null is returned.
            age = now - loader.timestamp;

            // a positive maximum age rejects playlists that are too old or dated in the future
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is written only after getPlaylist returns, so a throw here leaves the catch
            // blocks to set the status.
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // The playlist is handed to AudioService only after it was read.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null on every path except FRESH.
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance
     * exists, and gives UNKNOWN when nothing was ever stored. setStatus stores enum names, which
     * valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Static, so it is shared by all instances in the process. Load, expand and setCurrentPlaylist
     * set it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets onDestroy see this loader, but onDestroy does not cancel it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFilename);

                broadcaster.sendBroadcast(intent);

                // The early return means the error tail below runs only for rejected input or an
                // IOException.
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The field is updated first, then the value is persisted with a synchronous commit, so
     * getStatus on any thread sees it once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; callers
     * therefore set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, so they reflect the last state written by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio376412_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio376412_PlaylistManager");
    }

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast in onHandleIntent depends on it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load that is still reading or parsing is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isParsing())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isQueued() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Set only by a CANCEL intent in onStartCommand; polled by the load and expand paths.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked before the null check because loadPlaylist returns null on cancellation
                // without setting a status; this makes a cancelled load report CANCELLED_LOADING
                // rather than NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader reported failure.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);

                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting so receivers calling getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Resources resources = null;
                // The current playlist is read once, so a concurrent replacement does not change
                // which playlist this expansion copies.
                Playlist playlist = null, original = currentPlaylist;

                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileToSaveTo) &&
                                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    resources = getResources();

                    if (resources != null) {
                        // The expander takes the original's id and name, and the other metadata is
                        // copied across before the resource tracks are added.
                        expander = new Playlist.PlaylistExpander(original.id, original.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = original.description;
                            expander.author = original.author;
                            expander.link = original.link;
                            expander.imageUrl = original.imageUrl;

                            playlist = expander.addTracks(files, titles,
                                                                descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because a cancel from the main thread may have hit the
                // expander during addTracks.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }

                // A null result, including when resources or the expander were unavailable, ends
                // in ERROR_EXPANDING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expanded playlist once the expansion has produced
                    // it.
                    AudioService.onPlaylistExpanded(playlist);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing the current playlist means later save or expand requests work on
                    // the expanded one.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // decide whether to save this playlist
                if (saveAfterExpanding) {
                    // Saves the same expanded playlist; the save then writes its own SAVING and
                    // SAVED or ERROR_SAVING status after EXPANDED.
                    savePlaylist(playlist, fileToSaveTo);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again itself, or ERROR_SAVING when there is no
                // current playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so
                // cancellation takes effect while the worker is still busy instead of waiting
                // behind it.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the cancellation for a loader that is
                // still reading or parsing and for a queued or running expander.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed on to be queued; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
