/*
 * Binds one audio screen to its own resources and to Audio376410_PlaylistManager, and hands
 * AudioActivity its track-info and download callbacks as static nested classes that hold this
 * activity. A track-info lookup ends one of three ways: AudioItemInfoCallback fills the trackInfo
 * fields from the result, AudioItemUpdateTask fills them from the item alone, and
 * UnableToGetTrackInfoTask shows a toast; the first two show dialog 2. Download status text goes
 * into failedDownloadFile and is later passed with the result to showDownloadResult.
 * trackInfoReady carries the dialog state into enableControls.
 */
package com.solnorel.setan.impor1.id;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen 376410: its playlist from Audio376410_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376410 extends AudioActivity {
    /**
     * trackInfoDescription comes from the item's description, not its path, and trackInfoComment
     * is set to an empty string on both fill paths.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription;
    boolean trackInfoReady;
    /** The failure text of the last download, kept by AudioItemResultCallback. */
    String failedDownloadFile;

    public Audio376410() {
        super(R.string.Audio376410_activity_title, R.array.Audio376410_files, R.array.Audio376410_titles,
                R.array.Audio376410_descriptions, R.array.Audio376410_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio376410_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        // The playlist is read and stored only through static calls on the manager; this activity
        // keeps no playlist field.
        return Audio376410_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376410_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new AudioItemUpdateTask(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new UnableToGetTrackInfoTask(this);
    }

    @Override
    Downloader.DownloadListener2 createDownloadListener(AudioItem item) {
        return new AudioItemResultCallback(this, item);
    }

    @Override
    void onTrackInfoDismissed() {
        // Clearing the flag before updateControls makes enableControls receive false.
        trackInfoReady = false;
        Audio376410.updateControls(this);
    }

    /**
     * failedDownloadFile holds the last text onStatus recorded, from this download or an earlier
     * one, or null if none was recorded; for example onStatus("a.mp3", STATUS_FAILED) then
     * onResult(r) calls showDownloadResult(item, r, "a.mp3").
     */
    static void onDownloadFinished(Audio376410 screen, AudioItem item, DownloadResult result) {
        screen.showDownloadResult(item, result, screen.failedDownloadFile);
    }

    static void cancelTrackInfoRequest(Audio376410 screen) {
        screen.cancelTrackInfo();
    }

    /**
     * All six fields are read at call time, so both fill paths assign them before calling this.
     */
    static void updateTrackInfoViews(Audio376410 screen) {
        screen.showTrackInfoFields(screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum,
                R.string.track_year, screen.trackInfoYear, screen.trackInfoComment,
                R.string.track_description, screen.trackInfoDescription);
    }

    static void updateControls(Audio376410 screen) {
        screen.enableControls(screen.trackInfoReady);
    }

    static final class AudioItemResultCallback
            implements Downloader.DownloadListener2 {
        final Audio376410 outer;
        final AudioItem item;

        AudioItemResultCallback(Audio376410 o, AudioItem i) {
            outer = o;
            item = i;
        }

        @Override
        public final void onResult(DownloadResult result) {
            Audio376410.onDownloadFinished(outer, item, result);
        }

        @Override
        public final void onStatus(String file, int error) {
            // Only STATUS_FAILED and STATUS_NOT_STARTED record the file as failed; other codes are
            // ignored.
            if (error == Downloader.STATUS_NOT_STARTED || error == Downloader.STATUS_FAILED) {
                outer.failedDownloadFile = file;
            }
        }
    }

    static final class AudioItemInfoCallback
            implements TrackInfoCallback {
        final Audio376410 outer;
        final AudioItem item;

        AudioItemInfoCallback(Audio376410 o, AudioItem i) {
            outer = o;
            item = i;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Removes dialog 3 before showing dialog 2; with null info, artist, album and year become
            // empty strings rather than null.
            outer.removeDialog(3);
            // Runs for a null result as well, so the request is cancelled on every answer before
            // dialog 2 opens.
            Audio376410.cancelTrackInfoRequest(outer);
            outer.trackInfoTitle = item.title;
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoComment = "";
            outer.trackInfoDescription = item.description;
            // Must follow the six assignments; called earlier it would pass the previous track's
            // values.
            Audio376410.updateTrackInfoViews(outer);
            // The ready flag is set before showDialog(2) so the dialog finds the data filled in.
            outer.trackInfoReady = true;
            // The flag is already true here, so enableControls receives true.
            Audio376410.updateControls(outer);
            outer.showDialog(2);
        }
    }

    static final class AudioItemUpdateTask implements Runnable {
        final Audio376410 outer;
        final AudioItem item;

        AudioItemUpdateTask(Audio376410 o, AudioItem i) { outer = o; item = i; }

        @Override
        public final void run() {
            // Same result as a null-info track callback: only title and description are filled, and
            // the rest are empty.
            outer.removeDialog(3);
            Audio376410.cancelTrackInfoRequest(outer);
            // Runs before trackInfoReady is set true and is not repeated afterwards, so
            // enableControls receives the flag's earlier value, for example false after a
            // dismissal.
            Audio376410.updateControls(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoComment = "";
            outer.trackInfoDescription = item.description;
            Audio376410.updateTrackInfoViews(outer);
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoTask implements Runnable {
        final Audio376410 outer;

        UnableToGetTrackInfoTask(Audio376410 o) {
            outer = o;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
