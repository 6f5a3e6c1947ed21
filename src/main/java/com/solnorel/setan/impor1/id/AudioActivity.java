/*
 * Lists one screen's playlist, and reads track tags and starts downloads for the checked track.
 * onCreate starts the playlist manager with a load intent and registers for its broadcasts. A
 * NOT_LOADED answer creates an empty playlist and asks the manager to expand and save one; any
 * other answer lists getPlaylist(). The bound AudioCacheService is asked for cached copies when
 * showing track info. Tag reading runs on a worker thread, and its result is posted to the main
 * thread and run only while its request token is still current; subclasses supply the playlist
 * storage and every callback.
 */
package com.solnorel.setan.impor1.id;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the audio screens Audio376407 … Audio376413 share: the playlist loaded (or expanded from
 * the screen's arrays) by the screen's own playlist manager and listed, the bound
 * AudioCacheService, track info (dialog 3 while the tags are read, dialog 2 showing them) and
 * downloads through {@link Downloader}. Each screen adds its own fields and callbacks.
 */
abstract class AudioActivity extends AndromoActivity {

    /**
     * One helper shared by all audio screens; only isParentReachable uses it.
     */
    private static final AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private final int titleRes;
    /** The string arrays an EXPAND reads: files, titles, descriptions, track types. */
    private final int[] expandArrays;

    private ListView trackList;
    private View trackInfoButton;
    private View trackInfoView;
    /**
     * Replaced by the playlist's own list in showTracks; checked list positions index into it, so
     * it must stay in step with the adapter.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    /** Files of the tracks downloaded here, by URL. */
    private final Map<String, String> downloadedFiles = new HashMap<>();
    /** The pending track-info request; results of any other are dropped. */
    private Object trackInfoRequest;
    /**
     * Posts worker-thread results to the main thread, where trackInfoRequest and the views are
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The text before "action.LOAD" in the load intent's action, put in front of every action and
     * broadcast name exchanged with the manager.
     */
    private String managerPrefix;
    /**
     * The text before "FILENAME" in the load intent's extra key, put in front of every extra of
     * the EXPAND intent; it stays null if no key ends with FILENAME.
     */
    private String extraPrefix;
    private ComponentName manager;
    /**
     * Null until the service connects and again after it disconnects; the download button and
     * showTrackInfo use it as it stands at that moment.
     */
    private AudioCacheService cacheService;

    AudioActivity(int titleRes, int files, int titles, int descriptions, int types) {
        this.titleRes = titleRes;
        this.expandArrays = new int[] {files, titles, descriptions, types};
    }

    /** The screen's playlist manager's load intent for the given file. */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    abstract Runnable createTrackInfoFallback(AudioItem item);

    abstract Runnable createTrackInfoError();

    abstract Downloader.DownloadListener2 createDownloadListener(AudioItem item);

    /** Dialog 2 was dismissed: the screen clears its flag and updates its controls. */
    abstract void onTrackInfoDismissed();

    private String getPlaylistFile() {
        // Named after the concrete class, for example Audio376413.playlist, so each screen keeps
        // its own file.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);

        trackList = (ListView) findViewById(R.id.track_list);
        trackInfoButton = findViewById(R.id.track_info_button);
        trackInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedItemPosition returns -1 when nothing is checked, so the button does
                // nothing on an empty list.
                if (trackList.getCheckedItemPosition() >= 0) {
                    showTrackInfo(tracks.get(trackList.getCheckedItemPosition()));
                }
            }
        });
        findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackList.getCheckedItemPosition() >= 0) {
                    AudioItem item = tracks.get(trackList.getCheckedItemPosition());
                    // Passes cacheService as it is at click time, which is still null before the
                    // connection comes up.
                    new Downloader(AudioActivity.this, cacheService, item.path,
                            createDownloadListener(item)).start();
                }
            }
        });

        // The manager's load intent names its actions, its extras and the manager itself.
        Intent load = createLoadIntent(getPlaylistFile());
        // For example, an action P.action.LOAD leaves the prefix P., which gives
        // P.broadcast.PLAYLIST_LOADED below.
        managerPrefix = load.getAction().replace("action.LOAD", "");
        for (String key : load.getExtras().keySet()) {
            if (key.endsWith("FILENAME")) {
                // A key X.FILENAME gives the prefix X.; if several keys end in FILENAME, the last
                // one iterated wins.
                extraPrefix = key.replace("FILENAME", "");
            }
        }
        manager = load.getComponent();
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before startService, so the answer to this load cannot arrive before the
        // receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(load);

        // BIND_AUTO_CREATE creates the service if needed; onDestroy releases the binding.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both lead to listing the playlist the manager now holds.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First open: a playlist for this section, expanded from its arrays and saved.
                setPlaylist(new Playlist(AudioActivity.this.getClass().getSimpleName(), getString(titleRes)));
                // setComponent sends the EXPAND to the same manager that received the load.
                Intent expand = new Intent(managerPrefix + "action.EXPAND").setComponent(manager);
                expand.putExtra(extraPrefix + "FILES_RES_ID", expandArrays[0]);
                expand.putExtra(extraPrefix + "TITLES_RES_ID", expandArrays[1]);
                expand.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", expandArrays[2]);
                expand.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", expandArrays[3]);
                expand.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
                // Saving is requested under the same file name the load used.
                expand.putExtra(extraPrefix + "FILENAME", getPlaylistFile());
                startService(expand);
            } else {
                showTracks(getPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalServiceBinder<AudioCacheService>) binder).getService();
            // The cache file is named after the concrete class, like the playlist file, for
            // example Audio376413.cache.
            cacheService.setCurrentFile(AudioActivity.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private void showTracks(Playlist playlist) {
        // Keeps the playlist's own list rather than a copy, so row positions map straight to
        // AudioItems.
        tracks = playlist.tracks;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        if (!titles.isEmpty()) {
            // Checking row 0 lets both buttons work without a tap; an empty playlist leaves
            // nothing checked.
            trackList.setItemChecked(0, true);
        }
    }

    /**
     * Reads the tags of the track's downloaded file off the main thread while dialog 3 shows;
     * a track not downloaded gets the screen's fallback at once.
     */
    final void showTrackInfo(AudioItem item) {
        // Files downloaded during this screen's life are tried first; otherwise the cache service,
        // if bound, is asked for a cached copy.
        String file = downloadedFiles.get(item.path);
        if (file == null && cacheService != null && cacheService.isItemCached(item.path)) {
            file = cacheService.getCachedPath(item.path);
        }
        if (file == null) {
            createTrackInfoFallback(item).run();
            return;
        }
        final String path = file;
        // A fresh token per request; a newer request or cancelTrackInfo replaces it, and the
        // posted result then sees the mismatch and is dropped.
        final Object request = new Object();
        final TrackInfoCallback callback = createTrackInfoCallback(item);
        final Runnable error = createTrackInfoError();
        trackInfoRequest = request;
        // Shown on the main thread before the worker starts, so even a fast result finds the
        // dialog there to remove.
        showDialog(3);
        new Thread() {
            @Override
            public void run() {
                Runnable result;
                try {
                    final TrackInfo info = TrackInfo.read(path);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    };
                } catch (Exception e) {
                    // Any exception while reading becomes the screen's error task; a null
                    // TrackInfo is passed to the callback unchanged.
                    result = error;
                }
                final Runnable answer = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compared on the main thread, where trackInfoRequest is written, so a
                        // cancel from dialog 3 or a newer request wins over this answer.
                        if (trackInfoRequest == request) {
                            answer.run();
                        }
                    }
                });
            }
        }.start();
    }

    final void cancelTrackInfo() {
        trackInfoRequest = null;
    }

    /** Puts the info fields into dialog 2's views, with the labels of the two that vary. */
    final void showTrackInfoFields(String title, String artist, String album, int detailLabel,
            String detail, String comment, int sourceLabel, String source) {
        // Inflated once and reused; dialog 2 is built with this view, so it must be filled before
        // showDialog(2) first runs.
        if (trackInfoView == null) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        ((TextView) trackInfoView.findViewById(R.id.track_title)).setText(getString(R.string.track_title, title));
        ((TextView) trackInfoView.findViewById(R.id.track_artist)).setText(getString(R.string.track_artist, artist));
        ((TextView) trackInfoView.findViewById(R.id.track_album)).setText(getString(R.string.track_album, album));
        ((TextView) trackInfoView.findViewById(R.id.track_detail)).setText(getString(detailLabel, detail));
        ((TextView) trackInfoView.findViewById(R.id.track_comment)).setText(getString(R.string.track_comment, comment));
        ((TextView) trackInfoView.findViewById(R.id.track_source)).setText(getString(sourceLabel, source));
    }

    /** Track info can't be asked for again while dialog 2 shows it. */
    final void enableControls(boolean showingTrackInfo) {
        trackInfoButton.setEnabled(!showingTrackInfo);
    }

    final void showDownloadResult(AudioItem item, DownloadResult result, String failure) {
        // On success the local path is remembered under the item's URL, so showTrackInfo can read
        // tags from it; on failure the given text is shown, which may be null.
        if (result.isDone()) {
            downloadedFiles.put(item.path, result.path);
            Toast.makeText(this, getString(R.string.download_complete, item.title), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.download_failed, failure), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id until removeDialog; dialog 2 keeps the trackInfoView it
        // was built with, and that view is refilled in place for later tracks.
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    onTrackInfoDismissed();
                }
            });
            return dialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    // Backing out of dialog 3 clears the token, so the read result is thrown away
                    // when it arrives.
                    cancelTrackInfo();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the screen's title string, the same one set on the toolbar.
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
