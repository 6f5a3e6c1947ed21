/*
 * Runs playlist jobs on the worker thread of an IntentService: LOAD reads a saved playlist file
 * and checks its age, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each job records its progress as a
 * PlaylistStatus, kept both in a field and in private SharedPreferences, so the static query
 * methods can read it from other components without a reference to the service. Results go out as
 * local broadcasts. A successful load or expansion replaces the static currentPlaylist, which
 * EXPAND and SAVE later read. CANCEL is handled on the main thread in onStartCommand, which flags
 * the volatile cancelled, loader and expander fields that the worker thread checks.
 */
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

public class Audio376406_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by CANCEL and never reset here, so after one cancel any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Copy of the last status passed to setStatus; sendError and the not-loaded broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the playlist last loaded, expanded or set from outside; EXPAND uses it as its source
     * and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAge is above zero; an intent without this extra gets 86,400,000 ms, one day, instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.action.LOAD", null,
                context, Audio376406_PlaylistManager.class);
        intent.putExtra("com.solnorel.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.solnorel.setan.impor1.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return PlaylistStatus.EXPANDING == getStatus(wrapper);
    }

    /**
     * Returns UNKNOWN until setStatus has stored something; the stored text must name a
     * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper
                .getSharedPreferences(
                        "com.solnorel.setan.impor1.id.Audio376406.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the preferences file name and the start of every action string, with a trailing dot;
     * the extra keys use a shorter prefix without Audio376406.
     */
    public static String getPrefix() {
        return "com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio376406_PlaylistManager() {
        super("Audio376406_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
        // a job already running on the worker; the queued CANCEL is later ignored by
        // onHandleIntent.
        if (intent != null
                && "com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            this.cancelled = true;
            if (null != this.loader) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.action.LOAD".equals(action)) {
                // Status becomes LOADING before the filename is checked, so a missing or empty
                // filename moves it straight to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.solnorel.setan.impor1.id.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is 86,400,000 ms (24 hours); zero or a negative
                // value disables the age check.
                final long maxAgeMillisecs = intent
                        .getLongExtra(
                                "com.solnorel.setan.impor1.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (null != filename && !"".equals(filename)) {
                    // A null result means the file was stale, missing, unreadable or failed to
                    // load, and the status set inside loadPlaylist tells which.
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // The job counts as cancelled if CANCEL set the flag or marked the loader or
                    // expander, including an expander left from an earlier job on this instance.
                    if (!this.cancelled
                            && (null == this.loader || !this.loader.isCancelled())
                            && (null == this.expander || !this.expander.isCancelled())) {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers can fetch the
                            // playlist through getCurrentPlaylist; the broadcast itself carries
                            // only the filename and id.
                            Audio376406_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(
                                    "com.solnorel.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra(
                                    "com.solnorel.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        // Reached when no playlist came back without cancellation; the status is
                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                        // reported failure.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.solnorel.setan.impor1.id.PlaylistManager.extra.STATUS",
                                this.status.name());
                        notLoadedIntent.putExtra("com.solnorel.setan.impor1.id.PlaylistManager.extra.FILENAME",
                                filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendError(filename, null);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(filename, null);
                    return;
                }
            } else if ("com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so a later setCurrentPlaylist does not change the source
                // during this expansion.
                final Playlist source = currentPlaylist;
                if (null != source) {
                    final String playlistId = source.id;
                    // Each of the four resource ids defaults to 0 when absent, and getStringArray
                    // then throws Resources.NotFoundException, so senders must supply all four.
                    final int filesResId = intent
                            .getIntExtra(
                                    "com.solnorel.setan.impor1.id.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesResId = intent
                            .getIntExtra(
                                    "com.solnorel.setan.impor1.id.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsResId = intent
                            .getIntExtra(
                                    "com.solnorel.setan.impor1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId = intent
                            .getIntExtra(
                                    "com.solnorel.setan.impor1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename = intent
                            .getStringExtra("com.solnorel.setan.impor1.id.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                    && intent
                            .getBooleanExtra(
                                    "com.solnorel.setan.impor1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, source.id);
                        return;
                    } else if (null != source) {
                        final Resources resources = this.getResources();
                        if (null != resources) {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (null != this.expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist; tracks are added
                                // from the four resource arrays.
                                this.expander.description = source.description;
                                this.expander.author = source.author;
                                this.expander.link = source.link;
                                this.expander.imageUrl = source.imageUrl;
                                playlist = this.expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after building, so a CANCEL during addTracks or
                    // build ends as CANCELLED_EXPANDING even if a playlist was produced.
                    if (null != this.expander && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, playlistId);
                    } else if (null != playlist) {
                        // EXPANDED is set before the optional save, which then moves the status
                        // through SAVING to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // see the expanded playlist.
                        Audio376406_PlaylistManager.currentPlaylist = playlist;
                        expandedIntent.putExtra(
                                "com.solnorel.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendError(null, playlistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, null);
                }
            } else if ("com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.action.SAVE"
                    .equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when the intent is handled, not when it was
                // sent; with none, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.solnorel.setan.impor1.id.PlaylistManager.extra.FILENAME"));
            } else if ("com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is done in onStartCommand.
            }
        }

    }

    /**
     * The field is set first because sendError reads it right after; commit stores the value
     * before any following broadcast is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.solnorel.setan.impor1.id.Audio376406.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (null != edit) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader still reading or parsing is marked cancelled, except while the status is
        // SAVING, when the loader is the one writing the file.
        if (this.status != PlaylistStatus.SAVING && null != this.loader
                && (this.loader.isReading() || this.loader.isParsing())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != this.expander
                && (this.expander.isQueued() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save falls through to
     * ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load, so a later CANCEL or onDestroy acts on
            // this save's loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (null == this.loader) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.solnorel.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(filename, null);
    }

    /**
     * Callers set the status first; the broadcast carries its name plus whichever of the filename
     * and playlist id is non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.solnorel.setan.impor1.id.Audio376406.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnorel.setan.impor1.id.PlaylistManager.extra.STATUS",
                this.status.name());
        if (null != filename) {
            intent.putExtra("com.solnorel.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra(
                    "com.solnorel.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (null != this.loader) {
            try {
                // The time is read before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: now 1,000,000, file timestamp 900,000 and maxAge 50,000 give an age
                    // of 100,000, which is over the limit, so the status is STALE and no playlist
                    // is returned.
                    long age = now
                            - this.loader.timestamp;
                    // With a positive max age, an older file or one dated in the future is stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only of fresh playlists; stale ones return
                        // null.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException exception) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
