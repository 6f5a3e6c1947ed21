/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, chosen by the intent action LOAD, EXPAND or SAVE, while CANCEL is caught earlier in
 * onStartCommand. Each step records a PlaylistStatus through setStatus, which keeps it in a field
 * and commits it to shared preferences so static helpers such as isLoading can read it from any
 * context. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * The static current playlist is filled by a load or expand and then read by later EXPAND and SAVE
 * requests, so one of those must succeed first.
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

public class Audio376410_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread after a load and
	 * before an expand; nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Written by the worker thread during EXPAND and read by onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives a service instance; replaced after each successful load or expand and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so a CANCEL only reaches whichever loader is current at
	 * that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	public Audio376410_PlaylistManager()
	{
		super("Audio376410_PlaylistManager");
	}
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.action.LOAD", null, context, Audio376410_PlaylistManager.class);
		intent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
		// 0 means no age limit
		intent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or the
	 * loader was cancelled or failed; the reason is left in the status for the caller's not-loaded
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus status = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					// Stale when a limit is set and the saved timestamp is either in the future or
					// older than the limit; with maxAge 86400000 and a timestamp 90000000 ms
					// before now, age is 90000000 and the result is STALE, while maxAge 0 skips
					// the check.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the PLAYLIST_LOADED broadcast that
					// onHandleIntent sends afterwards.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// This local status is set only by the two catch blocks. If the loader was cancelled
			// or failed, nothing is set here, null is returned and the status stays LOADING.
			if (status != null)
				setStatus(status);
		}
		return playlist;
	}
	/**
	 * Reads the status from shared preferences rather than the field, so callers without this
	 * service instance see the last committed value; with no stored entry the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	public static String getActionPrefix()
	{
		return "com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, null filename or empty filename skips saving and falls through to
		// ERROR_SAVING below.
		if ((playlist != null) && (filename != null) &&
				(! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					// Returning here is what keeps a successful save from reaching the error path
					// at the end.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on bad input or an IOException from save; the error broadcast carries the
		// filename when there is one.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preferences name matches the one getStatus reads.
		SharedPreferences prefs = getSharedPreferences("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}
	/**
	 * Reads the status field, so callers set the error status first; each optional id is added
	 * only when it is not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because every handler branch broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled only while it is reading or parsing, and not while the
		// status is SAVING.
		boolean canCancel = true;
		if ((status == PlaylistStatus.SAVING) || (loader == null) || (! (loader.isReading() || loader.isParsing())))
			canCancel = false;
		if (canCancel) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        // An expander is cancelled only if it is running or queued.
        if ((expander != null) && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, so a CANCEL that arrived
					// mid-load yields CANCELLED_LOADING instead of a loaded or not-loaded
					// broadcast.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
						return;
                    }
					if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast so receivers
                            // can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
					} else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without an exception.
                        broadcastIntent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
				}
			} else if ("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each array resource id defaults to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.FILENAME");
					boolean shouldSave = false;
					// Only an empty string is ruled out here; a null filename with the flag set
					// still asks for a save, which savePlaylist turns into ERROR_SAVING.
					if ((! "".equals(filename)) && (intent.getBooleanExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
						shouldSave = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new expander takes the id and name of the current playlist, and
							// the metadata below is copied onto it so the built playlist keeps
							// them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] filenames = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								filenames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								// The four arrays are handed together to addTracks, and build
								// produces the expanded playlist.
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL that reached the expander while tracks were added wins over the
					// result, which is discarded.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is notified, the static playlist replaced and the broadcast
						// sent before any save, so listeners get the expanded playlist even if
						// saving then fails.
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
						if (shouldSave) {
							// Saves the expanded playlist, not the one that was current when the
							// request began.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}
				} else {
					// No current playlist is set, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if ("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.sampleapps.setan.impor1.id.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sampleapps.setan.impor1.id.Audio376410.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service ends in onDestroy, which also cancels a loader that is
				// reading or parsing and an expander that is running or queued.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
