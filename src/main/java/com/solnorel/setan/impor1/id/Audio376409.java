/*
 * Supplies the AudioActivity screen with its resources, its playlist storage and the callbacks for
 * track info and downloads, in the same flow as Audio376408 but with year and path in place of
 * genre and location. The playlist is read and written through static calls on
 * Audio376409_PlaylistManager. The helper steps are static methods that take the screen
 * explicitly, and each nested callback calls them with the screen it holds. Showing track info
 * fills the six info fields, sets trackInfoReady and shows dialog 2, and onTrackInfoDismissed
 * clears the flag and updates the controls.
 */
package com.solnorel.setan.impor1.id;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen 376409: its playlist from Audio376409_PlaylistManager, and the fields and
 * methods its callbacks use, under their names.
 */
public class Audio376409 extends AudioActivity {
    /**
     * Set together before refreshTrackDisplay shows them; infoYear takes TrackInfo.year, and
     * artist, album and year are "" when no info is known, while comment is always "".
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    /**
     * Read only by updateControls, which passes it to enableControls.
     */
    boolean trackInfoReady;
    /** The failure text of the last download, kept by AudioItemResultCallback. */
    String downloadError;

    public Audio376409() {
        super(R.string.Audio376409_activity_title, R.array.Audio376409_files, R.array.Audio376409_titles,
                R.array.Audio376409_descriptions, R.array.Audio376409_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio376409_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio376409_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio376409_PlaylistManager.setCurrentPlaylist(playlist);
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
        trackInfoReady = false;
        // The flag is cleared first so updateControls passes false for the dismissed info.
        Audio376409.updateControls(this);
    }

    static void applyDownloadResult(Audio376409 screen, AudioItem item, DownloadResult result) {
        // downloadError holds the text onStatus stored just before a failed result; for example, a
        // download the service refuses gives STATUS_NOT_STARTED with the URL, so the failed result
        // is shown with that URL.
        screen.showDownloadResult(item, result, screen.downloadError);
    }

    static void resetTrackInfo(Audio376409 screen) {
        screen.cancelTrackInfo();
    }

    static void refreshTrackDisplay(Audio376409 screen) {
        // Each resource id labels the value after it, here year and path.
        screen.showTrackInfoFields(screen.infoTitle, screen.infoArtist, screen.infoAlbum,
                R.string.track_year, screen.infoYear, screen.infoComment,
                R.string.track_path, screen.infoPath);
    }

    static void updateControls(Audio376409 screen) {
        screen.enableControls(screen.trackInfoReady);
    }

    static final class AudioItemResultCallback implements Downloader.DownloadListener2 {
        AudioItemResultCallback(Audio376409 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        final Audio376409 outer;
        final AudioItem item;

        @Override
        public final void onResult(DownloadResult result) {
            // A successful result comes without an onStatus call, so downloadError then holds
            // whatever text an earlier failure stored, or null.
            Audio376409.applyDownloadResult(this.outer, item, result);
        }

        @Override
        public final void onStatus(String message, int reason) {
            // Only these two reasons keep the message.
            switch (reason) {
                // STATUS_CANCELLED falls outside the switch, so a cancelled download's result is
                // shown with downloadError as it stood before.
                case Downloader.STATUS_NOT_STARTED:
                case Downloader.STATUS_FAILED:
                    this.outer.downloadError = message;
                    break;
            }
        }
    }

    static final class AudioItemInfoCallback implements TrackInfoCallback {
        AudioItemInfoCallback(Audio376409 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        final Audio376409 outer;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.outer.removeDialog(3);
            Audio376409.resetTrackInfo(this.outer);

            // Fill in the track info fields.
            this.outer.infoTitle = this.item.title;
            // A null info is still shown: only the title and the item's path are filled, and the
            // other fields become empty strings.
            if (info != null) {
                this.outer.infoArtist = info.artist;
                this.outer.infoAlbum = info.album;
                this.outer.infoYear = info.year;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoYear = "";
            }
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.path;
            Audio376409.refreshTrackDisplay(this.outer);
            // Set before updateControls, so enableControls receives true for the info now shown.
            this.outer.trackInfoReady = true;
            Audio376409.updateControls(this.outer);

            // Show the track info dialog.
            this.outer.showDialog(2);
        }
    }

    static final class AudioItemUpdateTask implements Runnable {
        AudioItemUpdateTask(Audio376409 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        final Audio376409 outer;
        final AudioItem item;

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audio376409.resetTrackInfo(this.outer);
            // Controls are updated here before trackInfoReady is set, so enableControls gets the
            // flag's previous value.
            Audio376409.updateControls(this.outer);

            // Show the track info dialog with only the item's own details.
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.path;
            Audio376409.refreshTrackDisplay(this.outer);
            this.outer.trackInfoReady = true;
            this.outer.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoTask implements Runnable {
        final Audio376409 outer;

        UnableToGetTrackInfoTask(Audio376409 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed and a long toast shown; the info fields and trackInfoReady
            // keep their values.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
