/*
 * Binds one audio screen to its own playlist manager and turns the base class's track-info and
 * download results into this screen's state. The overridden factories give AudioActivity callback
 * objects that each hold this screen. When they fire, they write the detail fields and then go
 * through the static helpers back into the base class. That fills dialog 2's views, switches the
 * track-info button and shows dialogs or toasts. downloadError is written by onStatus and read
 * when onResult arrives, so a failure text is only shown if its status came before the result.
 */
package com.solnorel.setan.impor1.id;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen 376413: its playlist from Audio376413_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376413 extends AudioActivity {
    /**
     * The details of the last track shown, written by AudioItemInfoCallback or AudioItemUpdateTask
     * and read only by updateTrackInfoViews; detailComment is only ever set to an empty string.
     */
    String detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailPath;
    /**
     * True from just before dialog 2 shows until it is dismissed; updateControls passes it to
     * enableControls, which disables the track-info button while it is true.
     */
    boolean detailsReady;
    /** The failure text of the last download, kept by AudioItemResultCallback. */
    String downloadError;

    public Audio376413() {
        // Gives the base class this screen's title and the four string arrays that an EXPAND of a
        // first-time playlist reads, in the order files, titles, descriptions, track types.
        super(R.string.Audio376413_activity_title, R.array.Audio376413_files, R.array.Audio376413_titles,
                R.array.Audio376413_descriptions, R.array.Audio376413_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The base class takes the manager's action prefix, extra prefix and component from this
        // intent, so the playlist manager decides the names of every later broadcast and extra.
        return Audio376413_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        // The playlist is held by Audio376413_PlaylistManager rather than by this instance; the
        // base class calls setPlaylist with an empty playlist before asking for an EXPAND.
        return Audio376413_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376413_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        // Runs instead of the info callback when the track has neither a downloaded nor a cached
        // file.
        return new AudioItemUpdateTask(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new UnableToGetTrackInfoTask(this);
    }

    @Override
    Downloader.DownloadListener2 createDownloadListener(AudioItem item) {
        // Each download gets its own listener holding the item it was started for, so the result
        // is recorded under that item even if the checked row changes meanwhile.
        return new AudioItemResultCallback(this, item);
    }

    @Override
    void onTrackInfoDismissed() {
        // Cleared when dialog 2 is dismissed, so enableControls turns the track-info button back
        // on.
        detailsReady = false;
        Audio376413.updateControls(this);
    }

    static void onDownloadFinished(Audio376413 screen, AudioItem item, DownloadResult result) {
        // downloadError holds whatever onStatus last kept, which can be from an earlier download;
        // showDownloadResult uses it only when the result is not done.
        screen.showDownloadResult(item, result, screen.downloadError);
    }

    /**
     * Clearing the pending token makes showTrackInfo drop any read result still on its way to the
     * main thread.
     */
    static void cancelTrackInfoRequest(Audio376413 screen) {
        screen.cancelTrackInfo();
    }

    static void updateTrackInfoViews(Audio376413 screen) {
        // Genre fills the variable detail line and the path fills the source line, each with this
        // screen's label string.
        screen.showTrackInfoFields(screen.detailTitle, screen.detailArtist, screen.detailAlbum,
                R.string.track_genre, screen.detailGenre, screen.detailComment,
                R.string.track_path, screen.detailPath);
    }

    static void updateControls(Audio376413 screen) {
        screen.enableControls(screen.detailsReady);
    }

    static final class AudioItemResultCallback implements Downloader.DownloadListener2
    {
        final Audio376413 activity;
        final AudioItem item;

        AudioItemResultCallback(Audio376413 audio, AudioItem item)
        {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult result)
        {
            Audio376413.onDownloadFinished(this.activity, this.item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only STATUS_NOT_STARTED and STATUS_FAILED record the message in downloadError; every
            // other error code is ignored.
            if (code != Downloader.STATUS_NOT_STARTED && code != Downloader.STATUS_FAILED)
            {
                return;
            }
            this.activity.downloadError = message;
        }
    }

    static final class AudioItemInfoCallback implements TrackInfoCallback
    {
        final Audio376413 activity;
        final AudioItem item;

        AudioItemInfoCallback(Audio376413 audio, AudioItem item)
        {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is dismissed before dialog 2 opens with the details.
            this.activity.removeDialog(3);
            Audio376413.cancelTrackInfoRequest(this.activity);
            this.activity.detailTitle = this.item.title;
            if (trackInfo != null)
            {
                this.activity.detailArtist = trackInfo.artist;
                this.activity.detailAlbum = trackInfo.album;
                this.activity.detailGenre = trackInfo.genre;
            }
            else
            {
                // With no track info, artist, album and genre are blanked so values from an earlier
                // item are never shown.
                this.activity.detailArtist = "";
                this.activity.detailAlbum = "";
                this.activity.detailGenre = "";
            }
            this.activity.detailComment = "";
            // The item's path is the same string that downloads and the cache are keyed by, not
            // the local file the tags were read from.
            this.activity.detailPath = this.item.path;
            Audio376413.updateTrackInfoViews(this.activity);
            // detailsReady is set before showDialog(2) so the dialog is built from the fields filled
            // above.
            this.activity.detailsReady = true;
            Audio376413.updateControls(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class AudioItemUpdateTask implements Runnable
    {
        final Audio376413 activity;
        final AudioItem item;

        AudioItemUpdateTask(Audio376413 audio, AudioItem item)
        {
            this.activity = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Fallback for missing track info: only the title and path are filled and every other
            // detail is blank, then the dialog opens as usual.
            this.activity.removeDialog(3);
            Audio376413.cancelTrackInfoRequest(this.activity);
            Audio376413.updateControls(this.activity);
            this.activity.detailTitle = this.item.title;
            this.activity.detailArtist = "";
            this.activity.detailAlbum = "";
            this.activity.detailGenre = "";
            this.activity.detailComment = "";
            this.activity.detailPath = this.item.path;
            Audio376413.updateTrackInfoViews(this.activity);
            this.activity.detailsReady = true;
            this.activity.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoTask implements Runnable
    {
        final Audio376413 activity;

        UnableToGetTrackInfoTask(Audio376413 audio)
        {
            this.activity = audio;
        }

        @Override
        public final void run()
        {
            // Only the progress dialog is closed; the detail fields and detailsReady are left as
            // they were.
            this.activity.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
