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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio376411_PlaylistManager extends IntentService {
	/**
	 * Reference to the currently loaded {@link Playlist} instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reference to last {@link Playlist.PlaylistLoader} instance used.
	 *
	 * This attribute is used to stop the loading thread if the service is asked to cancel loading.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Reference to last {@link Playlist.PlaylistExpander} instance used.
	 *
	 * This attribute is used to stop the expanding task if the service is asked to cancel.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set to true when we receive a request to cancel loading or expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Reference to application LocalBroadcastManager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Read by broadcastError and onDestroy. It is volatile because onStartCommand and onDestroy
	 * run on the main thread, while onHandleIntent runs on the worker thread. setStatus also
	 * copies it to SharedPreferences for the static readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Without its trailing dot, this prefix is also the SharedPreferences file name used by
	 * setStatus and readStatus. Changing it leaves any stored status unread.
	 */
	private static final String INTENT_ACTION_PREFIX = "com.samplestudio.setan.impor1.id.Audio376411.PlaylistManager.";

	static final String ACTION_LOAD = INTENT_ACTION_PREFIX+"action.LOAD";

	static final String ACTION_SAVE = INTENT_ACTION_PREFIX+"action.SAVE";

	static final String ACTION_CANCEL = INTENT_ACTION_PREFIX+"action.CANCEL";

	static final String ACTION_EXPAND = INTENT_ACTION_PREFIX+"action.EXPAND";

	static final String PLAYLIST_LOADED = INTENT_ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";

	static final String PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcasted when PlaylistManager fails to load, expand or save a playlist.
	 * Extras include the status and, if available,
	 * the filename of the playlist being loaded or playlist id of playlist being expanded that caused the error.
	 */
	static final String ERROR = INTENT_ACTION_PREFIX+"broadcast.ERROR";

	static final String PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

	static final String PLAYLIST_SAVED = INTENT_ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";


	private static final String EXTRA_PREFIX = "com.samplestudio.setan.impor1.id.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

	/**
	 * Used by callers to specify expiration time value (in milliseconds) for PlaylistManager.ACTION_LOAD intents.
	 *
	 * Playlist files that are older than this expiration time are reported as stale and not loaded.
	 *
	 * If this extra is not available, a default value of 86400000L (24 hours) will be used.
	 * A value of 0L disables the age check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";


	public Audio376411_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Audio376411_PlaylistManager");
	}

	/**
	 * Utility method to create the intent used to start loading a playlist file.
	 * The created intent can be used as argument when calling Context.startService().
	 *
	 * @param context
	 *               An available Context instance that will later be used to call Context.startService()
	 * @param filename
	 *                 Name of playlist file to load
	 * @return
	 *                 Intent instance than can be used to request to PlaylistManager to load a playlist file
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Naming the class makes the intent explicit, so only this service receives it.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio376411_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		//setting max age to 0 value instruct PlaylistManager not to check age of file
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Creates a {@link Playlist.PlaylistLoader} and loads entire playlist from playlist file stored locally
	 * with given filename.
	 *
	 * @param filename
	 *               name of the playlist file to read playlist data from
	 * @param maxAgeMillisecs
	 *               number of milliseconds from when the playlist file was last modified to make
	 *               this method return null when playlist file is older even if we can read it successfully
	 * @return
	 *               the playlist loaded, or null if a playlist file with given filename does not exists
	 *               or if there was some problem reading data from an existing playlist file,
	 *               or if loading was cancelled or failed,
	 *               or if we checked the playlist file age and it was older than limit
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			PlaylistStatus errStatus = null;

			try {
				// The clock is read before load, so file age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// Returns null without setting a status. On a failed loader, status stays LOADING.
				if(loader.isCancelled() || loader.isFailed())
					return null;
				long fileAge = now - loader.timestamp;
				// With a max of 86400000 ms, a file modified 25 hours ago has age 90000000 and is
				// STALE. A future timestamp gives a negative age and is also STALE. A max of 0 or
				// less skips the check.
				if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// This catch must stay before IOException. FileNotFoundException is a subclass, so
				// it would otherwise never give NOT_FOUND.
				errStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errStatus != null) {
				setStatus(errStatus);
			}
		}

		return playlist;
	}

	/**
	 * PlaylistManager saves its last reported status to the APP's SharedPreferences
	 *
	 * @param ctx
	 * @return the value of PlaylistManager status property if available, "unknown" otherwise
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}

	/**
	 * PlaylistManager saves its last reported status to the APP's SharedPreferences
	 *
	 * @param ctx
	 * @return true if PlaylistManager is currently expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// This reads the persisted value, so it reflects the last status written, even by a
		// service instance that has already ended.
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * PlaylistManager saves its last reported status to the APP's SharedPreferences
	 *
	 * @param ctx
	 * @return true if PlaylistManager is currently expanding or loading, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {

		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * PlaylistManager saves its last reported status to the APP's SharedPreferences
	 *
	 * @param ctx
	 * @return true if PlaylistManager is currently expanding or saving, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx){
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves playlist to a local file.
	 *
	 * @param playlist
	 *      the playlist to save
	 * @param playlistFileName
	 *      the filename to use when saving playlist file
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A null or empty filename, or no playlist, writes nothing and reports ERROR_SAVING.
		if(playlist == null || playlistFileName == null || "".equals(playlistFileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}

		// onDestroy checks for SAVING and leaves a running loader alone while it holds.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if(loader != null) {
			try {
				loader.save(this, playlistFileName);

				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(broadcastIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}

	/**
	 * Updates status property and stores it in SharedPreferences
	 * @param status
	 *      {@link PlaylistStatus} value
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length()- 1), MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		// commit writes synchronously, so readStatus already sees this value when the next
		// broadcast arrives.
		editor.commit();
	}

	/**
	 * A helper method to send error messages when loading, expanding or saving playlists
	 * @param playlistFileName
	 *    will be ignored if given null
	 * @param playlistId
	 *    if not null, an extra EXTRA_PLAYLIST_ID will be added with this value
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so every caller sets its status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns current playlist from PlaylistManager.
	 *
	 * @return
	 *      A reference to the current Playlist instance, or null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left running on destroy. Otherwise a running or pending
		// loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isParsing())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isQueued()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before validation, so isLoadingOrExpanding reports it at
				// once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86400000 ms. createLoadIntent always passes 0, so
				// its loads skip the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// cancelled is only ever set to true in this class. After one CANCEL, every later
				// load on this instance ends here as CANCELLED_LOADING.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				//if cancelled is set to true or gets set to true while we load a playlist,
				// we should not broadcast playlist loaded or not loaded.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// This overrides whatever status loadPlaylist set, even FRESH, and neither
					// LOADED nor NOT_LOADED is broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				//playlist will be null if loadPlaylist is not able to
				//load playlist successfully or playlist file does not exist
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful, uncancelled load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
					// loader reported cancel or failure.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//if there is no playlist available, notify
				//and return, no playlist expanded

				Playlist inPlaylist = currentPlaylist;

				if (inPlaylist != null) {
					String playlistId = inPlaylist.id;
					Playlist outPlaylist = null;
					boolean save = false;
					// A missing id extra gives 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty name enables saving. A null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveFileName))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					} else if (inPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = inPlaylist.description;
								expander.author = inPlaylist.author;
								expander.link = inPlaylist.link;
								expander.imageUrl = inPlaylist.imageUrl;

								outPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result is used, so a cancelled expansion
					// never replaces currentPlaylist.
					if (expander != null && expander.isCancelled()) { //task was stopped before finishing
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (outPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, not the input one.
						AudioService.onPlaylistExpanded(outPlaylist);
						if (outPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the optional save, which writes
							// outPlaylist.
							currentPlaylist = outPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save)
							savePlaylist(outPlaylist, saveFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no playlist, so no id is reported.
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again and saves whatever currentPlaylist holds when
				// this runs.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * No need to do anything because onStartCommand takes care of cancel requests.
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here right away instead of being queued for onHandleIntent
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf runs before super.onStartCommand queues this same intent. onDestroy then
			// cancels any running loader or expander.
			stopSelf();
		}

		// CANCEL is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
