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
 * An {@link IntentService} that handles loading, expanding and saving of playlists on a background
 * thread. Supports also on-demand cancelling.
 */
public class Audio376409_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, and getPackagePrefix() exposes it so receivers can
	 * build matching filters; changing it breaks those filters.
	 */
	private static final String PACKAGE_PREFIX = "com.sampleapps.setan.impor1.id" +
	        ".Audio376409.PlaylistManager.";
	/**
	 * Preferences file that holds the "STATUS" key; storeStatus() and readStatus() must use the
	 * same name.
	 */
	private static final String PREFERENCES_NAME = "com.sampleapps.setan.impor1.id" +
	        ".Audio376409.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.sampleapps.setan.impor1.id" +
	        ".PlaylistManager.extra.";
	private static final String ACTION_LOAD = PACKAGE_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX+"action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
	        EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	        EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
	        PACKAGE_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX+"broadcast.ERROR";
	
	/** Current status of the PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Current Playlist. */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand() changes loader and expander state on the main thread while
	 * onHandleIntent() runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so later LOAD and EXPAND requests
	 * handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio376409_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio376409_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load a playlist. Does not do anything by itself. The intent needs to
	 * be reinterpreted by some component (most often the PlaylistManager itself) to trigger the
	 * loading.
	 * @param context The application's environment.
	 * @param filename The filename of the playlist to be loaded.
	 * @return An intent that can later trigger the loading of a playlist through the
	 * PlaylistManager.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
		        Audio376409_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist(); the 24-hour default in
		// onHandleIntent() applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist. A playlist older than the given maximum age is not loaded.
	 * @param filename The filename of the playlist to be loaded.
	 * @param maxAgeMillisecs The maximum age of the playlist to be loaded.
	 * @return Returns a Playlist instance on success, or null, if the requested playlist could not
	 * be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return null;
		}
		
		try {
			// Read the playlist file; stop here if the loader was cancelled or failed.
			final long loadStarted = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			
			// Build the playlist.
			final long age = loadStarted-loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				storeStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			storeStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e) {
			storeStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			storeStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the latest stored status of this PlaylistManager.
	 * @param parentActivity The activity to use for obtaining the app's preferences.
	 * @return Returns the current status, or PlaylistStatus.UNKNOWN if the status could not
	 * be read.
	 */
	static PlaylistStatus readStatus(final ContextWrapper parentActivity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = parentActivity.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf() throws on a name that is not a PlaylistStatus constant, so renaming a
				// constant breaks reading a previously stored status.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Gets the prefix of this service's action and broadcast names.
	 * @return The prefix of the action and broadcast names.
	 */
	static public String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	/**
	 * Sets the current Playlist.
	 * @param playlist The new current Playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * @param playlist The playlist to save.
	 * @param filename The name of the file the playlist is saved to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// The status is stored before broadcastError(), because the broadcast reports the
			// current status field.
			storeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		storeStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			storeStatus(PlaylistStatus.SAVED);
			final Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			storeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Stores the status of the playlist manager in shared preferences, so that other
	 * components can read it with {@link #readStatus(ContextWrapper)}.
	 * 
	 * @param newStatus The new status to store.
	 */
	private void storeStatus(final PlaylistStatus newStatus) {
		// The field is set first so that a following broadcastError() reports it; commit() writes
		// synchronously before returning.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/** Broadcasts an error. */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Gets current Playlist instance.
	 * @return Current Playlist instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks if the playlist manager is expanding a playlist.
	 * @param activity The context used to read the stored status.
	 * @return True if the PlaylistManager is expanding a playlist, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper activity) {
		// Reads the persisted status, so a state such as EXPANDING remains stored until the next
		// storeStatus(), even if the operation never finished.
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the playlist manager is loading or expanding a playlist.
	 * @param activity The context used to read the stored status.
	 * @return True if the PlaylistManager is loading or expanding a playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the playlist manager is saving or expanding a playlist.
	 * @param activity The context used to read the stored status.
	 * @return True if the PlaylistManager is saving or expanding a playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Implementation of IntentService and android.app.Service.
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All results go out as local broadcasts through this manager, so it must exist before any
		// intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; loading is aborted, and any running or pending
		// expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			// If save is being targeted, let it finish; otherwise gracefully abort.
			if (loader != null) {
				if (loader.isReading() || loader.isParsing()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isQueued()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			storeStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is 24*60*60*1000 = 86,400,000 ms; the int product fits, and it is widened to
			// long.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			        24*60*60*1000);
			if (filename == null || "".equals(filename)) {
				storeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading, so a cancel that arrives during the load turns even a loaded
			// playlist into CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) ||
			        (expander != null && expander.isCancelled())) {
				storeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					// Publish the loaded playlist and notify the listeners within the app.
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getCurrentPlaylist() get
					// the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			storeStatus(PlaylistStatus.EXPANDING);
			/*
			 * Expands the current playlist with the tracks from the given resource arrays and,
			 * if requested, saves the expanded playlist.
			 */
			final Playlist currentPlaylistCopy = currentPlaylist;
			if (currentPlaylistCopy == null) {
				storeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String currentPlaylistId = currentPlaylistCopy.id;
			// Each resource id defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException, so EXPAND intents must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
			        EXTRA_SAVE_AFTER_EXPANDING, false);
			final Playlist expandedPlaylist;
			if (cancelled) {
				storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistCopy.id);
				expandedPlaylist = null;
				return;
			} else if (currentPlaylistCopy != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id,
					        currentPlaylistCopy.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = currentPlaylistCopy.description;
						expander.author = currentPlaylistCopy.author;
						expander.link = currentPlaylistCopy.link;
						expander.imageUrl = currentPlaylistCopy.imageUrl;
						expandedPlaylist = expander.addTracks(files, titles, descriptions,
						        trackTypes).build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}
			// Checked after expand() so that a cancel arriving during expansion discards the
			// result.
			if (expander != null && expander.isCancelled()) {
				storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				storeStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					// Publish the expanded playlist and notify the listeners within the app.
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// Saving runs after the expanded broadcast, so the stored status then moves from
				// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				storeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			storeStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds when this intent reaches the front of the
			// queue.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand() runs on the main thread as soon as the intent arrives, so CANCEL takes
		// effect without waiting behind queued work. It is still passed to super, where
		// onHandleIntent() ignores it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
