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
 * Worker that loads, expands and saves playlists in the background and reports the results as
 * local broadcasts.
 */
public class Audio376408_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX, which differs.
	 */
	private static final String ACTION_PREFIX = "com.solnorel.setan.impor1.id.Audio376408.PlaylistManager.";
	/**
	 * Prefix of the intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.solnorel.setan.impor1.id.PlaylistManager.";
	/**
	 * Broadcast when playlist has been loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast when the playlist could not be loaded (missing, stale or unreadable).
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast if an operation failed or was cancelled.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	/**
	 * Broadcast when playlist has been expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast when playlist has been saved.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	/**
	 * Save the loaded playlist.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	/**
	 * Expand the loaded playlist from string array resources.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	/**
	 * Cancel the currently running playlist operation.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	/**
	 * Extra holding the filename of the playlist to load or save; also attached to the broadcasts.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	/**
	 * Extra holding the ID of the playlist, attached to the broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	/**
	 * Extra holding the string array resource ID of the track files (for ACTION_EXPAND).
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	/**
	 * Extra holding the string array resource ID of the track titles (for ACTION_EXPAND).
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	/**
	 * Extra holding the string array resource ID of the track descriptions (for ACTION_EXPAND).
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra holding the string array resource ID of the track types (for ACTION_EXPAND).
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra (boolean) holding whether to save the playlist as soon as it's expanded.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra holding the maximum age in milliseconds of a saved playlist that may be loaded; 0 or
	 * less accepts any age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * Extra holding the name of the current status.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	/**
	 * SharedPrefs.
	 */
	private static final String SHARED_PREFS_FILENAME = "com.solnorel.setan.impor1.id.Audio376408.PlaylistManager";
	/**
	 * Playlist last loaded.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Current playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Current playlist loader, also used for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Current playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * For sending messages about the operations back to activities.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Whether cancel has been called on this manager.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audio376408_PlaylistManager() {
		// Names the single worker thread; intents are handled one at a time in arrival order.
		super(Audio376408_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create load intent.
	 * @param filename to try to load
	 * @return load playlist intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit class makes the intent start only this service.
		final Intent loadIntent = new Intent(ACTION_LOAD,
				null, context, Audio376408_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * @return playlist loaded by load action, or null
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param playlist to set playlist field to
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * @param context in which we're currently running
	 * @return current state of playlist manager
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Status is kept in shared preferences so other components can read it. If it was never
		// set, UNKNOWN is returned. A stored name matching no PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		final SharedPreferences prefs = context.
				getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				return PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return PlaylistStatus.UNKNOWN;
	}

	/**
	 * @return Whether we are currently expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return Whether we are currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return Whether we are currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return string prefix for the actions and broadcasts of this class
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Every result is reported through the broadcast manager, so it must exist before the first
	 * intent is handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Skips the loader while SAVING so a write in progress can finish; the same loader field holds
	 * both readers and writers.
	 */
	@Override
	public void onDestroy() {
		// Stop a running load, unless the playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isParsing()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Stop a running expansion.
		if (expander != null) {
			if (expander.isQueued() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so an empty filename still moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist.
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeInMillis);
					// If not stopped/cancelled, broadcast the result.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								// Send playlist loaded broadcast.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers calling getLoadedPlaylist
								// get the new playlist.
								loadedPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Couldn't load the playlist.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// No filename to load from.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else {
				final String filename;
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					// Expand the playlist.
					final Playlist basePlaylist = loadedPlaylist;
					if (basePlaylist != null) {
						// Captured up front for the cancelled broadcast.
						final String basePlaylistId = basePlaylist.id;
						// Get the resource IDs and options from the extras.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this check; savePlaylist then rejects it and
						// broadcasts ERROR_SAVING.
						final boolean savePlaylistWhenExpanded = !"".equals(filename) && intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						// Expand the playlist into our local model.
						Playlist finalPlaylist = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, basePlaylist.id);
							return;
						} else if (basePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id,
										basePlaylist.name);
								if (expander != null) {
									final String[] fileNames =
											resources.getStringArray(filesResId);
									final String[] titles =
											resources.getStringArray(titlesResId);
									final String[] descriptions =
											resources.getStringArray(descriptionsResId);
									final String[] trackTypes =
											resources.getStringArray(trackTypesResId);

									// Carries the metadata of the base playlist into the
									// expanded one.
									expander.description = basePlaylist.description;
									expander.author = basePlaylist.author;
									expander.link = basePlaylist.link;
									expander.imageUrl = basePlaylist.imageUrl;

									finalPlaylist = expander.addTracks(fileNames, titles,
											descriptions, trackTypes).build();
								}
							}
						}

						if (expander == null || !expander.isCancelled()) {
							if (finalPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(finalPlaylist);

								// Send playlist expanded broadcast.
								if (finalPlaylist != null) {
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist replaces the base one, so a later
									// ACTION_SAVE writes the expanded version.
									loadedPlaylist = finalPlaylist;
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist
											.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}

								// Save the now expanded playlist if we need to.
								if (savePlaylistWhenExpanded) {
									// Runs after the expanded broadcast; savePlaylist sends its
									// own saved or error broadcast.
									savePlaylist(finalPlaylist, filename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, basePlaylist.id);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					} else {
						// Trying to expand a null playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);

					// Save the playlist.
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves whatever was last loaded or expanded; if nothing is loaded, this ends
					// in ERROR_SAVING.
					savePlaylist(loadedPlaylist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
					// Handled in onStartCommand.
				}
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
	 * stops the running operation instead of waiting behind it. The flag stays set for this
	 * service instance, so later queued loads and expansions also end as cancelled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

	/**
	 * @param filename to load the playlist from
	 * @param maxAgeInMillis max age of the saved playlist; 0 or less accepts any age
	 * @return the playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		// Returns null when stale, not found, unreadable, cancelled or failed; the status records
		// which.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the read itself doesn't count toward the
				// age. With a max age of 86400000 and a timestamp 90000000 ms old, the playlist is
				// STALE. A timestamp in the future is also STALE when a max age is set.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param playlist to save
	 * @param filename to save it to (must be non null/empty or nothing will happen)
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a cancel or onDestroy now targets this writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				// Set before the broadcast so receivers reading the status see SAVED.
				setStatus(PlaylistStatus.SAVED);

				// Send playlist saved broadcast.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (final IOException ioException) {
				ioException.printStackTrace();
			}
		}

		// Handle error case (couldn't save or playlist or filename wasn't valid).
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * @param status to set status field to
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first, then mirrored; commit() writes synchronously, so readStatus
		// sees the new value once this returns.
		this.status = status;
		// Mirror state to a cache that other activities can see.
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * @param filename   to attach to broadcast message, or null
	 * @param playlistId playlist ID to attach to broadcast message, or null
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Send error broadcast.
		final Intent broadcastIntent = new Intent();
		// Carries the current status, so callers set the status before calling this.
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
