package com.solnorel.setan.impor1.id;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.solnorel.setan.impor1.id.Playlist.PlaylistExpander;
import com.solnorel.setan.impor1.id.Playlist.PlaylistLoader;
import com.solnorel.setan.impor1.id.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread.
 * The current status is stored in shared preferences, and the results of each operation are
 * sent as local broadcasts.
 */
public class Audio376413_PlaylistManager extends IntentService {
  /**
   * Static, so the last loaded or expanded playlist outlives each service instance within the
   * process.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
   * hence volatile.
   */
  private volatile PlaylistExpander expander;
  private volatile PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /** Set when a cancel request arrives; checked after loading or expanding. */
  private volatile boolean cancelled;

  static Intent createLoadIntent(Context context, String filenameToLoad) {
    Intent intent = new Intent(context, Audio376413_PlaylistManager.class);
    intent.setAction("com.example.setan.impor1.id.Audio376413.PlaylistManager.action.LOAD");
    intent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.FILENAME", filenameToLoad);
    // A max age of 0 disables the staleness check
    long maxPlaylistAge = 0;
    // The extra is always present, so the one-day default in onHandleIntent applies only to
    // intents built elsewhere.
    intent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
    return intent;
  }

  /** Loads a playlist from a file; returns null if it could not be loaded or is too old. */
  private Playlist load(String filenameToLoad, long maxPlaylistAgeMS) {
    Playlist playlist = null;

    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        long timeBeforeLoading = System.currentTimeMillis();
        loader.load(this, filenameToLoad);
        // Returns null without changing the status, so the caller still sees LOADING unless the
        // cancel check catches it.
        if (loader.isCancelled() || loader.isFailed()) {
          return null;
        }

        // Age of the saved playlist as of when loading began
        long savedTS = loader.timestamp;
        // The gap from the time the file was saved to now. With maxPlaylistAgeMS = 86,400,000,
        // a file saved 90,000,000 ms ago gives STALE. A negative gap, a save time in the future,
        // is also treated as stale.
        long playlistAgeMS = timeBeforeLoading - savedTS;
        if (maxPlaylistAgeMS > 0 && (playlistAgeMS < 0
          || playlistAgeMS > maxPlaylistAgeMS)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is notified before currentPlaylist is updated in onHandleIntent, and before
        // the cancel check there.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fnfex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioex) {
        ioex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /** Loads the status from shared preferences and returns it. */
  static PlaylistStatus loadStatus(ContextWrapper context) {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.example.setan.impor1.id.Audio376413.PlaylistManager",
      Context.MODE_PRIVATE);
    if (prefs == null || !prefs.contains("STATUS")) {
      return defaultStatus;
    }
    // A stored name that matches no PlaylistStatus constant makes valueOf throw, so renaming a
    // constant affects values already saved.
    return PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
  }

  /** Returns the prefix used by this manager's action names. */
  public static String getActionPrefix() {
    return "com.example.setan.impor1.id.Audio376413.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  /** Saves the playlist to the given file. */
  private void savePlaylist(Playlist playlistToSave, String outputFilename) {
    // An empty or null filename is broadcast as-is in the error; broadcastError omits the extra
    // when it is null.
    if (playlistToSave == null || outputFilename == null || "".equals(outputFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(outputFilename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    loader = new PlaylistLoader(playlistToSave);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, outputFilename);

      setStatus(PlaylistStatus.SAVED);

      // Broadcast an intent with the output filename
      Intent statusIntent = new Intent();
      statusIntent.setAction("com.example.setan.impor1.id.Audio376413.PlaylistManager.broadcast.PLAYLIST_SAVED");
      statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusIntent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.FILENAME", outputFilename);
      broadcastManager.sendBroadcast(statusIntent);
      return;
    } catch (IOException ex) {

      ex.printStackTrace();
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(outputFilename, null);
  }

  /** Sets the status and saves it to shared preferences. */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences("com.example.setan.impor1.id.Audio376413.PlaylistManager",
      Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = null;
    if (prefs != null) {
      editor = prefs.edit();
    }
    if (editor != null) {
      editor.putString("STATUS", newStatus.name());
      // commit() writes synchronously, so loadStatus called elsewhere sees the new status as soon
      // as setStatus returns.
      editor.commit();
    }
  }

  private void broadcastError(String filename, String playlistId) {
    // The status has already been set by the caller
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.example.setan.impor1.id.Audio376413.PlaylistManager.broadcast.ERROR");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so callers must call setStatus before broadcastError.
    statusIntent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      statusIntent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      statusIntent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(statusIntent);
    return;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /** Returns true if the system is expanding a playlist and false otherwise. */
  static boolean isExpanding(ContextWrapper context) {
    return loadStatus(context) == PlaylistStatus.EXPANDING;
  }

  /** Returns true if the system is loading/expanding and false otherwise. */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /** Returns true if the system is saving/expanding and false otherwise. */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Audio376413_PlaylistManager() {
    super("Audio376413_PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate();

    // Set up a broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // Cancel unfinished loading or expanding work
    if (status != PlaylistStatus.SAVING
      && loader != null && (loader.isReading() || loader.isParsing())) {
      loader.state = LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isQueued())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if ("com.example.setan.impor1.id.Audio376413.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      final String filenametoLoad = intent.getStringExtra("com.example.setan.impor1.id.PlaylistManager.extra.FILENAME");
      long maxPlaylistAgeMS = 24 * 60 * 60 * 1000; // One day
      maxPlaylistAgeMS = intent.getLongExtra("com.example.setan.impor1.id.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxPlaylistAgeMS);

      if (filenametoLoad == null || "".equals(filenametoLoad)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filenametoLoad, null);
        return;
      }

      Playlist playlistToUse = load(filenametoLoad, maxPlaylistAgeMS);
      // Cancellation is checked before success, so a playlist that loaded but was then cancelled
      // is reported as CANCELLED_LOADING and does not become current.
      if (cancelled || (loader != null && loader.isCancelled())
        || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filenametoLoad, null);

      } else if (playlistToUse != null) {
        if (playlistToUse != null) {
          Intent statusIntent = new Intent();
          statusIntent.setAction("com.example.setan.impor1.id.Audio376413.PlaylistManager.broadcast.PLAYLIST_LOADED");
          statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist changes only on a successful load; a failed or cancelled load keeps
          // the previous one.
          currentPlaylist = playlistToUse;
          statusIntent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.FILENAME", filenametoLoad);
          statusIntent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID", playlistToUse.id);
          broadcastManager.sendBroadcast(statusIntent);
        }
      } else {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.setan.impor1.id.Audio376413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Holds STALE, NOT_FOUND or ERROR_LOADING as set by load, or still LOADING when the loader
        // stopped or failed.
        statusIntent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.STATUS", status.name());
        statusIntent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.FILENAME", filenametoLoad);
        broadcastManager.sendBroadcast(statusIntent);
      }

      // ============= End of load playlist ============ //
    } else if ("com.example.setan.impor1.id.Audio376413.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist playlistToExpand = currentPlaylist;
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String expandedId = null;
      if (playlistToExpand != null) {
        expandedId = playlistToExpand.id;
      }
      // All four resource ids are read the same way; a missing extra gives 0, which is passed
      // straight to getStringArray.
      final int replacementsResId = intent.getIntExtra("com.example.setan.impor1.id.PlaylistManager.extra.FILES_RES_ID", 0);
      final int replacementTitlesResId = intent.getIntExtra("com.example.setan.impor1.id.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int replacementDescriptionsResId =
          intent.getIntExtra("com.example.setan.impor1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int replacementTrackTypesResId =
          intent.getIntExtra("com.example.setan.impor1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String filenameToUse = intent.getStringExtra("com.example.setan.impor1.id.PlaylistManager.extra.FILENAME");
      // A null filename passes the empty-string test; savePlaylist then reports it as
      // ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(filenameToUse) && intent.getBooleanExtra(
        "com.example.setan.impor1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      // If the user canceled, give up right away
      Playlist expanded = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      } else if (playlistToExpand != null) {
        // Expand the playlist, if possible
        Resources resources = getResources();
        if (resources != null) {
          expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
          if (expander != null) {
            // Load the replacement arrays
            String[] replacements_fileUrl = resources.getStringArray(replacementsResId);
            String[] replacements_trackTitle = resources.getStringArray(replacementTitlesResId);
            String[] replacements_description =
                resources.getStringArray(replacementDescriptionsResId);
            String[] replacements_trackType = resources.getStringArray(replacementTrackTypesResId);
            expander.description = playlistToExpand.description;
            expander.author = playlistToExpand.author;
            expander.link = playlistToExpand.link;
            expander.imageUrl = playlistToExpand.imageUrl;
            // Now do the actual expansion
            expanded = expander.addTracks(replacements_fileUrl, replacements_trackTitle,
              replacements_description, replacements_trackType).build();
          }
        }
      }

      if (expander != null && expander.isCancelled()) {
        // If the playlist was canceled, don't try to save it
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, expandedId);

      } else if (expanded != null) {
        // Set the playlist status
        setStatus(PlaylistStatus.EXPANDED);

        // Notify the audio service
        AudioService.onPlaylistExpanded(expanded);

        // Make the expanded playlist current and broadcast it
        if (expanded != null) {
          Intent statusIntent = new Intent();
          statusIntent.setAction("com.example.setan.impor1.id.Audio376413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // A later SAVE action writes this expanded playlist, not the one it was built from.
          currentPlaylist = expanded;
          statusIntent.putExtra("com.example.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          broadcastManager.sendBroadcast(statusIntent);
        }

        // Check if the caller wants to save the playlist
        if (saveAfterExpanding) {
          savePlaylist(expanded, filenameToUse);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, expandedId);
      }

      // ============== End of expand playlist ============ //
    } else if ("com.example.setan.impor1.id.Audio376413.PlaylistManager.action.SAVE".equals(action)) {
      // savePlaylist sets SAVING again or ERROR_SAVING if the playlist or filename is missing.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.example.setan.impor1.id.PlaylistManager.extra.FILENAME"));

      // ============== End of save playlist ============ //
    }
  }

  /**
   * This runs on the main thread, while onHandleIntent runs one intent at a time on the worker
   * thread. A cancel therefore takes effect during the current job, not after the queued ones.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel request is handled here so it does not wait behind queued work
    if (intent != null && "com.example.setan.impor1.id.Audio376413.PlaylistManager.action.CANCEL"
        .equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf() only asks the service to stop. The cancel intent still goes to super below and
      // is queued, but onHandleIntent matches no action for it, so it does nothing there.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
